// Stand-in for the ANT+ plugin API (not served by any registry): a bike speed/distance sensor
// connection. It keeps the receiver the code subscribes; whoever plays the sensor calls it.
package com.dsi.ant.plugins.antplus.pcc;

import android.content.Context;

import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;
import com.dsi.ant.plugins.antplus.pccbase.PccReleaseHandle;

import java.math.BigDecimal;

public class AntPlusBikeSpeedDistancePcc extends AntPluginPcc {
    /**
     * The subscribed receiver; null when none is subscribed.
     */
    public volatile IRawSpeedAndDistanceDataReceiver rawSpeedAndDistanceDataReceiver;

    public AntPlusBikeSpeedDistancePcc(String deviceName) {
        super(deviceName);
    }

    public static PccReleaseHandle<AntPlusBikeSpeedDistancePcc> requestAccess(Context context, int antDeviceNumber, int searchProximityThreshold, boolean isSpdCadCombinedSensor,
            IPluginAccessResultReceiver<AntPlusBikeSpeedDistancePcc> resultReceiver, IDeviceStateChangeReceiver stateReceiver) {
        return new PccReleaseHandle<>(antDeviceNumber, resultReceiver, stateReceiver);
    }

    public void subscribeRawSpeedAndDistanceDataEvent(IRawSpeedAndDistanceDataReceiver receiver) {
        rawSpeedAndDistanceDataReceiver = receiver;
    }

    public interface IRawSpeedAndDistanceDataReceiver {
        void onNewRawSpeedAndDistanceData(long estTimestamp, long eventFlags, BigDecimal timestampOfLastEvent, long cumulativeRevolutions);
    }
}
