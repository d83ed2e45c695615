/*
 * Connects to one ANT+ stride speed and distance sensor and forwards its readings. The constructor
 * requests plugin access for the sensor's device number. The access result callback stores the
 * returned stride controller, which every later call depends on. startStream can first open a
 * websocket with a token. It then subscribes one sensor event for each requested type the stride
 * device supports: calories, distance, speed, step cadence and step count. Each event is sent over
 * the websocket with the current time and, when a consumer is present, also delivered as an
 * Update. stopStream closes the socket and clears all five subscriptions.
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

import com.dsi.ant.plugins.antplus.pcc.AntPlusStrideSdmPcc;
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

public class StrideSpeedDistanceDeviceHandler extends BaseHandler {
    /**
     * Handle from requestAccess, given to the base class through setReleaseHandler.
     */
    PccReleaseHandle<AntPlusStrideSdmPcc> releaseHandle = null;

    Consumer<Boolean> mConnectionCallback;
    /**
     * Null until the access result arrives; startStream and stopStream both guard against that.
     */
    AntPlusStrideSdmPcc mAntPlusStrideSdmPcc = null;
    private final WebSocketsManager mWebSocketsManager;

    public StrideSpeedDistanceDeviceHandler(Context context, AntDevice device, Consumer<Boolean> completion, WebSocketsManager webSocketsManager) {
        super(context, device);
        mConnectionCallback = completion;
        mWebSocketsManager = webSocketsManager;
        // Instance field initializers have already run here, so the result and state receivers
        // passed to requestAccess are not null.
        requestAccessToPcc();
    }

    private final AntPluginPcc.IPluginAccessResultReceiver<AntPlusStrideSdmPcc> pluginAccessResultReceiver =
        new AntPluginPcc.IPluginAccessResultReceiver<AntPlusStrideSdmPcc>()
        {
            @Override
            public void onResultReceived(AntPlusStrideSdmPcc result, RequestAccessResult resultCode, DeviceState initialDeviceState)
            {
                // Keeps whatever parseRequestResult yields for this result code, cast to the
                // stride type, and passes the connection callback along.
                mAntPlusStrideSdmPcc = (AntPlusStrideSdmPcc) parseRequestResult(resultCode, mConnectionCallback, result);
            }
        };

    private final AntPluginPcc.IDeviceStateChangeReceiver deviceStateChangeReceiver =
        new AntPluginPcc.IDeviceStateChangeReceiver()
        {
            // State changes are received but not acted on.
            @Override
            public void onDeviceStateChange(final DeviceState newDeviceState)
            {

            }
        };

    @Override
    public void startStream(String token, Consumer<Update> updateConsumer, Set<DataTypes> dataTypes) {
        super.startStream(token, updateConsumer, dataTypes);
        // Runs after the base startStream, so base-class setup happens even when this returns
        // early for lack of a controller.
        if (mAntPlusStrideSdmPcc == null) {
            return;
        }
        if (token != null) {
            // Subscribing is deferred until the websocket opens; a failed open is only logged and
            // leaves nothing subscribed.
            mWebSocketsManager.openConnection(token, success -> {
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
        // STRIDE_SDM types come from dataTypeMatching, with an empty set as fallback, in which
        // case no event is subscribed.
        Set<DataTypes> availableDataTypes = Objects.requireNonNull(dataTypeMatching.getOrDefault(DeviceType.STRIDE_SDM, Collections.emptySet()));
        // Requested types the device cannot supply are dropped, e.g. requested {STEPS, HEART_RATE}
        // against available {STEPS, SPEED} subscribes only the stride count.
        Iterable<DataTypes> allowedDataTypes = dataTypes.stream().filter(availableDataTypes::contains).collect(Collectors.toList());
        for (DataTypes dType: allowedDataTypes) {
            if (dType.equals(DataTypes.CALORIES)) {
                mAntPlusStrideSdmPcc.subscribeCalorieDataEvent((estTimestamp, eventFlags, cumulativeCalories) -> {
                    // Cumulative calories is widened to double for the payload but passed
                    // unconverted to Update.
                    mWebSocketsManager.sendData(new DataPayload(Utils.convertMilliSecondsToISO(Instant.now().toEpochMilli()), (double)cumulativeCalories, null), dType.name());
                    if (updateConsumer != null) {
                        updateConsumer.accept(new Update(Utils.convertMilliSecondsToISO(Instant.now().toEpochMilli()), cumulativeCalories, dType.name()));
                    }
                });
            }
            if (dType.equals(DataTypes.DISTANCE)) {
                mAntPlusStrideSdmPcc.subscribeDistanceEvent((estTimestamp, eventFlags, distance) -> {
                    // Distance arrives as a BigDecimal and is sent as its double value.
                    mWebSocketsManager.sendData(new DataPayload(Utils.convertMilliSecondsToISO(Instant.now().toEpochMilli()), distance.doubleValue(), null), dType.name());
                    if (updateConsumer != null) {
                        updateConsumer.accept(new Update(Utils.convertMilliSecondsToISO(Instant.now().toEpochMilli()), distance.doubleValue(), dType.name()));
                    }
                });
            }
            if (dType.equals(DataTypes.SPEED)) {
                // Instantaneous speed is a BigDecimal converted to double for both outputs.
                mAntPlusStrideSdmPcc.subscribeInstantaneousSpeedEvent((estTimestamp, eventFlags, instantaneousSpeed) -> {
                    mWebSocketsManager.sendData(new DataPayload(Utils.convertMilliSecondsToISO(Instant.now().toEpochMilli()), instantaneousSpeed.doubleValue(), null), dType.name());
                    if (updateConsumer != null) {
                        updateConsumer.accept(new Update(Utils.convertMilliSecondsToISO(Instant.now().toEpochMilli()), instantaneousSpeed.doubleValue(), dType.name()));
                    }
                });
            }
            // STEPS_CADENCE maps to the instantaneous cadence event, not to the stride count.
            if (dType.equals(DataTypes.STEPS_CADENCE)) {
                mAntPlusStrideSdmPcc.subscribeInstantaneousCadenceEvent((estTimestamp, eventFlags, instantaneousCadence) -> {
                    mWebSocketsManager.sendData(new DataPayload(Utils.convertMilliSecondsToISO(Instant.now().toEpochMilli()), instantaneousCadence.doubleValue(), null), dType.name());
                    if (updateConsumer != null) {
                        updateConsumer.accept(new Update(Utils.convertMilliSecondsToISO(Instant.now().toEpochMilli()), instantaneousCadence.doubleValue(), dType.name()));
                    }
                });
            }
            if (dType.equals(DataTypes.STEPS)) {
                // STEPS maps to the cumulative stride count, which is cast to double only for the
                // websocket payload.
                mAntPlusStrideSdmPcc.subscribeStrideCountEvent((estTimestamp, eventFlags, cumulativeStrides) -> {
                    mWebSocketsManager.sendData(new DataPayload(Utils.convertMilliSecondsToISO(Instant.now().toEpochMilli()), (double)cumulativeStrides, null), dType.name());
                    if (updateConsumer != null) {
                        updateConsumer.accept(new Update(Utils.convertMilliSecondsToISO(Instant.now().toEpochMilli()), cumulativeStrides, dType.name()));
                    }
                });
            }
        }
    }

    @Override
    public void stopStream() {
        // After closing the socket, each of the five event receivers is replaced with null so that
        // readings stop being forwarded.
        mWebSocketsManager.closeConnection();
        if (mAntPlusStrideSdmPcc != null) {
            mAntPlusStrideSdmPcc.subscribeStrideCountEvent(null);
            mAntPlusStrideSdmPcc.subscribeInstantaneousCadenceEvent(null);
            mAntPlusStrideSdmPcc.subscribeInstantaneousSpeedEvent(null);
            mAntPlusStrideSdmPcc.subscribeDistanceEvent(null);
            mAntPlusStrideSdmPcc.subscribeCalorieDataEvent(null);
        }
    }

    @Override
    protected void requestAccessToPcc() {
        // Requests access by the discovered device's ANT number, passing 0 as the search proximity
        // threshold.
        releaseHandle = AntPlusStrideSdmPcc.requestAccess(context, device.mDevice.getAntDeviceNumber(), 0, pluginAccessResultReceiver, deviceStateChangeReceiver);
        setReleaseHandler(releaseHandle);
    }
}
