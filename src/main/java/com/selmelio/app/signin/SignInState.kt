package com.selmelio.app.signin

/** What the sign-in surface should show right now. Immutable. */
data class SignInState(
  val screen: Screen = Screen.Welcome,
  val busy: Boolean = false,
  val message: Message? = null,
  val sentTo: String = "",
  val cantReach: Boolean = false,
  val signedOutNotice: Boolean = false,
  val resuming: Boolean = false,
  val resent: Boolean = false,
)
