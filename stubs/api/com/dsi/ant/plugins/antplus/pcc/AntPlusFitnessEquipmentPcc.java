// Stand-in for the ANT+ plugin API (not served by any registry): a fitness equipment connection.
// It keeps the receivers the code subscribes; whoever plays the equipment calls them.
package com.dsi.ant.plugins.antplus.pcc;

import android.content.Context;

import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;
import com.dsi.ant.plugins.antplus.pccbase.PccReleaseHandle;

import java.math.BigDecimal;

public class AntPlusFitnessEquipmentPcc extends AntPluginPcc {
    /**
     * The subscribed receivers; null when none is subscribed.
     */
    public volatile IGeneralFitnessEquipmentDataReceiver generalFitnessEquipmentDataReceiver;
    public volatile IGeneralMetabolicDataReceiver generalMetabolicDataReceiver;

    public AntPlusFitnessEquipmentPcc(String deviceName) {
        super(deviceName);
    }

    public static PccReleaseHandle<AntPlusFitnessEquipmentPcc> requestNewOpenAccess(Context context, int antDeviceNumber, int searchProximityThreshold,
            IPluginAccessResultReceiver<AntPlusFitnessEquipmentPcc> resultReceiver, IDeviceStateChangeReceiver stateReceiver,
            IFitnessEquipmentStateReceiver fitnessEquipmentStateReceiver) {
        // Ignores the context, the proximity threshold and the fitness equipment state receiver,
        // and only records the request; unlike the ANT+ plugin, which searches and reports the
        // result itself, nothing calls resultReceiver here until a caller plays the device.
        return new PccReleaseHandle<>(antDeviceNumber, resultReceiver, stateReceiver);
    }

    public void subscribeGeneralFitnessEquipmentDataEvent(IGeneralFitnessEquipmentDataReceiver receiver) {
        generalFitnessEquipmentDataReceiver = receiver;
    }

    public void subscribeGeneralMetabolicDataEvent(IGeneralMetabolicDataReceiver receiver) {
        generalMetabolicDataReceiver = receiver;
    }

    public interface IFitnessEquipmentStateReceiver {
        void onNewFitnessEquipmentState(long estTimestamp, long eventFlags, int equipmentType, int equipmentState);
    }

    public interface IGeneralFitnessEquipmentDataReceiver {
        void onNewGeneralFitnessEquipmentData(long estTimestamp, long eventFlags, BigDecimal elapsedTime, long cumulativeDistance,
                BigDecimal instantaneousSpeed, boolean virtualInstantaneousSpeed, int instantaneousHeartRate, int heartRateDataSource);
    }

    public interface IGeneralMetabolicDataReceiver {
        void onNewGeneralMetabolicData(long estTimestamp, long eventFlags, BigDecimal instantaneousMetabolicEquivalents,
                BigDecimal cumulativeCalories, BigDecimal instantaneousCaloricBurn);
    }
}
