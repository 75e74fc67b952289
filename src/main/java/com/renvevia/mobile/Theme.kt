/*
 * Builds the app's Material 3 theme from the Ulloo, KitDaylight and KitShape values and defines
 * small building blocks that draw with those same values. UllooTheme hands the color scheme,
 * shapes and typography to MaterialTheme for everything inside it. UCard, Avatar and IconTile set
 * their colors directly from Ulloo, so they look the same under any theme. GroupLabel and Pill
 * take their text styles from MaterialTheme.typography, so they get the adjusted styles only when
 * called inside UllooTheme.
 */
package com.renvevia.mobile

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Text
import androidx.compose.material3.Typography
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Any color role not named here keeps the lightColorScheme default. Every surfaceContainer level
 * except the middle one maps to Ulloo.card. surfaceContainer and surfaceVariant take
 * KitDaylight.tonal instead.
 */
private val colors = lightColorScheme(
    primary = Ulloo.brand,
    onPrimary = KitDaylight.onBrand,
    primaryContainer = Ulloo.brandSoft,
    onPrimaryContainer = Ulloo.brandDeep,
    secondary = Ulloo.muted,
    secondaryContainer = Ulloo.brandSoft,
    onSecondaryContainer = Ulloo.brandDeep,
    tertiary = Ulloo.gold,
    background = Ulloo.ground,
    onBackground = Ulloo.ink,
    surface = Ulloo.ground,
    onSurface = Ulloo.ink,
    surfaceVariant = KitDaylight.tonal,
    onSurfaceVariant = Ulloo.muted,
    error = Ulloo.danger,
    errorContainer = KitDaylight.dangerSoft,
    onErrorContainer = Ulloo.danger,
    outline = Ulloo.field,
    outlineVariant = Ulloo.line,
    surfaceContainerLowest = Ulloo.card,
    surfaceContainerLow = Ulloo.card,
    surfaceContainer = KitDaylight.tonal,
    surfaceContainerHigh = Ulloo.card,
    surfaceContainerHighest = Ulloo.card,
)

/**
 * Starts from the default Typography and copies it, so only these four styles change.
 * headlineSmall becomes 28sp bold with -0.3sp letter spacing. The other three only get a heavier
 * weight.
 */
private val type = Typography().let { base ->
    base.copy(
        headlineSmall = base.headlineSmall.copy(fontWeight = FontWeight.Bold, letterSpacing = (-0.3).sp, fontSize = 28.sp),
        titleLarge = base.titleLarge.copy(fontWeight = FontWeight.SemiBold),
        titleMedium = base.titleMedium.copy(fontWeight = FontWeight.SemiBold),
        labelLarge = base.labelLarge.copy(fontWeight = FontWeight.SemiBold),
    )
}

/**
 * The three smaller sizes follow KitShape, so they stay in step with UCard and the other
 * components that read KitShape directly. The two largest radii are fixed here.
 */
private val shapes = Shapes(
    extraSmall = RoundedCornerShape(KitShape.thumb),
    small = RoundedCornerShape(KitShape.input),
    medium = RoundedCornerShape(KitShape.card),
    large = RoundedCornerShape(20.dp),
    extraLarge = RoundedCornerShape(28.dp),
)

@Composable
fun UllooTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = colors, shapes = shapes, typography = type, content = content)
}

/** The Ulloo card: surface fill and hairline border, filling the available width. */
@Composable
fun UCard(modifier: Modifier = Modifier, padding: Dp = 16.dp, content: @Composable ColumnScope.() -> Unit) {
    // fillMaxWidth comes after the caller's modifier, so a width the caller sets still limits the
    // fill. The padding applies inside the 1dp border.
    Card(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(KitShape.card),
        colors = CardDefaults.cardColors(containerColor = Ulloo.card),
        border = BorderStroke(1.dp, Ulloo.line),
    ) { Column(Modifier.padding(padding), content = content) }
}

/** Small muted group header. */
@Composable
fun GroupLabel(text: String, modifier: Modifier = Modifier) = Text(
    text,
    style = MaterialTheme.typography.labelLarge,
    color = Ulloo.muted,
    modifier = modifier.padding(start = 4.dp, bottom = 8.dp, top = 20.dp),
)

/** Initial-letter avatar; shows "?" when the name is blank. */
@Composable
fun Avatar(name: String, size: Dp = 40.dp, primary: Boolean = true) {
    // clip runs before background, so the fill is painted as a circle and not a square.
    Box(
        modifier = Modifier.size(size).clip(CircleShape).background(if (primary) Ulloo.brand else Ulloo.brandSoft),
        contentAlignment = Alignment.Center,
    ) {
        // The name is trimmed before take(1), so "  ana" shows "A" and a blank name falls through
        // to "?". The font size scales with the avatar: size.value × 0.42, so 40.dp gives 16.8sp.
        Text(
            text = name.trim().take(1).uppercase().ifEmpty { "?" },
            color = if (primary) Color.White else Ulloo.brand,
            style = TextStyle(fontSize = (size.value * 0.42f).sp, fontWeight = FontWeight.SemiBold),
        )
    }
}

/** Rounded status/plan pill. */
@Composable
fun Pill(text: String, background: Color = Ulloo.brandSoft, color: Color = Ulloo.brand, modifier: Modifier = Modifier) = Text(
    text,
    style = MaterialTheme.typography.labelMedium,
    color = color,
    modifier = modifier.clip(RoundedCornerShape(50)).background(background).padding(horizontal = 10.dp, vertical = 3.dp),
)

/** Brand-soft tile holding an icon, square-rounded or circular. */
@Composable
fun IconTile(size: Dp = 44.dp, circle: Boolean = false, content: @Composable () -> Unit) = Box(
    modifier = Modifier.size(size).clip(if (circle) CircleShape else RoundedCornerShape(10.dp)).background(Ulloo.brandSoft),
    contentAlignment = Alignment.Center,
) { content() }
