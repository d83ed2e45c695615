/*
 * Finds BLE and ANT+ peripherals, connects to one and starts real-time data from it. Three entry
 * points feed one connection path: startScanDevice reports finds to a consumer, startScan shows a
 * picker dialog whose list is filled by the scan callbacks, and connectDeviceFromCache connects by
 * itself to a peripheral whose address or display name is stored in shared preferences. The atomic
 * flags mScanning, connecting and connected, together with callback and connectedDevice, are
 * shared by these paths and by the callbacks, some of which run on the UI thread. startRealTime
 * and stopRealtime act on the device left in connectedDevice.
 */
package co.dalnorex.terrartandroid;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;

import co.dalnorex.terrartandroid.antplus.AntDevice;
import co.dalnorex.terrartandroid.antplus.AntPlusDeviceManager;
import co.dalnorex.terrartandroid.bluetoothle.BluetoothLeConnectionManager;
import co.dalnorex.terrartandroid.bluetoothle.GattAttributes;
import co.dalnorex.terrartandroid.bluetoothle.TerraBLE;
import co.dalnorex.terrartandroid.enums.ConnectionState;
import co.dalnorex.terrartandroid.enums.DataTypes;
import co.dalnorex.terrartandroid.models.Update;

import com.dsi.ant.plugins.antplus.pcc.MultiDeviceSearch;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

/**
 * This class contains methods for scanning, connecting, and disconnecting from BLE and ANT+ peripherals.
 * It handles device discovery and connection, as well as associating real-time data streams with devices.
 */
public class TerraDevices {

    private static final String TAG = "TerraDevices";

    private final Context context;

    private final SharedPreferences preferences;

    private DevicesListAdapter mDeviceListAdapter;

    private AlertDialog mAlertDialog;

    private Device connectingAntDevice;

    private BluetoothLeConnectionManager mBluetoothLeConnectionManager;
    /**
     * fromCacheLeScanCallback auto-connects cached addresses, mScanCallback only feeds the picker
     * list, and deviceScanCallback is replaced on each startScanDevice call and kept so stopScan
     * can end it.
     */
    private final LeScanCallback fromCacheLeScanCallback = new LeScanCallback(true);
    private final LeScanCallback mScanCallback = new LeScanCallback(false);
    private LeScanCallback deviceScanCallback;

    private final TerraBLE terraBLE;
    private final AntPlusDeviceManager antPlusDeviceManager;
    /**
     * mScanning keeps a cache scan from starting while another scan runs; connecting and connected
     * stop a second connection attempt while one is pending or up.
     */
    private final AtomicBoolean mScanning = new AtomicBoolean(false);
    private final AtomicBoolean connecting = new AtomicBoolean(false);
    private final AtomicBoolean connected = new AtomicBoolean(false);

    /**
     * Length of a cache scan in milliseconds; 20000 ms is 20 seconds, after which the scan is
     * ended.
     */
    private static final long SCAN_PERIOD = 20000;

    /**
     * Receives the connection outcome; startScan, connectDeviceFromCache and maybeConnectDevice
     * each overwrite it, so only the latest caller is told.
     */
    private Consumer<Boolean> callback;

    Device connectedDevice;

    private final Handler mHandler;

    TerraDevices(Context context, TerraBLE terraBLE, AntPlusDeviceManager antPlusDeviceManager) {
        this.context = context;
        this.preferences = context.getSharedPreferences(TerraRT.TERRA_PREFERENCES, Context.MODE_PRIVATE);
        this.terraBLE = terraBLE;
        this.antPlusDeviceManager = antPlusDeviceManager;
        // Bound to the main looper so dialog display and cache-scan ANT+ results run on the UI
        // thread.
        this.mHandler = new Handler(Looper.getMainLooper());
    }

    public void startScanDevice(Consumer<Device> onDeviceFound) {
        this.deviceScanCallback = new LeScanCallback(false, onDeviceFound);
        this.terraBLE.startScanWithGivenListAdapter(deviceScanCallback);
        this.antPlusDeviceManager.startScanWithGivenListAdapter(new SearchCallback(false, onDeviceFound), rssiCallback);
        // The direct variant runs on whatever thread the ANT+ manager calls it from, unlike the
        // posted one used for cache connects.
        this.antPlusDeviceManager.setConnectedCallback(this::_antPlusConnectionCallback);
    }

