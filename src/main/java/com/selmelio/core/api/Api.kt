/*
 * Wraps each backend endpoint in a blocking call. Every typed method builds a Request through
 * request(), runs it through execute or executeWithStatus, and decodes the JSON reply with
 * selmelioJson. request() adds the headers every call needs: Accept, catalog level, platform, a
 * bearer read from SecretStore at call time, and a bond header resolved per call unless noBond is
 * set. Non-2xx replies become ApiError carrying the server's code, and I/O failures become
 * ApiError.offline, so callers handle a single error type. The sign-in calls write the returned
 * session into the store, and every later request reads it from there.
 */
package com.selmelio.core.api

import com.selmelio.core.crypto.CoupleKey
import com.selmelio.core.crypto.DoubleKeyError
import com.selmelio.core.crypto.RoomSeal
import com.selmelio.core.crypto.SecretStore
import com.selmelio.core.model.AdventuresPage
import com.selmelio.core.model.Bond
import com.selmelio.core.model.BondsResponse
import com.selmelio.core.model.CoupleState
import com.selmelio.core.model.DiagnosticReport
import com.selmelio.core.model.DiaryEntry
import com.selmelio.core.model.DiaryResponse
import com.selmelio.core.model.DoubleDate
import com.selmelio.core.model.DoubleInvite
import com.selmelio.core.model.DoublesResponse
import com.selmelio.core.model.EventPage
import com.selmelio.core.model.Finish
import com.selmelio.core.model.Gear
import com.selmelio.core.model.GearCatalog
import com.selmelio.core.model.GearCatalogSerializer
import com.selmelio.core.model.GestureKind
import com.selmelio.core.model.GestureResponse
import com.selmelio.core.model.IdentitiesResponse
import com.selmelio.core.model.Identity
import com.selmelio.core.model.Invite
import com.selmelio.core.model.Letter
import com.selmelio.core.model.LettersResponse
import com.selmelio.core.model.LiveTicket
import com.selmelio.core.model.MePatch
import com.selmelio.core.model.MeResponse
import com.selmelio.core.model.Plan
import com.selmelio.core.model.PlansResponse
import com.selmelio.core.model.QuestionDay
import com.selmelio.core.model.QuestionPackCatalog
import com.selmelio.core.model.QuestionPackCatalogSerializer
import com.selmelio.core.model.QuestionPage
import com.selmelio.core.model.RoomLayout
import com.selmelio.core.model.RoomResponse
import com.selmelio.core.model.Scrapbook
import com.selmelio.core.model.Season
import com.selmelio.core.model.SeasonResponse
import com.selmelio.core.model.SessionResponse
import com.selmelio.core.model.Shelf
import com.selmelio.core.model.ShelfClaim
import com.selmelio.core.model.Shop
import com.selmelio.core.model.Spot
import com.selmelio.core.model.SpotSerializer
import com.selmelio.core.model.TurnDay
import com.selmelio.core.model.TurnPage
import com.selmelio.core.model.UploadResponse
import com.selmelio.core.model.VibesPage
import com.selmelio.core.model.selmelioJson
import com.selmelio.core.rules.TurnDare
import java.io.IOException
import java.net.URLEncoder
import java.time.Instant
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * Thin HTTP client for the backend. Owns bearer + `X-Selmelio-Bond` headers,
 * the idempotency key for gestures, and error mapping.
 */
