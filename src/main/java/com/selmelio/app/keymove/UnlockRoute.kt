package com.selmelio.app.keymove

// How the unlock is routed: no passcode set, a passcode prompt, or an intent
// confirmation.
internal enum class UnlockRoute { NoPasscode, Prompt, ConfirmIntent }
