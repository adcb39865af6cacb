/*
 * Carries an egg wrap through share links: url writes the wrap's rawValue into an invite's egg
 * query parameter, and ofLink reads it back through EggWrap.of, which maps anything unrecognised
 * to RIBBON.
 */
package com.selmelio.core.art

import com.selmelio.core.crypto.PairingLink
import java.net.URI
import java.net.URISyntaxException
import java.net.URLDecoder

/** Share URL: an invite carries the wrap in the query and the link's fragment; a verify link is returned as is. */
fun PairingLink.url(wrap: EggWrap): String = when (val k = kind) {
    is PairingLink.Kind.Invite -> "https://pairing.example/i/${k.code}?egg=${wrap.rawValue}#$fragment"
    PairingLink.Kind.Verify -> url
}

/** Recover the wrap from a link's query; falls back to [EggWrap.RIBBON]. */
fun EggWrap.Companion.ofLink(url: String): EggWrap {
    // Unparseable URLs and URLs without a query both fall back to RIBBON.
    val query = try {
        URI(url).rawQuery
    } catch (e: URISyntaxException) {
        null
    } ?: return EggWrap.RIBBON
    val raw = query.split('&').firstNotNullOfOrNull { pair ->
        val eq = pair.indexOf('=')
        val key = if (eq < 0) pair else pair.substring(0, eq)
        if (key != "egg") {
            null
        } else if (eq < 0) {
            null
        } else {
            // Bare egg keys and undecodable values are skipped, so the first decodable egg value
            // wins.
            runCatching { URLDecoder.decode(pair.substring(eq + 1), "UTF-8") }.getOrNull()
        }
    }
    return of(raw)
}
