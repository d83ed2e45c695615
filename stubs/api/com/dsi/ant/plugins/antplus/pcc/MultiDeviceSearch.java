// Stand-in for the ANT+ plugin API (not served by any registry). There is no ANT radio or plugin
// service here: a search keeps the callbacks it was given, and whoever plays the radio (a test, the
// example) reports found devices and RSSI through deviceFound and rssiUpdate. It finds nothing by
// itself.
package com.dsi.ant.plugins.antplus.pcc;

import android.content.Context;

import com.dsi.ant.plugins.antplus.pcc.defines.DeviceType;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;

import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A search for devices of several ANT+ types at once. It starts when built and runs until closed.
 */
public class MultiDeviceSearch {
    /**
     * Searches that have started and are not closed, oldest first.
     */
    public static final List<MultiDeviceSearch> OPEN = new CopyOnWriteArrayList<>();

    private final EnumSet<DeviceType> deviceTypes;
    private final SearchCallbacks searchCallbacks;
    private final RssiCallback rssiCallback;

    public MultiDeviceSearch(Context context, EnumSet<DeviceType> deviceTypes, SearchCallbacks searchCallbacks, RssiCallback rssiCallback) {
        this.deviceTypes = deviceTypes;
        this.searchCallbacks = searchCallbacks;
        this.rssiCallback = rssiCallback;
        OPEN.add(this);
        searchCallbacks.onSearchStarted(rssiCallback != null ? RssiSupport.AVAILABLE : RssiSupport.UNAVAILABLE);
    }

    /**
     * Reports a device the radio found. Only an open search hears it, and only when the device's
     * type is one the search looks for.
     */
    public void deviceFound(com.dsi.ant.plugins.antplus.pccbase.MultiDeviceSearch.MultiDeviceSearchResult result) {
        if (OPEN.contains(this) && deviceTypes.contains(result.getAntDeviceType())) {
            searchCallbacks.onDeviceFound(result);
        }
    }

    /**
     * Reports a new signal strength for a result of this search.
     */
    public void rssiUpdate(int resultID, int rssi) {
        if (OPEN.contains(this) && rssiCallback != null) {
            rssiCallback.onRssiUpdate(resultID, rssi);
        }
    }

    /**
     * Ends the search; later reports reach nobody.
     */
    public void close() {
        OPEN.remove(this);
    }

    public interface SearchCallbacks {
        void onSearchStarted(RssiSupport rssiSupport);

        void onDeviceFound(com.dsi.ant.plugins.antplus.pccbase.MultiDeviceSearch.MultiDeviceSearchResult result);

        void onSearchStopped(RequestAccessResult reason);
    }

    public interface RssiCallback {
        void onRssiUpdate(int resultID, int rssi);
    }

    public enum RssiSupport {
        AVAILABLE,
        UNAVAILABLE
    }
}
