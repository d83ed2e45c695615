// Stand-in for the ANT+ plugin API (not served by any registry). An access request keeps the
// caller's receivers here; whoever plays the plugin answers through resultReceiver.
package com.dsi.ant.plugins.antplus.pccbase;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Handle of one access request; closing it releases the sensor.
 */
public class PccReleaseHandle<T extends AntPluginPcc> {
    /**
     * Requests made and not released, oldest first.
     */
    public static final List<PccReleaseHandle<?>> OPEN = new CopyOnWriteArrayList<>();

    public final int antDeviceNumber;
    public final AntPluginPcc.IPluginAccessResultReceiver<T> resultReceiver;
    public final AntPluginPcc.IDeviceStateChangeReceiver stateReceiver;

    public PccReleaseHandle(int antDeviceNumber, AntPluginPcc.IPluginAccessResultReceiver<T> resultReceiver, AntPluginPcc.IDeviceStateChangeReceiver stateReceiver) {
        this.antDeviceNumber = antDeviceNumber;
        this.resultReceiver = resultReceiver;
        this.stateReceiver = stateReceiver;
        OPEN.add(this);
    }

    public void close() {
        OPEN.remove(this);
    }
}
