/*
 * Shows a switch row for the side-by-side feature with a status line under it, and connects that
 * row to a SideBySideHost. SideBySideSlot collects the host's enabled and status flows and calls
 * host.refresh after every permission prompt and every resume. It then hands callbacks down to
 * SideBySideRow. The row turns status into a Line through lineOf, but only while the switch is on,
 * and StatusLine draws that line with a crossfade. The last-seen time is formatted by relativeTime
 * against a clock that ticks each minute. When rememberAnimationsOff returns true, every animation
 * becomes a snap or no transition
 */
package com.selmelio.app.me

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.icu.text.RelativeDateTimeFormatter
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.text.format.DateUtils
import android.view.HapticFeedbackConstants
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.Crossfade
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.selmelio.app.R
import com.selmelio.app.design.InkText
import com.selmelio.app.design.SelmelioType
import com.selmelio.app.design.rememberAnimationsOff
import com.selmelio.app.design.sticker
import com.selmelio.app.nearby.NearbyAccess
import com.selmelio.app.nearby.SideBySideHost
import com.selmelio.app.nearby.SideBySideStatus
import com.selmelio.app.signin.TextAction
import java.time.Duration
import java.time.Instant
import kotlinx.coroutines.delay

/**
 * The four messages the status line can show; StatusLine gives each one its own text and dot
 * colour
 */
private enum class Line { Denied, Off, Looking, Seen }

// Unknown here means we have not read the truth yet, so there is no line to
// print; Allowed with no signature yet is the quiet scanning state
private fun lineOf(status: SideBySideStatus): Line? = when (status.access) {
    NearbyAccess.Unknown -> null
    NearbyAccess.Denied -> Line.Denied
    NearbyAccess.Off -> Line.Off
    // Seen is chosen only when status.last is present, which StatusLine then formats as a relative
    // time
    NearbyAccess.Allowed -> if (status.last == null) Line.Looking else Line.Seen
}

/**
 * Holds no state of its own, so enabled and status must come from the caller; the status line
 * shows only while enabled is true and lineOf returns a line
 */
@Composable
fun SideBySideRow(enabled: Boolean, status: SideBySideStatus, onToggle: (Boolean) -> Unit, onOpenSettings: () -> Unit, modifier: Modifier = Modifier) {
    val off = rememberAnimationsOff()
    val view = LocalView.current
    val ink = Color(0xFF2B1236)
    val title = stringResource(R.string.me_side_by_side)
    val hint = stringResource(R.string.me_side_by_side_hint)
    // At a font scale of 1.3 the label stays beside the switch; at 1.5 or more it stacks above it,
    // and a denied status line also moves its settings action to its own line
    val largeFont = LocalDensity.current.fontScale >= 1.5f
    // The 20dp knob sits at x 4dp when off and at 24dp when on; 24 plus 20 is 44 inside the 48dp
    // track, leaving the same 4dp margin on each side
    val thumbX by animateDpAsState(if (enabled) 24.dp else 4.dp, if (off) snap() else tween(durationMillis = 150), label = "knob")
    val track by animateColorAsState(if (enabled) Color(0xFF3DDC97) else Color(0xFFD9CDD3), if (off) snap() else tween(durationMillis = 150), label = "track")

    // Takes a modifier so the row layout can give the label weight(1f) while the stacked layout
    // gives it the full width
    val labelText = @Composable { m: Modifier -> InkText(title, SelmelioType.body(16f, FontWeight.Black), m) }
    val thumb = @Composable {
        Box(Modifier.size(width = 48.dp, height = 28.dp)) {
            Box(Modifier.fillMaxSize().background(track, RoundedCornerShape(50)).border(2.dp + 0.5.dp, ink, RoundedCornerShape(50)))
            Box(Modifier.offset(x = thumbX, y = 4.dp).size(20.dp).background(Color.White, CircleShape).border(2.dp + 0.5.dp, ink, CircleShape))
        }
    }
    // Keyed on view and onToggle so the same lambda is kept across recompositions; the haptic tap
    // fires before the caller hears of the change
    val onChange = remember(view, onToggle) { { v: Boolean ->
        view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP); onToggle(v) } }
    // Speaks the title and the hint together, while toggleable's Role.Switch supplies the on or
    // off state
    val toggleSem = remember(title, hint) { { s: SemanticsPropertyReceiver ->
        s.contentDescription = "$title. $hint" } }
    // Both layouts share this modifier, so the whole label-and-switch area, at least 48dp tall, is
    // one tap target for the toggle
    val interactive = Modifier.fillMaxWidth().heightIn(min = 48.dp)
        .testTag("me_side_by_side").toggleable(value = enabled, role = Role.Switch, onValueChange = onChange).semantics(mergeDescendants = false, properties = toggleSem)
    // When the switch is off the line is null whatever the status holds, which hides the status
    // area
    val line = if (enabled) lineOf(status) else null

    // The label sits beside the switch when there is room and drops to its own
    // line above it at large font scales
    Box(modifier.fillMaxWidth().sticker(Color.White, 24.dp, 4.dp)) {
        Column(Modifier.fillMaxWidth().padding(horizontal = 18.dp, vertical = 14.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)) {
            if (largeFont) Column(interactive, verticalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterVertically)) { labelText(Modifier.fillMaxWidth()); thumb() }
            else Row(interactive, verticalAlignment = Alignment.CenterVertically) {
                labelText(Modifier.weight(1f)); Box(Modifier.padding(start = 12.dp)) { thumb() } }

            AnimatedVisibility(line != null, enter = if (off) EnterTransition.None else fadeIn(animationSpec = tween(200)) + expandVertically(animationSpec = tween(200)),
                exit = if (off) ExitTransition.None else fadeOut(animationSpec = tween(200)) + shrinkVertically(animationSpec = tween(200))) {
                // Keeps the last non-null line, so during the exit animation, when line has
                // already become null, the old message stays on screen instead of changing
                val shown = remember { mutableStateOf(line ?: Line.Looking) }
                // Writing during composition is what moves the remembered value forward each time
                // a real line arrives
                if (line != null) shown.value = line
                StatusLine(shown.value, status, largeFont, onOpenSettings, off)
            }
        }
    }
}

