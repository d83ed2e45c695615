// Stand-in for the ANT+ plugin API (not served by any registry): a heart-rate sensor connection.
// It keeps the receivers the code subscribes; whoever plays the sensor calls them with readings.
package com.dsi.ant.plugins.antplus.pcc;

import android.content.Context;

import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;
import com.dsi.ant.plugins.antplus.pccbase.PccReleaseHandle;

import java.math.BigDecimal;

public class AntPlusHeartRatePcc extends AntPluginPcc {
    /**
     * The subscribed receivers; null when none is subscribed.
     */
    public volatile IHeartRateDataReceiver heartRateDataReceiver;
    public volatile ICalculatedRrIntervalReceiver calculatedRrIntervalReceiver;

    public AntPlusHeartRatePcc(String deviceName) {
        super(deviceName);
    }

    public static PccReleaseHandle<AntPlusHeartRatePcc> requestAccess(Context context, int antDeviceNumber, int searchProximityThreshold,
            IPluginAccessResultReceiver<AntPlusHeartRatePcc> resultReceiver, IDeviceStateChangeReceiver stateReceiver) {
        return new PccReleaseHandle<>(antDeviceNumber, resultReceiver, stateReceiver);
    }

    public void subscribeHeartRateDataEvent(IHeartRateDataReceiver receiver) {
        heartRateDataReceiver = receiver;
    }

    public void subscribeCalculatedRrIntervalEvent(ICalculatedRrIntervalReceiver receiver) {
        calculatedRrIntervalReceiver = receiver;
    }

    public interface IHeartRateDataReceiver {
        void onNewHeartRateData(long estTimestamp, long eventFlags, double computedHeartRate, long heartBeatCount, BigDecimal heartBeatEventTime, int dataState);
    }

    public interface ICalculatedRrIntervalReceiver {
        void onNewCalculatedRrInterval(long estTimestamp, long eventFlags, BigDecimal calculatedRrInterval, int rrFlag);
    }
}
