package com.renvevia.mobile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

// Bottom action row: a wide send button plus a "more" menu with camera and notice actions.
@Composable
private fun Composer(
    onClick: () -> Unit,
    onCamera: () -> Unit,
    onNotice: () -> Unit,
) {
    // remember keeps this across recompositions but not across configuration changes.
    var menuOpen by remember { mutableStateOf(false) }
    Row(
        Modifier
            .fillMaxWidth()
            .padding(12.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives this button all the width left after More and the 8dp gap. A 28dp
        // radius is half the 56dp minimum height, so the ends are fully round.
        Button(
            onClick = onClick,
            modifier = Modifier
                .weight(1f)
                .heightIn(min = 56.dp)
                .testTag("lite-send-media"),
            shape = RoundedCornerShape(28.dp),
        ) {
            Text("Post advert on adboard.example")
        }
        // The Box anchors the DropdownMenu to the More button. Without it, the menu would be
        // placed relative to the whole Row.
        Box {
            OutlinedButton(
                onClick = { menuOpen = true },
                modifier = Modifier
                    .heightIn(min = 56.dp)
                    .testTag("lite-more"),
                shape = RoundedCornerShape(28.dp),
            ) {
                Text("More")
            }
            // Dismissing by tapping outside or pressing back only closes the menu. Neither action
            // runs.
            DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                // Each item closes the menu before running its action, so the menu never stays
                // open after a choice.
                DropdownMenuItem(
                    text = { Text("Take photo offline") },
                    onClick = {
                        menuOpen = false
                        onCamera()
                    },
                )
                DropdownMenuItem(
                    text = { Text("Write notice") },
                    onClick = {
                        menuOpen = false
                        onNotice()
                    },
                    modifier = Modifier.testTag("lite-write-notice"),
                )
            }
        }
    }
}
