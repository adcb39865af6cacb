/*
 * Edits the talk on the partner's pet as one immutable TalkEditorState published through a
 * StateFlow: anytime clips, one clip per partner gesture and up to five text lines. open seeds the
 * state from a CoupleState, and the edit methods change it only while no save is running. saveNow
 * checks the lines, seals every new clip, uploads the clips, then seals and sends the whole
 * PetTalk and hands the reply to PairingController. A Squeak holds either raw audio, which is new,
 * or an upload key, which is already stored. After each suspension a save checks bondEpoch,
 * api.bond and the couple id, and it gives up if any of them changed.
 */
package com.selmelio.app.pet

import com.selmelio.app.R
import com.selmelio.app.pair.PairingController
import com.selmelio.app.signin.Message
import com.selmelio.core.api.Api
import com.selmelio.core.api.ApiError
import com.selmelio.core.crypto.SealContext
import com.selmelio.core.model.CoupleState
import com.selmelio.core.model.GestureKind
import com.selmelio.core.model.PetTalk
import java.io.IOException
import java.text.BreakIterator
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Editor for the talk on the partner's pet: anytime voice clips, one clip per partner gesture
 * (the high-five is excluded) and up to five lines of text.
 *
 * Saving seals every new clip, uploads the clips first and only then replaces the whole sealed
 * [PetTalk] record in one call, so the record only names clips that were uploaded.
 */
