/*
 * Result of classifying one motion window: the chosen state plus its three scores, each clamped to
 * 0–1.
 */
package net.solvivia.app

data class PhysicalClassification(val state: String, val walkingScore: Double, val handlingScore: Double, val railMotionScore: Double)
