/*
 * Provides the shared design-kit pieces: a colour table, tone-driven icon and text buttons,
 * thumbnail badges, a seconds stepper, a video-length label, and a confirmation dialog with its
 * item row. Every tone-aware piece goes through the private colors function, which maps a KitTone
 * to a background and an ink colour. Changing that mapping therefore recolours icon buttons, text
 * buttons and the dialog icon at once. Kit itself only re-exports colours from KitDaylight and
 * KitTypes. SecondsStepper relies on LiteRules for its labels and steps, and ConfirmDialog closes
 * itself by calling onDismiss after either button's action.
 */
package com.renvevia.mobile

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Shared design-kit colours. */
object Kit {
  /**
   * The background and ink pair shared by the Neutral and Move tones.
   */
  val tonal: Color = KitDaylight.tonal
  val tonalInk: Color = KitDaylight.tonalInk
  /**
   * Soft background behind the Danger tone's icon; Ulloo.danger supplies its ink.
   */
  val dangerSoft: Color = KitDaylight.dangerSoft

  /**
   * Type accents: TypePill uses photo, video, notice and game for its pill backgrounds, and
   * VideoLength uses video for its icon and text.
   */
  val photo: Color = KitTypes.Photo
  val video: Color = KitTypes.Video
  val notice: Color = KitTypes.Notice
  val game: Color = KitTypes.Game
}

/** The color recipe behind each tone: background wash, then icon/ink. Neutral
 *  and Move share a surface, so only size differs. */
private fun colors(tone: KitTone): Pair<Color, Color> = when (tone) {
    // Neutral and Move return the same pair, so KitIconButton tells them apart only by disc size
    // (36dp against 34dp).
    KitTone.Neutral, KitTone.Move -> Kit.tonal to Kit.tonalInk
    KitTone.Danger -> Kit.dangerSoft to Ulloo.danger
    KitTone.Edit -> Ulloo.brandSoft to Ulloo.brand
    // Add is the only tone with a solid brand background; Edit pairs the soft brand wash with
    // brand ink.
    KitTone.Add -> Ulloo.brand to KitDaylight.onBrand
}

/** Round icon button: a tone-coloured disc inside a 48dp touch target. */
@Composable
fun KitIconButton(
    icon: ImageVector,
    description: String,
    tone: KitTone,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    val (bg, ink) = colors(tone)
    // Disc size depends on the tone; the glyph grows with discs of 40dp and up.
    val circle = when (tone) {
        // For example, Neutral gives a 36dp disc with an 18dp glyph, Danger or Add a 40dp disc
        // with a 22dp glyph, and Move or Edit fall to 34dp with 18dp.
        KitTone.Neutral -> 36.dp
        KitTone.Danger, KitTone.Add -> 40.dp
        else -> 34.dp
    }
    // The 48dp touch target is fixed whatever the disc size, so a 34dp disc leaves 7dp of extra
    // target on each side.
    IconButton(onClick = onClick, enabled = enabled, modifier = modifier.size(48.dp)) {
        // When disabled the disc background turns transparent and the glyph takes the line colour,
        // so a disabled button shows as a bare grey glyph rather than a coloured disc.
        Box(
            modifier = Modifier
                .size(circle)
                .clip(CircleShape)
                .background(if (enabled) bg else Color.Transparent),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                icon, description,
                modifier = Modifier.size(if (circle >= 40.dp) 22.dp else 18.dp),
                tint = if (enabled) ink else Ulloo.line,
            )
        }
    }
}

/** Outlined button with an icon and a label, tinted by the tone's ink. */
@Composable
fun KitTextButton(
    icon: ImageVector,
    text: String,
    tone: KitTone,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Only the ink half of the tone pair is used; the outlined button keeps its own container, and
    // the 44dp minimum height keeps the touch target comfortable.
    val ink = colors(tone).second
    OutlinedButton(onClick, modifier = modifier.heightIn(min = 44.dp)) {
        Icon(icon, null, Modifier.size(18.dp), tint = ink)
        Text(text, Modifier.padding(start = 6.dp), color = ink)
    }
}

/** Up / down pair; reports -1 or 1 to [onMove]. */
@Composable
fun KitMoveButtons(canMoveUp: Boolean, canMoveDown: Boolean, onMove: (Int) -> Unit) {
    // The two buttons are emitted without a wrapping layout, so they stack or sit side by side
    // according to the caller's container. A false canMoveUp or canMoveDown disables that button,
    // and a disabled IconButton does not call onClick, so onMove is not called for that direction.
    KitIconButton(
        icon = UIcons.arrowUp, description = stringResource(R.string.kit_move_up),
        tone = KitTone.Move, enabled = canMoveUp, onClick = { onMove(-1) },
    )
    KitIconButton(
        icon = UIcons.arrowDown, description = stringResource(R.string.kit_move_down),
        tone = KitTone.Move, enabled = canMoveDown, onClick = { onMove(1) },
    )
}