// Status dot and message under the switch; the settings action shows only while access is denied
@Composable private fun StatusLine(line: Line, status: SideBySideStatus, large: Boolean, onOpenSettings: () -> Unit, off: Boolean) {
    // Read once outside the Crossfade, so the outgoing and incoming content format against the
    // same instant; it changes once a minute and recomposes this line
    val instant = rememberMinuteClock()
    Crossfade(line, Modifier.fillMaxWidth(), animationSpec = if (off) snap() else tween(durationMillis = 200), label = "line") { l ->
        val text = when (l) {
            Line.Denied -> stringResource(R.string.me_side_by_side_denied)
            Line.Off -> stringResource(R.string.me_side_by_side_off)
            Line.Looking -> stringResource(R.string.me_side_by_side_looking)
            // If last is missing, the time is formatted against itself, which is a zero gap and
            // gives the "now" text
            Line.Seen -> stringResource(R.string.me_side_by_side_last, relativeTime(status.last ?: instant, instant))
        }
        // Denied and Off share the switch track's off colour and Seen shares its on colour, so
        // only Looking has a colour of its own
        val color = Color(when (l) { Line.Denied, Line.Off -> 0xFFD9CDD3; Line.Looking -> 0xFFFFD23F; Line.Seen -> 0xFF3DDC97 })
        val action = stringResource(R.string.me_side_by_side_settings)
        val actionSem = "$action. ${stringResource(R.string.me_side_by_side_settings_hint)}"
        // The dot is removed from the accessibility tree, so only the message text is read out
        val dot = @Composable { Box(Modifier.padding(top = 4.dp).size(10.dp).background(color, CircleShape).border(2.dp, Color(0xFF2B1236), CircleShape).clearAndSetSemantics { }) }
        val msg = @Composable { m: Modifier -> InkText(text, SelmelioType.body(14f, FontWeight.Bold), m.alpha(0.75f)) }
        // The polite live region announces a change of message without cutting off speech that is
        // already playing
        val aligned = Modifier.fillMaxWidth().testTag("me_side_by_side_status").semantics(mergeDescendants = false) { liveRegion = LiveRegionMode.Polite }
        // The 18dp start padding is the 10dp dot plus the 8dp spacer, which lines the action up
        // under the message text
        if (l == Line.Denied && large) Column(aligned, verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Row(verticalAlignment = Alignment.Top) { dot(); Box(Modifier.size(8.dp)); msg(Modifier.weight(1f)) }
            TextAction(action, onOpenSettings, Modifier.padding(start = 18.dp).testTag("me_side_by_side_settings"), description = actionSem)
        } else Row(aligned, verticalAlignment = Alignment.Top) {
            dot(); Box(Modifier.size(8.dp)); msg(Modifier.weight(1f))
            // In the single-row layout the settings action trails the message, and only for Denied
            if (l == Line.Denied) TextAction(action, onOpenSettings, Modifier.padding(start = 8.dp).testTag("me_side_by_side_settings"), description = actionSem)
        }
    }
}

