package com.renvevia.mobile

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// The card that presents one game template, with its kind, question and answer status.
@Composable
private fun TemplateCard(template: GameTemplate, onClick: () -> Unit) {
    // Fixed width, so cards don't stretch to fit their text.
    Card(onClick = onClick, modifier = Modifier.width(176.dp)) {
        Column(modifier = Modifier.padding(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(template.kind.emoji, fontSize = 20.sp)
                // Hand and camera markers are added only when the template or its kind needs them,
                // so a plain template shows just its kind name.
                Text(
                    kindName(template.kind) +
                        (if (template.handsUp) " · ✋" else "") +
                        (if (template.kind.needsCamera) " · 📷" else ""),
                    modifier = Modifier.padding(start = 6.dp),
                    style = MaterialTheme.typography.labelMedium,
                )
            }
            // Exactly three lines whatever the question's length, so every card has the same
            // height; longer questions end in an ellipsis.
            Text(
                template.question,
                modifier = Modifier.padding(vertical = 6.dp),
                minLines = 3, maxLines = 3,
                overflow = TextOverflow.Ellipsis,
                fontWeight = FontWeight.SemiBold,
            )
            // Needing answers takes the tertiary colour; ready takes Ulloo.good.
            Text(
                stringResource(if (template.needsYourAnswers) R.string.game_needs_answers else R.string.game_ready),
                style = MaterialTheme.typography.labelSmall,
                color = if (template.needsYourAnswers) MaterialTheme.colorScheme.tertiary else Ulloo.good,
            )
        }
    }
}
