/*
 * Per-window summary that PhysicalContextEngine computes from buffered readings and
 * PhysicalMotionClassifier scores.
 */
package net.solvivia.app

data class PhysicalWindowFeatures(
    val durationMs: Long,
    val sampleCount: Int,
    val accelRms: Double,
    val gyroRmsDps: Double,
    val magneticStdUt: Double,
    val pressureDeltaHpa: Double,
    val stepPeaks: Int,
    val stepCadenceHz: Double,
)
