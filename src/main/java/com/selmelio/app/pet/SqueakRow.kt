/*
 * shows the list of recorded voice clips with a hold-to-record button for a new clip and, per
 * clip, play, record-again and remove controls, along with the mic permission and screen lifecycle
 * handling. a remembered SqueakSession holds the one recording in progress: target is null when
 * idle, NEW_CLIP for a new clip or the row index being re-recorded. a press on RecordButton runs
 * pressRecord, while an accessibility click runs toggleRecording. both go through beginRecording
 * and end in finishRecording, which adds, replaces, rejects or cancels the take. callbacks that
 * outlive a composition read actions and state through rememberUpdatedState holders, so they
 * always see the latest values.
 */
package com.selmelio.app.pet

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.spring
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.hideFromAccessibility
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.selmelio.app.R
import com.selmelio.app.design.InkText
import com.selmelio.app.design.SelmelioType
import com.selmelio.app.design.rememberAnimationsOff
import com.selmelio.app.design.sticker
import com.selmelio.app.signin.messageText
import kotlinx.coroutines.delay
import java.util.concurrent.CancellationException

/**
 * target value for a clip not yet in the list; row indexes from forEachIndexed start at 0, so -1
 * never matches a row.
 */
const val NEW_CLIP = -1
const val SQUEAK_TEXT_TAG = "squeak-text"

/**
 * only the clip fields named here are copied from MakeState; limit and single are left to whatever
 * SqueakClipsState gives them on its own.
 */
fun MakeState.toClips() = SqueakClipsState(
		squeaks = squeaks, busy = busy, micDenied = micDenied, squeakHint = squeakHint, tooBigId = tooBigId,
	)

/**
 * adapts a MakeState to the SqueakClipsState overload below.
 */
@Composable
fun SqueakRow(
	state: MakeState,
	actions: SqueakActions,
	onRecording: (Int?) -> Unit = {},
) = SqueakRow(state.toClips(), actions, onRecording)

/**
 * onRecording receives the index (or NEW_CLIP) when a recording starts and null when it ends.
 */
