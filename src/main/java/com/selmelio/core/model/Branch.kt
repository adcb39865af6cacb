/*
 * Enumerates the five branches, each with a display title and a signature gear. Serial names are
 * the lowercase wire strings, so LILHIGHNESS decodes from "lilhighness" while its title reads "Lil
 * Highness".
 */
package com.selmelio.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
public enum class Branch(public val title: String, public val signatureGear: Gear) {
    @SerialName("songbird") SONGBIRD("Songbird", Gear.MIC),
    @SerialName("doodlebug") DOODLEBUG("Doodlebug", Gear.BERET),
    @SerialName("moonbeam") MOONBEAM("Moonbeam", Gear.MOON),
    @SerialName("cuddlebug") CUDDLEBUG("Cuddlebug", Gear.BOW),
    @SerialName("lilhighness") LILHIGHNESS("Lil Highness", Gear.CROWN),
}
