// Stand-in for the ANT+ plugin API (not served by any registry). A pcc is the connection to one
// sensor that the plugin service hands out once access is granted; here whoever plays the device
// builds it and hands it to the result receiver kept by the PccReleaseHandle.
package com.dsi.ant.plugins.antplus.pccbase;

import android.content.Context;

import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;

/**
 * Base of every sensor connection.
 */
public abstract class AntPluginPcc {
    /**
     * What getInstalledPluginsVersionNumber answers. 0, as on a phone without the ANT+ plugins,
     * until a caller sets another value.
     */
    public static volatile int installedPluginsVersionNumber = 0;

    private final String deviceName;

    protected AntPluginPcc(String deviceName) {
        this.deviceName = deviceName;
    }

    public static int getInstalledPluginsVersionNumber(Context context) {
        return installedPluginsVersionNumber;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public interface IPluginAccessResultReceiver<T extends AntPluginPcc> {
        void onResultReceived(T result, RequestAccessResult resultCode, DeviceState initialDeviceState);
    }

    public interface IDeviceStateChangeReceiver {
        void onDeviceStateChange(DeviceState newDeviceState);
    }
}
