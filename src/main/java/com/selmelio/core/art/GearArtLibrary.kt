/*
 * Holds installed gear art as one atomically swapped snapshot keyed by gear id, with each layer's
 * d already parsed into Compose Paths. install builds a new map and replaces the whole snapshot at
 * once, so readers see one revision or the other. Lookups go through entry, which answers only for
 * dropped gear.
 */
package com.selmelio.core.art

import androidx.compose.ui.graphics.Path
import com.selmelio.core.model.Gear
import com.selmelio.core.model.GearArt
import java.util.concurrent.atomic.AtomicReference

/**
 * Cache de arte instalada. Traduz cada peca uma unica vez.
 */
object GearArtLibrary {
    /** Realizacao cacheada de uma arte. */
    class Entry(val art: GearArt, val name: String?, val paths: List<Path>)

    /**
     * Revision and entries share one object, so rev always matches the map read with it.
     */
    private class State(val rev: String?, val entries: Map<String, Entry>)

    private val state = AtomicReference(State(rev = null, entries = emptyMap()))

    val rev: String?
        get() = state.get().rev

    val installedIds: List<String>
        get() = state.get().entries.keys.sorted()

    /** Entrada interna, so para dropados com arte valida. */
    internal fun entry(gear: Gear): Entry? =
        if (!gear.isDropped()) null else state.get().entries[gear.rawValue]

    fun art(gear: Gear): GearArt? = entry(gear)?.art

    /**
     * With no installed name, each uppercase letter becomes a space plus its lowercase form:
     * "frogCap" gives "frog cap".
     */
    fun name(gear: Gear): String =
        entry(gear)?.name ?: gear.rawValue
            .map { c -> if (c.isUpperCase()) " " + c.lowercaseChar() else "" + c }
            .joinToString("")

    /**
     * Substitui o estoque instalado. Se ids/path forem invalidos,
     * a arte daquele id fica de fora.
     */
    fun install(rev: String?, arts: Map<String, GearArt>, names: Map<String, String> = emptyMap()) {
        val built = HashMap<String, Entry>()
        for ((id, art) in arts) {
            val gear = Gear.of(id) ?: continue
            if (!gear.isDropped()) continue
            // Invalid art or a parse exception skips only this id.
            val compiled = runCatching {
                if (!art.isValid()) return@runCatching null
                art.layers.map { SvgPath.parse(it.d).toPath() }
            }.getOrNull() ?: continue
            built[id] = Entry(art, names[id], compiled)
        }
        state.set(State(rev = rev, entries = built))
    }
}
