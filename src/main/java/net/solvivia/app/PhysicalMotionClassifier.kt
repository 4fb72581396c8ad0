/*
 * Scores one window of motion features for walking, handling and rail travel on 0–1 scales, then
 * picks a single state from them in a fixed priority order. It holds no state of its own and is
 * called once per closed window with the latest GPS speed.
 */
package net.solvivia.app

import kotlin.math.max
import kotlin.math.min

object PhysicalMotionClassifier {
    fun classify(features: PhysicalWindowFeatures, gpsSpeedMps: Double?): PhysicalClassification {
        fun clamp(value: Double): Double = max(0.0, min(1.0, value))
        // Two peaks or fewer score 0, and seven or more score 1; four peaks score 0.4.
        val peak = clamp((features.stepPeaks - 2) / 5.0)
        val cadence = when {
            features.stepCadenceHz in 0.60..3.20 -> 1.0
            features.stepCadenceHz > 0.0 -> 0.30
            else -> 0.0
        }
        val linear = when {
            features.accelRms in 0.32..3.80 -> 1.0
            features.accelRms in 0.18..5.00 -> 0.45
            else -> 0.0
        }
        // Four peaks at 1.8 Hz with an accelRms of 1.2 give 0.208 + 0.28 + 0.20 = 0.688, just over
        // the WALKING bar.
        val walking = clamp(0.52 * peak + 0.28 * cadence + 0.20 * linear)
        val handling = clamp(
            (if (features.gyroRmsDps >= 55.0) 0.55 else if (features.gyroRmsDps >= 25.0) 0.25 else 0.0) +
                (if (features.accelRms >= 2.8) 0.35 else if (features.accelRms >= 1.8) 0.15 else 0.0) +
                (if (features.stepPeaks <= 1) 0.15 else 0.0),
        )
        val sensorRail = when {
            features.stepPeaks <= 1 && features.accelRms in 0.10..1.60 && features.gyroRmsDps < 35.0 -> 0.65
            features.stepPeaks <= 2 && features.accelRms in 0.08..2.0 -> 0.40
            else -> 0.0
        }
        val speedRail = when {
            gpsSpeedMps != null && gpsSpeedMps >= 8.0 -> 0.35
            gpsSpeedMps != null && gpsSpeedMps >= 4.0 -> 0.15
            else -> 0.0
        }
        // Sensor evidence alone can pass the rail bar: zero peaks, an accelRms of 0.5 and a gyro
        // reading of 10 give 0.65, plus 0.10 for low walking, for 0.75.
        val rail = clamp(sensorRail + speedRail + if (walking < 0.45) 0.10 else 0.0)
        // A GPS speed at rail pace forces RAIL_MOTION; otherwise the sensor scores decide.
        val state = when {
            gpsSpeedMps != null && gpsSpeedMps >= 8.0 -> "RAIL_MOTION"
            walking >= 0.68 -> "WALKING"
            handling >= 0.62 -> "HANDLING"
            rail >= 0.70 -> "RAIL_MOTION"
            // The negated comparisons make NaN values count as quiet.
            !(features.accelRms >= 0.16) && !(features.gyroRmsDps >= 8.0) -> "STILL"
            else -> "UNCLASSIFIED_MOTION"
        }
        return PhysicalClassification(state, walking, handling, rail)
    }
}
