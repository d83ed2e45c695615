/*
 * Lists the metric kinds the library handles and maps each one to its Google Fit realtime
 * category, where one exists.
 */
package co.dalnorex.terrartandroid.enums

import co.dalnorex.terrartandroid.googlefit.GoogleFitRealtimeCategories

enum class DataTypes {
    HEART_RATE,
    ECG,
    STEPS,
    HRV,
    CALORIES,
    LOCATION,
    DISTANCE,
    ACTIVITY,
    ACCELERATION,
    GYROSCOPE,
    FLOORS_CLIMBED,
    STEPS_CADENCE,
    SPEED,
    POWER,
    BIKE_CADENCE,
    MET,
    RR_INTERVAL,
    ;

    companion object {
        /**
         * Six kinds map to a category and the other eleven return null, so callers must handle
         * null. For example, HEART_RATE yields the aggregate heart rate summary.
         */
        fun convertToGoogleFitType(type: DataTypes): GoogleFitRealtimeCategories? {
            // The when has no else branch, so a new constant stops compilation until it is mapped
            // here.
            return when (type) {
                HEART_RATE -> GoogleFitRealtimeCategories.AGGREGATE_HEART_RATE_SUMMARY
                STEPS -> GoogleFitRealtimeCategories.STEPS
                CALORIES -> GoogleFitRealtimeCategories.CALORIES
                LOCATION -> GoogleFitRealtimeCategories.LOCATION_SAMPLE
                SPEED -> GoogleFitRealtimeCategories.SPEED
                DISTANCE -> GoogleFitRealtimeCategories.DISTANCE
                FLOORS_CLIMBED -> null
                ECG -> null
                HRV -> null
                ACTIVITY -> null
                ACCELERATION -> null
                GYROSCOPE -> null
                STEPS_CADENCE -> null
                POWER -> null
                BIKE_CADENCE -> null
                MET -> null
                RR_INTERVAL -> null
            }
        }
    }
}
