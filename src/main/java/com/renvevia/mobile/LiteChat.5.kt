package com.renvevia.mobile

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/** Right-aligned chat bubble frame. */
@Composable
private fun BubbleFrame(content: @Composable ColumnScope.() -> Unit) {
    // The Row has to fill the width, or Arrangement.End has no spare room and the bubble won't
    // move right.
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.End,
        verticalAlignment = Alignment.Top
    ) {
        // Modifier order matters here: clip comes before background so the fill gets the rounded
        // corners, and padding comes after background so the spacing sits inside the tinted area.
        // The 340.dp cap makes long text wrap.
        Column(
            modifier = Modifier
                .widthIn(max = 340.dp)
                .clip(RoundedCornerShape(16.dp))
                .background(Ulloo.brandSoft)
                .padding(10.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
            content = content
        )
    }
}

/** One-line status text: the icon and the text separated by two spaces. */
@Composable
private fun StatusLine(icon: String, text: String, color: Color = Ulloo.ink) {
    // The top padding keeps stacked status lines apart.
    Text("$icon  $text", color = color, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.padding(top = 4.dp))
}
