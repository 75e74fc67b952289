package com.renvevia.mobile

import androidx.compose.material3.Switch
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/** Always shown off; switching it on calls [onSimple]. */
@Composable
fun appGroupSimpleSwitch(onSimple: () -> Unit) {
    // Holds no state, so it snaps back off after every tap.
    Switch(
        checked = false,
        onCheckedChange = remember(onSimple) { { checked -> if (checked) onSimple() } },
    )
}
