package com.renvevia.mobile

import androidx.compose.material3.Switch
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/** "Album on this phone" switch; the choice is saved to the session store. */
@Composable
fun appGroupPhoneAlbumSwitch(s: Session, album: MutableState<Boolean>) {
    Switch(
        checked = album.value,
        onCheckedChange = remember(s) {
            { checked ->
                album.value = checked
                PhoneAlbum.set(s.store, checked)
            }
        },
    )
}
