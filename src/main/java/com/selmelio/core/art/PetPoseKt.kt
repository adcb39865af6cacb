/*
 * Turns Spot fractions into the avatar's 240-unit design coordinates and tells which side of the
 * body centre a spot lies on.
 */
@file:JvmName("PetPoseKt")

package com.selmelio.core.art

import com.selmelio.core.model.Spot

// Spots arrive as fractions and are scaled to the 240-unit design box.

private const val DESIGN = 240.0

/** A spot's position in the avatar's own units. */
val Spot.designX: Double get() = x * DESIGN
val Spot.designY: Double get() = y * DESIGN

/** Which side of the body centre the spot falls on: -1 left, 1 right. */
val Spot.side: Double get() = if (designX < PetPose.CENTRE_X) -1.0 else 1.0
