/*
 * Every step the sign-in surface can show; SignInState starts at Welcome.
 */
package com.selmelio.app.signin

enum class Screen {
  Welcome, EmailEntry, EmailCode, AskName, MoveKeys, Pair, Paired, Make, Waiting, Hatch, Home, Draft,
}
