// Stand-in for the ANT+ plugin API (not served by any registry): a stride sensor connection.
// It keeps the receivers the code subscribes; whoever plays the sensor calls them with readings.
package com.dsi.ant.plugins.antplus.pcc;

import android.content.Context;

import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;
import com.dsi.ant.plugins.antplus.pccbase.PccReleaseHandle;

import java.math.BigDecimal;

public class AntPlusStrideSdmPcc extends AntPluginPcc {
    /**
     * The subscribed receivers; null when none is subscribed.
     */
    public volatile ICalorieDataReceiver calorieDataReceiver;
    public volatile IDistanceReceiver distanceReceiver;
    public volatile IInstantaneousSpeedReceiver instantaneousSpeedReceiver;
    public volatile IInstantaneousCadenceReceiver instantaneousCadenceReceiver;
    public volatile IStrideCountReceiver strideCountReceiver;

    public AntPlusStrideSdmPcc(String deviceName) {
        super(deviceName);
    }

    public static PccReleaseHandle<AntPlusStrideSdmPcc> requestAccess(Context context, int antDeviceNumber, int searchProximityThreshold,
            IPluginAccessResultReceiver<AntPlusStrideSdmPcc> resultReceiver, IDeviceStateChangeReceiver stateReceiver) {
        // Ignores the context and the proximity threshold and only records the request; the ANT+
        // plugin searches for the sensor and answers resultReceiver itself, while here nothing
        // answers until a caller plays the device.
        return new PccReleaseHandle<>(antDeviceNumber, resultReceiver, stateReceiver);
    }

    public void subscribeCalorieDataEvent(ICalorieDataReceiver receiver) {
        calorieDataReceiver = receiver;
    }

    public void subscribeDistanceEvent(IDistanceReceiver receiver) {
        distanceReceiver = receiver;
    }

    public void subscribeInstantaneousSpeedEvent(IInstantaneousSpeedReceiver receiver) {
        instantaneousSpeedReceiver = receiver;
    }

    public void subscribeInstantaneousCadenceEvent(IInstantaneousCadenceReceiver receiver) {
        instantaneousCadenceReceiver = receiver;
    }

    public void subscribeStrideCountEvent(IStrideCountReceiver receiver) {
        strideCountReceiver = receiver;
    }

    public interface ICalorieDataReceiver {
        void onNewCalorieData(long estTimestamp, long eventFlags, double cumulativeCalories);
    }

    public interface IDistanceReceiver {
        void onNewDistance(long estTimestamp, long eventFlags, BigDecimal cumulativeDistance);
    }

    public interface IInstantaneousSpeedReceiver {
        void onNewInstantaneousSpeed(long estTimestamp, long eventFlags, BigDecimal instantaneousSpeed);
    }

    public interface IInstantaneousCadenceReceiver {
        void onNewInstantaneousCadence(long estTimestamp, long eventFlags, BigDecimal instantaneousCadence);
    }

    public interface IStrideCountReceiver {
        void onNewStrideCount(long estTimestamp, long eventFlags, double cumulativeStrides);
    }
}
