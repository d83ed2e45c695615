/*
 * Holds the state and flow that the ANT+ sensor handlers share. A subclass constructor calls
 * requestAccessToPcc, and the plugin's answer goes through parseRequestResult. That method reports
 * to the connection callback, records the device name in shared preferences and hands back the
 * connected pcc. startStream stores the update consumer that subclasses feed, and disconnect stops
 * the stream, closes the release handle and clears the connection state. dataTypeMatching is the
 * table subclasses use to drop requested data types their sensor can't supply.
 */
package co.dalnorex.terrartandroid.antplus.handlers;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import co.dalnorex.terrartandroid.ConstantsKt;
import co.dalnorex.terrartandroid.TerraRT;
import co.dalnorex.terrartandroid.antplus.AntDevice;
import co.dalnorex.terrartandroid.enums.DataTypes;
import co.dalnorex.terrartandroid.models.Update;

import com.dsi.ant.plugins.antplus.pcc.defines.DeviceType;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;
import com.dsi.ant.plugins.antplus.pccbase.PccReleaseHandle;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

public abstract class BaseHandler {
    protected static final String TAG = "DeviceHandler";
    public AntDevice device;
    /**
     * Set true by parseRequestResult for SUCCESS and ALREADY_SUBSCRIBED, and back to false only by
     * disconnect.
     */
    public Boolean connected = false;
    protected SharedPreferences preferences;

    protected Context context;

    /**
     * Filled only through setReleaseHandler. Subclasses declare their own typed field of the same
     * name, which hides this one, so they must pass their handle here for disconnect to see it.
     */
    protected PccReleaseHandle<? extends AntPluginPcc> releaseHandle;

    protected Consumer<Update> updateConsumer;

    protected BaseHandler(Context context, AntDevice device) {
        this.context = context;
        this.device = device;
        preferences = context.getSharedPreferences(TerraRT.TERRA_PREFERENCES, Context.MODE_PRIVATE);
    }

    // Data types each ANT+ device type can provide
    protected Map<DeviceType, Set<DataTypes>> dataTypeMatching = Map.of(
            DeviceType.HEARTRATE, Set.of(DataTypes.HEART_RATE, DataTypes.RR_INTERVAL),
            DeviceType.BIKE_CADENCE, Set.of(DataTypes.BIKE_CADENCE),
            DeviceType.BIKE_SPDCAD, Set.of(DataTypes.BIKE_CADENCE),
            DeviceType.BIKE_POWER, Set.of(DataTypes.POWER, DataTypes.BIKE_CADENCE),
            DeviceType.STRIDE_SDM, Set.of(DataTypes.SPEED, DataTypes.DISTANCE, DataTypes.CALORIES, DataTypes.STEPS_CADENCE, DataTypes.STEPS),
            DeviceType.FITNESS_EQUIPMENT, Set.of(DataTypes.SPEED, DataTypes.DISTANCE, DataTypes.HEART_RATE, DataTypes.MET, DataTypes.CALORIES)
    );

    protected void setReleaseHandler(PccReleaseHandle<? extends AntPluginPcc> releaseHandler) {
        this.releaseHandle = releaseHandler;
    }

    /**
     * Maps the plugin's access result to a callback value and returns the pcc only on SUCCESS.
     * Every other case returns null, including ALREADY_SUBSCRIBED, which still reports true and
     * sets connected. The callback runs before the caller assigns the return value, so a
     * startStream made from inside the callback still finds the subclass pcc field null.
     */
    @SuppressLint("MutatingSharedPrefs")
    protected AntPluginPcc parseRequestResult(RequestAccessResult requestAccessResult, final Consumer<Boolean> mConnectionCallback, AntPluginPcc pcc) {
        switch (requestAccessResult) {
            case SUCCESS:
                mConnectionCallback.accept(true);
                // The stored set is copied before adding, since the set getStringSet returns must
                // not be modified. The HashSet written back collapses a name that is already
                // cached, so reconnecting to the same sensor leaves one entry.
                ArrayList<String> newSetOfStoredDeviceNames = new ArrayList<>(preferences.getStringSet(ConstantsKt.ANT_PLUS_DEVICE_CACHE, Set.of()));

                newSetOfStoredDeviceNames.add(pcc.getDeviceName());
                preferences.edit().putStringSet(ConstantsKt.ANT_PLUS_DEVICE_CACHE, new HashSet<>(newSetOfStoredDeviceNames)).apply();
                connected = true;
                return pcc;
            case ADAPTER_NOT_DETECTED:
                mConnectionCallback.accept(false);
                Log.e(TAG, "Adapters not present on device");
                break;
            case DEPENDENCY_NOT_INSTALLED:
                mConnectionCallback.accept(false);
                Log.e(TAG, "Dependency plugins not installed on device");
                break;
            case SEARCH_TIMEOUT:
                mConnectionCallback.accept(false);
                Log.e(TAG, "Search timeout");
                break;
            case ALREADY_SUBSCRIBED:
                mConnectionCallback.accept(true);
                connected = true;
                break;
            case DEVICE_ALREADY_IN_USE:
                mConnectionCallback.accept(false);
                Log.e(TAG, "Device busy: Already in use");
                break;
            case USER_CANCELLED:
                mConnectionCallback.accept(false);
                Log.e(TAG, "User cancelled event");
                break;
            case CHANNEL_NOT_AVAILABLE:
                mConnectionCallback.accept(false);
                Log.e(TAG, "Connection Channel not available");
                break;
            default:
                mConnectionCallback.accept(false);
                Log.e(TAG, "Failed due to unknown error");
                break;
        }
        return null;
    }

    /**
     * Only stores the consumer. Each subclass calls this first, so the consumer is set even when
     * the subclass then returns early for lack of a pcc.
     */
    public void startStream(String token, Consumer<Update> updateConsumer, Set<DataTypes> dataTypes) {
        this.updateConsumer = updateConsumer;
    }

    public abstract void stopStream();

    protected abstract void requestAccessToPcc();

    /**
     * Does nothing unless a release handle was set. stopStream runs while the handle is still
     * open. device is cleared as well, so a later requestAccessToPcc on this handler, which reads
     * device.mDevice, would throw a NullPointerException.
     */
    public void disconnect() {
        if (this.releaseHandle != null) {
            Log.d(TAG, "Device disconnected");
            this.stopStream();
            this.releaseHandle.close();
            this.releaseHandle = null;
            this.connected = false;
            this.device = null;
        }
    }

}