@Composable
fun SqueakRow(
	state: SqueakClipsState,
	actions: SqueakActions,
	onRecording: (Int?) -> Unit = {},
) {
	// shared colour for borders, icon tints and body text.
	val ink = Color(0xFF2B1236)
	val off = rememberAnimationsOff()
	val context = LocalContext.current
	val single = state.single
	// with limit 3 and three clips, atCap is true; the new-clip button is disabled, or the whole
	// row is hidden when single is set.
	val atCap = state.squeaks.size >= state.limit
	val busy = state.busy
	// remembered, so the running recording survives recomposition; target below is read once per
	// composition.
	val session = remember { SqueakSession() }
	val target = session.target
	// the permission callback, lifecycle observer and gesture coroutines are created once, so they
	// read these holders' value to reach the current actions, state and callback instead of stale
	// captures.
	val itemActions = rememberUpdatedState(actions)
	val itemState = rememberUpdatedState(state)
	val itemOnRecording = rememberUpdatedState(onRecording)
	// the clip a permission request was started for; cleared once the permission is granted
	var pendingClip by remember { mutableStateOf<Int?>(null) }
	// the result sets micDenied both ways: a denial marks it true, a grant clears it.
	val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
		itemActions.value.onMicDenied(!granted)
		if (granted) pendingClip = null
	}
	// leaving the screen ends an open recording without saving it
	val lifecycle = LocalLifecycleOwner.current.lifecycle
	DisposableEffect(lifecycle) {
		val observer = LifecycleEventObserver { _, event ->
			val mine = session.target
			// finishRecording with interrupted = true cancels the recorder and calls
			// onRecording(null) before the hint is shown.
			if (event == Lifecycle.Event.ON_STOP && mine != null) {
				finishRecording(session, itemOnRecording, itemActions, mine, interrupted = true)
				itemActions.value.onHint(R.string.squeak_interrupted)
			}
			// coming back with the mic granted, e.g. from the app settings
			if (event == Lifecycle.Event.ON_RESUME && itemState.value.micDenied && hasMicPermission(context)) {
				itemActions.value.onMicDenied(false)
			}
		}
		lifecycle.addObserver(observer)
		// runs when the lifecycle changes or the row leaves composition.
		onDispose {
			lifecycle.removeObserver(observer)
			// leaving composition drops an open recording
			if (session.target != null) {
				// clearing target before cancel makes any later finish callback from the recorder
				// fail finishRecording's target check and return.
				session.target = null
				itemOnRecording.value(null)
				itemActions.value.recorder.cancel()
			}
		}
	}
	// a hint fades after a moment, unless the mic is denied
	LaunchedEffect(state.squeakHint, state.micDenied) {
		// the effect restarts whenever the hint or micDenied changes, so a new hint gets a fresh
		// 2.5 s before it is cleared; while the mic is denied the hint stays.
		if (state.squeakHint != null && !state.micDenied) {
			delay(2500)
			itemActions.value.onHint(null)
		}
	}

	Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
		// the new-clip row is hidden once the single clip is recorded
		if (!(single != null && atCap)) {
			// with single set, the label names that clip instead of the generic one.
			val hold = if (single != null) stringResource(R.string.talk_hold_single_a11y, single)
			else stringResource(R.string.squeak_hold_a11y)
			val stopLabel = stringResource(R.string.squeak_stop_a11y)
			// a full list is announced on the record button
			val stateText = if (atCap) stringResource(R.string.squeak_full) else null
			Row(
				Modifier.fillMaxWidth().sticker(Color(0xFFFFD23F), 22.dp).padding(12.dp),
				horizontalArrangement = Arrangement.spacedBy(12.dp),
				verticalAlignment = Alignment.CenterVertically,
			) {
				// enabled example: one clip already recording (target 0) makes this false even
				// below the cap; it stays true while NEW_CLIP itself records, so release can end
				// it.
				RecordButton(
					size = 56, fill = Color(0xFFFF4D3D), glyph = R.drawable.ic_mic,
					live = target == NEW_CLIP,
					// no new clip while another one is recording, while busy or once full
					enabled = !atCap && !busy && (target == null || target == NEW_CLIP),
					label = hold, stopLabel = stopLabel, stateText = stateText, off = off,
					onPress = { pressRecord(permission, context, { pendingClip = it }, session, itemState, itemActions, itemOnRecording, NEW_CLIP, it) },
					onToggle = { toggleRecording(session, permission, itemOnRecording, itemActions, context, { pendingClip = it }, itemState, NEW_CLIP) },
				)
				val micSettingsLabel = stringResource(R.string.squeak_mic_a11y)
				// only with the mic denied does the text column become a button of at least 48 dp.
				val openSettings = if (state.micDenied) Modifier.heightIn(min = 48.dp).clickable(role = Role.Button) {
					// with the mic denied, the text opens the app's settings
					context.startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.packageName, null)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
				}.semantics { contentDescription = micSettingsLabel } else Modifier
				Column(
					Modifier.weight(1f).then(openSettings).testTag(SQUEAK_TEXT_TAG),
					verticalArrangement = Arrangement.spacedBy(2.dp, Alignment.CenterVertically),
				) {
					// the headline switches to the full message once the cap is reached.
					InkText(stringResource(if (atCap) R.string.squeak_full else R.string.squeak_hold), SelmelioType.body(16f, FontWeight.Black))
					val hint = messageText(state.squeakHint)
					if (state.micDenied) InkText(
						stringResource(R.string.squeak_mic_denied),
						SelmelioType.body(13f, FontWeight.Black).copy(color = Color(0xFFFF4D3D)),
						Modifier.semantics { liveRegion = LiveRegionMode.Polite },
					)
					else {
						// the hint wins over the counter while it is shown
						val text = hint ?: if (single != null) stringResource(R.string.talk_two_seconds)
						else stringResource(R.string.squeak_count, state.squeaks.size)
						InkText(
							text,
							SelmelioType.body(13f, FontWeight.Black).copy(color = if (hint != null) Color(0xFFFF4D3D) else ink),
							Modifier.semantics { liveRegion = LiveRegionMode.Polite },
						)
					}
				}
			}
		}
		// i is the 0-based index passed to the actions and used as target; num is the 1-based
		// number shown in labels.
		state.squeaks.forEachIndexed { i, squeak ->
			val num = i + 1
			Row(
				Modifier.fillMaxWidth().sticker(Color.White, 18.dp).padding(horizontal = 8.dp, vertical = 4.dp),
				horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically,
			) {
				val playLabel = if (single != null) stringResource(R.string.talk_play_a11y, single)
				else stringResource(R.string.squeak_play_a11y, num)
				// compared by id, so only the clip with that id is flagged.
				val tooBig = state.tooBigId == squeak.id
				val tooBigText = stringResource(R.string.squeak_too_big_tag)
				// plays the local take if there is one, otherwise the saved clip
				Box(
					Modifier.size(44.dp).clip(CircleShape).background(Color(0xFFC9F5DF)).border(3.dp, ink, CircleShape).clickable(enabled = !busy && target == null, role = Role.Button) {
						val local = squeak.audio
						if (local != null) actions.onPlayLocal(local) else squeak.key?.let(actions.onPlayKey)
					}.semantics {
						contentDescription = playLabel
						if (tooBig) stateDescription = tooBigText
					},
					contentAlignment = Alignment.Center,
				) { Image(painterResource(R.drawable.ic_play), null, Modifier.size(16.dp), colorFilter = ColorFilter.tint(ink)) }
				// with single set, every row shows that name instead of a number.
				InkText(single ?: stringResource(R.string.squeak_name, num), SelmelioType.body(15f, FontWeight.Black), Modifier.weight(1f))
				// too-big clips are flagged; clips without a key yet are marked new
				if (tooBig) InkText(tooBigText, SelmelioType.body(11f, FontWeight.Black).copy(color = Color(0xFFFF4D3D)), Modifier.clearAndSetSemantics { })
				else if (squeak.key == null) InkText(stringResource(R.string.squeak_new), SelmelioType.body(11f, FontWeight.Black).copy(color = ink.copy(0.6f)), Modifier.semantics { hideFromAccessibility() })
				// a NEW_CLIP recording (-1) never marks a row as live.
				val recordingHere = target != null && target == i
				RecordButton(
					size = 44, fill = Color.White, glyph = R.drawable.ic_redo,
					live = recordingHere, enabled = !busy && (target == null || target == i),
					label = if (single != null) stringResource(R.string.talk_again_a11y, single) else stringResource(R.string.squeak_again_a11y, num),
					stopLabel = stringResource(R.string.squeak_stop_a11y), stateText = null, off = off,
					onPress = { pressRecord(permission, context, { pendingClip = it }, session, itemState, itemActions, itemOnRecording, i, it) },
					onToggle = { toggleRecording(session, permission, itemOnRecording, itemActions, context, { pendingClip = it }, itemState, i) },
				)
				// removing is only possible while nothing is recording and nothing is busy
				val removeLabel = if (single != null) stringResource(R.string.talk_remove_a11y, single)
				else stringResource(R.string.squeak_remove_a11y, num)
				// onRemove receives the 0-based row index.
				Box(
					Modifier.size(44.dp).clickable(enabled = !busy && target == null, role = Role.Button) { actions.onRemove(i) }.semantics { contentDescription = removeLabel },
					contentAlignment = Alignment.Center,
				) { Image(painterResource(R.drawable.ic_close), null, Modifier.size(14.dp), colorFilter = ColorFilter.tint(ink)) }
			}
		}
	}
}

