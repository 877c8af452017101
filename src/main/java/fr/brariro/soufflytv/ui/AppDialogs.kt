package fr.brariro.soufflytv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import fr.brariro.soufflytv.platform.isAndroid
import fr.brariro.soufflytv.ui.theme.Cm

/**
 * The null default makes AppDialog and AppAlertDialog fall back to platform dialogs.
 */
val LocalDialogHost: ProvidableCompositionLocal<DialogHost?> =
    staticCompositionLocalOf { null }

/**
 * On Android, or when no [DialogHost] is provided, shows a regular [Dialog].
 * Otherwise the content is registered as an entry of the in-window [DialogHost]
 * for as long as this composable stays in the composition.
 */
@Composable
fun AppDialog(
    onDismissRequest: () -> Unit,
    content: @Composable () -> Unit,
) {
    val host = LocalDialogHost.current
    if (isAndroid() || host == null) {
        Dialog(onDismissRequest = onDismissRequest, content = content)
        return
    }

    // Created once per call site, so the host sees one stable entry instead of a new one on every
    // recomposition that would be added and removed each time.
    val entry = remember { DialogEntry(content = content, onDismiss = onDismissRequest) }
    // Copies the latest lambdas into the stable entry after each recomposition, so the layer draws
    // current content and dismisses with current state rather than what was captured first.
    SideEffect {
        entry.content = content
        entry.onDismiss = onDismissRequest
    }

    // Keyed on the host too: if a different host is provided, the entry leaves the old list and
    // joins the new one.
    DisposableEffect(host, entry) {
        host.entries.add(entry)
        onDispose { host.entries.remove(entry) }
    }
}

@Composable
fun DialogLayer(host: DialogHost) {
    // Entries are drawn in list order, so a later dialog and its scrim sit above earlier ones.
    host.entries.forEach { entry ->
        // Full-window scrim that consumes pointer events and dismisses on tap
        // outside the card.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = 0.6f))
                .pointerInput(entry) {
                    // Reads entry.onDismiss at tap time, so updates from SideEffect apply without
                    // restarting this detector.
                    detectTapGestures { entry.onDismiss() }
                },
            contentAlignment = Alignment.Center,
        ) {
            // Inner box swallows taps on the card itself so they don't bubble
            // to the scrim and dismiss the dialog.
            Box(modifier = Modifier.pointerInput(Unit) {
                detectTapGestures { /* consume */ }
            }) {
                entry.content()
            }
        }
    }
}

/**
 * Alert dialog: on Android, or when no [DialogHost] is provided, delegates to the
 * Material 3 [AlertDialog]. Otherwise renders a styled card through [AppDialog].
 */
@Composable
fun AppAlertDialog(
    onDismissRequest: () -> Unit,
    title: String,
    text: @Composable () -> Unit,
    confirmButton: @Composable () -> Unit,
    dismissButton: @Composable () -> Unit,
) {
    // Same condition as in AppDialog, so the styled branch below never reaches AppDialog's Dialog
    // fallback.
    if (isAndroid() || LocalDialogHost.current == null) {
        AlertDialog(
            onDismissRequest = onDismissRequest,
            confirmButton = confirmButton,
            dismissButton = dismissButton,
            title = { Text(title) },
            text = text,
            containerColor = Cm.surfaceHigh,
        )
        return
    }

    AppDialog(onDismissRequest = onDismissRequest) {
        Column(
            modifier = Modifier
                .widthIn(min = 320.dp, max = 520.dp)
                .background(Cm.surfaceHigh, RoundedCornerShape(24.dp))
                .border(1.dp, Cm.outline, RoundedCornerShape(24.dp))
                .padding(24.dp),
        ) {
            Text(title, color = Cm.text, fontSize = 22.sp, fontWeight = FontWeight.Medium)
            Spacer(Modifier.height(16.dp))
            text()
            Spacer(Modifier.height(20.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
            ) {
                // Right-aligned with dismiss first, which leaves confirm at the far end.
                dismissButton()
                confirmButton()
            }
        }
    }
}