class TalkEditorViewModel(
    private val api: Api,
    private val pairing: PairingController,
    private val io: CoroutineDispatcher,
    /** Remembers uploaded clips per couple. */
    private val uploads: VoiceUploadStore = InMemoryVoiceUploads(),
    /** Reclaims clips the saved record no longer names; built from [api] and [uploads] if null. */
    sweep: SqueakSweep? = null,
) {
  /**
   * The default sweep gets the same [uploads] instance that saveNow records uploaded keys into.
   */
  private val sweep: SqueakSweep = sweep ?: SqueakSweep(api, uploads)

  /**
   * Bumped by [reset] on unpair. A save still in flight compares it with the value it started
   * under and leaves the state alone once it differs.
   */
  @Volatile
  private var bondEpoch = 0

  /** The current bond epoch. */
  val clipOwner: Int get() = bondEpoch

  /**
   * Source of Squeak ids. It keeps counting across opens, so saveNow and tooBigId can match a clip
   * by id even after the state has been copied.
   */
  private var nextId = 1L

  /** Gesture keys of the opened talk that this editor does not edit; kept as they are on save. */
  private var otherGestures: Map<String, String> = emptyMap()

  /** The voice clips of the pet's design; a talk voice equal to these is saved as empty. */
  private var designVoice: List<String> = emptyList()

  private val _state = MutableStateFlow(TalkEditorState())
  val state: StateFlow<TalkEditorState> = _state.asStateFlow()

  /** Appends one blank line to type into while there is room for another line. */
  private fun padded(lines: List<String>): List<String> =
      if (lines.size < MAX_LINES) lines + "" else lines

  /**
   * Open over the partner's pet. Lines are seeded from the current talk, clips are seeded as
   * KEYS, so an untouched clip is re-referenced on save.
   *
   * Tap clips are keyed by [GestureKind]. Only the partner gestures are edited here; any other
   * gesture key in the talk is kept as it is.
   */
  fun open(couple: CoupleState) {
    val design = couple.theirPet
    designVoice = design.design.voice
    // A locked talk is treated as absent, so no lines, gesture clips or extra gesture keys are
    // seeded.
    val theirs = if (design.isTalkLocked) null else design.talk
    val partnerKeys = PARTNER_GESTURES.map { it.raw }.toSet()
    otherGestures = theirs?.gestures?.filterKeys { it !in partnerKeys } ?: emptyMap()
    // Seeded anytime keys come from the design's voiceClips, capped at five; seven stored keys
    // seed five slots.
    val clipKeys = if (design.isTalkLocked) emptyList() else design.voiceClips.take(MAX_VOICE_CLIPS)
    val gestureClips =
        PARTNER_GESTURES.mapNotNull { kind ->
          theirs?.gestures?.get(kind.raw)?.let { key -> kind to Squeak(nextId++, null, key) }
        }.toMap()
    _state.value =
        TalkEditorState(
            open = true,
            anyTime = clipKeys.map { Squeak(nextId++, null, it) },
            gestureClips = gestureClips,
            lines = padded(theirs?.lines?.take(MAX_LINES) ?: emptyList()),
            locked = design.isTalkLocked,
            designHasVoice = designVoice.isNotEmpty(),
        )
  }

  /** Hide the sheet and drop its working copy. */
  fun close() {
    // Replacing the value rather than updating it drops every field, including busy and the
    // message.
    _state.value = TalkEditorState()
  }

  /** For UNPAIR. Invalidates any save in flight, then empties the editor. */
  fun reset() {
    // The epoch is bumped before close, so a save resuming after a suspension sees a changed epoch
    // and writes nothing into the fresh state.
    bondEpoch++
    close()
  }

  /**
   * Applies an edit unless a save is running; every edit marks the state dirty and clears the
   * message and the done flag.
   */
  private fun editing(f: TalkEditorState.() -> TalkEditorState) {
    // While busy, edits are silently dropped. A running save writes keys back by clip id into the
    // state it started from.
    if (_state.value.busy) return
    _state.update { it.f().copy(dirty = true, message = null, done = false) }
  }

  /** Anytime clips are capped at five. */
  val canAddAnyTime: Boolean
    get() = _state.value.anyTime.size < MAX_VOICE_CLIPS && !_state.value.busy

  /** At most five filled lines. */
  val canAddLine: Boolean
    get() = _state.value.lines.count { it.isNotEmpty() } < MAX_LINES && !_state.value.busy

  fun setLine(index: Int, text: String) {
    // The blank slot appended by padded has a valid index, so typing into it adds a line.
    if (index !in _state.value.lines.indices) return
    // Over-long input is cut at the last whole character that still fits, not refused.
    val cut = cutLine(text)
    // Replace, then trimTail, then padded. Example: ["a","b",""] with index 1 set to "" becomes
    // ["a","",""], then ["a"], then ["a",""].
    editing { copy(lines = padded(lines.toMutableList().also { it[index] = cut }.let(::trimTail))) }
  }

  /** Lines between filled ones survive; trailing blanks are dropped. */
  private fun trimTail(lines: List<String>): List<String> {
    val lastFilled = lines.indexOfLast { it.isNotEmpty() }
    // Example: ["a","","b",""] keeps ["a","","b"]. All blanks give an empty list, which padded
    // turns into [""].
    return if (lastFilled < 0) emptyList() else lines.take(lastFilled + 1)
  }

  fun addAnyTime(audio: ByteArray) {
    if (!canAddAnyTime) return
    // A clip has been added, so the slot's hint no longer applies.
    editing { copy(anyTime = anyTime + Squeak(nextId++, audio, null), squeakHint = null) }
  }

  fun replaceAnyTime(index: Int, audio: ByteArray) {
    editing {
      // Returning this unchanged still passes through editing, so an out-of-range index marks the
      // state dirty and clears the message.
      if (index !in anyTime.indices) this
      else
          anyTime[index].let { old ->
            copy(
                anyTime = anyTime.toMutableList().also { it[index] = Squeak(nextId++, audio, null) },
                squeakHint = null,
                // The replaced clip can no longer be the one marked as too big.
                tooBigId = if (tooBigId == old.id) null else tooBigId,
            )
          }
    }
  }

  fun removeAnyTime(index: Int) {
    editing {
      if (index !in anyTime.indices) this
      else
          anyTime[index].let { gone ->
            copy(
                anyTime = anyTime - gone,
                tooBigId = if (tooBigId == gone.id) null else tooBigId,
            )
          }
    }
  }

  /** Selects a partner gesture; picking the selected one again clears the selection. */
  fun pick(kind: GestureKind) {
    if (kind !in PARTNER_GESTURES || _state.value.busy) return
    _state.update { it.copy(picked = if (it.picked == kind) null else kind) }
  }

  /** A clip replaces the one already recorded for that gesture. */
  fun recordGesture(kind: GestureKind, audio: ByteArray) {
    if (kind !in PARTNER_GESTURES) return
    editing {
      // The replaced clip is read before it is overwritten, so its id can still be compared with
      // tooBigId.
      val replaced = gestureClips[kind]
      copy(
          gestureClips = gestureClips + (kind to Squeak(nextId++, audio, null)),
          squeakHint = null,
          tooBigId = if (replaced != null && tooBigId == replaced.id) null else tooBigId,
      )
    }
  }

  /**
   * Removing a gesture that has no clip still marks the state dirty.
   */
  fun removeGesture(kind: GestureKind) = editing {
    val gone = gestureClips[kind]
    copy(
        gestureClips = gestureClips - kind,
        tooBigId = if (gone != null && tooBigId == gone.id) null else tooBigId,
    )
  }

  fun micDenied(denied: Boolean = true) {
    // A denial shows its hint; lifting it clears that hint but leaves any other one.
    _state.update {
      // Lifting the denial clears the hint only when it equals the mic-denied message.
      it.copy(micDenied = denied, squeakHint = if (denied) Message.Res(R.string.squeak_mic_denied)
          else it.squeakHint.takeUnless { h -> h == Message.Res(R.string.squeak_mic_denied) })
    }
  }

  /** Sets or clears the hint shown in the clip slot. */
  fun squeakHint(res: Int?) {
    // Null clears the hint. This bypasses editing, so it works while busy and does not mark the
    // state dirty.
    _state.update { it.copy(squeakHint = res?.let(Message::Res)) }
  }

  fun dismissMessage() {
    _state.update { it.copy(message = null) }
  }

  /** Sets the lines directly, without the checks of [setLine]. */
  internal fun forceLines(lines: List<String>) = _state.update { it.copy(lines = lines, dirty = true) }

  /** Runs [saveNow] in [scope]. */
  fun save(scope: CoroutineScope) {
    // The Job is not kept. Cancelling [scope] cancels the save at its next suspension.
    scope.launch { saveNow() }
  }

  suspend fun saveNow() {
    // Clips and lines are read from this snapshot. Later edits are blocked once busy is set.
    val c = _state.value
    if (c.busy || !c.open) return
    // Blank lines that trimTail kept between filled ones are dropped here, and each saved line is
    // trimmed.
    val texts = c.lines.map { it.trim() }.filter { it.isNotEmpty() }
    // The check covers the trimmed text, so lines set through forceLines are caught too.
    if (texts.size > MAX_LINES || texts.any { !fits(it) }) {
      _state.update { it.copy(message = Message.Res(R.string.talk_line_too_long)) }
      return
    }

    val couple = pairing.state.value.couple
    val key = pairing.currentKey()
    // These early returns all happen before busy is set, so the editor never stays stuck.
    if (couple == null || key == null) {
      _state.update { it.copy(message = Message.Res(R.string.make_blocked_nokey)) }
      return
    }
    if (!pairing.sealedMayLeave(couple)) {
      _state.update { it.copy(message = Message.Res(R.string.colour_key_check)) }
      return
    }

    // Everything from here runs under the session it started in: the bond, the server binding
    // and the epoch.
    val bond = api.bond
    // The uploads, the record and the sweeps all use this binding, even if api.bond changes
    // mid-save.
    val editorBond = api.forBond(bond)
    val started = bondEpoch
    fun isCurrent() =
        started == bondEpoch && api.bond == bond && pairing.state.value.couple?.id == couple.id
    // When only the bond or the couple changed, busy is cleared so the sheet stays usable. After a
    // reset, nothing is written.
    fun abandoned(): Boolean {
      if (isCurrent()) return false
      // After a reset the state belongs to a new session and is left alone.
      if (started != bondEpoch) return true
      _state.update { it.copy(busy = false) }
      return true
    }

    // Seal every fresh clip once, before anything is uploaded.
    val sealed = HashMap<Long, ByteArray>()
    // Anytime clips go first, then gestures in PARTNER_GESTURES order. Clips that have a key, or
    // that have neither audio nor key, are skipped.
    for (squeak in c.anyTime + PARTNER_GESTURES.mapNotNull { c.gestureClips[it] }) {
      if (squeak.key != null) continue
      val audio = squeak.audio ?: continue
      val envelope = key.seal(audio, SealContext.VOICE, couple.id)
      // The limit applies to the sealed envelope, not the raw audio. The first clip over it stops
      // the save before busy is set and before anything is uploaded.
      if (envelope.size > MAX_VOICE_BYTES) {
        _state.update { it.copy(
            message = Message.Res(R.string.talk_too_big),
            // Marks which clip is too big.
            tooBigId = squeak.id) }
        return
      }
      sealed[squeak.id] = envelope
    }
    val uploaded = HashMap<Long, String>()
    _state.update { it.copy(busy = true, message = null, tooBigId = null) }

    try {
      // 1. Upload the new clips first.
      for (squeak in c.anyTime) {
        val envelope = sealed[squeak.id] ?: continue
        // isCurrent is passed so the too-many retry does not sweep for a session that has ended.
        val key = withContext(io) { uploadSqueak(envelope, couple, editorBond, ::isCurrent) }
        // The key is recorded before the abandonment check, so a clip uploaded just before the
        // session ended is still remembered.
        uploads.add(key, couple.id)
        uploaded[squeak.id] = key
        if (abandoned()) return
        // The clip keeps its id but swaps its audio for the key. If a later step fails, a retry
        // will not upload this clip again.
        _state.update { s ->
          s.copy(anyTime = s.anyTime.map { if (it.id == squeak.id) Squeak(it.id, null, key) else it })
        }
      }
      for (kind in PARTNER_GESTURES) {
        val squeak = c.gestureClips[kind] ?: continue
        val envelope = sealed[squeak.id] ?: continue
        val key = withContext(io) { uploadSqueak(envelope, couple, editorBond, ::isCurrent) }
        uploads.add(key, couple.id)
        uploaded[squeak.id] = key
        if (abandoned()) return
        _state.update { s ->
          s.copy(gestureClips = s.gestureClips + (kind to Squeak(squeak.id, null, key)))
        }
      }

      // The snapshot, with the keys returned by the upload loops.
      val after = c.copy(
          anyTime = c.anyTime.map { s -> uploaded[s.id]?.let { Squeak(s.id, null, it) } ?: s },
          gestureClips = c.gestureClips.mapValues { (_, s) ->
            uploaded[s.id]?.let { Squeak(s.id, null, it) } ?: s
          })

      // 2. Then the whole record, sealed in one envelope and saved in one call.
      val voice = after.anyTime.mapNotNull { it.key }.let { keys ->
        // The design's own voice is not repeated in the talk.
        if (keys == designVoice) emptyList() else keys
      }
      val gestures =
          PARTNER_GESTURES.mapNotNull { kind -> after.gestureClips[kind]?.key?.let { kind.raw to it } }
      // Gesture keys this editor does not edit rejoin untouched.
      val talk = PetTalk(voice = voice, gestures = otherGestures + gestures, lines = texts)
      val sealed = key.sealJson(talk, PetTalk.serializer(), SealContext.TALK, couple.id)

      // This is the last session check before the record leaves, so a stale session never replaces
      // the talk.
      if (abandoned()) return

      val saved = withContext(io) { editorBond.setPetTalk(sealed) }
      if (abandoned()) return
      // When applyServer returns null, the sweep is skipped.
      val opened = pairing.applyServer(saved)

      if (opened != null) {
        // The keep set holds every key the saved record names, both voice and gestures.
        val keep = talk.voice.toSet() + talk.gestures.values
        // Best-effort: a failed sweep never fails a save that landed.
        try {
          withContext(io) { sweep.sweep(opened, keep, editorBond) }
        } catch (e: Exception) {}
      }

      // A reset during the sweep bumps the epoch, and the new session's state is then left as it
      // is.
      if (started == bondEpoch) {
        _state.value = TalkEditorState(done = true)
      }
    } catch (e: ApiError) {
      if (bondEpoch != started) return
      // Clearing busy allows a retry. Clips uploaded before the failure keep their keys and are
      // not sent again.
      _state.update { it.copy(busy = false, message = problem(e)) }
    } catch (e: IOException) {
      // The editor keeps the text and clips, so the save can be tried again.
      if (bondEpoch != started) return
      _state.update {
        it.copy(
            busy = false,
            message = Message.Res(R.string.talk_offline))
      }
    }
  }

  private fun problem(e: ApiError): Message = when {
    e.code == "too_many" -> Message.Res(R.string.talk_too_many)
    e.code == "too_large" || e.status == 413 -> Message.Res(R.string.talk_too_big)
    e.code == "design_missing" -> Message.Res(R.string.talk_design_missing)
    // The offline ApiError shows the same message as an IOException in saveNow.
    e.code == ApiError.offline.code -> Message.Res(R.string.talk_offline)
    else -> Message.Text(e.message)
  }

  /**
   * Uploads one sealed clip. When the couple's clip cap refuses it and the save is still current,
   * clips no longer in the editor are swept and the same bytes are sent once more.
   */
  private fun uploadSqueak(
      envelope: ByteArray,
      couple: CoupleState,
      bound: Api,
      stillOpen: () -> Boolean,
  ): String = try {
    bound.uploadVoice(envelope).key
  } catch (e: ApiError) {
    // Only "too_many" is retried, and only once. A second failure reaches saveNow's handlers.
    if (e.code != "too_many" || !stillOpen()) throw e
    // Keep every key the editor currently holds, and sweep only under the same couple.
    val live = _state.value
    val liveKeys =
      (live.anyTime + live.gestureClips.values).mapNotNull { it.key }.toSet()
    // If the couple changed, the sweep is skipped but the second upload is still sent.
    val fresh = pairing.state.value.couple?.takeIf { it.id == couple.id }
    if (fresh != null) sweep.sweep(fresh, liveKeys, bound)
    bound.uploadVoice(envelope).key
  }

  companion object {
    private const val MAX_VOICE_CLIPS = 5
    private const val MAX_LINES = 5
    private const val MAX_LINE_CHARS = 60
    private const val MAX_LINE_BYTES = 240
    private const val MAX_VOICE_BYTES = 307237

    /** The gestures a partner clip can answer to: every gesture but the high-five. */
    val PARTNER_GESTURES =
        GestureKind.entries.filterNot { it == GestureKind.HIGHFIVE }

    /**
     * Cut [text] to what a line can hold: at most 60 characters and 240 UTF-8 bytes, in whole
     * characters only.
     */
    fun cutLine(text: String): String {
      var bytes = 0
      var chars = 0
      val out = StringBuilder()
      for (c in characters(text)) {
        // The counter is raised before the check, so the 61st character stops the cut.
        chars++
        val size = c.toByteArray(Charsets.UTF_8).size
        // The first character that would overflow ends the cut, and shorter ones after it are not
        // tried. Sixty 4-byte characters use exactly 240 bytes and fit.
        if (chars > MAX_LINE_CHARS || bytes + size > MAX_LINE_BYTES) break
        bytes += size
        out.append(c)
      }
      return out.toString()
    }

    /** User-perceived characters (grapheme clusters), not UTF-16 units. */
    fun characters(text: String): List<String> {
      // The character instance uses the default locale.
      val breaks = BreakIterator.getCharacterInstance().apply { setText(text) }
      val out = ArrayList<String>()
      var start = breaks.first()
      var end = breaks.next()
      // Each span between consecutive boundaries is one character, and an empty text yields an
      // empty list.
      while (end != BreakIterator.DONE) {
        out += text.substring(start, end)
        start = end
        end = breaks.next()
      }
      return out
    }

    fun charCount(text: String): Int = characters(text).size

    /** The byte size, counted the same way [cutLine] and [fits] count it. */
    fun utf8Size(text: String): Int = text.toByteArray(Charsets.UTF_8).size

    /** Does [text] fit one line? Checks both characters and bytes. */
    fun fits(text: String): Boolean = charCount(text) <= MAX_LINE_CHARS && utf8Size(text) <= MAX_LINE_BYTES

  }
}
