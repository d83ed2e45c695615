/*
 * Streams speed, distance, heart rate, calories and metabolic equivalents from ANT+ fitness
 * equipment. The constructor opens access through the plugin at once, and the result receiver
 * keeps the pcc that parseRequestResult returns. After the websocket opens, or straight away
 * without a token, startStream subscribes to at most two plugin events: general equipment data and
 * metabolic data. Each is subscribed only when one of its types was requested, and each event
 * callback sends every requested value it carries. stopStream closes the websocket and removes
 * both subscriptions.
 */
package co.dalnorex.terrartandroid.antplus.handlers;

import android.content.Context;
import android.util.Log;

import co.dalnorex.terrartandroid.Utils;
import co.dalnorex.terrartandroid.antplus.AntDevice;
import co.dalnorex.terrartandroid.enums.DataTypes;
import co.dalnorex.terrartandroid.models.Update;
import co.dalnorex.terrartandroid.websockets.WebSocketsManager;
import co.dalnorex.terrartandroid.websockets.models.DataPayload;

import com.dsi.ant.plugins.antplus.pcc.AntPlusFitnessEquipmentPcc;
import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.DeviceType;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;
import com.dsi.ant.plugins.antplus.pccbase.PccReleaseHandle;

import java.time.Instant;
import java.util.Collections;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

public class GeneralFitnessEquipmentDeviceHandler extends BaseHandler {
    /**
     * Typed handle kept here and also passed to the base class through setReleaseHandler, which
     * disconnect relies on.
     */
    PccReleaseHandle<AntPlusFitnessEquipmentPcc> releaseHandle = null;
    /**
     * Null until access succeeds; startStream returns early while it stays null.
     */
    AntPlusFitnessEquipmentPcc mAntPlusFitnessEquipmentPcc = null;
    Consumer<Boolean> mConnectionCallback;
    private final WebSocketsManager mWebSocketsManager;

    public GeneralFitnessEquipmentDeviceHandler(Context context, AntDevice device, final Consumer<Boolean> completion, WebSocketsManager webSocketsManager) {
        super(context, device);
        mConnectionCallback = completion;
        mWebSocketsManager = webSocketsManager;
        // This class's field initializers have already run by now, so all three receivers handed
        // to the plugin are set.
        this.requestAccessToPcc();
    }

    private final AntPluginPcc.IPluginAccessResultReceiver<AntPlusFitnessEquipmentPcc> pluginAccessResultReceiver = new AntPluginPcc.IPluginAccessResultReceiver<AntPlusFitnessEquipmentPcc>() {
        @Override
        public void onResultReceived(AntPlusFitnessEquipmentPcc antPlusFitnessEquipmentPcc, RequestAccessResult requestAccessResult, DeviceState deviceState) {
            // Becomes null for every result except SUCCESS, since that is what parseRequestResult
            // returns.
            mAntPlusFitnessEquipmentPcc = (AntPlusFitnessEquipmentPcc) parseRequestResult(requestAccessResult, mConnectionCallback, antPlusFitnessEquipmentPcc);
        }
    };

    /**
     * Device state changes are ignored, as are equipment state changes in the receiver below. Both
     * receivers are passed to requestNewOpenAccess.
     */
    private final AntPluginPcc.IDeviceStateChangeReceiver deviceStateChangeReceiver = deviceState -> {
    };

    private final AntPlusFitnessEquipmentPcc.IFitnessEquipmentStateReceiver fitnessEquipmentStateReceiver = (estTimestamp, eventFlags, equipmentType, equipmentState) -> {
    };

    @Override
    public void startStream(String token, Consumer<Update> updateConsumer, Set<DataTypes> dataTypes) {
        super.startStream(token, updateConsumer, dataTypes);
        if (this.mAntPlusFitnessEquipmentPcc == null) {
            return;
        }

        // With a token, subscribing waits for the websocket to open and is skipped if it fails.
        // Without a token, events are subscribed at once.
        if (token != null) {
            mWebSocketsManager.openConnection(token, (success) -> {
                if (!success) {
                    Log.e(TAG, "Did not open websockets connection");
                    return;
                }
                subscribeEvents(dataTypes);
            });
        } else {
            subscribeEvents(dataTypes);
        }

    }

