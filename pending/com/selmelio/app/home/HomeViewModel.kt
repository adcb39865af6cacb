/*
 * Decides whether a baby's name is shown, returning null for empty, locked or default names.
 */
package com.selmelio.app.home

/**
 * The baby's name, or null while it is locked, blank or still the default "lil one".
 */
fun babyNameOrNull(name: String, locked: Boolean): String? {
  if (name.isEmpty() || locked || name == "lil one") return null
  return name
}
