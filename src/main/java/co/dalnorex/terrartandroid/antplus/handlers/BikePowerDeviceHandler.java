/*
 * Streams power and cadence from an ANT+ bike power meter to the websocket manager and the update
 * consumer. The constructor requests plugin access at once, and the result receiver keeps the pcc
 * that parseRequestResult returns. Once the websocket opens, or straight away without a token,
 * startStream subscribes one plugin event per requested data type that the BIKE_POWER entry of
 * dataTypeMatching lists. stopStream closes the websocket and removes both subscriptions.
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

import com.dsi.ant.plugins.antplus.pcc.AntPlusBikePowerPcc;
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

public class BikePowerDeviceHandler extends BaseHandler {
    /**
     * Typed handle kept here and also passed to the base class through setReleaseHandler, which
     * disconnect relies on.
     */
    PccReleaseHandle<AntPlusBikePowerPcc> releaseHandle = null;
    /**
     * Null until access succeeds; startStream returns early while it stays null.
     */
    AntPlusBikePowerPcc mAntPlusBikePowerPcc = null;
    Consumer<Boolean> mConnectionCallback;
    private final WebSocketsManager mWebSocketsManager;

    public BikePowerDeviceHandler(Context context, AntDevice device, final Consumer<Boolean> completion, WebSocketsManager webSocketsManager) {
        super(context, device);
        mConnectionCallback = completion;
        mWebSocketsManager = webSocketsManager;
        // This class's field initializers have already run by now, so both receivers passed to
        // requestAccess are set.
        this.requestAccessToPcc();
    }

    private final AntPluginPcc.IPluginAccessResultReceiver<AntPlusBikePowerPcc> iPluginAccessResultReceiver = new AntPluginPcc.IPluginAccessResultReceiver<AntPlusBikePowerPcc>() {
        @Override
        public void onResultReceived(AntPlusBikePowerPcc antPlusBikePowerPcc, RequestAccessResult requestAccessResult, DeviceState deviceState) {
            // Becomes null for every result except SUCCESS, since that is what parseRequestResult
            // returns.
            mAntPlusBikePowerPcc = (AntPlusBikePowerPcc) parseRequestResult(requestAccessResult, mConnectionCallback, antPlusBikePowerPcc);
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
        if (this.mAntPlusBikePowerPcc == null) {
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
        // Requested types are cut down to those listed for BIKE_POWER, POWER and BIKE_CADENCE; for
        // example, {POWER, HEART_RATE} leaves only POWER. The list is built from a set, so each
        // event is subscribed at most once per call.
        Set<DataTypes> availableDataTypes = Objects.requireNonNull(dataTypeMatching.getOrDefault(DeviceType.BIKE_POWER, Collections.emptySet()));
        Iterable<DataTypes> allowedDataTypes = dataTypes.stream().filter(availableDataTypes::contains).collect(Collectors.toList());

        for (DataTypes dType : allowedDataTypes) {
            if (dType.equals(DataTypes.POWER)) {
                // Calculated power arrives as a BigDecimal and is sent as its double value,
                // stamped with the phone's current time rather than the event timestamp.
                this.mAntPlusBikePowerPcc.subscribeCalculatedPowerEvent((timestamp, flags, dataSource, power) -> {
                    mWebSocketsManager.sendData(new DataPayload(Utils.convertMilliSecondsToISO(Instant.now().toEpochMilli()), power.doubleValue(), null), dType.name());
                    if (this.updateConsumer != null) {
                        this.updateConsumer.accept(new Update(Utils.convertMilliSecondsToISO(Instant.now().toEpochMilli()), power.doubleValue(), dType.name()));
                    }
                });
            }

            if (dType.equals(DataTypes.BIKE_CADENCE)) {
                // The sensor's own instantaneous cadence is widened to double here, whereas the
                // cadence handler works cadence out from revolution counts.
                this.mAntPlusBikePowerPcc.subscribeInstantaneousCadenceEvent((timestamp, flags, dataSource, cadence) -> {
                    mWebSocketsManager.sendData(new DataPayload(Utils.convertMilliSecondsToISO(Instant.now().toEpochMilli()), (double) cadence, null), dType.name());
                    if (this.updateConsumer != null) {
                        this.updateConsumer.accept(new Update(Utils.convertMilliSecondsToISO(Instant.now().toEpochMilli()), (double) cadence, dType.name()));
                    }
                });
            }
        }
    }

    @Override
    public void stopStream() {
        // The websocket is closed even without a pcc. Passing null removes each of the two
        // handlers that subscribeEvents may have set.
        mWebSocketsManager.closeConnection();
        if (this.mAntPlusBikePowerPcc != null) {
            this.mAntPlusBikePowerPcc.subscribeInstantaneousCadenceEvent(null);
            this.mAntPlusBikePowerPcc.subscribeCalculatedPowerEvent(null);
        }
    }

    @Override
    protected void requestAccessToPcc() {
        // Access is requested by the discovered device's ANT device number, and the plugin answers
        // through iPluginAccessResultReceiver.
        this.releaseHandle = AntPlusBikePowerPcc.requestAccess(context, device.mDevice.getAntDeviceNumber(), 0, this.iPluginAccessResultReceiver, this.iDeviceStateChangeReceiver);
        this.setReleaseHandler(this.releaseHandle);
    }
}
