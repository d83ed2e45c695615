// Stand-in for Google Fit's data types (Play Services fitness, not served by any registry): only the
// constants the googlefit enums name, each a distinct value.
package com.google.android.gms.fitness.data;

/**
 * The health data types, of the same kind as {@link DataType}'s.
 */
public final class HealthDataTypes {
    public static final DataType TYPE_BLOOD_GLUCOSE = new DataType("TYPE_BLOOD_GLUCOSE");
    public static final DataType TYPE_BLOOD_PRESSURE = new DataType("TYPE_BLOOD_PRESSURE");
    public static final DataType TYPE_BODY_TEMPERATURE = new DataType("TYPE_BODY_TEMPERATURE");
    public static final DataType TYPE_OXYGEN_SATURATION = new DataType("TYPE_OXYGEN_SATURATION");
    public static final DataType AGGREGATE_BLOOD_GLUCOSE_SUMMARY = new DataType("AGGREGATE_BLOOD_GLUCOSE_SUMMARY");
    public static final DataType AGGREGATE_BLOOD_PRESSURE_SUMMARY = new DataType("AGGREGATE_BLOOD_PRESSURE_SUMMARY");
    public static final DataType AGGREGATE_BODY_TEMPERATURE_SUMMARY = new DataType("AGGREGATE_BODY_TEMPERATURE_SUMMARY");
    public static final DataType AGGREGATE_OXYGEN_SATURATION_SUMMARY = new DataType("AGGREGATE_OXYGEN_SATURATION_SUMMARY");

    private HealthDataTypes() {
    }
}
