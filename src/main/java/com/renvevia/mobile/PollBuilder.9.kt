package com.renvevia.mobile

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.renvevia.shared.GameSession
import kotlin.random.Random

// This file holds one section of the poll builder screen: a fake QR code drawn
// on a canvas, its finder squares, and a few small state setters and readers.

@Composable
private fun FakeQr(seed: String, modifier: Modifier) {
    // Seeding from the seed's hash gives the same 441-cell pattern for equal seeds.
    val bits = remember(seed) {
        val random = Random(seed.hashCode())
        List(21 * 21) { random.nextBoolean() }
    }
    Canvas(
        modifier
            .clip(RoundedCornerShape(4.dp))
            .background(Color.White)
            .padding(4.dp)
    ) {
        // Cells are sized from the width alone, so the grid fills the canvas only when the canvas
        // is square.
        val cell = size.width / 21f
        fun cellAt(row: Int, col: Int) { drawRect(Color.Black, Offset(col * cell, row * cell), Size(cell, cell)) }
        fun drawFinder(rOff: Int, cOff: Int) {
            // Each rect paints over the last, leaving a black outer ring, a white ring and a black
            // 3x3 centre.
            drawRect(Color.Black, Offset(cOff * cell, rOff * cell), Size(7f * cell, 7f * cell))
            drawRect(Color.White, Offset((cOff + 1) * cell, (rOff + 1) * cell), Size(5f * cell, 5f * cell))
            drawRect(Color.Black, Offset((cOff + 2) * cell, (rOff + 2) * cell), Size(3f * cell, 3f * cell))
        }
        for (r in 0 until 21) for (c in 0 until 21) {
            // Each finder corner reserves 8x8 cells, the 7-cell finder plus a one-cell white gap.
            // So c > 12 covers columns 13 to 20.
            val inFinder = (r < 8 && c < 8) || (r < 8 && c > 21 - 9) || (r > 21 - 9 && c < 8)
            if (inFinder) continue
            if (bits[r * 21 + c]) cellAt(r, c)
        }
        // An offset of 14 puts each 7-cell finder flush with the far edge, at cells 14 to 20.
        drawFinder(0, 0); drawFinder(0, 21 - 7); drawFinder(21 - 7, 0)
    }
}

private fun setPollDraft(state: MutableState<PollDraft?>, value: PollDraft?) { state.value = value }
private fun setPollText(state: MutableState<String>, value: String) { state.value = value }
private fun setTemplate(state: MutableState<GameTemplate>, value: GameTemplate) { state.value = value }
private fun setSession(state: MutableState<GameSession?>, value: GameSession?) { state.value = value }
private fun setQuickStartText(state: MutableState<String>, value: String) { state.value = value }
private fun readFloat(state: State<Float>): Float = state.value
