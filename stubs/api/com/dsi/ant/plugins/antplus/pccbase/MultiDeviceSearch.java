// Stand-in for the ANT+ plugin API (not served by any registry): the search result the code reads.
package com.dsi.ant.plugins.antplus.pccbase;

import com.dsi.ant.plugins.antplus.pcc.defines.DeviceType;

/**
 * Holds the result type of a multi-device search; the search itself is
 * {@link com.dsi.ant.plugins.antplus.pcc.MultiDeviceSearch}.
 */
public class MultiDeviceSearch {

    /**
     * One device found by a search. resultID numbers the results of a search, and RSSI updates
     * refer to a device by it.
     */
    public static class MultiDeviceSearchResult {
        public final int resultID;
        private final String deviceDisplayName;
        private final DeviceType antDeviceType;
        private final int antDeviceNumber;

        public MultiDeviceSearchResult(int resultID, String deviceDisplayName, DeviceType antDeviceType, int antDeviceNumber) {
            this.resultID = resultID;
            this.deviceDisplayName = deviceDisplayName;
            this.antDeviceType = antDeviceType;
            this.antDeviceNumber = antDeviceNumber;
        }

        public String getDeviceDisplayName() {
            return deviceDisplayName;
        }

        public DeviceType getAntDeviceType() {
            return antDeviceType;
        }

        public int getAntDeviceNumber() {
            return antDeviceNumber;
        }
    }
}