    public void startScan(Consumer<Boolean> callback) {
        this.callback = callback;
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The context is cast to Activity, so startScan needs an Activity context.
        View alertDialogView = inflater.inflate(R.layout.device_scan, ((Activity) context).findViewById(R.id.list_of_all_devices));
        alertDialog.setView(alertDialogView);
        ListView list = alertDialogView.findViewById(R.id.list_of_all_devices);
        // Rows pressed in the dialog go to deviceCallback, which dismisses the dialog and
        // connects.
        mDeviceListAdapter = new DevicesListAdapter(inflater, this::deviceCallback);
        list.setAdapter(mDeviceListAdapter);
        // Creating and showing the dialog are posted to the main thread; mAlertDialog stays null
        // until that post runs.
        this.mHandler.post(() -> {
            this.mAlertDialog = alertDialog.create();
            this.mAlertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            this.mAlertDialog.show();
        });
        Button startScanning = alertDialogView.findViewById(R.id.scan_devices_button);
        Button stopScanning = alertDialogView.findViewById(R.id.stop_devices_scan);
        startScanning.setOnClickListener(v -> {
            // Each press of start clears the list before scanning again, so old rows and their
            // RSSI readings go away.
            mDeviceListAdapter.clear();
            mDeviceListAdapter.notifyDataSetChanged();
            mScanning.set(true);
            this.terraBLE.startScanWithGivenListAdapter(mScanCallback);
            this.antPlusDeviceManager.startScanWithGivenListAdapter(new SearchCallback(false), rssiCallback);
            // Here the ANT+ manager reports straight to the caller's callback, skipping the
            // connected and connectedDevice bookkeeping of this class.
            this.antPlusDeviceManager.setConnectedCallback(this.callback);
        });
        stopScanning.setOnClickListener(v -> {
            mScanning.set(false);
            this.terraBLE.stopScan(mScanCallback);
            this.antPlusDeviceManager.stopSearch();
        });
    }

    public void connectDeviceFromCache(Consumer<Boolean> callback) {
        // Does nothing, and tells no callback, while a scan flagged by mScanning runs.
        if (mScanning.get())
            return;
        // With both caches empty there is nothing to match, so it falls back to the picker dialog.
        if (preferences.getStringSet(ConstantsKt.BLUETOOTH_LE_DEVICE_CACHE, Set.of()).isEmpty() &&
                preferences.getStringSet(ConstantsKt.ANT_PLUS_DEVICE_CACHE, Set.of()).isEmpty()) {
            startScan(callback);
            return;
        }
        this.callback = callback;
        mScanning.set(true);
        this.terraBLE.startScanWithGivenListAdapter(fromCacheLeScanCallback);
        this.antPlusDeviceManager.startScanWithGivenListAdapter(new SearchCallback(true), rssiCallback);
        this.antPlusDeviceManager.setConnectedCallback(this::antPlusConnectionCallback);
        // After SCAN_PERIOD the caller gets false if no connection was made by then, whether or
        // not the scan still runs; the scanners are stopped only if still flagged as running.
        mHandler.postDelayed(() -> {
            if (!connected.get())
                callback.accept(false);
            // Return if scanning has already been stopped
            if (!mScanning.get())
                return;
            this.terraBLE.stopScan(fromCacheLeScanCallback);
            this.antPlusDeviceManager.stopSearch();
            mScanning.set(false);
        }, SCAN_PERIOD);
    }

    /**
     * Ends the latest startScanDevice scan, the cache scan and the ANT+ search, and clears the
     * scanning flag.
     */
    private void stopScan() {
        if (deviceScanCallback != null) {
            this.terraBLE.stopScan(deviceScanCallback);
        }
        this.terraBLE.stopScan(fromCacheLeScanCallback);
        this.antPlusDeviceManager.stopSearch();
        mScanning.set(false);
    }

