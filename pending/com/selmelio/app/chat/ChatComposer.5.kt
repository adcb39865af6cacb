/*
 * Shows the chat composer's permission-denied notice: an error-coloured message with Dismiss and
 * Settings buttons that call the supplied callbacks. The message and the buttons are built once as
 * local composable lambdas. They are then placed either side by side or stacked, depending on the
 * font scale read from LocalDensity.
 */
package com.selmelio.app.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.selmelio.app.R

@Composable
private fun DeniedRow(onDismiss: () -> Unit, onSettings: () -> Unit) {
    val settingsLabel = stringResource(R.string.chat_settings)
    val dismissLabel = stringResource(R.string.dismiss)
    // fontScale is the user's text-size multiplier. For example, 1.5 is above 1.3 and selects the
    // stacked Column, while 1.0 keeps everything on one Row.
    val fontScale = androidx.compose.ui.platform.LocalDensity.current.fontScale
    // The message takes its modifier as a parameter so each layout can size it differently: full
    // width when stacked, or weight(1f) inside the Row.
    val message: @Composable (Modifier) -> Unit = { modifier ->
        Text(
            text = stringResource(R.string.chat_permission_denied),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.error,
            modifier = modifier,
        )
    }
    // Dismiss uses surface colours for both its enabled and disabled states, so it differs from
    // the default-coloured Settings button. Both wrap their width with a 36.dp minimum height.
    // Inside a Row with spacedBy(8.dp), the Spacer is itself a child, so the gap between the
    // buttons is 8 + 8 + 8 = 24.dp.
    val actions: @Composable () -> Unit = {
        SpeakerButton(
            onClick = onDismiss,
            modifier = Modifier
                .wrapContentWidth()
                .defaultMinSize(minHeight = 36.dp),
            colors = androidx.compose.material3.ButtonDefaults.buttonColors(
                containerColor = MaterialTheme.colorScheme.surface,
                contentColor = MaterialTheme.colorScheme.onSurface,
                disabledContainerColor = MaterialTheme.colorScheme.surface,
                disabledContentColor = MaterialTheme.colorScheme.onSurface,
            ),
            contentPadding = ButtonDefaults.ContentPadding,
            minHeight = 36.dp,
        ) { Text(dismissLabel, maxLines = 1) }
        Spacer(Modifier.width(8.dp))
        SpeakerButton(
            onClick = onSettings,
            modifier = Modifier
                .wrapContentWidth()
                .defaultMinSize(minHeight = 36.dp),
            minHeight = 36.dp,
        ) {
            Text(settingsLabel, maxLines = 1)
        }
    }
    // With large font scaling the buttons go below the message instead of beside it.
    if (fontScale > 1.3f) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 8.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            message(Modifier.fillMaxWidth())
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) { actions() }
        }
    } else {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the message only the width left after the buttons are measured, so
            // long text wraps instead of crowding the buttons out.
            message(Modifier.weight(1f))
            actions()
        }
    }
}