// hold to record, let go to stop; an accessibility click toggles recording instead
@Composable
private fun RecordButton(
	size: Int,
	fill: Color,
	glyph: Int,
	live: Boolean,
	enabled: Boolean,
	label: String,
	stopLabel: String,
	stateText: String?,
	off: Boolean,
	onPress: suspend (suspend () -> Boolean) -> Unit,
	onToggle: () -> Unit,
) {
	// same ink as in SqueakRow, used for the border and for the tint on white buttons.
	val ink = Color(0xFF2B1236)
	// the live button grows a little, unless animations are off
	val scale by animateFloatAsState(
		if (live && !off) 1.12f else 1f,
		if (off) snap() else spring(dampingRatio = Spring.DampingRatioMediumBouncy, stiffness = Spring.StiffnessMedium),
		label = "mic",
	)
	// the gesture detector outlives recompositions, so it reads the latest onPress
	val press by rememberUpdatedState(onPress)
	// scale is applied in the graphics layer, so the 1.12 growth does not change the layout size.
	Box(
		Modifier
			.size(size.dp)
			.graphicsLayer { scaleX = scale; scaleY = scale }
			// disabled buttons are dimmed
			.alpha(if (enabled) 1f else 0.4f)
			.clip(CircleShape).background(if (live) Color(0xFFFF5FA2) else fill).border(3.dp, ink, CircleShape)
			.pointerInput(enabled) {
				// keying on enabled restarts the detector when it flips; tryAwaitRelease returns
				// true on a real release and false when the press is cancelled, and that result
				// reaches pressRecord through press.
				if (enabled) detectTapGestures(onPress = { press { tryAwaitRelease() } })
			}
			.semantics {
				role = Role.Button
				contentDescription = if (live) stopLabel else label
				if (stateText != null) stateDescription = stateText
				if (!enabled) disabled()
				// the click handler is set even when disabled; beginRecording's own checks still
				// refuse a start that is in the way.
				onClick { onToggle(); true }
			},
		contentAlignment = Alignment.Center,
	) {
		// icon size example: 56 gives 21.28 dp; 44 gives 16.72 dp, raised to the 17 dp floor.
		Image(
			painterResource(if (live) R.drawable.ic_wave else glyph), null,
			Modifier.size((size * 0.38f).dp.coerceAtLeast(17.dp)),
			colorFilter = ColorFilter.tint(if (fill == Color.White && !live) ink else Color.White),
		)
	}
}

/**
 * read fresh on every press, toggle and resume, since the permission can change in the system
 * settings.
 */
