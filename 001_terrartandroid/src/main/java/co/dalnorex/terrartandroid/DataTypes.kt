package co.dalnorex.terrartandroid

import co.dalnorex.terrartandroid.googlefit.GoogleFitRealtimeCategories

enum class DataTypes {
    HEART_RATE, ECG, STEPS,  HRV, CALORIES, LOCATION, DISTANCE, ACTIVITY, ACCELERATION, GYROSCOPE, FLOORS_CLIMBED, STEPS_CADENCE, SPEED, POWER, BIKE_CADENCE, MET, RR_INTERVAL;

    companion object {
        /**
         * Maps a data type to its Google Fit realtime category. Returns null for every type
         * without one, such as ECG or HRV.
         */
        fun convertToGoogleFitType(type: DataTypes): co.dalnorex.terrartandroid.googlefit.GoogleFitRealtimeCategories? {
            return when (type) {
                // Heart rate uses the aggregate summary category rather than a per-sample one.
                HEART_RATE -> co.dalnorex.terrartandroid.googlefit.GoogleFitRealtimeCategories.AGGREGATE_HEART_RATE_SUMMARY
                STEPS -> co.dalnorex.terrartandroid.googlefit.GoogleFitRealtimeCategories.STEPS
                CALORIES -> co.dalnorex.terrartandroid.googlefit.GoogleFitRealtimeCategories.CALORIES
                LOCATION -> co.dalnorex.terrartandroid.googlefit.GoogleFitRealtimeCategories.LOCATION_SAMPLE
                SPEED -> co.dalnorex.terrartandroid.googlefit.GoogleFitRealtimeCategories.SPEED
                DISTANCE -> co.dalnorex.terrartandroid.googlefit.GoogleFitRealtimeCategories.DISTANCE
                else -> null
            }
        }
    }
}
