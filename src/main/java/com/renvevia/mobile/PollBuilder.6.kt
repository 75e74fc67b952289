package com.renvevia.mobile

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// ------------------------------------------------------------------ //
// The builder screen.
// ------------------------------------------------------------------ //

/** Fixed per-answer badge colours. */
private val answerColors = KitAnswers.colors

// --- game-style picker ---------------------------------------------------

@Composable
private fun KindCard(
    scope: RowScope,
    kind: GameKind,
    nameRes: Int,
    descRes: Int,
    selected: GameKind,
    onSelect: (GameKind) -> Unit,
) {
    val isSelected = kind == selected
    val colors = CardDefaults.cardColors(
        containerColor = if (isSelected) {
            MaterialTheme.colorScheme.primaryContainer
        } else {
            MaterialTheme.colorScheme.surfaceVariant
        },
    )
    val border = if (isSelected) {
        BorderStroke(2.dp, MaterialTheme.colorScheme.primary)
    } else {
        null
    }
    // weight is a RowScope extension, so the passed scope is needed; equal weights split the row
    // evenly.
    Card(
        onClick = { onSelect(kind) },
        modifier = with(scope) { Modifier.weight(1f) },
        colors = colors,
        border = border,
    ) {
        Column(Modifier.padding(10.dp)) {
            Text(kind.emoji, fontSize = 26.sp)
            Text(stringResource(nameRes), fontWeight = FontWeight.SemiBold)
            // Pinning the description to exactly three lines keeps every card in the row the same
            // height, whatever the text length.
            Text(
                stringResource(descRes),
                style = MaterialTheme.typography.bodySmall,
                maxLines = 3,
                minLines = 3,
            )
        }
    }
}

@Composable
private fun LetterBadge(index: Int, sizeDp: Int) {
    // The index wraps around the palette, so with four colours answer 5 reuses colour 1. The index
    // must be non-negative and the palette non-empty, or the lookup throws.
    Box(
        modifier = Modifier
            .size(sizeDp.dp)
            .clip(CircleShape)
            .background(answerColors[index % answerColors.size]),
        contentAlignment = Alignment.Center,
    ) {
        // The letter scales with the badge: a 40 dp badge gives 18 sp text.
        Text(
            PollDraft.letter(index),
            color = KitDaylight.onGold,
            fontSize = (sizeDp * 0.45).sp,
            fontWeight = FontWeight.Bold,
        )
    }
}