class Api(
    private val store: SecretStore,
    bond: String? = null,
    baseUrl: String = defaultBaseUrl,
    private val client: OkHttpClient = defaultClient,
    bondProvider: (() -> String?)? = null,
) {
    // Resolved per request so switching bond reroutes the header without
    // rebuilding the client; the static value serves when no provider is given.
    private val bondProvider: () -> String? = bondProvider ?: { bond }

    /** When a bond provider was injected, [bonds] is requested without the bond header. */
    private val listIgnoresBond: Boolean = bondProvider != null

    /**
     * Parsed once; toHttpUrl throws for a malformed baseUrl, so a bad URL fails at construction.
     * Each call later replaces the whole encoded path, so any path in baseUrl is discarded.
     */
    private val base: HttpUrl = baseUrl.toHttpUrl()

    companion object {
        /**
         * The backend's address: the `selmelio.api.url` setting (a system property, which the start
         * and the tests set to the stand-in server) when given, else the product's own host.
         */
        val defaultBaseUrl: String get() = System.getProperty("selmelio.api.url") ?: "https://api.couples.example"

        // Sent with the value "android" on every REST request and on the live socket upgrade.
        const val PLATFORM_HEADER = "X-Selmelio-Platform"

        /** Upload ceilings, enforced locally before any network. */
        const val MAX_VOICE_BYTES = 307237
        // Checked in upload() with a strict greater-than, so an envelope of exactly the cap is
        // still sent and one byte more is refused.
        const val MAX_PHOTO_BYTES = 1572901
        const val MAX_MEMO_BYTES = 716837

        // Sent as its decimal string in CATALOG_HEADER on every REST request and on the socket
        // upgrade.
        const val CATALOG_LEVEL = 5
        // Left off when the provider yields null or an empty string, and always left off for calls
        // made with noBond.
        const val BOND_HEADER = "X-Selmelio-Bond"
        const val CATALOG_HEADER = "X-Selmelio-Catalog"
        // JSON_TYPE labels encoded JsonElement bodies; OCTET_TYPE labels raw upload envelopes.
        private val JSON_TYPE = "application/json".toMediaType()
        private val OCTET_TYPE = "application/octet-stream".toMediaType()
        // Used by every Api that is not handed a client. The 20-second call timeout spans the
        // whole exchange, body included, which is why socketClient removes it.
        val defaultClient: OkHttpClient = OkHttpClient.Builder()
            .callTimeout(20, TimeUnit.SECONDS)
            .build()
    }

    /**
     * Evaluated on every read, so with an injected provider two reads can return different bonds.
     */
    val bond: String? get() = bondProvider()

    /**
     * The copy gets a static bond and no provider, so its listIgnoresBond is false and its bonds()
     * sends the header. It shares the store, so a sign-in through either instance changes the
     * bearer for both.
     */
    fun forBond(bond: String?): Api = Api(store, bond, base.toString(), client)

    /// Same client without call or read timeouts: a WebSocket is one call that
    /// lives as long as the connection, so any finite cap would cut it.
    private val socketClient: OkHttpClient by lazy {
        // newBuilder keeps the parent's connection pool and dispatcher. In OkHttp, a timeout of
        // zero means no limit.
        client.newBuilder()
            .callTimeout(0, TimeUnit.SECONDS)
            .readTimeout(0, TimeUnit.SECONDS)
            .build()
    }

    // MARK: Typed calls

    fun signInWithApple(identityToken: String, authorizationCode: String? = null): SessionResponse =
        signedIn("/v1/auth/apple", appleBody(identityToken, authorizationCode))

    /**
     * Like every sign-in, this goes through signedIn, so a successful reply replaces the stored
     * session.
     */
    fun signInWithGoogle(idToken: String): SessionResponse =
        signedIn("/v1/auth/google", obj("idToken" to idToken))

    /**
     * Nothing is decoded; the call reports failure only by throwing ApiError.
     */
    fun emailStart(email: String) = sendExpectingNothing("POST", "/v1/auth/email/start", obj("email" to email))

    /**
     * Finishes the email flow started by emailStart and stores the returned session.
     */
    fun emailVerify(email: String, code: String): SessionResponse =
        signedIn("/v1/auth/email/verify", obj("email" to email, "code" to code))

    fun devSignIn(name: String): SessionResponse = signedIn("/v1/auth/dev", obj("name" to name))

    // MARK: Identities · linking another sign-in method to the same account

    fun identities(): IdentitiesResponse =
        send("GET", "/v1/account/identities")

    /**
     * Sends the current bearer and leaves store.session untouched, unlike signInWithApple, which
     * replaces it.
     */
    fun linkApple(identityToken: String, authorizationCode: String? = null): IdentitiesResponse =
        send("POST", "/v1/account/identities/apple", appleBody(identityToken, authorizationCode))

    /**
     * The Google token is linked to the account that the stored bearer identifies.
     */
    fun linkGoogle(idToken: String): IdentitiesResponse =
        send("POST", "/v1/account/identities/google", obj("idToken" to idToken))

    /**
     * Starts linking an email address; only an exception signals failure.
     */
    fun linkEmailStart(email: String) =
        sendExpectingNothing("POST", "/v1/account/identities/email/start", obj("email" to email))

    /**
     * The reply lists the account's identities after the link.
     */
    fun linkEmailVerify(email: String, code: String): IdentitiesResponse =
        send("POST", "/v1/account/identities/email/verify", obj("email" to email, "code" to code))

    /**
     * provider.raw forms the last path segment directly, without encodePathSegment.
     */
    fun unlinkIdentity(provider: Identity.Provider): IdentitiesResponse =
        send("DELETE", "/v1/account/identities/${provider.raw}")

    /**
     * Reads the signed-in account's profile.
     */
    fun me(): MeResponse = send("GET", "/v1/me")

    /**
     * The server returns the profile as it stands after the patch.
     */
    fun updateMe(patch: MePatch): MeResponse = send("PUT", "/v1/me", patch.toJson())

    /**
     * Success is shown only by the absence of an exception.
     */
    fun deleteAccount() = sendExpectingNothing("DELETE", "/v1/account")

    /**
     * Returns the raw response bytes without decoding them.
     */
    fun exportAccount(): ByteArray = execute(request("GET", "/v1/account/export"))

    /** Register this install's FCM token (push). */
    fun registerFcm(fcmToken: String) {
        // PUT with the token in a JSON body; failure surfaces as ApiError.
        sendExpectingNothing("PUT", "/v1/devices/fcm", obj("fcmToken" to fcmToken))
    }

    /**
     * Unregister this device's FCM token. A non-null [session] is sent as the
     * bearer explicitly, in addition to whatever the store holds.
     */
    fun unregisterFcm(fcmToken: String, session: String? = null) {
        // extraHeaders are applied after the stored bearer, and Request.Builder.header replaces,
        // so a non-null session overrides the store's token for this one call.
        sendExpectingNothing(
            "DELETE", "/v1/devices/fcm",
            body = obj("fcmToken" to fcmToken),
            extraHeaders = session?.let { mapOf("Authorization" to "Bearer $it") } ?: emptyMap(),
        )
    }

    /**
     * The report is encoded with its own serializer rather than through obj().
     */
    fun sendDiagnostics(report: DiagnosticReport) {
        sendExpectingNothing(
            "POST", "/v1/diagnostics",
            body = selmelioJson.encodeToJsonElement(DiagnosticReport.serializer(), report),
        )
    }

    /**
     * Both values go out as JSON strings.
     */
    fun tally(metric: String, kind: String) = sendExpectingNothing("POST", "/v1/tally", obj("metric" to metric, "kind" to kind))

    /**
     * Sends an explicit empty object, {}, rather than an empty body.
     */
    fun startPractice(): CoupleState = send("POST", "/v1/practice", obj())

    /**
     * The code is uppercased and stripped to letters and digits, so "ab-12 cd" becomes the path
     * segment "AB12CD".
     */
    fun acceptInvite(code: String): CoupleState =
        send("POST", "/v1/invites/${code.uppercase().filter { it.isLetterOrDigit() }}/accept")

    /**
     * No JSON body; request() still attaches a zero-length body because OkHttp requires one for
     * POST.
     */
    fun createInvite(): Invite = send("POST", "/v1/invites")

    /**
     * Ends the couple on the server; nothing comes back to decode.
     */
    fun endCouple() = sendExpectingNothing("DELETE", "/v1/couple")

    // MARK: Pet

    fun savePetDesign(sealed: String, gear: Gear, redesign: Boolean = false): CoupleState =
        send("PUT", "/v1/couple/pet", buildJsonObject {
            put("sealed", JsonPrimitive(sealed))
            put("gear", JsonPrimitive(gear.rawValue))
            // The key is present only when redesign is true; a plain save leaves it out entirely.
            if (redesign) put("redesign", JsonPrimitive(true))
        })

    /**
     * The proof string is sent as given, and the reply is the whole updated CoupleState.
     */
    fun putProof(proof: String): CoupleState = send("PUT", "/v1/couple/proof", obj("proof" to proof))

    /**
     * The sealed talk text is stored as it arrives; this client does no sealing here.
     */
    fun setPetTalk(sealed: String): CoupleState = send("PUT", "/v1/couple/pet/talk", obj("sealed" to sealed))

    /**
     * POST without a JSON body, so a zero-length body is sent.
     */
    fun deliverPet(): CoupleState = send("POST", "/v1/couple/pet/deliver")

    /**
     * Like deliverPet, this is a bodiless POST whose reply is the new CoupleState.
     */
    fun hatchPet(): CoupleState = send("POST", "/v1/couple/pet/hatch")

    // MARK: Gestures

    /** Only pokes and smooches carry a spot, rounded before sending. */
    fun sendGesture(
        kind: GestureKind,
        sealedText: String? = null,
        photoKey: String? = null,
        voiceKey: String? = null,
        spot: Spot? = null,
        idempotencyKey: UUID = UUID.randomUUID(),
    ): GestureResponse {
        // For any other kind, or when spot is null, the spot field stays null. A spot passed along
        // with another kind is dropped silently.
        val rounded = if ((kind == GestureKind.POKE || kind == GestureKind.SMOOCH) && spot != null) spot.rounded else null
        // The default argument gives each call a fresh UUID. To resend the same key on a retry,
        // the caller must pass the same UUID again.
        val request = request(
            "POST", "/v1/gestures",
            selmelioJson.encodeToJsonElement(GestureBody.serializer(), GestureBody(kind, sealedText, photoKey, voiceKey, rounded)),
            extraHeaders = mapOf("Idempotency-Key" to idempotencyKey.toString()),
        )
        // send() is not used here because it cannot carry the Idempotency-Key header.
        return decode(GestureResponse.serializer(), execute(request))
    }

    /** One page of events; [before] is the previous page's cursor. */
    fun events(before: String? = null): EventPage =
        decode(EventPage.serializer(), execute(request("GET", "/v1/events", query = before?.let { "before" to it })))

    // MARK: Bonds

    fun bonds(): List<Bond> = send<BondsResponse>("GET", "/v1/bonds", noBond = listIgnoresBond).bonds

    /**
     * Sends {} as its body, like startPractice.
     */
    fun createBondInvite(): Invite = send("POST", "/v1/bonds/invites", obj())

    /**
     * Uses the same code normalisation as acceptInvite.
     */
    fun acceptBondInvite(code: String): CoupleState =
        send("POST", "/v1/bonds/invites/${code.uppercase().filter { it.isLetterOrDigit() }}/accept")

    /** Routed by the id in the path, never by the bond header. */
    fun setBondMuted(id: String, muted: Boolean) = sendExpectingNothing(
        "PUT", "/v1/bonds/${encodePathSegment(id)}/mute",
        body = buildJsonObject { put("muted", JsonPrimitive(muted)) },
        noBond = true,
    )

    /**
     * noBond keeps the active bond's header off, so only the id in the path selects the bond.
     */
    fun leaveBond(id: String) = sendExpectingNothing(
        "DELETE", "/v1/bonds/${encodePathSegment(id)}", noBond = true,
    )

    // MARK: Doubles · group dates, always sent without the bond header

    fun doubles(): List<DoubleDate> =
        send<DoublesResponse>("GET", "/v1/doubles", noBond = true).doubles

    /**
     * All doubles calls set noBond, so switching bonds never changes which double date they
     * address.
     */
    fun createDoubleInvite(): DoubleInvite = send("POST", "/v1/doubles/invites", noBond = true)

    /**
     * The code is normalised as in acceptInvite before it goes into the path.
     */
    fun acceptDoubleInvite(code: String): DoubleDate =
        send("POST", "/v1/doubles/invites/${code.uppercase().filter { it.isLetterOrDigit() }}/accept",
            noBond = true)

    /** Past 2048 characters → [DoubleKeyError.TooLong] locally, before any network. */
    fun putDoubleCard(id: String, sealed: String) {
        // Length is counted in UTF-16 chars, so exactly 2048 passes and 2049 throws.
        if (sealed.length > 2048) throw DoubleKeyError.TooLong
        sendExpectingNothing("PUT", "/v1/doubles/${encodePathSegment(id)}/card",
            body = obj("sealed" to sealed), noBond = true)
    }

    /** Past 256 characters → [DoubleKeyError.TooLong] locally, before any network. */
    fun putDoubleKey(id: String, sealed: String) {
        // Same check as putDoubleCard with a limit of 256: 256 passes, 257 throws.
        if (sealed.length > 256) throw DoubleKeyError.TooLong
        sendExpectingNothing("PUT", "/v1/doubles/${encodePathSegment(id)}/key",
            body = obj("sealed" to sealed), noBond = true)
    }

    /**
     * The id is path-encoded; the reply is the visited DoubleDate.
     */
    fun visitDouble(id: String): DoubleDate =
        send("POST", "/v1/doubles/${encodePathSegment(id)}/visit", noBond = true)

    /**
     * Leaves by id without the bond header.
     */
    fun leaveDouble(id: String) =
        sendExpectingNothing("DELETE", "/v1/doubles/${encodePathSegment(id)}", noBond = true)

    // MARK: Media · the caller uploads an already-sealed envelope

    fun uploadVoice(envelope: ByteArray): UploadResponse =
        upload(envelope, "/v1/uploads/voice", MAX_VOICE_BYTES)

    /**
     * Capped at MAX_PHOTO_BYTES before any request is built.
     */
    fun uploadPhoto(envelope: ByteArray): UploadResponse =
        upload(envelope, "/v1/uploads/photo", MAX_PHOTO_BYTES)

    /**
     * Capped at MAX_MEMO_BYTES, with the same strict check as the other uploads.
     */
    fun uploadMemo(envelope: ByteArray): UploadResponse =
        upload(envelope, "/v1/uploads/memo", MAX_MEMO_BYTES)

    /**
     * The shared path for the three uploads; each caller supplies its endpoint and cap.
     */
    private fun upload(bytes: ByteArray, path: String, cap: Int): UploadResponse {
        // Refused locally, before any network, so the caller can report it.
        if (bytes.size > cap) throw ApiError(413, "too_large", "That\u2019s too big to send.")
        // The envelope is opaque: sent as raw bytes (`application/octet-stream`).
        return decode(UploadResponse.serializer(), execute(request("POST", path, raw = bytes)))
    }

    /**
     * encodePathSegment keeps the key in a single segment: "a b/c" becomes "a%20b%2Fc", so a slash
     * cannot add a path level.
     */
    fun media(key: String): ByteArray = execute(request("GET", "/v1/media/${encodePathSegment(key)}"))

    /**
     * Deletes by the same encoded key that media() fetches.
     */
    fun deleteMedia(key: String) = sendExpectingNothing("DELETE", "/v1/media/${encodePathSegment(key)}")

    // MARK: Letters

    /** [idempotencyKey], when given, is sent as the `Idempotency-Key` header. */
    fun sendLetter(sealed: String, opensOn: String, idempotencyKey: UUID? = null): Letter {
        // opensOn is sent as a string, unchanged.
        val body = obj("sealed" to sealed, "opensOn" to opensOn)
        // Without a key the plain send() path is used; with one, the same request gets the header
        // and the Letter is decoded explicitly.
        return if (idempotencyKey == null) send("POST", "/v1/letters", body)
        else decode(
            Letter.serializer(),
            execute(request(
                "POST", "/v1/letters", body,
                extraHeaders = mapOf("Idempotency-Key" to idempotencyKey.toString()),
            )),
        )
    }

    /**
     * Lists all letters in a single reply, with no paging cursor.
     */
    fun letters(): LettersResponse = send("GET", "/v1/letters")

    /**
     * The id is path-encoded before the DELETE.
     */
    fun deleteLetter(id: String) = sendExpectingNothing("DELETE", "/v1/letters/${encodePathSegment(id)}")

    // MARK: Moments

    fun postMoment(sealed: String): GestureResponse =
        send("POST", "/v1/moments", obj("sealed" to sealed))

    // MARK: Gear · the served catalog

    /**
     * Conditional GET: a non-null [ifNoneMatch] is sent quoted as
     * `If-None-Match`, and a 304 answers null.
     */
    fun gear(ifNoneMatch: String?): GearCatalog? {
        // The caller passes the bare tag and it is wrapped in quotes here: abc goes out as "abc".
        val headers = ifNoneMatch?.let { mapOf("If-None-Match" to "\"$it\"") } ?: emptyMap()
        // Without 304 in accepting, an unchanged catalog would count as a failure and throw
        // ApiError.
        val (status, body) = executeWithStatus(request("GET", "/v1/gear", extraHeaders = headers), accepting = setOf(304))
        // Null means the caller's cached catalog is still current.
        if (status == 304) return null
        // Any other 2xx is decoded with the catalog's custom serializer.
        return decode(GearCatalogSerializer, body)
    }

    // MARK: Vibes

    fun putVibe(sealed: String): CoupleState = send("PUT", "/v1/vibe", obj("sealed" to sealed))

    /**
     * Clears the vibe and returns the resulting state.
     */
    fun deleteVibe(): CoupleState = send("DELETE", "/v1/vibe")

    /**
     * Proposing and renaming both carry a sealed name; only the method differs, POST versus PUT.
     */
    fun proposeBaby(sealed: String): CoupleState = send("POST", "/v1/baby", obj("sealed" to sealed))

    fun renameBaby(sealed: String): CoupleState = send("PUT", "/v1/baby", obj("sealed" to sealed))

    /**
     * Bodiless POST; the reply is the updated CoupleState.
     */
    fun acceptBaby(): CoupleState = send("POST", "/v1/baby/accept")

    /**
     * Withdraws a pending proposal.
     */
    fun dropBabyProposal(): CoupleState = send("DELETE", "/v1/baby/proposal")

    /** This couple's feelings feed; [before] is sent as epoch seconds. */
    fun vibes(before: Instant? = null): VibesPage =
        decode(VibesPage.serializer(), execute(request("GET", "/v1/vibes", query = before?.let { "before" to it.epochSecond.toString() })))

    /**
     * The cursor is sent unchanged as the before query parameter, and addQueryParameter encodes
     * it.
     */
    fun questions(before: String? = null): QuestionPage =
        decode(QuestionPage.serializer(), execute(request("GET", "/v1/questions", query = before?.let { "before" to it })))

    /** The served question-pack catalog, conditionally; mirrors [gear]. */
    fun questionPacks(ifNoneMatch: String?): QuestionPackCatalog? {
        // The same conditional-GET steps as gear(), aimed at the packs endpoint.
        val headers = ifNoneMatch?.let { mapOf("If-None-Match" to "\"$it\"") } ?: emptyMap()
        val (status, body) = executeWithStatus(request("GET", "/v1/questions/packs", extraHeaders = headers), accepting = setOf(304))
        // A 304 means the cached packs still hold.
        if (status == 304) return null
        // Decoded with the pack catalog's own serializer.
        return decode(QuestionPackCatalogSerializer, body)
    }

    /**
     * The day string is path-encoded and the answer goes up sealed.
     */
    fun answerQuestion(day: String, sealed: String): QuestionDay =
        send("PUT", "/v1/questions/${encodePathSegment(day)}", obj("sealed" to sealed))

    /**
     * Cursor paging works as in questions().
     */
    fun turns(before: String? = null): TurnPage =
        decode(TurnPage.serializer(), execute(request("GET", "/v1/turns", query = before?.let { "before" to it })))

    /**
     * Same endpoint as finishDare, with a sealed turn as the body.
     */
    fun takeTurn(day: String, sealed: String): TurnDay =
        send("PUT", "/v1/turns/${encodePathSegment(day)}", obj("sealed" to sealed))

    /** Marks the dealt dare done with the fixed body from [TurnDare]. */
    fun finishDare(day: String): TurnDay =
        send("PUT", "/v1/turns/${encodePathSegment(day)}", body = TurnDare.body)

    /**
     * Cursor paging, as in turns().
     */
    fun diary(before: String? = null): DiaryResponse =
        decode(DiaryResponse.serializer(), execute(request("GET", "/v1/diary", query = before?.let { "before" to it })))

    /**
     * Each diary page is addressed by its encoded day.
     */
    fun putDiaryPage(day: String, sealed: String): DiaryEntry = send(
        method = "PUT",
        path = "/v1/couple/pet/diary/${encodePathSegment(day)}",
        body = obj("sealed" to sealed),
    )

    /**
     * rev goes out as a JSON number, so obj(), which only writes strings, cannot build this body.
     */
    fun putPetMemories(sealed: String, rev: Int): CoupleState {
        val body = buildJsonObject {
            put("sealed", JsonPrimitive(sealed))
            put("rev", JsonPrimitive(rev))
        }
        // The reply is the whole updated CoupleState.
        return send("PUT", "/v1/couple/pet/memories", body = body)
    }

    // MARK: Plans

    fun plans(): PlansResponse = send("GET", "/v1/plans")

    /**
     * kind is encoded by Plan.Kind's serializer, not as a raw string.
     */
    fun createPlan(kind: Plan.Kind, sealed: String): Plan =
        send("POST", "/v1/plans", selmelioJson.encodeToJsonElement(CreatePlanBody.serializer(), CreatePlanBody(kind, sealed)))

    /** Either field may be null and is then left out of the body. */
    fun updatePlan(id: String, sealed: String? = null, done: Boolean? = null): Plan =
        send("PUT", "/v1/plans/${encodePathSegment(id)}",
            selmelioJson.encodeToJsonElement(PlanBody.serializer(), PlanBody(sealed = sealed, done = done)))

    /**
     * The id is path-encoded; nothing is decoded.
     */
    fun deletePlan(id: String) = sendExpectingNothing("DELETE", "/v1/plans/${encodePathSegment(id)}")

    // MARK: The Shop

    fun shop(): Shop = send("GET", "/v1/shop")

    /**
     * itemId is sent as a JSON string.
     */
    fun buy(itemId: String): CoupleState =
        send("POST", "/v1/shop/buy", obj("itemId" to itemId))

    fun wear(gear: Gear, finish: Finish? = null): CoupleState =
        send("POST", "/v1/shop/wear", buildJsonObject {
            put("gear", JsonPrimitive(gear.rawValue))
            // finish is written only when non-null; otherwise the key is absent.
            finish?.let { put("finish", JsonPrimitive(it.rawValue)) }
        })

    /**
     * shelf() reads this user's shelf; partnerShelf() reads the partner's.
     */
    fun shelf(): Shelf = send("GET", "/v1/shelf")

    fun partnerShelf(): Shelf = send("GET", "/v1/shelf/partner")

    /**
     * The claim result has its own type, ShelfClaim, rather than the full state.
     */
    fun claimShelf(id: String): ShelfClaim =
        send("POST", "/v1/shelf/${encodePathSegment(id)}/claim")

    /** [before] is sent as epoch seconds. */
    fun scrapbook(before: Instant? = null): Scrapbook =
        decode(Scrapbook.serializer(), execute(request("GET", "/v1/scrapbook", query = before?.let { "before" to it.epochSecond.toString() })))

    /**
     * String cursor, passed through unchanged.
     */
    fun adventures(before: String? = null): AdventuresPage =
        decode(AdventuresPage.serializer(), execute(request("GET", "/v1/adventures", query = before?.let { "before" to it })))

    /**
     * Nothing is decoded after marking an adventure seen.
     */
    fun markAdventureSeen(id: String) =
        sendExpectingNothing("POST", "/v1/adventures/${encodePathSegment(id)}/seen")

    /**
     * Unwraps the season from its response envelope.
     */
    fun season(): Season? = send<SeasonResponse>("GET", "/v1/season").season

    // MARK: Room

    fun room(): RoomResponse = send("GET", "/v1/room")

    /**
     * Returns the whole room after the purchase.
     */
    fun buyRoomItem(itemId: String): RoomResponse =
        send("POST", "/v1/room/buy", obj("itemId" to itemId))

    /** Seals [layout] with [key] before it leaves the phone and sends `{sealed, rev}`. */
    fun saveRoom(layout: RoomLayout, key: CoupleKey, coupleId: String, rev: Int): RoomResponse {
        // Sealing runs first, so an exception from RoomSeal.seal propagates before any request is
        // made.
        val sealed = RoomSeal.seal(layout, key, coupleId)
        // rev goes out as a number, as in putPetMemories.
        return send("PUT", "/v1/room", buildJsonObject {
            put("sealed", JsonPrimitive(sealed))
            put("rev", JsonPrimitive(rev))
        })
    }

    // MARK: Live

    fun liveTicket(): LiveTicket = send("POST", "/v1/live/ticket", buildJsonObject {})

    /// The socket URL on the same host as the API, with `http(s)` swapped for `ws(s)`.
    fun liveUrl(ticket: String): String {
        val url = base.newBuilder()
            .encodedPath("/v1/live")
            .query(null)
            .fragment(null)
            .addQueryParameter("ticket", ticket)
            .build()
            .toString()
        return when {
            url.startsWith("https:") -> "wss:" + url.removePrefix("https:")
            url.startsWith("http:") -> "ws:" + url.removePrefix("http:")
            else -> url
        }
    }

    /**
     * Carries no bearer and no bond header; the ticket in the query is the only per-user value on
     * the upgrade.
     */
    fun liveUpgradeRequest(ticket: String): Request =
        Request.Builder()
            .url(liveUrl(ticket))
            .header(CATALOG_HEADER, CATALOG_LEVEL.toString())
            .header(PLATFORM_HEADER, "android")
            .build()

    /// Opens the socket on the client without call or read timeouts.
    fun newWebSocket(request: Request, listener: WebSocketListener): WebSocket =
        socketClient.newWebSocket(request, listener)

    // MARK: Internals

    /** URL-encodes one path segment, spaces as `%20`. */
    private fun encodePathSegment(s: String): String =
        URLEncoder.encode(s, "UTF-8").replace("+", "%20")

    /**
     * Every value becomes a JSON string; with no pairs the result is {}.
     */
    private fun obj(vararg pairs: Pair<String, String>): JsonObject =
        buildJsonObject { for ((k, v) in pairs) put(k, JsonPrimitive(v)) }

    /** The Apple body: `identityToken`, plus `authorizationCode` when there is one. */
    private fun appleBody(identityToken: String, authorizationCode: String?): JsonObject =
        buildJsonObject {
            put("identityToken", JsonPrimitive(identityToken))
            // authorizationCode is omitted when null, not sent as JSON null.
            if (authorizationCode != null) put("authorizationCode", JsonPrimitive(authorizationCode))
        }

    /** Sign-in stores the returned session. */
    private fun signedIn(path: String, body: JsonElement): SessionResponse {
        // If the call or the decode fails, the stored session stays as it was.
        val response = send<SessionResponse>("POST", path, body)
        // Every request built after this point sends the new bearer.
        store.session = response.session
        return response
    }

    /**
     * Builds a request without sending it; every call above goes through here.
     */
    private fun request(
        method: String,
        path: String,
        body: JsonElement? = null,
        extraHeaders: Map<String, String> = emptyMap(),
        query: Pair<String, String>? = null,
        raw: ByteArray? = null,
        noBond: Boolean = false,
    ): Request {
        // At most one query parameter; the query value is percent-encoded by the builder.
        val url = base.newBuilder().encodedPath(path).apply {
            if (query != null) addQueryParameter(query.first, query.second)
        }.build()
        val rb = Request.Builder().url(url)
            .header("Accept", "application/json")
            .header(CATALOG_HEADER, CATALOG_LEVEL.toString())
            .header(PLATFORM_HEADER, "android")
        // The store is read on every build, so a session stored by signedIn takes effect at once.
        store.session?.let { rb.header("Authorization", "Bearer $it") }
        // An empty bond string counts as no bond.
        if (!noBond) bondProvider()?.takeIf { it.isNotEmpty() }?.let { rb.header(BOND_HEADER, it) }
        // Applied last, so these headers replace any earlier value with the same name, including
        // Authorization.
        for ((k, v) in extraHeaders) rb.header(k, v)
        // If raw and body were both given, raw would win.
        val payload: RequestBody? = when {
            raw != null -> raw.toRequestBody(OCTET_TYPE)
            body != null -> selmelioJson.encodeToString(JsonElement.serializer(), body).toRequestBody(JSON_TYPE)
            else -> null
        }
        // GET never carries a body and DELETE carries one only if given. POST and PUT always get
        // one, empty if needed, because OkHttp rejects those methods without a body.
        when (method) {
            "GET" -> rb.get()
            "DELETE" -> if (payload != null) rb.delete(payload) else rb.delete()
            else -> rb.method(method, payload ?: ByteArray(0).toRequestBody())
        }
        return rb.build()
    }

    /**
     * Drops the status; with no accepted statuses, every non-2xx throws.
     */
    private fun execute(request: Request): ByteArray = executeWithStatus(request).second

    /**
     * Statuses in [accepting] (such as 304) pass through with their status;
     * every other non-2xx becomes an [ApiError] carrying the server's error
     * code. Network failures become [ApiError.offline].
     */
    private fun executeWithStatus(request: Request, accepting: Set<Int> = emptySet()): Pair<Int, ByteArray> {
        try {
            // use() closes the response. The body is read in full before the status check so an
            // error body can be parsed.
            return client.newCall(request).execute().use { response ->
                val bytes = response.body.bytes()
                // A status in accepting passes through even though it is not a success.
                if (!response.isSuccessful && response.code !in accepting) {
                    // An unreadable error body becomes null and the fallbacks below apply. For
                    // example, a 502 with an HTML page yields code http_502.
                    val body = try {
                        selmelioJson.decodeFromString(ErrorBody.serializer(), String(bytes, Charsets.UTF_8))
                    } catch (_: Exception) {
                        null
                    }
                    throw ApiError(
                        response.code,
                        body?.code ?: "http_${response.code}",
                        body?.error ?: "Something went wrong (${response.code}). Try again in a moment.",
                    )
                }
                // A success returns its status together with the raw bytes.
                response.code to bytes
            }
        } catch (_: IOException) {
            // Timeouts are IOExceptions too, so they also surface as offline.
            throw ApiError.offline
        }
    }

    /**
     * Decoding runs outside executeWithStatus's try, so a malformed success body throws the
     * serialization exception rather than ApiError.
     */
    private fun <T> decode(strategy: DeserializationStrategy<T>, bytes: ByteArray): T =
        selmelioJson.decodeFromString(strategy, String(bytes, Charsets.UTF_8))

    /**
     * Reified, so the call site's expected type chooses the decoder.
     */
    private inline fun <reified T> send(method: String, path: String, body: JsonElement? = null, noBond: Boolean = false): T =
        selmelioJson.decodeFromString<T>(String(execute(request(method, path, body, noBond = noBond)), Charsets.UTF_8))

    /**
     * The response bytes are discarded, so the only signal is whether it throws.
     */
    private fun sendExpectingNothing(method: String, path: String, body: JsonElement? = null, extraHeaders: Map<String, String> = emptyMap(), noBond: Boolean = false) {
        execute(request(method, path, body, extraHeaders, noBond = noBond))
    }

    /** The server's error envelope: [error] is the message, [code] the optional
     *  stable code callers branch on. */
    @Serializable private class ErrorBody(val error: String, val code: String? = null)

    /**
     * Wire body for sendGesture; spot is written through SpotSerializer.
     */
    @Serializable private class GestureBody(
        val kind: GestureKind,
        val sealedText: String? = null,
        val photoKey: String? = null,
        val voiceKey: String? = null,
        @Serializable(with = SpotSerializer::class) val spot: Spot? = null,
    )
    /**
     * Body for updatePlan.
     */
    @Serializable private class PlanBody(val sealed: String? = null, val done: Boolean? = null)
    /**
     * Body for createPlan; both fields are required.
     */
    @Serializable private class CreatePlanBody(val kind: Plan.Kind, val sealed: String)
}