    private void subscribeEvents(Set<DataTypes> dataTypes) {
        Set<DataTypes> availableDataTypes = Objects.requireNonNull(dataTypeMatching.getOrDefault(DeviceType.FITNESS_EQUIPMENT, Collections.emptySet()));
        // Requested types are narrowed to those listed for FITNESS_EQUIPMENT; for example, {SPEED,
        // CALORIES, STEPS} gives {SPEED, CALORIES}, so both subscriptions below are made. The
        // callbacks capture this set as it is at subscribe time.
        Set<DataTypes> allowedDataTypes = dataTypes.stream().filter(availableDataTypes::contains).collect(Collectors.toSet());

        // The general data event carries distance, speed and heart rate, so it is subscribed only
        // if at least one of the three survived the filter.
        if (!allowedDataTypes.isEmpty() && allowedDataTypes.stream().anyMatch(Set.of(DataTypes.DISTANCE, DataTypes.HEART_RATE, DataTypes.SPEED)::contains)) {
            this.mAntPlusFitnessEquipmentPcc.subscribeGeneralFitnessEquipmentDataEvent((estTimestamp, eventFlags, elapsedTime, distanceTraveled, instantaneousSpeed, virtualSpeed, instantaneousHeartRate, heartRateDataSource) -> {
                // Each value goes out under its enum constant's name written as text, which
                // matches what the other handlers get from name(). Each value is sent in its own
                // payload and update.
                if (allowedDataTypes.contains(DataTypes.DISTANCE)) {
                    mWebSocketsManager.sendData(new DataPayload(Utils.convertMilliSecondsToISO(Instant.now().toEpochMilli()), (double) distanceTraveled, null), "DISTANCE");
                    if (this.updateConsumer != null) {
                        this.updateConsumer.accept(new Update(Utils.convertMilliSecondsToISO(Instant.now().toEpochMilli()), (double) distanceTraveled, "DISTANCE"));
                    }
                }

                if (allowedDataTypes.contains(DataTypes.SPEED)) {
                    // Speed arrives as a BigDecimal and is sent as its double value, while
                    // distance and heart rate are cast to double.
                    mWebSocketsManager.sendData(new DataPayload(Utils.convertMilliSecondsToISO(Instant.now().toEpochMilli()), instantaneousSpeed.doubleValue(), null), "SPEED");
                    if (this.updateConsumer != null) {
                        this.updateConsumer.accept(new Update(Utils.convertMilliSecondsToISO(Instant.now().toEpochMilli()), instantaneousSpeed.doubleValue(), "SPEED"));
                    }
                }

                if (allowedDataTypes.contains(DataTypes.HEART_RATE)) {
                    mWebSocketsManager.sendData(new DataPayload(Utils.convertMilliSecondsToISO(Instant.now().toEpochMilli()), (double) instantaneousHeartRate, null), "HEART_RATE");
                    if (this.updateConsumer != null) {
                        this.updateConsumer.accept(new Update(Utils.convertMilliSecondsToISO(Instant.now().toEpochMilli()), (double) instantaneousHeartRate, "HEART_RATE"));
                    }
                }
            });
        }

        // The metabolic event carries MET and calories, so it is subscribed only when either of
        // them was requested.
        if (!allowedDataTypes.isEmpty() && allowedDataTypes.stream().anyMatch(Set.of(DataTypes.MET, DataTypes.CALORIES)::contains)) {
            this.mAntPlusFitnessEquipmentPcc.subscribeGeneralMetabolicDataEvent((estTimestamp, eventFlags, instantaneousMetabolicEquivalents, cumulativeCalories, instantaneousCaloricBurn) -> {

                // Each check reads the captured set, so an event that carries both values sends
                // only the requested ones; with {CALORIES} alone, MET is dropped.
                if (allowedDataTypes.contains(DataTypes.CALORIES)) {
                    mWebSocketsManager.sendData(new DataPayload(Utils.convertMilliSecondsToISO(Instant.now().toEpochMilli()), cumulativeCalories.doubleValue(), null), "CALORIES");
                    if (this.updateConsumer != null) {
                        this.updateConsumer.accept(new Update(Utils.convertMilliSecondsToISO(Instant.now().toEpochMilli()), cumulativeCalories.doubleValue(), "CALORIES"));
                    }
                }

                if (allowedDataTypes.contains(DataTypes.MET)) {
                    mWebSocketsManager.sendData(new DataPayload(Utils.convertMilliSecondsToISO(Instant.now().toEpochMilli()), instantaneousMetabolicEquivalents.doubleValue(), null), "MET");
                    if (this.updateConsumer != null) {
                        this.updateConsumer.accept(new Update(Utils.convertMilliSecondsToISO(Instant.now().toEpochMilli()), instantaneousMetabolicEquivalents.doubleValue(), "MET"));
                    }
                }
            });
        }
    }

    @Override
    public void stopStream() {
        // The websocket is closed even without a pcc. Passing null removes both event handlers
        // whether or not they were subscribed.
        mWebSocketsManager.closeConnection();
        if (this.mAntPlusFitnessEquipmentPcc != null) {
            this.mAntPlusFitnessEquipmentPcc.subscribeGeneralFitnessEquipmentDataEvent(null);
            this.mAntPlusFitnessEquipmentPcc.subscribeGeneralMetabolicDataEvent(null);
        }
    }

    @Override
    protected void requestAccessToPcc() {
        // Uses requestNewOpenAccess with the discovered device's ANT device number, plus the
        // equipment state receiver that this call takes in addition to the other two.
        this.releaseHandle = AntPlusFitnessEquipmentPcc.requestNewOpenAccess(context, device.mDevice.getAntDeviceNumber(), 0, this.pluginAccessResultReceiver, this.deviceStateChangeReceiver, this.fitnessEquipmentStateReceiver);
        this.setReleaseHandler(this.releaseHandle);
    }
}
