// Stand-in for the ANT+ plugin API (not served by any registry).
package com.dsi.ant.plugins.antplus.pcc.defines;

/**
 * The code uses this only as a parameter type of its receivers and reads no value of it, so the
 * stand-in defines none; callers that play the device pass null.
 */
public enum DeviceState {
}
