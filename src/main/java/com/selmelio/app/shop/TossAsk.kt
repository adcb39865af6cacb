/*
 * Carries one read-only flag fixed at construction; it is a plain class, so equality is by
 * reference.
 */
package com.selmelio.app.shop

class TossAsk(val closeAfter: Boolean)