private const val MINUTE_MS = 60_000L

// The relative line has to keep moving while the screen sits open, so the clock
// ticks once a minute and re-reads now
@Composable private fun rememberMinuteClock(): Instant {
    val now = remember { mutableStateOf(Instant.now()) }
    // Starts with a delay, so the value set by remember serves for the first minute; the loop ends
    // only when this composable leaves composition and its effect is cancelled
    LaunchedEffect(Unit) { while (true) { delay(MINUTE_MS); now.value = Instant.now() } }
    return now.value
}

// Under a minute reads as "now"; anything older is a relative span at minute resolution
fun relativeTime(last: Instant, now: Instant): String =
    if (Duration.between(last, now).abs() < Duration.ofSeconds(60))
        /**
         * abs() means a timestamp up to 60 seconds in the future also reads as now; past that
         * point, DateUtils rounds to whole minutes, so a gap of 5 minutes 20 seconds reads as a
         * five-minute span
         */
        RelativeDateTimeFormatter.getInstance()
            .format(RelativeDateTimeFormatter.Direction.PLAIN, RelativeDateTimeFormatter.AbsoluteUnit.NOW)
    else DateUtils.getRelativeTimeSpanString(last.toEpochMilli(), now.toEpochMilli(), DateUtils.MINUTE_IN_MILLIS).toString()

// Wires the row to the host, the permission prompt and the app settings screen
@Composable fun SideBySideSlot(host: SideBySideHost) {
    val context = LocalContext.current
    // Each emission from the host's flows recomposes this slot and passes fresh values down to the
    // row
    val enabled by host.enabled.collectAsState()
    val status by host.status.collectAsState()
    // The per-permission result map is ignored; host.refresh reads the access state again, which
    // also covers a partial grant
    val onResult = remember(host) { { _: Map<String, Boolean> -> host.refresh() } }
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions(), onResult)
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // The grant may happen in the settings screen we hand off to, so the truth is
    // re-read every time this screen comes back rather than once on composition
    DisposableEffect(lifecycle) {
        // Only ON_RESUME matters here, which covers both a return from the settings screen and the
        // return after the permission dialog closes
        val observer = LifecycleEventObserver { _, event -> if (event == Lifecycle.Event.ON_RESUME) host.refresh() }
        lifecycle.addObserver(observer)
        // Keyed on lifecycle, so the observer is removed and added again if the owner changes, and
        // never stays registered after this leaves composition
        onDispose { lifecycle.removeObserver(observer) }
    }
    // setEnabled runs first, whatever the permission state, so the switch moves even if the prompt
    // is later refused and the status line then reports the result from refresh
    val onToggle = remember(host, context, launcher) { { v: Boolean ->
        host.setEnabled(v)
        // Turning it on is the moment to ask for the nearby runtime permissions;
        // below API 31 there are none to ask for
        if (v && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Only permissions not yet granted are requested; if scan is granted but advertise is
            // not, the prompt asks for advertise alone
            val needed = arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_ADVERTISE)
                .filter { ContextCompat.checkSelfPermission(context, it) != PackageManager.PERMISSION_GRANTED }
            // When both are already granted, no prompt is shown at all
            if (needed.isNotEmpty()) launcher.launch(needed.toTypedArray())
        }
    } }
    // Opens the app's own details page in system settings; FLAG_ACTIVITY_NEW_TASK lets the start
    // succeed from any context, and the resume observer reads access again on return
    val onOpenSettings = remember(context) { { context.startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${context.packageName}")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) } }
    SideBySideRow(enabled = enabled, status = status, onToggle = onToggle, onOpenSettings = onOpenSettings)
}
