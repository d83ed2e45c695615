// Stand-in for Google Fit's data types (Play Services fitness, not served by any registry): only the
// constants the googlefit enums name, each a distinct value.
package com.google.android.gms.fitness.data;

/**
 * A kind of fitness data. Each constant is its own instance, so two types are equal only when they
 * are the same constant.
 */
public final class DataType {
    public static final DataType TYPE_ACTIVITY_SEGMENT = new DataType("TYPE_ACTIVITY_SEGMENT");
    public static final DataType TYPE_BASAL_METABOLIC_RATE = new DataType("TYPE_BASAL_METABOLIC_RATE");
    public static final DataType TYPE_BODY_FAT_PERCENTAGE = new DataType("TYPE_BODY_FAT_PERCENTAGE");
    public static final DataType TYPE_CALORIES_EXPENDED = new DataType("TYPE_CALORIES_EXPENDED");
    public static final DataType TYPE_CYCLING_PEDALING_CADENCE = new DataType("TYPE_CYCLING_PEDALING_CADENCE");
    public static final DataType TYPE_CYCLING_PEDALING_CUMULATIVE = new DataType("TYPE_CYCLING_PEDALING_CUMULATIVE");
    public static final DataType TYPE_CYCLING_WHEEL_RPM = new DataType("TYPE_CYCLING_WHEEL_RPM");
    public static final DataType TYPE_DISTANCE_DELTA = new DataType("TYPE_DISTANCE_DELTA");
    public static final DataType TYPE_HEART_POINTS = new DataType("TYPE_HEART_POINTS");
    public static final DataType TYPE_HEART_RATE_BPM = new DataType("TYPE_HEART_RATE_BPM");
    public static final DataType TYPE_HEIGHT = new DataType("TYPE_HEIGHT");
    public static final DataType TYPE_HYDRATION = new DataType("TYPE_HYDRATION");
    public static final DataType TYPE_LOCATION_SAMPLE = new DataType("TYPE_LOCATION_SAMPLE");
    public static final DataType TYPE_MOVE_MINUTES = new DataType("TYPE_MOVE_MINUTES");
    public static final DataType TYPE_POWER_SAMPLE = new DataType("TYPE_POWER_SAMPLE");
    public static final DataType TYPE_SLEEP_SEGMENT = new DataType("TYPE_SLEEP_SEGMENT");
    public static final DataType TYPE_SPEED = new DataType("TYPE_SPEED");
    public static final DataType TYPE_STEP_COUNT_CADENCE = new DataType("TYPE_STEP_COUNT_CADENCE");
    public static final DataType TYPE_STEP_COUNT_CUMULATIVE = new DataType("TYPE_STEP_COUNT_CUMULATIVE");
    public static final DataType TYPE_STEP_COUNT_DELTA = new DataType("TYPE_STEP_COUNT_DELTA");
    public static final DataType TYPE_WEIGHT = new DataType("TYPE_WEIGHT");
    public static final DataType TYPE_WORKOUT_EXERCISE = new DataType("TYPE_WORKOUT_EXERCISE");
    public static final DataType AGGREGATE_ACTIVITY_SUMMARY = new DataType("AGGREGATE_ACTIVITY_SUMMARY");
    public static final DataType AGGREGATE_BASAL_METABOLIC_RATE_SUMMARY = new DataType("AGGREGATE_BASAL_METABOLIC_RATE_SUMMARY");
    public static final DataType AGGREGATE_CALORIES_EXPENDED = new DataType("AGGREGATE_CALORIES_EXPENDED");
    public static final DataType AGGREGATE_DISTANCE_DELTA = new DataType("AGGREGATE_DISTANCE_DELTA");
    public static final DataType AGGREGATE_HEART_POINTS = new DataType("AGGREGATE_HEART_POINTS");
    public static final DataType AGGREGATE_HEART_RATE_SUMMARY = new DataType("AGGREGATE_HEART_RATE_SUMMARY");
    public static final DataType AGGREGATE_LOCATION_BOUNDING_BOX = new DataType("AGGREGATE_LOCATION_BOUNDING_BOX");
    public static final DataType AGGREGATE_MOVE_MINUTES = new DataType("AGGREGATE_MOVE_MINUTES");
    public static final DataType AGGREGATE_POWER_SUMMARY = new DataType("AGGREGATE_POWER_SUMMARY");
    public static final DataType AGGREGATE_SPEED_SUMMARY = new DataType("AGGREGATE_SPEED_SUMMARY");
    public static final DataType AGGREGATE_STEP_COUNT_DELTA = new DataType("AGGREGATE_STEP_COUNT_DELTA");

    /**
     * Only a name is kept, with no fields, and equals is not overridden, so types match by
     * identity alone; the Play Services class also describes each type's fields and compares types
     * by value.
     */
    private final String name;

    DataType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