/** Thumbnail badge: white glyph on the item's own colour pill. */
@Composable
fun TypePill(type: String?, modifier: Modifier = Modifier) {
    // Any type other than video, announcement or game, including null, falls back to the photo
    // colour, image icon and photo label.
    val (bg, icon, label) = when (type) {
        "video" -> Triple(Kit.video, UIcons.playCircle, R.string.kit_video)
        "announcement" -> Triple(Kit.notice, UIcons.megaphone, R.string.kit_notice)
        "game" -> Triple(Kit.game, UIcons.game, R.string.kit_game)
        else -> Triple(Kit.photo, UIcons.image, R.string.kit_photo)
    }
    // RoundedCornerShape(50) means 50 percent corners, so the badge stays a full pill at any label
    // width.
    Row(
        modifier.clip(RoundedCornerShape(50)).background(bg)
            .padding(start = 5.dp, end = 7.dp, top = 2.dp, bottom = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, null, Modifier.size(12.dp), tint = Color.White)
        // The label is upper-cased at display time, so the string resources stay in their normal
        // case.
        Text(
            stringResource(label).uppercase(), Modifier.padding(start = 3.dp),
            color = Color.White, fontSize = 9.5.sp, fontWeight = FontWeight.SemiBold,
            letterSpacing = 0.4.sp,
        )
    }
}

/** Thumbnail order badge: a near-white disc with the number in `Ulloo.ink`. */
@Composable
fun OrderBadge(number: Int, modifier: Modifier = Modifier) {
    // Height is fixed at 20dp and width is at least 20dp, so a single digit sits in a circle. For
    // 10 and above, 5dp is added on each side of the text inside the background, so a number such
    // as 12 widens into a pill.
    Box(
        modifier = modifier
            .height(20.dp)
            .widthIn(min = 20.dp)
            .clip(RoundedCornerShape(50))
            .background(Color.White.copy(alpha = 0.92f))
            // Two digits need a wider disc: start at a circle and only grow.
            .padding(horizontal = if (number >= 10) 5.dp else 0.dp),
        contentAlignment = Alignment.Center,
    ) {
        // The line box is pinned to the glyph.
        Text(
            text = number.toString(),
            color = Ulloo.ink,
            fontWeight = FontWeight.Bold,
            style = TextStyle(
                fontSize = 11.sp,
                lineHeight = 11.sp,
                platformStyle = PlatformTextStyle(includeFontPadding = false),
                lineHeightStyle = LineHeightStyle(
                    alignment = LineHeightStyle.Alignment.Center,
                    trim = LineHeightStyle.Trim.Both,
                ),
            ),
            textAlign = TextAlign.Center,
            maxLines = 1,
        )
    }
}

/** Two glyphs, so status does not ride on hue alone. */
@Composable
fun TvStatusIcon(status: String, modifier: Modifier = Modifier) {
    // Any status other than online or offline, including an empty string, shows the plain tv glyph
    // in the warn colour.
    val (icon, tint) = when (status) {
        "online" -> UIcons.tv to Ulloo.good
        "offline" -> UIcons.tvOff to Ulloo.danger
        else -> UIcons.tv to KitDaylight.warn
    }
    Icon(icon, null, modifier.size(18.dp), tint = tint)
}

/** Capsule showing a time span in words. With [editable] it adds - / + buttons
 *  that step through [presets]; a button is disabled when stepping would not
 *  change the value. */
@Composable
fun SecondsStepper(
    seconds: Int,
    onChange: (Int) -> Unit,
    modifier: Modifier = Modifier,
    editable: Boolean = true,
    presets: List<Int> = LiteRules.SECONDS,
) {
    // The label is shown as text and is also set as the whole capsule's content description, so
    // accessibility services get the span in words.
    val label = LiteRules.secondsLabel(seconds)
    Row(
        modifier
            .clip(RoundedCornerShape(50))
            .border(1.dp, Ulloo.line, RoundedCornerShape(50))
            .background(Ulloo.card)
            .semantics { contentDescription = label },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The minus button is enabled only when stepSeconds with -1 returns a different value, so
        // it is disabled wherever stepping down would leave the value unchanged. The step is
        // computed once for enabled and again on click.
        if (editable) {
            KitIconButton(
                icon = UIcons.remove, description = stringResource(R.string.kit_shorter),
                tone = KitTone.Edit,
                onClick = { onChange(LiteRules.stepSeconds(seconds, -1, presets)) },
                enabled = LiteRules.stepSeconds(seconds, -1, presets) != seconds,
            )
        }
        // Without the step buttons, the timer icon gets 10dp of start padding so it does not touch
        // the capsule's rounded edge.
        Icon(
            UIcons.timer, null,
            Modifier.padding(start = if (editable) 0.dp else 10.dp).size(16.dp),
            tint = Ulloo.gold,
        )
        // The 40dp minimum width keeps the capsule from shrinking when the label changes between
        // short and long spans.
        Text(
            label,
            Modifier.widthIn(min = 40.dp).padding(start = 4.dp, end = 2.dp),
            fontSize = 14.sp, fontWeight = FontWeight.SemiBold, maxLines = 1,
        )
        // Mirrors the minus button with a step of +1, disabled where stepping up would not change
        // the value.
        if (editable) {
            KitIconButton(
                icon = UIcons.add, description = stringResource(R.string.kit_longer),
                tone = KitTone.Edit,
                onClick = { onChange(LiteRules.stepSeconds(seconds, 1, presets)) },
                enabled = LiteRules.stepSeconds(seconds, 1, presets) != seconds,
            )
        }
    }
}

