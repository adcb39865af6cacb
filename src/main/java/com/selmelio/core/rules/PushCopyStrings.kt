/*
 * Builds the per-locale push copy tables once, on first read of tables, and shares that single map
 * with every later caller.
 */
package com.selmelio.core.rules

/**
 * Push copy tables keyed by locale tag.
 */
object PushCopyStrings {

    val tables: Map<String, Map<String, Any>> by lazy {
        // Keys are exact locale tags, so a lookup with any other tag or casing returns null.
        mapOf(
            "en" to t_en(), "es" to t_es(), "pt-BR" to t_pt_BR(), "fr" to t_fr(),
            "de" to t_de(), "it" to t_it(), "nl" to t_nl(), "pl" to t_pl(),
            "tr" to t_tr(), "id" to t_id(), "vi" to t_vi(), "sv" to t_sv(),
            "fil" to t_fil(),
        )
    }
}
