/*
 * Sticker toast marker that carries an id and whether it reports an error.
 */
package com.selmelio.app.home

class StickerToast(val id: Long, val isError: Boolean)