private fun hasMicPermission(context: Context): Boolean =
	context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED

// ends the recording started for [index]. the take is saved unless the recording was interrupted or
// the owner changed since it started; otherwise the recorder is cancelled
private fun finishRecording(
	session: SqueakSession,
	onRecording: State<(Int?) -> Unit>,
	actions: State<SqueakActions>,
	index: Int,
	interrupted: Boolean,
) {
	// only the recording started for this index can be finished, so a second call, e.g. the
	// recorder's own stop callback after a release, does nothing.
	if (session.target != index) return
	session.target = null
	// target and the callback are cleared before the recorder is touched, so the outcome below
	// cannot restart this path.
	onRecording.value(null)
	// a change of owner since the start, or an interruption, discards the take.
	if (interrupted || actions.value.owner() != session.owner) return actions.value.recorder.cancel()
	val captured = actions.value.recorder.stop()
	// takes shorter than 300 ms are rejected
	if (captured == null || captured.durationMs < 300) return actions.value.onHint(R.string.squeak_too_short)
	// a new take is appended; a take for a row replaces that row's audio.
	if (index == NEW_CLIP) actions.value.onAdd(captured.audio) else actions.value.onReplace(index, captured.audio)
}

// starts recording [index]; false if another recording, a save or a full list is in the way, or the
// recorder could not start
private fun beginRecording(session: SqueakSession, state: State<SqueakClipsState>, actions: State<SqueakActions>, onRecording: State<(Int?) -> Unit>, index: Int): Boolean {
	// only one recording at a time; e.g. target 2 refuses a NEW_CLIP start.
	if (session.target != null) return false
	if (state.value.busy) return false
	// the cap applies only to new clips; re-recording a row is allowed when full.
	if (index == NEW_CLIP && state.value.squeaks.size >= state.value.limit) return false
	// playback is stopped before the mic opens.
	actions.value.onStopPlay()
	// target and owner are set before start, so a callback fired by the recorder finds a matching
	// target.
	session.target = index
	session.owner = actions.value.owner()
	// when the recorder stops on its own, the take is kept
	val started = actions.value.recorder.start { finishRecording(session, onRecording, actions, index, interrupted = false) }
	if (!started) {
		// target is reset only if it still holds this index.
		if (session.target == index) session.target = null
		actions.value.onHint(R.string.squeak_interrupted)
		return false
	}
	// a successful start clears any old hint and reports the recording index.
	actions.value.onHint(null)
	onRecording.value(index)
	return true
}

/**
 * runs in the press gesture coroutine: starts recording, suspends until release or cancellation,
 * then finishes.
 */
private suspend fun pressRecord(
	permission: ManagedActivityResultLauncher<String, Boolean>,
	context: Context,
	setPendingClip: (Int?) -> Unit,
	session: SqueakSession,
	state: State<SqueakClipsState>,
	actions: State<SqueakActions>,
	onRecording: State<(Int?) -> Unit>,
	index: Int,
	press: suspend () -> Boolean,
) {
	// without the permission, ask for it and drop this press
	if (!hasMicPermission(context)) {
		// the clip is remembered as pending while the system permission dialog is shown.
		setPendingClip(index)
		permission.launch(Manifest.permission.RECORD_AUDIO)
		return
	}
	// a refused start ends the press without recording.
	if (!beginRecording(session, state, actions, onRecording, index)) return
	// a cancelled press discards the take
	val released = try { press() }
	catch (abandon: CancellationException) {
		// coroutine cancellation (e.g. the detector restarting) discards the take, and the
		// exception is rethrown so cancellation still propagates.
		finishRecording(session, onRecording, actions, index, interrupted = true)
		throw abandon
	}
	// a press cancelled rather than released is finished as interrupted, which cancels the
	// recorder.
	finishRecording(session, onRecording, actions, index, interrupted = !released)
}

/**
 * accessibility path: one click starts recording, a second click on the same clip stops it.
 */
private fun toggleRecording(
	session: SqueakSession,
	permission: ManagedActivityResultLauncher<String, Boolean>,
	onRecording: State<(Int?) -> Unit>,
	actions: State<SqueakActions>,
	context: Context,
	setPendingClip: (Int?) -> Unit,
	state: State<SqueakClipsState>,
	index: Int,
) {
	// a click on the live clip keeps the take, unlike a cancelled press.
	if (session.target == index) return finishRecording(session, onRecording, actions, index, interrupted = false)
	if (!hasMicPermission(context)) {
		setPendingClip(index)
		permission.launch(Manifest.permission.RECORD_AUDIO)
		return
	}
	// the result is unused; a failed start has already shown its hint inside beginRecording.
	beginRecording(session, state, actions, onRecording, index)
}
