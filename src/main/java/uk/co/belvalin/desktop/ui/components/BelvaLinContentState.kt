/*
 * Renders two Compose status views for content panels: a small spinner with a caption for loading,
 * and a fixed-height banner whose gradient, border and side rail change with a state kind. The
 * kind can be passed in by the caller or worked out from a title's wording with
 * belvaLinStateKindForTitle, so a title like "No results" gets the empty styling without naming a
 * kind. All colours come from the shared theme values.
 */
package uk.co.belvalin.desktop.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import uk.co.belvalin.desktop.ui.theme.accent
import uk.co.belvalin.desktop.ui.theme.accentBright
import uk.co.belvalin.desktop.ui.theme.danger
import uk.co.belvalin.desktop.ui.theme.glassSurfaceEnd
import uk.co.belvalin.desktop.ui.theme.glassSurfaceEndSoft
import uk.co.belvalin.desktop.ui.theme.glassSurfaceStart
import uk.co.belvalin.desktop.ui.theme.glassSurfaceStartSoft
import uk.co.belvalin.desktop.ui.theme.panelBorderLight
import uk.co.belvalin.desktop.ui.theme.primaryText
import uk.co.belvalin.desktop.ui.theme.secondaryTextBright

/**
 * Stacks a 20 dp spinner over the caption, both centred horizontally; the caller's modifier goes
 * only to the column, so the caller decides placement.
 */
@Composable
fun BelvaLinLoadingState(
    text: String,
    modifier: Modifier = Modifier,
) {
    Column(modifier = modifier, horizontalAlignment = Alignment.CenterHorizontally) {
        CircularProgressIndicator(
            modifier = Modifier.size(20.dp),
            color = accentBright,
            strokeWidth = 1.5.dp,
        )
        Spacer(Modifier.height(8.dp))
        Text(
            text = text,
            color = secondaryTextBright,
            fontSize = 9.sp,
        )
    }
}

/**
 * Height is fixed at 92 dp and the row is clipped to its rounded shape, so text taller than the
 * space left inside the 12 dp vertical padding is cut off rather than growing the banner.
 */
@Composable
fun BelvaLinContentStateMessage(
    title: String,
    message: String,
    kind: BelvaLinContentStateKind = BelvaLinContentStateKind.INFO,
    modifier: Modifier = Modifier,
) {
    // Only ERROR and EMPTY get flags; any other kind falls through to the info styling in each
    // branch below.
    val isError = kind == BelvaLinContentStateKind.ERROR
    val isEmpty = kind == BelvaLinContentStateKind.EMPTY
    val brush =
        when {
            isError ->
                Brush.horizontalGradient(
                    listOf(
                        glassSurfaceStartSoft.copy(alpha = 0.96f),
                        danger.copy(alpha = 0.18f),
                        glassSurfaceEndSoft.copy(alpha = 0.88f),
                    ),
                )
            isEmpty ->
                Brush.horizontalGradient(
                    listOf(
                        glassSurfaceStartSoft.copy(alpha = 0.94f),
                        accent.copy(alpha = 0.10f),
                        glassSurfaceEndSoft.copy(alpha = 0.86f),
                    ),
                )
            else ->
                Brush.horizontalGradient(
                    listOf(
                        glassSurfaceStart.copy(alpha = 0.90f),
                        accent.copy(alpha = 0.07f),
                        glassSurfaceEnd.copy(alpha = 0.82f),
                    ),
                )
        }
    // Only errors get a tinted border; EMPTY and INFO share the same neutral one.
    val borderColor = if (isError) danger.copy(alpha = 0.34f) else panelBorderLight.copy(alpha = 0.90f)
    // Rail colour ranks the same way as the brush: error takes danger, empty takes accent, and
    // every other kind takes accentBright.
    val railColor = if (isError) danger else if (isEmpty) accent else accentBright

    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(92.dp)
            .clip(RoundedCornerShape(2.dp))
            .background(brush)
            .border(1.dp, borderColor, RoundedCornerShape(2.dp))
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .width(2.dp)
                .height(34.dp)
                .background(railColor),
        )
        Spacer(Modifier.width(11.dp))
        Column(horizontalAlignment = Alignment.Start) {
            Text(
                text = title,
                color = primaryText,
                fontSize = 11.sp,
                fontWeight = FontWeight.SemiBold,
            )
            // A blank message, including one of only spaces, drops both the spacer and the second
            // line, leaving the title alone beside the rail.
            if (message.isNotBlank()) {
                Spacer(Modifier.height(3.dp))
                Text(
                    text = message,
                    color = if (isError) primaryText.copy(alpha = 0.82f) else secondaryTextBright,
                    fontSize = 8.5.sp,
                )
            }
        }
    }
}

/** Picks the state kind from the wording of a title. */
fun belvaLinStateKindForTitle(title: String): BelvaLinContentStateKind {
    // Lowercasing makes matching case-blind, so "Sync FAILED" and "sync failed" both give ERROR.
    val normalised = title.lowercase()
    // Error words are checked first and may appear anywhere, so "No data: load failed" is ERROR
    // despite starting with "no ". Empty words only count as a prefix: "No items" gives EMPTY,
    // "There are no items" gives INFO, and the space after "no" keeps "Notes" as INFO.
    return when {
        "unavailable" in normalised ||
            "failed" in normalised ||
            "unable" in normalised -> BelvaLinContentStateKind.ERROR
        normalised.startsWith("no ") ||
            normalised.startsWith("nothing") ||
            normalised.startsWith("connect") -> BelvaLinContentStateKind.EMPTY
        else -> BelvaLinContentStateKind.INFO
    }
}