    /**
     * Only the first success while not yet connected promotes connectingAntDevice to
     * connectedDevice; every outcome clears the pending device and the connecting flag so another
     * attempt can start.
     */
    private void antPlusConnectionCallback(boolean success) {
        // Handle the result on the main thread
        this.mHandler.post(() -> {
            if (success && !connected.get()) {
                connectedDevice = connectingAntDevice;
                connected.set(true);
                this.callback.accept(true);
                stopScan();
            }
            connectingAntDevice = null;
            connecting.set(false);
        });
    }

    /**
     * Same steps as antPlusConnectionCallback, but run at once on the calling thread.
     */
    private void _antPlusConnectionCallback(boolean success) {
        if (success && !connected.get()) {
            connectedDevice = connectingAntDevice;
            connected.set(true);
            this.callback.accept(true);
            stopScan();
        }
        connectingAntDevice = null;
        connecting.set(false);
    }

    public void maybeConnectDevice(Device device, Consumer<Boolean> callback) {
        this.callback = callback;
        maybeConnectDevice_(device);
    }

    private void maybeConnectDevice_(Device device) {
        // Returns silently when a connection exists or is in progress, so a burst of scan results
        // starts at most one attempt.
        if (connected.get() || connecting.get())
            return;
        if (device.getDeviceType().equals("BLE")) {
            try {
                // The listener records the device on its first successful connect and mirrors
                // every later state into connected, so a reported drop sets it false and lets
                // cached devices be tried again.
                mBluetoothLeConnectionManager = new BluetoothLeConnectionManager(device.getDeviceId(), context, connected -> {
                    if (connected && !this.connected.get()) {
                        connectedDevice = device;
                        this.callback.accept(true);
                        stopScan();
                    }
                    this.connected.set(connected);
                    connecting.set(false);
                });
                if (!connecting.get())
                    mBluetoothLeConnectionManager.connect();
                // Set after connect is issued; the listener clears it once a result arrives.
                connecting.set(true);
            } catch (IOException e) {
                // On failure the caller is told, and connecting stays false, so another device may
                // still be tried.
                e.printStackTrace();
                this.callback.accept(false);
            }
        } else if (device.getDeviceType().equals("ANT")) {
            if (device.getAntDevice() != null) {
                // The ANT+ manager starts the connection and the device waits in
                // connectingAntDevice until an ANT+ connection callback resolves it; an ANT device
                // without an AntDevice is ignored.
                this.antPlusDeviceManager.deviceCallback(device.getAntDevice());
                this.connectingAntDevice = device;
            }
        }
    }

    private void deviceCallback(Device device) {
        // Any existing link is dropped first, which resets connected so the new pick is not
        // blocked.
        disconnect();
        mAlertDialog.dismiss();
        // Whichever row is picked, both the BLE scan and the ANT+ search end.
        if (mScanning.get()) {
            this.terraBLE.stopScan(mScanCallback);
            this.antPlusDeviceManager.stopSearch();
            mScanning.set(false);
        }
        if (device.getDeviceType().equals("BLE")) {
            try {
                // The caller's callback goes to the BLE manager directly, and connectedDevice is
                // set as soon as connect is issued, before the link is up.
                mBluetoothLeConnectionManager = new BluetoothLeConnectionManager(device.getDeviceId(), context, this.callback);
                mBluetoothLeConnectionManager.connect();
                connectedDevice = device;
            } catch (IOException e) {
                e.printStackTrace();
                this.callback.accept(false);
            }
        } else {
            if (device.getDeviceType().equals("ANT") && device.getAntDevice() != null) {
                this.antPlusDeviceManager.deviceCallback(device.getAntDevice());
                connectedDevice = device;
            } else {
                // An unknown type, or an ANT row without its AntDevice, reports failure.
                this.callback.accept(false);
            }
        }
    }

    /**
     * Serves three roles: with fromCache true it auto-connects addresses in the BLE cache, with an
     * onDeviceFound consumer it reports named devices, and in every case it adds named devices to
     * the picker list when that list exists.
     */
    private final class LeScanCallback extends ScanCallback {

        private final boolean fromCache;

        private Consumer<Device> onDeviceFound;


        LeScanCallback(boolean fromCache) {
            this.fromCache = fromCache;
        }

        LeScanCallback(boolean fromCache, Consumer<Device> onDeviceFound) {
            this.fromCache = fromCache;
            this.onDeviceFound = onDeviceFound;
        }

