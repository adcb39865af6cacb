/*
 * Stores a string list under one key by joining with newlines and splitting on read.
 */
package com.selmelio.app

import android.content.SharedPreferences

/** A string-list preference kept as one newline-joined value, order kept. */
internal fun SharedPreferences.lines(key: String): List<String> =
	getString(key, null)?.split('\n')?.filter(String::isNotEmpty) ?: emptyList()

/**
 * An empty list removes the key, which reads back as empty. Empty items are dropped on read.
 */
internal fun SharedPreferences.Editor.putLines(key: String, list: List<String>): SharedPreferences.Editor =
	if (list.isEmpty()) remove(key) else putString(key, list.joinToString("\n"))
