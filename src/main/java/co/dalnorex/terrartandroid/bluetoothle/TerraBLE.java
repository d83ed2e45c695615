package co.dalnorex.terrartandroid.bluetoothle;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothSocket;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;

import androidx.core.app.ActivityCompat;

import co.dalnorex.terrartandroid.ConstantsKt;
import co.dalnorex.terrartandroid.Device;
import co.dalnorex.terrartandroid.R;
import co.dalnorex.terrartandroid.TerraRT;
import co.dalnorex.terrartandroid.enums.ConnectionState;
import co.dalnorex.terrartandroid.enums.Connections;
import co.dalnorex.terrartandroid.enums.DataTypes;
import co.dalnorex.terrartandroid.models.Update;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

/**
 * Entry point for Bluetooth Classic discovery, LE scanning and connecting. At most one LE
 * connection manager and one classic connection manager are held at a time, and connectedDevice
 * records the last device a connection was started for. Several methods cast context to Activity,
 * so it must be an Activity, or a ClassCastException is thrown.
 */
@SuppressLint("MissingPermission")
public class TerraBLE {

    private static final String TAG = "TerraBlueToothLEManager";
    private static final String[] permissions = new String[]{
            Manifest.permission.INTERNET,
            Manifest.permission.BLUETOOTH,
            Manifest.permission.BLUETOOTH_ADMIN,
            Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_CONNECT
    };
    private final BluetoothAdapter mBluetoothAdapter;
    /**
     * Null while Bluetooth is off; fetched again when a scan starts.
     */
    private BluetoothLeScanner mBluetoothScanner;
    /**
     * Static, so this one scanning flag is shared by every TerraBLE instance. A scan running in
     * one instance makes scanForDevice and scanDevice return early in another.
     */
    private static AtomicBoolean mScanning = new AtomicBoolean(false);
    private final Handler mHandler;
    private static final int REQUEST_ENABLE_BT = 1;
    /**
     * In milliseconds: 10000 ms stops each LE scan after 10 seconds.
     */
    private static final long SCAN_PERIOD = 10000;
    private AlertDialog mAlertDialog;
    private LeDeviceListAdapter mLeDeviceListAdapter;
    private BluetoothConnectionManager mBluetoothConnectionManager;
    private BluetoothLeConnectionManager mBluetoothLeConnectionManager;
    private final Context context;
    public Device connectedDevice;
    private ScanCallback exScanCallback;
    /**
     * Addresses reported by the current LE scan. It is cleared on every scan start, and every
     * result is appended, so the same address can appear more than once. Synchronized, since the
     * scan callback writes it while connectCachedDevice's worker reads it.
     */
    private List<String> deviceAddresses;
    private SharedPreferences preferences;
    private Consumer<Device> deviceConsumer;

