package com.selmelio.app.pair

/** Where the received link's verdict stands. */
enum class Verification { NotYet, Verified, Mismatch }
