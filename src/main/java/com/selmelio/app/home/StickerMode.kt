/*
 * Two ways of opening a sticker: copying it or sharing it.
 */
package com.selmelio.app.home

enum class StickerMode { COPY, SHARE }
