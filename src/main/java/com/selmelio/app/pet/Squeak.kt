/*
 * Defines the in-memory squeak, whose toString shows only its id.
 */
package com.selmelio.app.pet

/** A squeak held in memory: its id, its audio and its storage key. */
class Squeak(val id: Long, val audio: ByteArray?, val key: String?) {
    override fun toString() = "Squeak($id)"
}
