/*
 * Lists the data types a caller can name and maps six of them to Google Fit realtime categories.
 */
package co.dalnorex.terrartandroid

import co.dalnorex.terrartandroid.googlefit.GoogleFitRealtimeCategories

enum class DataTypes {
    HEART_RATE, ECG, STEPS,  HRV, CALORIES, LOCATION, DISTANCE, ACTIVITY, ACCELERATION, GYROSCOPE, FLOORS_CLIMBED, STEPS_CADENCE, SPEED, POWER, BIKE_CADENCE, MET, RR_INTERVAL;

    companion object {
        /**
         * Only heart rate, steps, calories, location, speed and distance have a counterpart; every
         * other type, such as ECG or HRV, returns null, so callers must handle a missing mapping.
         */
        fun convertToGoogleFitType(type: DataTypes): GoogleFitRealtimeCategories? {
            return when (type) {
                HEART_RATE -> GoogleFitRealtimeCategories.AGGREGATE_HEART_RATE_SUMMARY
                STEPS -> GoogleFitRealtimeCategories.STEPS
                CALORIES -> GoogleFitRealtimeCategories.CALORIES
                LOCATION -> GoogleFitRealtimeCategories.LOCATION_SAMPLE
                SPEED -> GoogleFitRealtimeCategories.SPEED
                DISTANCE -> GoogleFitRealtimeCategories.DISTANCE
                else -> null
            }
        }
    }
}
