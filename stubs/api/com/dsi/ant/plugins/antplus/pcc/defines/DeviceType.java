// Stand-in for the ANT+ plugin API (not served by any registry): the device types the code names.
package com.dsi.ant.plugins.antplus.pcc.defines;

/**
 * ANT+ device profiles a search can look for.
 */
public enum DeviceType {
    HEARTRATE,
    GEOCACHE,
    CONTROLLABLE_DEVICE,
    BIKE_CADENCE,
    BLOOD_PRESSURE,
    BIKE_POWER,
    BIKE_SPD,
    BIKE_SPDCAD,
    ENVIRONMENT,
    FITNESS_EQUIPMENT,
    WEIGHT_SCALE,
    STRIDE_SDM
}
