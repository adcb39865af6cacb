/*
 * The steps of the key takeover screen, in the order KeyTakeover moves through them.
 */
package com.selmelio.app.signin

/** Which part of the key takeover is showing. */
enum class KeyStep {
    /** Move keys from the old phone, or start fresh. */
    Choose,

    /** This phone shows its code for the old phone to scan. */
    ShowCode,

    /** The scanned answer belongs to another account. */
    NotThatOne,

    /** Asks to confirm a fresh start with new keys. */
    ConfirmFresh,
}
