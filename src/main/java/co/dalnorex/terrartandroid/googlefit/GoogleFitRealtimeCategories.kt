/*
 * Maps single Google Fit data types to named constants, one DataType per constant, and back again
 * through from(). The names group the types into body measurements, health summaries, activity
 * samples, activity aggregates, distance and sleep. from() scans the constants in declaration
 * order and returns the first whose type is equal. Where two constants share a type, the earlier
 * one is the one returned.
 */
package co.dalnorex.terrartandroid.googlefit

import com.google.android.gms.fitness.data.DataType
import com.google.android.gms.fitness.data.HealthDataTypes

enum class GoogleFitRealtimeCategories(val type: DataType) {
    HEIGHT(DataType.TYPE_HEIGHT),
    BODY_FAT_PERCENTAGE(DataType.TYPE_BODY_FAT_PERCENTAGE),
    HYDRATION(DataType.TYPE_HYDRATION),
    WEIGHT(DataType.TYPE_WEIGHT),

    BODY_TEMPERATURE(HealthDataTypes.TYPE_BODY_TEMPERATURE),
    BLOOD_GLUCOSE(HealthDataTypes.TYPE_BLOOD_GLUCOSE),
    BLOOD_PRESSURE(HealthDataTypes.TYPE_BLOOD_PRESSURE),

    /**
     * Shares its type with AGGREGATE_OXYGEN_SATURATION_SUMMARY further down, so from() returns
     * this constant for that type and never the later one.
     */
    OXYGEN_SATURATION_SUMMARY(HealthDataTypes.AGGREGATE_OXYGEN_SATURATION_SUMMARY),
    BLOOD_GLUCOSE_SUMMARY(HealthDataTypes.AGGREGATE_BLOOD_GLUCOSE_SUMMARY),
    BODY_TEMPERATURE_SUMMARY(HealthDataTypes.AGGREGATE_BODY_TEMPERATURE_SUMMARY),
    BLOOD_PRESSURE_SUMMARY(HealthDataTypes.AGGREGATE_BLOOD_PRESSURE_SUMMARY),

    ACTIVITY_SEGMENT(DataType.TYPE_ACTIVITY_SEGMENT),
    CALORIES(DataType.TYPE_CALORIES_EXPENDED),
    CYCLING_PEDALING_CADENCE(DataType.TYPE_CYCLING_PEDALING_CADENCE),
    CYCLING_PEDALING_CUMULATIVE(DataType.TYPE_CYCLING_PEDALING_CUMULATIVE),
    MOVE_MINUTES(DataType.TYPE_MOVE_MINUTES),
    POWER_SAMPLE(DataType.TYPE_POWER_SAMPLE),
    STEP_COUNT_CADENCE(DataType.TYPE_STEP_COUNT_CADENCE),
    /**
     * STEPS is bound to the cumulative step type, while the per-interval delta is
     * STEP_COUNT_DELTA.
     */
    STEPS(DataType.TYPE_STEP_COUNT_CUMULATIVE),
    STEP_COUNT_DELTA(DataType.TYPE_STEP_COUNT_DELTA),
    WORKOUT_EXERCISE(DataType.TYPE_WORKOUT_EXERCISE),
    CYCLING_WHEEL_RPM(DataType.TYPE_CYCLING_WHEEL_RPM),
    DISTANCE_DELTA(DataType.TYPE_DISTANCE_DELTA),
    LOCATION_SAMPLE(DataType.TYPE_LOCATION_SAMPLE),
    SPEED(DataType.TYPE_SPEED),

    OXYGEN_SATURATION(HealthDataTypes.TYPE_OXYGEN_SATURATION),

    ACTIVITY_SUMMARY(DataType.AGGREGATE_ACTIVITY_SUMMARY),
    BASAL_METABOLIC_RATE_SUMMARY(DataType.AGGREGATE_BASAL_METABOLIC_RATE_SUMMARY),
    AGGREGATE_HEART_POINTS(DataType.AGGREGATE_HEART_POINTS),
    AGGREGATE_POWER_SUMMARY(DataType.AGGREGATE_POWER_SUMMARY),
    AGGREGATE_STEP_COUNT_DELTA(DataType.AGGREGATE_STEP_COUNT_DELTA),
    AGGREGATE_HEART_RATE_SUMMARY(DataType.AGGREGATE_HEART_RATE_SUMMARY),
    AGGREGATE_LOCATION_BOUNDING_BOX(DataType.AGGREGATE_LOCATION_BOUNDING_BOX),
    AGGREGATE_SPEED_SUMMARY(DataType.AGGREGATE_SPEED_SUMMARY),
    AGGREGATE_OXYGEN_SATURATION_SUMMARY(HealthDataTypes.AGGREGATE_OXYGEN_SATURATION_SUMMARY),

    /**
     * DISTANCE is the aggregate distance delta and stays separate from DISTANCE_DELTA, which holds
     * the raw type. from() tells them apart by DataType equality.
     */
    DISTANCE(DataType.AGGREGATE_DISTANCE_DELTA),

    SLEEP_SEGMENT(DataType.TYPE_SLEEP_SEGMENT)
    ;

    companion object {

        // Throws NoSuchElementException if no category has the given type
        fun from(dataType: DataType): GoogleFitRealtimeCategories {
            // values() builds a fresh array on each call, and the scan is linear over the 37
            // constants. Some types listed in GoogleFitPermissions have no constant here, such as
            // TYPE_HEART_RATE_BPM, TYPE_BASAL_METABOLIC_RATE, AGGREGATE_CALORIES_EXPENDED and
            // AGGREGATE_MOVE_MINUTES, so from() throws for them.
            return values().first { it.type == dataType }
        }

    }
}
