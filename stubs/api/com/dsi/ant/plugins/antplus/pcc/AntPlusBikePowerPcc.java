// Stand-in for the ANT+ plugin API (not served by any registry): a bike power meter connection.
// It keeps the receivers the code subscribes; whoever plays the meter calls them with readings.
package com.dsi.ant.plugins.antplus.pcc;

import android.content.Context;

import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;
import com.dsi.ant.plugins.antplus.pccbase.PccReleaseHandle;

import java.math.BigDecimal;

public class AntPlusBikePowerPcc extends AntPluginPcc {
    /**
     * The subscribed receivers; null when none is subscribed.
     */
    public volatile ICalculatedPowerReceiver calculatedPowerReceiver;
    public volatile IInstantaneousCadenceReceiver instantaneousCadenceReceiver;

    public AntPlusBikePowerPcc(String deviceName) {
        super(deviceName);
    }

    public static PccReleaseHandle<AntPlusBikePowerPcc> requestAccess(Context context, int antDeviceNumber, int searchProximityThreshold,
            IPluginAccessResultReceiver<AntPlusBikePowerPcc> resultReceiver, IDeviceStateChangeReceiver stateReceiver) {
        return new PccReleaseHandle<>(antDeviceNumber, resultReceiver, stateReceiver);
    }

    public void subscribeCalculatedPowerEvent(ICalculatedPowerReceiver receiver) {
        calculatedPowerReceiver = receiver;
    }

    public void subscribeInstantaneousCadenceEvent(IInstantaneousCadenceReceiver receiver) {
        instantaneousCadenceReceiver = receiver;
    }

    public interface ICalculatedPowerReceiver {
        void onNewCalculatedPower(long estTimestamp, long eventFlags, int dataSource, BigDecimal calculatedPower);
    }

    public interface IInstantaneousCadenceReceiver {
        void onNewInstantaneousCadence(long estTimestamp, long eventFlags, int dataSource, int instantaneousCadence);
    }
}
