/*
 * Streams bike cadence from an ANT+ speed/distance sensor, working out revolutions per minute from
 * the raw cumulative revolution count and event time. The constructor asks the plugin for access
 * at once, and the result receiver stores the pcc that parseRequestResult returns. startStream
 * uses that pcc, after opening a websocket when a token is given, to subscribe to raw data events.
 * Each computed value goes to the websocket manager and the update consumer; stopStream closes the
 * websocket and drops the subscription.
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

import com.dsi.ant.plugins.antplus.pcc.AntPlusBikeSpeedDistancePcc;
import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.DeviceType;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;
import com.dsi.ant.plugins.antplus.pccbase.PccReleaseHandle;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.Collections;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

public class BikeCadenceDeviceHandler extends BaseHandler {
    /**
     * Typed handle kept here and also passed to the base class through setReleaseHandler, which
     * disconnect relies on.
     */
    PccReleaseHandle<AntPlusBikeSpeedDistancePcc> releaseHandle = null;
    /**
     * Null until access succeeds; startStream does nothing while it stays null.
     */
    AntPlusBikeSpeedDistancePcc mAntPlusBikeSpeedDistancePcc = null;
    Consumer<Boolean> mConnectionCallback;
    private final WebSocketsManager mWebSocketsManager;
    /**
     * The time, in seconds, and the cumulative revolutions of the previous event, from which the
     * next event's cadence is worked out.
     */
    private BigDecimal lastEventTime = null;
    /**
     * Neither field is reset by stopStream, so after a restart the first event is measured against
     * the last event of the earlier stream.
     */
    private long lastRevolutions = 0;

    public BikeCadenceDeviceHandler(Context context, AntDevice device, final Consumer<Boolean> completion, WebSocketsManager webSocketsManager) {
        super(context, device);
        mConnectionCallback = completion;
        mWebSocketsManager = webSocketsManager;
        // This class's field initializers have already run by now, so the receivers handed to
        // requestAccess are set.
        this.requestAccessToPcc();
    }

    private final AntPluginPcc.IPluginAccessResultReceiver<AntPlusBikeSpeedDistancePcc> iPluginAccessResultReceiver = new AntPluginPcc.IPluginAccessResultReceiver<AntPlusBikeSpeedDistancePcc>() {
        @Override
        public void onResultReceived(AntPlusBikeSpeedDistancePcc antPlusBikeSpeedDistancePcc, RequestAccessResult requestAccessResult, DeviceState deviceState) {
            // Becomes null for every result except SUCCESS, since that is what parseRequestResult
            // returns.
            mAntPlusBikeSpeedDistancePcc = (AntPlusBikeSpeedDistancePcc) parseRequestResult(requestAccessResult, mConnectionCallback, antPlusBikeSpeedDistancePcc);
        }
    };

    /**
     * Device state changes are ignored.
     */
    private final AntPluginPcc.IDeviceStateChangeReceiver iDeviceStateChangeReceiver = deviceState -> {
    };

    @Override
    public void startStream(String token, Consumer<Update> updateConsumer, Set<DataTypes> dataTypes) {
        super.startStream(token, updateConsumer, dataTypes);
        if (this.mAntPlusBikeSpeedDistancePcc == null) {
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
                subscribeToEvents(dataTypes);
            });
        } else {
            subscribeToEvents(dataTypes);
        }

    }

    private void subscribeToEvents(Set<DataTypes> dataTypes) {
        // Requested types are narrowed to those listed for BIKE_CADENCE; for example, {HEART_RATE,
        // BIKE_CADENCE} leaves just BIKE_CADENCE. The empty default means requireNonNull never
        // throws here.
        Set<DataTypes> availableDataTypes = Objects.requireNonNull(dataTypeMatching.getOrDefault(DeviceType.BIKE_CADENCE, Collections.emptySet()));
        Iterable<DataTypes> allowedDataTypes = dataTypes.stream().filter(availableDataTypes::contains).collect(Collectors.toList());

        for (DataTypes dType : allowedDataTypes) {
            if (dType.equals(DataTypes.BIKE_CADENCE)) {
                this.mAntPlusBikeSpeedDistancePcc.subscribeRawSpeedAndDistanceDataEvent((timestamp, flags, timestampOfLastEvent, cumulativeRevolutions) -> {
                    // Cadence, in revolutions per minute, is the revolutions since the previous
                    // event over the time between the two. The first event, and a repeat of the
                    // previous one, give no value.
                    BigDecimal previousEventTime = lastEventTime;
                    long previousRevolutions = lastRevolutions;
                    // State is saved before the checks, so the next event is measured against this
                    // one even when this one yields no value.
                    lastEventTime = timestampOfLastEvent;
                    lastRevolutions = cumulativeRevolutions;
                    if (previousEventTime == null || timestampOfLastEvent.compareTo(previousEventTime) <= 0) return;
                    // For example, a previous event at 10.0 s with 100 revolutions and this one at
                    // 12.0 s with 103 give 3 × 60 / 2.0 = 90 rpm. The revolution difference times
                    // 60 is computed as a long, and only the division is done in double.
                    double cadence = (cumulativeRevolutions - previousRevolutions) * 60 / timestampOfLastEvent.subtract(previousEventTime).doubleValue();
                    // The reading is stamped with the phone's current time rather than the
                    // sensor's event time. The payload and the update each call Instant.now()
                    // separately.
                    mWebSocketsManager.sendData(new DataPayload(Utils.convertMilliSecondsToISO(Instant.now().toEpochMilli()), cadence, null), dType.name());
                    if (this.updateConsumer != null) {
                        this.updateConsumer.accept(new Update(Utils.convertMilliSecondsToISO(Instant.now().toEpochMilli()), cadence, dType.name()));
                    }
                });
            }
        }
    }

    @Override
    public void stopStream() {
        // The websocket is closed even when no pcc was ever obtained. Passing null to the
        // subscribe call removes the raw data handler.
        mWebSocketsManager.closeConnection();
        if (this.mAntPlusBikeSpeedDistancePcc != null) {
            this.mAntPlusBikeSpeedDistancePcc.subscribeRawSpeedAndDistanceDataEvent(null);
        }
    }

    @Override
    protected void requestAccessToPcc() {
        // Access is requested by the ANT device number of the discovered device, and the plugin
        // answers through iPluginAccessResultReceiver.
        this.releaseHandle = AntPlusBikeSpeedDistancePcc.requestAccess(context, device.mDevice.getAntDeviceNumber(), 0, false, this.iPluginAccessResultReceiver, this.iDeviceStateChangeReceiver);
        this.setReleaseHandler(this.releaseHandle);
    }
}
