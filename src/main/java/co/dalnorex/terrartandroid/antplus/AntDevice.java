/*
 * Pairs an ANT+ multi-device search result with its latest signal strength; Integer.MIN_VALUE
 * means no reading yet.
 */
package co.dalnorex.terrartandroid.antplus;

import com.dsi.ant.plugins.antplus.pccbase.MultiDeviceSearch;

public class AntDevice {
    public MultiDeviceSearch.MultiDeviceSearchResult mDevice;
    public int rssi = Integer.MIN_VALUE;
    public AntDevice(MultiDeviceSearch.MultiDeviceSearchResult mDevice) {
        this.mDevice = mDevice;
    }
}
