/*
 * Wraps the made name the widget pokes, keeping it out of toString.
 */
package com.selmelio.app.widget

/**
 * The poke button on the widget, holding the made name it pokes.
 * [toString] leaves the name out.
 */
class PokeButton(val madeName: String) {
    override fun toString(): String = "PokeButton"
}