    /**
     * Constructor for the BluetoothLEManager class
     *
     * @param context The context of the activity using this class
     */
    public TerraBLE(Context context) {
        this.context = context;
        // Bound to the main looper so that dialog work and the timed scan stop run on the UI
        // thread, even when called from the worker thread in connectCachedDevice.
        mHandler = new Handler(Looper.getMainLooper());

        // Check if the device supports Bluetooth Low Energy
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            // Only logs; construction continues either way.
            Log.e(TAG, "Bluetooth Low Energy not supported on this device");
        }
        deviceAddresses = Collections.synchronizedList(new ArrayList<>());

        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        mBluetoothScanner = mBluetoothAdapter.getBluetoothLeScanner();
        preferences = context.getSharedPreferences(TerraRT.TERRA_PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * Classic discovery results. Devices without a name are never passed on. Those forwarded to
     * deviceConsumer are tagged "BT".
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // When discovery finds a device
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                // Get the BluetoothDevice object from the Intent
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (deviceConsumer != null) {
                    if (device.getName() != null)
                        deviceConsumer.accept(new Device(device.getAddress(), device.getName(), "BT", null));
                }

                if (device.getName() != null && mLeDeviceListAdapter != null) {
                    mLeDeviceListAdapter.addDevice(device);
                    mLeDeviceListAdapter.notifyDataSetChanged();
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                // Discovery is over, so the receiver is released until the next one.
                TerraBLE.this.context.unregisterReceiver(this);
            }
        }
    };

    /**
     * Starts a Bluetooth Low Energy device scan
     *
     * @param callback The callback receiving the scan results
     */
    public void startScanWithGivenListAdapter(ScanCallback callback) {
        requestNeededPermissions();
        scanLeDevice(true, callback);
    }

    /**
     * Stops a Bluetooth Low Energy device scan
     *
     * @param callback The callback the scan was started with
     */
    public void stopScan(ScanCallback callback) {
        scanLeDevice(false, callback);
    }

    /**
     * Connects to a cached device
     *
     * @param callback The callback to be used after Connecting
     */
    public void connectCachedDevice(Consumer<Boolean> callback) {
        // Copied into a new set because the set returned by getStringSet must not be modified. A
        // missing key yields the empty default.
        Set<String> cachedDeviceAddresses = new HashSet<>(preferences.getStringSet(ConstantsKt.BLUETOOTH_LE_DEVICE_CACHE, Set.of()));
        // With no cached address, fall back to the interactive picker dialog.
        if (cachedDeviceAddresses.isEmpty()) {
            scanDevice(BluetoothType.BLUETOOTH_LOW_ENERGY, callback);
            return;
        }
        // The enable request is asynchronous; the scan below is started without waiting for the
        // user's answer.
        if (!mBluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            ((Activity) context).startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
        }
        Collections.reverse(Arrays.asList(cachedDeviceAddresses.toArray()));
        // Runs on a worker thread because it polls the scan flag until the scan ends.
        new Thread(() -> {
            scanLeDevice(true, null);
            String deviceToConnect = null;
            // The loop ends only when mScanning clears: either after a match posts a stop, or when
            // the SCAN_PERIOD timer fires.
            while (mScanning.get()) {
                for (String deviceAddress : cachedDeviceAddresses) {
                    if (deviceAddresses.contains(deviceAddress)) {
                        deviceToConnect = deviceAddress;
                        // The stop is posted to the main handler, so the loop can run again before
                        // the flag clears.
                        mHandler.post(() -> scanLeDevice(false, null));
                        break;
                    }
                }
            }
            // Null means the 10 second scan ended without seeing any cached address.
            if (deviceToConnect == null) {
                callback.accept(false);
                return;
            }
            try {
                mBluetoothLeConnectionManager = new BluetoothLeConnectionManager(deviceToConnect, context, callback);
                mBluetoothLeConnectionManager.connect();
                // Only the address is known here, so the device has no name.
                connectedDevice = new Device(deviceToConnect, null, "", null);
            } catch (IOException | IllegalArgumentException e) {
                e.printStackTrace();
                callback.accept(false);
            }
        }).start();
    }

    /**
     * Scans for a device of the given type
     *
     * @param type           The type of device to scan for
     * @param deviceConsumer The callback to be used after Scanning
     */
    public void scanForDevice(BluetoothType type, Consumer<Device> deviceConsumer) {
        requestNeededPermissions();
        // While a scan is running this is a no-op, and deviceConsumer is not replaced.
        if (mScanning.get()) {
            return;
        }
        if (!mBluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            ((Activity) context).startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
        }

        this.deviceConsumer = deviceConsumer;
        // BLUETOOTH has no break, so it starts classic discovery and then an LE scan as well.
        switch (type) {
            case BLUETOOTH:
                scanBlueToothDevices();
            case BLUETOOTH_LOW_ENERGY:
                scanLeDevice(true, null);
                break;
        }

    }


    /**
     * Connects the given device
     *
     * @param type               The type of the device
     * @param device             The device to connect
     * @param connectionConsumer The callback receiving the connection result
     */
    public void connectDevice(BluetoothType type, Device device, Consumer<Boolean> connectionConsumer) {

        switch (type) {
            case BLUETOOTH:
                // Set before the thread starts, so before the socket connects. The result reaches
                // connectionConsumer later from ConnectThread.
                connectedDevice = device;
                new ConnectThread(device, connectionConsumer).start();
                break;
            case BLUETOOTH_LOW_ENERGY:
                if (device == null) {
                    return;
                }
                try {
                    mBluetoothLeConnectionManager = new BluetoothLeConnectionManager(device.getDeviceId(), context, connectionConsumer);
                    mBluetoothLeConnectionManager.connect();
                    connectedDevice = device;
                } catch (IOException e) {
                    e.printStackTrace();
                    connectionConsumer.accept(false);
                }
                // Ends any running scan once a connection has been attempted, so later results
                // stop reaching the list and deviceConsumer.
                if (mScanning.get()) {
                    mBluetoothScanner.stopScan(mLeScanCallback);
                    if (exScanCallback != null) mBluetoothScanner.stopScan(exScanCallback);
                    mScanning.set(false);
                }
                break;
            default:
                break;
        }

    }

    /**
     * Opens a dialog with a scan button and a list of devices to select from
     *
     * @param type     The type of device to scan for
     * @param callback The callback to be used after Connecting
     **/
    public void scanDevice(BluetoothType type, Consumer<Boolean> callback) {
        requestNeededPermissions();

        if (mScanning.get()) {
            return;
        }
        if (!mBluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            ((Activity) context).startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
        }

        // Runs when a list row is clicked. Any existing connection is dropped first, so only the
        // newly chosen one is held.
        Consumer<Integer> pressed = position -> {
            mHandler.post(() -> mAlertDialog.dismiss());

            disconnect();

            switch (type) {
                case BLUETOOTH:
                    connectedDevice = mLeDeviceListAdapter.getLeDevice(position);
                    new ConnectThread(mLeDeviceListAdapter.getLeDevice(position), callback).start();
                    break;
                case BLUETOOTH_LOW_ENERGY:
                    if (mLeDeviceListAdapter.getLeDevice(position) == null) {
                        return;
                    }
                    try {
                        mBluetoothLeConnectionManager = new BluetoothLeConnectionManager(mLeDeviceListAdapter.getLeDevice(position).getDeviceId(), context, callback);
                        mBluetoothLeConnectionManager.connect();
                        connectedDevice = mLeDeviceListAdapter.getLeDevice(position);
                    } catch (IOException e) {
                        e.printStackTrace();
                        callback.accept(false);
                    }
                    if (mScanning.get()) {
                        mBluetoothScanner.stopScan(mLeScanCallback);
                        mScanning.set(false);
                    }
                    break;
                default:
                    break;
            }
        };

        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        @SuppressLint("InflateParams") View viewLayout = inflater.inflate(R.layout.ble_scan_device, ((Activity) context).findViewById(R.id.list_of_devices));
        alertBuilder.setView(viewLayout);

        ListView listView = viewLayout.findViewById(R.id.list_of_devices);
        mLeDeviceListAdapter = new LeDeviceListAdapter(inflater, pressed);
        listView.setAdapter(mLeDeviceListAdapter);
        // The dialog is created and shown through the main handler because this method may be
        // called off the UI thread.
        mHandler.post(() -> {
            mAlertDialog = alertBuilder.create();
            mAlertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            mAlertDialog.show();
        });

        Button start = viewLayout.findViewById(R.id.scan_button);
        start.setOnClickListener((v) -> {
            if (!mScanning.get()) {
                // Clears the list before each new scan. For LE, already bonded LE devices that
                // have a name are listed at once, before any scan result arrives.
                mLeDeviceListAdapter.clear();
                switch (type) {
                    case BLUETOOTH:
                        scanBlueToothDevices();
                        break;
                    case BLUETOOTH_LOW_ENERGY:
                        for (BluetoothDevice device : mBluetoothAdapter.getBondedDevices()) {
                            if (device.getName() != null && device.getType() == BluetoothDevice.DEVICE_TYPE_LE)
                                mLeDeviceListAdapter.addDevice(device);
                        }
                        scanLeDevice(true, null);
                        break;
                }
            }
        });

        Button stop = viewLayout.findViewById(R.id.stopscan);
        stop.setOnClickListener((v) -> {
            switch (type) {
                case BLUETOOTH:
                    mBluetoothAdapter.cancelDiscovery();
                    break;
                case BLUETOOTH_LOW_ENERGY:
                    scanLeDevice(false, null);
                    break;
            }
        });
    }

    /**
     * Scans for devices for a given period of time
     *
     * @param enable True to start the scan, false to stop the scan
     */
    private void scanLeDevice(final boolean enable, ScanCallback scanCallback) {
        // Overwritten on every call, including with null, so it only holds the callback of the
        // latest start or stop.
        exScanCallback = scanCallback;
        if (mBluetoothScanner == null) mBluetoothScanner = mBluetoothAdapter.getBluetoothLeScanner();
        // Drops the timed stop of an earlier scan, so it cannot end this one early.
        mHandler.removeCallbacksAndMessages(mLeScanCallback);
        if (enable) {
            deviceAddresses.clear();
            // Stops scanning after a pre-defined scan period.
            mHandler.postDelayed(() -> {
                mScanning.set(false);
                // Stops with the same callback object that started the scan, because the scanner
                // identifies a scan by its callback.
                mBluetoothScanner.stopScan(scanCallback == null ? mLeScanCallback : scanCallback);
            }, mLeScanCallback, SCAN_PERIOD);
            mScanning.set(true);
            mBluetoothScanner.startScan(scanCallback == null ? mLeScanCallback : scanCallback);
        } else {
            mScanning.set(false);
            mBluetoothScanner.stopScan(scanCallback == null ? mLeScanCallback : scanCallback);
        }
    }

    private final ScanCallback mLeScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            BluetoothDevice device = result.getDevice();
            // Every result is recorded, named or not. connectCachedDevice reads these addresses
            // while it polls.
            deviceAddresses.add(device.getAddress());
            if (device.getName() != null && deviceConsumer != null)
                deviceConsumer.accept(new Device(device.getAddress(), device.getName(), "BLE", null));

            ((Activity) context).runOnUiThread(() -> {
                // Unnamed devices are kept out of the list but still recorded above. List updates
                // run on the UI thread.
                if (device.getName() != null && mLeDeviceListAdapter != null) {
                    mLeDeviceListAdapter.addDevice(result.getDevice());
                    mLeDeviceListAdapter.notifyDataSetChanged();
                }
            });

        }
    };

    private void scanBlueToothDevices(){
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        // The receiver is registered on every call, and unregisters itself when discovery ends.
        context.registerReceiver(receiver, filter);
        mBluetoothAdapter.startDiscovery();
    }

    /**
     * Stops the real-time data stream
     */
    public void stopRealTimeStream() {
        if (mBluetoothConnectionManager != null) {
            mBluetoothConnectionManager.stopRealTime();
        }
        if (mBluetoothLeConnectionManager != null) {
            mBluetoothLeConnectionManager.stopStream();
        }
    }

    /**
     * Disconnects all active Bluetooth connections
     */
    public void disconnect() {
        if (mBluetoothConnectionManager != null) {
            mBluetoothConnectionManager.disconnect();
            mBluetoothConnectionManager = null;
        }
        if (mBluetoothLeConnectionManager != null) {
            mBluetoothLeConnectionManager.disconnect();
            mBluetoothLeConnectionManager = null;
        }
        connectedDevice = null;
    }

    /**
     * Class used for the client Thread
     * which will be responsible for connecting
     * to a Bluetooth Classic device (server)
     */
    @SuppressLint("MissingPermission")
    private class ConnectThread extends Thread {
        /**
         * Null if creating the socket failed in the constructor.
         */
        private final BluetoothSocket mSocket;
        private final Consumer<Boolean> callback;

        public ConnectThread(Device device, Consumer<Boolean> callback) {
            // Use a temporary object that is later assigned to mSocket
            // because mSocket is final.
            BluetoothSocket tmp = null;
            this.callback = callback;

            try {

                // The remote device must offer an RFCOMM service with this UUID.
                tmp = mBluetoothAdapter.getRemoteDevice(device.getDeviceId())
                        .createRfcommSocketToServiceRecord(UUID.fromString(SecretsKt.TERRA_BL_UUID));
            } catch (IOException e) {
                e.printStackTrace();
            }
            mSocket = tmp;
        }

        @Override
        public void run() {
            // Cancel discovery before connecting.
            mBluetoothAdapter.cancelDiscovery();

            try {
                // Connect to the remote device through the socket.
                if (mSocket == null) throw new IOException("No RFCOMM socket");
                mSocket.connect();
            } catch (IOException connectException) {
                connectException.printStackTrace();
                // Unable to connect: release the socket, drop the device and report the failure.
                if (mSocket != null) cancel();
                connectedDevice = null;
                callback.accept(false);
                return;
            }

            // The connection attempt succeeded. Success is reported once the connection manager
            // exists, so the callback can start the stream.
            mBluetoothConnectionManager = new BluetoothConnectionManager(mSocket);
            callback.accept(true);
        }

        // Closes the client socket and causes the thread to finish.
        public void cancel() {
            try {
                mSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Starts the real-time data stream for the given device
     *
     * @param type            The type of device to stream from
     * @param token           The token of the user to stream data for
     * @param updateConsumer  The callback to be used after the data is received
     * @param dataTypes       The data types to stream
     */
    public void startRealTime(Connections type, String token, Consumer<Update> updateConsumer, Set<DataTypes> dataTypes) {

        // WEAR_OS uses the classic connection only if one exists; otherwise it takes the LE path
        // and needs a CONNECTED LE manager.
        if (type == Connections.WEAR_OS && mBluetoothConnectionManager != null) {
            mBluetoothConnectionManager.startRealTime(token, updateConsumer);
        } else {
            if (mBluetoothLeConnectionManager == null || mBluetoothLeConnectionManager.mConnectionState != ConnectionState.CONNECTED) {
                Log.e(TAG, String.format("%s Device not connected", type.name()));
                return;
            }
            ArrayList<BluetoothGattCharacteristic> supportedCharacteristics = mBluetoothLeConnectionManager.getSupportedGattCharacteristics();
            // Only logs; with an empty list the loops below read nothing.
            if (supportedCharacteristics.isEmpty()) {
                Log.e(TAG, "No supported characteristics");
            }
            mBluetoothLeConnectionManager.setUpdateConsumer(updateConsumer);
            if (token != null){
                // With a token, the reads wait until the streamer calls back. The success value is
                // not checked.
                mBluetoothLeConnectionManager.startStreamer(token, success -> {
                    for (DataTypes dataType : dataTypes){
                        switch (dataType){
                            case HEART_RATE:
                                for (BluetoothGattCharacteristic characteristic : supportedCharacteristics) {
                                    // Matches the UUID's string form, which is lowercase, against
                                    // the looked-up value. Each matching characteristic is read.
                                    if (characteristic.getUuid().toString().equals(GattAttributes.lookup("HEART_RATE"))) {
                                        mBluetoothLeConnectionManager.readCharacteristic(characteristic);
                                    }
                                }
                                break;
                            case STEPS:
                                for (BluetoothGattCharacteristic characteristic : supportedCharacteristics) {
                                    if (characteristic.getUuid().toString().equals(GattAttributes.lookup("XIAOMI_STEPS"))) {
                                        mBluetoothLeConnectionManager.readCharacteristic(characteristic);
                                    }
                                }
                                break;
                        }
                    }
                });
            }else{
                // Without a token, reads start right away and no streamer is started.
                for (DataTypes dataType : dataTypes){
                    switch (dataType){
                        case HEART_RATE:
                            for (BluetoothGattCharacteristic characteristic : supportedCharacteristics) {
                                if (characteristic.getUuid().toString().equals(GattAttributes.lookup("HEART_RATE"))) {
                                    mBluetoothLeConnectionManager.readCharacteristic(characteristic);
                                }
                            }
                            break;
                        case STEPS:
                            for (BluetoothGattCharacteristic characteristic : supportedCharacteristics) {
                                if (characteristic.getUuid().toString().equals(GattAttributes.lookup("XIAOMI_STEPS"))) {
                                    mBluetoothLeConnectionManager.readCharacteristic(characteristic);
                                }
                            }
                            break;
                    }
                }
            }
        }
    }

    /**
     * Requests the necessary permissions to use Bluetooth
     */
    private void requestNeededPermissions() {
        // If any one permission is denied, all of them are requested together. The request is
        // asynchronous, so the caller carries on without waiting. The request code reuses
        // REQUEST_ENABLE_BT.
        for (String permission : permissions) {
            if (context.checkSelfPermission(permission) == PackageManager.PERMISSION_DENIED) {
                ActivityCompat.requestPermissions(((Activity) context), permissions, REQUEST_ENABLE_BT);
                break;
            }
        }
    }

}
