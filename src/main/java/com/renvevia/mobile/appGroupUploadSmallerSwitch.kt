package com.renvevia.mobile

import androidx.compose.material3.Switch
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/** "Upload a smaller copy" switch; the choice is saved to the session store. */
@Composable
fun appGroupUploadSmallerSwitch(s: Session, smaller: MutableState<Boolean>) {
    Switch(
        checked = smaller.value,
        onCheckedChange = remember(s) {
            { checked ->
                smaller.value = checked
                UploadPrep.set(s.store, checked)
            }
        },
    )
}