        @SuppressLint("MissingPermission")
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            BluetoothDevice device = result.getDevice();
            // The cache is read again from preferences on every result, so changes to it take
            // effect during a scan.
            Set<String> storedDeviceIds = preferences.getStringSet(ConstantsKt.BLUETOOTH_LE_DEVICE_CACHE, Set.of());
            if (storedDeviceIds.contains(result.getDevice().getAddress()) && this.fromCache) {
                maybeConnectDevice_(new Device(
                        result.getDevice().getAddress(),
                        result.getDevice().getName(),
                        "BLE",
                        null,
                        true
                ));
            }
            // Unnamed devices are neither reported to the consumer nor added to the list.
            if (this.onDeviceFound != null)
                if (result.getDevice().getName() != null)
                    this.onDeviceFound.accept(new Device(
                            result.getDevice().getAddress(),
                            result.getDevice().getName(),
                            "BLE",
                            null,
                            true
                    ));
            ((Activity) context).runOnUiThread(() -> {

                // mDeviceListAdapter stays null until startScan has run, e.g. during a
                // startScanDevice or cache-only scan.
                if (device.getName() == null || mDeviceListAdapter == null)
                    return;
                mDeviceListAdapter.addDevice(result.getDevice());
                mDeviceListAdapter.notifyDataSetChanged();
            });
        }
    }

    private final class SearchCallback implements MultiDeviceSearch.SearchCallbacks {

        private final boolean fromCache;

        /**
         * Read once when the search callback is built, so cache changes during that search are not
         * seen.
         */
        private final Set<String> storedAntPlusDeviceNames;

        private Consumer<Device> onDeviceFound;

        SearchCallback(boolean fromCache) {
            this.fromCache = fromCache;
            this.storedAntPlusDeviceNames = preferences.getStringSet(ConstantsKt.ANT_PLUS_DEVICE_CACHE, Set.of());
        }

        SearchCallback(boolean fromCache, Consumer<Device> onDeviceFound) {
            this.fromCache = fromCache;
            this.storedAntPlusDeviceNames = preferences.getStringSet(ConstantsKt.ANT_PLUS_DEVICE_CACHE, Set.of());
            this.onDeviceFound = onDeviceFound;
        }

        @Override
        public void onSearchStarted(MultiDeviceSearch.RssiSupport rssiSupport) {
            Log.d(TAG, "Scanning started, RSSI Support " + rssiSupport.toString());
        }

        @Override
        public void onDeviceFound(com.dsi.ant.plugins.antplus.pccbase.MultiDeviceSearch.MultiDeviceSearchResult multiDeviceSearchResult) {
            // The consumer hears of every ANT+ find, named or not, before the UI-thread work
            // below.
            if (this.onDeviceFound != null)
                this.onDeviceFound.accept(new Device(
                        String.valueOf(multiDeviceSearchResult.resultID),
                        multiDeviceSearchResult.getDeviceDisplayName(),
                        "ANT",
                        new AntDevice(multiDeviceSearchResult),
                        true
                ));
            ((Activity) context).runOnUiThread(() -> {
                // Cache searches only auto-connect matches by display name and never touch the
                // picker list.
                if (this.fromCache) {
                    if (this.storedAntPlusDeviceNames.contains(multiDeviceSearchResult.getDeviceDisplayName())) {
                        maybeConnectDevice_(new Device(
                                String.valueOf(multiDeviceSearchResult.resultID),
                                multiDeviceSearchResult.getDeviceDisplayName(),
                                "ANT",
                                new AntDevice(multiDeviceSearchResult),
                                true
                        ));
                        // Marks an attempt in progress so later matches in this search are skipped
                        // until an ANT+ connection callback clears the flag.
                        connecting.set(true);
                    }
                    return;
                }
                if (mDeviceListAdapter == null)
                    return;
                // Each find is wrapped in a new AntDevice before it is offered to the list.
                mDeviceListAdapter.addDevice(new AntDevice(multiDeviceSearchResult));
                mDeviceListAdapter.notifyDataSetChanged();
            });
        }

        @Override
        public void onSearchStopped(RequestAccessResult requestAccessResult) {
            Log.d(TAG, String.format("Scanning stopped, %s ", requestAccessResult.toString()));
        }
    }

    private final MultiDeviceSearch.RssiCallback rssiCallback = new MultiDeviceSearch.RssiCallback() {
        @Override
        public void onRssiUpdate(int resultID, int rssi) {
            if (mDeviceListAdapter == null)
                return;
            // The list is read on the UI thread, where it is changed.
            ((Activity) context).runOnUiThread(() -> {
                // Every listed ANT+ row whose search resultID equals the reported one takes the
                // new RSSI, and the list is redrawn so its label updates.
                for (Device device : mDeviceListAdapter.allDevices()) {
                    if (device.getAntDevice() != null) {
                        if (device.getAntDevice().mDevice.resultID == resultID) {
                            device.getAntDevice().rssi = rssi;
                            mDeviceListAdapter.notifyDataSetChanged();
                        }
                    }
                }
            });
        }
    };

    public void startRealTime(Set<DataTypes> dataTypes, String token, Consumer<Update> callback) {
        // Without a connected device nothing starts and the update consumer is never used.
        if (connectedDevice == null)
            return;
        if (connectedDevice.getDeviceType().equals("BLE") && mBluetoothLeConnectionManager != null &&
                mBluetoothLeConnectionManager.mConnectionState == ConnectionState.CONNECTED) {
            // With a token a streamer is started, and its callback runs the BLE reads again.
            if (token != null)
                mBluetoothLeConnectionManager.startStreamer(token, s -> startBLERealtime(dataTypes));
            // The update consumer and immediate reads depend on a connection callback having been
            // registered, not on the consumer passed in.
            if (this.callback != null) {
                mBluetoothLeConnectionManager.setUpdateConsumer(callback);
                startBLERealtime(dataTypes);
            }
        } else if (connectedDevice.getDeviceType().equals("ANT") && connectedDevice.getAntDevice() != null) {
            // ANT+ streaming gets the token, which may be null, and the data types unchanged.
            this.antPlusDeviceManager.startRealtime(token, callback, dataTypes);
        }
    }

    public void stopRealtime() {
        // Stops sending real-time updates
        if (mBluetoothLeConnectionManager != null)
            mBluetoothLeConnectionManager.stopStream();
        // Both transports are told to stop, whichever one is in use.
        if (antPlusDeviceManager != null)
            antPlusDeviceManager.stopRealtime();
    }

    public void disconnect() {
        // Disconnects from BLE and ANT+ devices
        this.connected.set(false);
        if (mBluetoothLeConnectionManager != null)
            mBluetoothLeConnectionManager.disconnect();
        if (antPlusDeviceManager != null)
            antPlusDeviceManager.disconnect();
        // Clearing connectedDevice makes startRealTime do nothing until a new connection sets it.
        connectedDevice = null;
    }

    private void startBLERealtime(Set<DataTypes> dataTypes) {
        // Reads the supported characteristics for the requested data types
        ArrayList<BluetoothGattCharacteristic> supportedCharacteristics = mBluetoothLeConnectionManager.getSupportedGattCharacteristics();
        // With no supported characteristics nothing is read and only an error is logged.
        if (supportedCharacteristics.isEmpty()) {
            Log.e(TAG, "No supported characteristics");
            return;
        }
        // Each requested type reads every supported characteristic whose UUID text equals the
        // string GattAttributes.lookup returns for that type's key; types with no case here are
        // skipped.
        for (DataTypes dt : dataTypes) {
            switch (dt) {
                case STEPS:
                    for (BluetoothGattCharacteristic c : supportedCharacteristics) {
                        if (c.getUuid().toString().equals(GattAttributes.lookup("XIAOMI_STEPS")))
                            mBluetoothLeConnectionManager.readCharacteristic(c);
                    }
                    break;
                case HEART_RATE:
                    for (BluetoothGattCharacteristic c : supportedCharacteristics) {
                        if (c.getUuid().toString().equals(GattAttributes.lookup("HEART_RATE")))
                            mBluetoothLeConnectionManager.readCharacteristic(c);
                    }
                    break;
            }
        }
    }

}
