/*
 * Builds the visual pieces of the detail screen from plain strings, URLs and icons, with colours
 * taken from the Cm theme. DetailBackdrop is an extension on BoxScope, so it must be called inside
 * a Box, and it stacks an image under two gradients. MetaChips turns a single separator-joined
 * metadata string into a row of chips. InfoColumn assembles labelled rows from director, cast and
 * extra pairs. Two button styles share the same shape and single-line label treatment.
 */
package fr.brariro.soufflytv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import fr.brariro.soufflytv.ui.theme.Cm
import fr.brariro.soufflytv.ui.theme.monoLabel

// -----------------------------------------------------------------------------
// The graphic parts of the detail screen (backdrop, poster, metadata chips,
// buttons, info panel). Self-contained pieces with no shared state.
// -----------------------------------------------------------------------------

@Composable
internal fun BoxScope.DetailBackdrop(imageUrl: String?) {
    // With no URL, nothing is drawn, including both gradients, so the parent shows only its own
    // background.
    imageUrl ?: return
    // The image itself only covers the right three quarters, anchored top-end; the
    // horizontal gradient goes from opaque on the left to mostly transparent on the right.
    AsyncImage(
        model = imageUrl,
        contentDescription = null,
        modifier = Modifier
            .fillMaxHeight()
            .fillMaxWidth(0.75f)
            .align(Alignment.TopEnd),
        contentScale = ContentScale.Crop,
    )
    // Drawn after the image so it sits above it, and matchParentSize spreads it over the whole
    // parent, including the left quarter where there is no image. That area ranges from fully
    // opaque to 0.92 alpha.
    Box(
        modifier = Modifier
            .matchParentSize()
            .background(
                Brush.horizontalGradient(
                    0f to Cm.background,
                    0.30f to Cm.background.copy(alpha = 0.92f),
                    0.65f to Cm.background.copy(alpha = 0.60f),
                    1f to Cm.background.copy(alpha = 0.35f),
                ),
            ),
    )
    // A faint vertical pass so the bottom of the backdrop melts into the page background.
    Box(
        modifier = Modifier
            .matchParentSize()
            .background(
                Brush.verticalGradient(
                    0.35f to Color.Transparent,
                    1f to Cm.background,
                ),
            ),
    )
}

/** A poster frame with a placeholder icon, covered by the image when a URL is given. */
@Composable
internal fun DetailPoster(imageUrl: String?, width: Dp, placeholder: ImageVector) {
    // Height is 1.5 times width, so 120.dp gives a 120×180.dp frame. The clip comes before
    // background so both the fill and the image take the rounded corners.
    Box(
        modifier = Modifier
            .width(width)
            .height(width * 1.5f)
            .clip(RoundedCornerShape(12.dp))
            .background(Cm.surfaceHigher)
            .border(1.dp, Cm.outline, RoundedCornerShape(12.dp)),
        contentAlignment = Alignment.Center,
    ) {
        // Drawn before the image so the image covers it. While the image is loading, or if it
        // draws nothing, the icon shows through.
        Icon(placeholder, contentDescription = null, modifier = Modifier.size(40.dp), tint = Cm.textMuted)
        if (imageUrl != null) {
            AsyncImage(
                model = imageUrl,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        }
    }
}

@Composable
internal fun MetaChips(meta: String?) {
    // A null meta returns with nothing drawn. Otherwise the string is split on the exact " · "
    // sequence, trimmed, and emptied of blanks. "2021 · ★ 7.8 · 2h10" gives three chips. An empty
    // string yields an empty list, and an empty Row is still emitted.
    val segments = meta?.split(" · ")?.map { it.trim() }?.filter { it.isNotEmpty() } ?: return
    Row(
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A segment counts as a rating only if it begins with ★ after trimming. Such a segment
        // gets a cyan background and bold onCyan text, while every other segment uses the muted
        // surface style.
        segments.forEach { segment ->
            val rating = segment.startsWith("★")
            Text(
                text = segment,
                color = if (rating) Cm.onCyan else Cm.text,
                fontSize = 13.sp,
                fontWeight = if (rating) FontWeight.Bold else FontWeight.Medium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier
                    .background(
                        if (rating) Cm.cyan else Cm.surfaceHigher.copy(alpha = 0.85f),
                        RoundedCornerShape(6.dp),
                    )
                    .padding(horizontal = 8.dp, vertical = 3.dp),
            )
        }
    }
}

@Composable
internal fun DetailPrimaryButton(label: String, icon: ImageVector, modifier: Modifier, onClick: () -> Unit) {
    // The fixed height is chained after the caller's modifier. A height already set by the caller
    // constrains first and takes precedence.
    Button(
        onClick = onClick,
        modifier = modifier.height(46.dp),
        shape = RoundedCornerShape(10.dp),
        colors = ButtonDefaults.buttonColors(containerColor = Cm.cyan, contentColor = Cm.onCyan),
    ) {
        Icon(icon, contentDescription = null, modifier = Modifier.size(20.dp))
        // A fixed 10.dp gap separates the icon from the label, and the label is cut to one line
        // with an ellipsis so the button height stays constant.
        Spacer(Modifier.width(10.dp))
        Text(
            text = label,
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

@Composable
internal fun DetailButton(
    label: String,
    modifier: Modifier,
    icon: ImageVector? = null,
    iconTint: Color = Cm.text,
    onClick: () -> Unit,
) {
    // Height is 42.dp, slightly shorter than the 46.dp primary button. The label is always
    // coloured Cm.text whatever iconTint is, because iconTint only affects the icon.
    OutlinedButton(
        onClick = onClick,
        modifier = modifier.height(42.dp),
        shape = RoundedCornerShape(10.dp),
    ) {
        // The icon and its 8.dp gap appear only when an icon is given, so label-only buttons start
        // flush.
        if (icon != null) {
            Icon(icon, contentDescription = null, modifier = Modifier.size(18.dp), tint = iconTint)
            Spacer(Modifier.width(8.dp))
        }
        Text(
            text = label,
            color = Cm.text,
            fontSize = 14.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

@Composable
internal fun InfoColumn(
    director: String?,
    cast: String?,
    extra: List<Pair<String, String>>? = emptyList(),
    modifier: Modifier,
) {
    // Rows come in a fixed order: director, then cast, then the extra pairs in their given order.
    // Only null drops a row, so an empty director string still produces a "Réalisation" row. A
    // null extra counts as empty through orEmpty.
    val rows = listOfNotNull(
        director?.let { "Réalisation" to it },
        cast?.let { "Avec" to it },
    ) + extra.orEmpty()
    // With no rows, the whole panel is skipped, including its heading.
    if (rows.isEmpty()) return

    // Background and border are applied before padding, so the 16.dp padding falls inside the
    // bordered panel.
    Column(
        modifier = modifier
            .background(
                Cm.surface.copy(alpha = 0.75f),
                RoundedCornerShape(12.dp),
            )
            .border(1.dp, Cm.outline, RoundedCornerShape(12.dp))
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(
            "INFORMATIONS",
            style = monoLabel,
            color = Cm.cyan,
        )
        // Each Pair destructures into label and value, and each pair becomes its own small column
        // under the shared 12.dp spacing.
        rows.forEach { (label, value) ->
            Column {
                Text(
                    text = label,
                    color = Cm.textMuted,
                    fontSize = 12.sp,
                )
                // Values may run to five lines, which gives long cast lists room before the
                // ellipsis, while labels stay short and muted.
                Text(
                    text = value,
                    color = Cm.text,
                    fontSize = 14.sp,
                    maxLines = 5,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}
