/*
 * Declares a file-private set of Screen values named pairedScreens.
 */
package com.selmelio.app.signin

private val pairedScreens = setOf<Screen>(Screen.Pair, Screen.Paired, Screen.Make, Screen.Waiting,
    Screen.Hatch, Screen.Home, Screen.Draft)
