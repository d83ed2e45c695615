/*
 * Groups Google Fit data types into named sets. Each constant carries an array of DataType and
 * HealthDataTypes entries that belong together. The sets overlap: TYPE_HEART_RATE_BPM, for one,
 * sits in BODY, ACTIVITY, DAILY and SLEEP. Joining several sets therefore gives repeated types
 * unless the caller removes them.
 */
package co.dalnorex.terrartandroid.googlefit

import com.google.android.gms.fitness.data.DataType
import com.google.android.gms.fitness.data.HealthDataTypes

/**
 * Each array is a single instance per constant, shared by every reader, so writing into it changes
 * that set for all later users.
 */
enum class GoogleFitPermissions(val permissions: Array<DataType>) {
    /**
     * Holds raw body readings next to the aggregate summary types for heart rate, basal metabolic
     * rate, oxygen saturation, blood glucose, body temperature and blood pressure. Height, weight,
     * body fat and hydration have no summary entry here.
     */
    BODY(
        arrayOf(
            DataType.TYPE_CALORIES_EXPENDED,
            DataType.TYPE_HEIGHT,
            DataType.TYPE_BODY_FAT_PERCENTAGE,
            DataType.TYPE_HYDRATION,
            DataType.TYPE_WEIGHT,
            DataType.TYPE_HEART_RATE_BPM,
            DataType.TYPE_BASAL_METABOLIC_RATE,
            HealthDataTypes.TYPE_OXYGEN_SATURATION,
            HealthDataTypes.TYPE_BODY_TEMPERATURE,
            HealthDataTypes.TYPE_BLOOD_GLUCOSE,
            HealthDataTypes.TYPE_BLOOD_PRESSURE,
            DataType.AGGREGATE_BASAL_METABOLIC_RATE_SUMMARY,
            DataType.AGGREGATE_HEART_RATE_SUMMARY,
            HealthDataTypes.AGGREGATE_OXYGEN_SATURATION_SUMMARY,
            HealthDataTypes.AGGREGATE_BLOOD_GLUCOSE_SUMMARY,
            HealthDataTypes.AGGREGATE_BODY_TEMPERATURE_SUMMARY,
            HealthDataTypes.AGGREGATE_BLOOD_PRESSURE_SUMMARY
        )
    ),

    /**
     * The widest set, with raw activity, cycling, step, location and speed types plus their
     * aggregates. It holds the only entries among these sets for AGGREGATE_CALORIES_EXPENDED,
     * AGGREGATE_MOVE_MINUTES and AGGREGATE_ACTIVITY_SUMMARY.
     */
    ACTIVITY(
        arrayOf(
            DataType.TYPE_ACTIVITY_SEGMENT,
            DataType.TYPE_BASAL_METABOLIC_RATE,
            DataType.TYPE_CALORIES_EXPENDED,
            DataType.TYPE_CYCLING_PEDALING_CADENCE,
            DataType.TYPE_HEART_POINTS,
            DataType.TYPE_CYCLING_PEDALING_CUMULATIVE,
            DataType.TYPE_MOVE_MINUTES,
            DataType.TYPE_POWER_SAMPLE,
            DataType.TYPE_STEP_COUNT_CADENCE,
            DataType.TYPE_STEP_COUNT_CUMULATIVE,
            DataType.TYPE_STEP_COUNT_DELTA,
            DataType.TYPE_WORKOUT_EXERCISE,
            DataType.TYPE_HEART_RATE_BPM,
            DataType.TYPE_CYCLING_WHEEL_RPM,
            DataType.TYPE_CYCLING_PEDALING_CUMULATIVE,
            DataType.TYPE_DISTANCE_DELTA,
            DataType.TYPE_LOCATION_SAMPLE,
            DataType.TYPE_SPEED,
            HealthDataTypes.TYPE_OXYGEN_SATURATION,
            DataType.AGGREGATE_ACTIVITY_SUMMARY,
            DataType.AGGREGATE_BASAL_METABOLIC_RATE_SUMMARY,
            DataType.AGGREGATE_CALORIES_EXPENDED,
            DataType.AGGREGATE_HEART_POINTS,
            DataType.AGGREGATE_MOVE_MINUTES,
            DataType.AGGREGATE_POWER_SUMMARY,
            DataType.AGGREGATE_STEP_COUNT_DELTA,
            DataType.AGGREGATE_HEART_RATE_SUMMARY,
            DataType.AGGREGATE_LOCATION_BOUNDING_BOX,
            DataType.AGGREGATE_SPEED_SUMMARY,
            HealthDataTypes.AGGREGATE_OXYGEN_SATURATION_SUMMARY
        )
    ),

    /**
     * Holds a single aggregate type, the distance delta summary, and no raw types.
     */
    ATHLETE(
        arrayOf(DataType.AGGREGATE_DISTANCE_DELTA)
    ),

    /**
     * Lists the same raw DataType entries as ACTIVITY, in a different order. It has none of the
     * aggregates and no oxygen saturation sample.
     */
    DAILY(
        arrayOf(
            DataType.TYPE_BASAL_METABOLIC_RATE,
            DataType.TYPE_CYCLING_PEDALING_CADENCE,
            DataType.TYPE_HEART_POINTS,
            DataType.TYPE_CYCLING_PEDALING_CUMULATIVE,
            DataType.TYPE_MOVE_MINUTES,
            DataType.TYPE_POWER_SAMPLE,
            DataType.TYPE_STEP_COUNT_CADENCE,
            DataType.TYPE_STEP_COUNT_CUMULATIVE,
            DataType.TYPE_WORKOUT_EXERCISE,
            DataType.TYPE_HEART_RATE_BPM,
            DataType.TYPE_CYCLING_WHEEL_RPM,
            DataType.TYPE_CYCLING_PEDALING_CUMULATIVE,
            DataType.TYPE_LOCATION_SAMPLE,
            DataType.TYPE_SPEED,
            DataType.TYPE_ACTIVITY_SEGMENT,
            DataType.TYPE_STEP_COUNT_DELTA,
            DataType.TYPE_CALORIES_EXPENDED,
            DataType.TYPE_DISTANCE_DELTA,
        )
    ),

    /**
     * Pairs sleep segments with raw heart rate and oxygen saturation samples, and no summaries.
     */
    SLEEP(
        arrayOf(
            DataType.TYPE_SLEEP_SEGMENT,
            DataType.TYPE_HEART_RATE_BPM,
            HealthDataTypes.TYPE_OXYGEN_SATURATION,
        )
    );
}