/** Video length; zero or less reads as "to the end". */
@Composable
fun VideoLength(seconds: Int, modifier: Modifier = Modifier) {
    Row(modifier, verticalAlignment = Alignment.CenterVertically) {
        Icon(UIcons.playCircle, null, Modifier.size(16.dp), tint = Kit.video)
        // Positive seconds are formatted by LiteRules.clock inside the kit_video_length string.
        // Zero or a negative value shows the to-the-end string instead, so 0 never reads as a
        // zero-length clip.
        Text(
            if (seconds > 0) stringResource(R.string.kit_video_length, LiteRules.clock(seconds))
            else stringResource(R.string.kit_video_to_end),
            Modifier.padding(start = 5.dp),
            color = Kit.video, fontSize = 13.5.sp, fontWeight = FontWeight.SemiBold,
        )
    }
}

/** A confirmation row: optional thumbnail, the name and an optional detail line. */
@Composable
fun ConfirmItem(
    name: String,
    detail: String? = null,
    thumbnail: (@Composable (Modifier) -> Unit)? = null,
) {
    Row(
        Modifier
            .clip(RoundedCornerShape(12.dp))
            .background(Ulloo.ground)
            .border(1.dp, Ulloo.line, RoundedCornerShape(12.dp))
            .padding(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The thumbnail slot gets a fixed 52dp by 34dp modifier, and the text column's start
        // padding is 10dp with a thumbnail or 2dp without one.
        thumbnail?.invoke(Modifier.width(52.dp).heightIn(min = 34.dp, max = 34.dp))
        Column(Modifier.padding(start = if (thumbnail != null) 10.dp else 2.dp)) {
            Text(
                name, fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
            // A null, empty or whitespace-only detail is skipped, leaving the name alone in the
            // row.
            if (!detail.isNullOrBlank()) {
                Text(
                    detail, color = Ulloo.muted, fontSize = 12.sp,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}

/** The shared confirmation dialog. [calm] gives the confirming button the
 *  default button colours instead of the danger ones. [cancel] and [onCancel]
 *  replace the dismiss button's label and add an action before dismissal. */
@Composable
fun ConfirmDialog(
    title: String,
    message: String,
    confirm: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
    icon: ImageVector = UIcons.delete,
    tone: KitTone = KitTone.Danger,
    item: (@Composable () -> Unit)? = null,
    cancel: String? = null,
    onCancel: (() -> Unit)? = null,
    calm: Boolean = false,
) {
    // The icon disc reuses the tone pair: bg fills the 42dp disc and ink tints the 22dp glyph. The
    // default is the delete icon on Danger colours.
    val (bg, ink) = colors(tone)
    // Confirm runs onConfirm, then onDismiss. The dismiss button runs onCancel if one is given,
    // then onDismiss, so callers need not close the dialog themselves. A dismiss request from
    // outside the buttons calls only onDismiss and skips onCancel. Without cancel, the dismiss
    // label falls back to the platform's cancel string.
    AlertDialog(
        onDismissRequest = onDismiss,
        shape = RoundedCornerShape(KitShape.dialog), containerColor = Ulloo.card,
        icon = {
            Box(
                Modifier.size(42.dp).clip(CircleShape).background(bg),
                contentAlignment = Alignment.Center,
            ) { Icon(icon, null, Modifier.size(22.dp), tint = ink) }
        },
        title = { Text(title, fontSize = 19.sp, fontWeight = FontWeight.Bold) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // A blank message is left out, so an item-only dialog has no empty first slot in
                // the 12dp-spaced column.
                if (message.isNotBlank()) Text(message, color = Ulloo.muted)
                item?.invoke()
            }
        },
        confirmButton = {
            Button(
                onClick = { onConfirm(); onDismiss() },
                modifier = Modifier.heightIn(min = 44.dp),
                colors = if (calm) ButtonDefaults.buttonColors()
                else ButtonDefaults.buttonColors(
                    containerColor = Ulloo.danger, contentColor = Color.White,
                ),
            ) { Text(confirm) }
        },
        dismissButton = {
            TextButton(
                onClick = { onCancel?.invoke(); onDismiss() },
                modifier = Modifier.heightIn(min = 44.dp),
            ) { Text(cancel ?: stringResource(android.R.string.cancel)) }
        },
    )
}
