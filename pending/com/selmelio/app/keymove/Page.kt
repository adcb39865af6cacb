/*
 * Loading and Failed cover the load; the other eight entries parallel the flow's eight steps.
 */
package com.selmelio.app.keymove

// What the screen is showing, flattened into one label so two readings of
// "where are we" can never disagree.
private enum class Page {
  Loading,
  Failed,
  SignIn,
  NoCamera,
  Scanning,
  Bad,
  Auth,
  NoPasscode,
  Showing,
  Expired,
}
