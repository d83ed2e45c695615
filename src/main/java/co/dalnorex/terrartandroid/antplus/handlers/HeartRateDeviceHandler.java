/*
 * Connects to one ANT+ heart rate sensor and forwards its readings. The constructor requests
 * plugin access for the sensor's device number. The access result callback then stores the
 * returned heart rate controller, and every later step depends on it. startStream can open a
 * websocket with a token; once the socket is open, it subscribes to heart rate and RR interval
 * events for the requested types that the heart rate device supports. Each event is sent over the
 * websocket and, when a consumer is present, also delivered as an Update. stopStream closes the
 * socket and clears both subscriptions.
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

import com.dsi.ant.plugins.antplus.pcc.AntPlusHeartRatePcc;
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

public class HeartRateDeviceHandler extends BaseHandler {
    /**
     * Handle returned by requestAccess; it is passed to the base class through setReleaseHandler.
     */
    PccReleaseHandle<AntPlusHeartRatePcc> releaseHandle = null;

    Consumer<Boolean> mConnectionCallback;
    /**
     * Stays null until the access result arrives, which is why startStream and stopStream check it
     * before use.
     */
    AntPlusHeartRatePcc mAntPlusHeartRatePcc = null;
    private final WebSocketsManager mWebSocketsManager;

    public HeartRateDeviceHandler(Context context, AntDevice device, Consumer<Boolean> completion, WebSocketsManager webSocketsManager) {
        super(context, device);
        mConnectionCallback = completion;
        mWebSocketsManager = webSocketsManager;
        // Field initializers run after super(...) and before this line, so both receivers already
        // exist when requestAccess receives them.
        requestAccessToPcc();
    }

    private final AntPluginPcc.IPluginAccessResultReceiver<AntPlusHeartRatePcc> pluginAccessResultReceiver =
        new AntPluginPcc.IPluginAccessResultReceiver<AntPlusHeartRatePcc>()
            {
                @Override
                public void onResultReceived(AntPlusHeartRatePcc result, RequestAccessResult resultCode, DeviceState initialDeviceState)
                {
                    // Stores whatever parseRequestResult returns for this result code, cast back
                    // to the heart rate type; the connection callback is handed along to it.
                    mAntPlusHeartRatePcc = (AntPlusHeartRatePcc) parseRequestResult(resultCode, mConnectionCallback, result);
                }
            };

    private final AntPluginPcc.IDeviceStateChangeReceiver deviceStateChangeReceiver =
        new AntPluginPcc.IDeviceStateChangeReceiver()
        {
            // Device state changes are received but ignored.
            @Override
            public void onDeviceStateChange(final DeviceState newDeviceState)
            {

            }
        };

    @Override
    public void startStream(String token, Consumer<Update> updateConsumer, Set<DataTypes> dataTypes) {
        super.startStream(token, updateConsumer, dataTypes);
        // The base startStream has already run by this point; without a controller, the method
        // returns without opening a socket or subscribing.
        if (mAntPlusHeartRatePcc == null) {
            return;
        }
        if (token != null) {
            // With a token, subscribing waits until the websocket reports success; on failure it
            // only logs, and no events are subscribed.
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
        // Falls back to an empty set when HEARTRATE has no entry, so the filter below then drops
        // every requested type.
        Set<DataTypes> availableDataTypes = Objects.requireNonNull(dataTypeMatching.getOrDefault(DeviceType.HEARTRATE, Collections.emptySet()));
        // Keeps only requested types the device supports, e.g. requested {HEART_RATE, STEPS}
        // against available {HEART_RATE, RR_INTERVAL} subscribes HEART_RATE alone.
        Iterable<DataTypes> allowedDataTypes = dataTypes.stream().filter(availableDataTypes::contains).collect(Collectors.toList());
        for (DataTypes dType: allowedDataTypes) {
            if (dType.equals(DataTypes.HEART_RATE)) {
                mAntPlusHeartRatePcc.subscribeHeartRateDataEvent((estTimestamp, eventFlags, heartRate, heartBeatCounter, bigDecimal, dataState) -> {
                    // The timestamp is the phone's time when the event arrives, not the event's
                    // estTimestamp; the integer heart rate is widened to double, and the enum name
                    // labels the data.
                    mWebSocketsManager.sendData(new DataPayload(Utils.convertMilliSecondsToISO(Instant.now().toEpochMilli()), (double)heartRate, null), dType.name());
                    if (updateConsumer != null) {
                        updateConsumer.accept(new Update(Utils.convertMilliSecondsToISO(Instant.now().toEpochMilli()), heartRate, dType.name()));
                    }
                });
            }
            if (dType.equals(DataTypes.RR_INTERVAL)) {
                mAntPlusHeartRatePcc.subscribeCalculatedRrIntervalEvent((estTimestamp, eventFlags, bigDecimal, rrFlag) -> {
                    // The calculated RR interval arrives as a BigDecimal and is sent as a double.
                    mWebSocketsManager.sendData(new DataPayload(Utils.convertMilliSecondsToISO(Instant.now().toEpochMilli()), bigDecimal.doubleValue(), null), dType.name());
                    if (updateConsumer != null) {
                        updateConsumer.accept(new Update(Utils.convertMilliSecondsToISO(Instant.now().toEpochMilli()), bigDecimal.doubleValue(), dType.name()));
                    }
                });
            }
        }
    }

    @Override
    public void stopStream() {
        // The socket closes first; each event receiver is then replaced with null so no further
        // readings are forwarded.
        mWebSocketsManager.closeConnection();
        if (mAntPlusHeartRatePcc != null) {
            mAntPlusHeartRatePcc.subscribeHeartRateDataEvent(null);
            mAntPlusHeartRatePcc.subscribeCalculatedRrIntervalEvent(null);
        }
    }

    @Override
    protected void requestAccessToPcc() {
        // Uses the discovered device's ANT number, with 0 passed as the search proximity
        // threshold.
        releaseHandle = AntPlusHeartRatePcc.requestAccess(context, device.mDevice.getAntDeviceNumber(), 0, pluginAccessResultReceiver, deviceStateChangeReceiver);
        setReleaseHandler(releaseHandle);
    }
}
