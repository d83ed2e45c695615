/*
 * Connects to one BLE device by address through GATT, finds its characteristics, and streams
 * heart-rate and step notifications to a websocket and to an optional Update consumer. Call
 * connect first. The system then drives mGattCallBack: a connected state starts service discovery,
 * and a successful discovery fills mGattCharacteristics, reports true to the callback and caches
 * the device address in shared preferences. The caller then takes characteristics from
 * getSupportedGattCharacteristics and passes them to readCharacteristic, which either subscribes
 * to them or reads them once. Notified values are decoded in onCharacteristicChanged and sent over
 * the websocket that startStreamer opens; stopStream turns the subscriptions off and closes it.
 */
package co.dalnorex.terrartandroid.bluetoothle;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import co.dalnorex.terrartandroid.ConstantsKt;
import co.dalnorex.terrartandroid.TerraRT;
import co.dalnorex.terrartandroid.Utils;
import co.dalnorex.terrartandroid.enums.ConnectionState;
import co.dalnorex.terrartandroid.models.Update;
import co.dalnorex.terrartandroid.websockets.WebSocketsManager;
import co.dalnorex.terrartandroid.websockets.models.DataPayload;

import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

@SuppressLint("MissingPermission")
public class BluetoothLeConnectionManager {

    private static final String TAG = "BluetoothLeConnectionManager";
    private BluetoothManager mBluetoothManager;
    private BluetoothGatt mBluetoothGatt;
    private BluetoothAdapter mBluetoothAdapter;
    private WebSocketsManager webSocketsManager;
    /**
     * Holds the characteristics subscribed through readCharacteristic; stopStream turns each one
     * off and empties the list.
     */
    private final ArrayList<BluetoothGattCharacteristic> currentNotifiyingCharacteristics = new ArrayList<>();
    /**
     * connect sets this to CONNECTING, and the GATT callback updates it after that; it is public
     * so callers can read it directly.
     */
    public ConnectionState mConnectionState = ConnectionState.DISCONNECTED;
    /**
     * Static, so every instance shares it; each constructor appends both entries again, which only
     * adds repeats that contains ignores.
     */
    private static final ArrayList<String> shouldNotifyCharacteristics = new ArrayList<>();
    /**
     * Characteristics to subscribe to by indication; readCharacteristic checks this list only
     * after the notify list.
     */
    private static final ArrayList<String> shouldIndicateCharactersitics = new ArrayList<>();
    /**
     * A flat list of every characteristic across all discovered services, rebuilt on each
     * successful discovery.
     */
    private final ArrayList<BluetoothGattCharacteristic> mGattCharacteristics = new ArrayList<>();
    private List<BluetoothGattService> mGattServices;
    private final String deviceAddress;
    private final Context context;
    /**
     * Receives true once services are discovered and false when the link drops.
     */
    private final Consumer<Boolean> callback;
    private Consumer<Update> updateConsumer = null;
    private final SharedPreferences preferences;

    /**
     * Throws IOException when the system Bluetooth service cannot be obtained. deviceAddress is the
     * device's hardware address, later passed to getRemoteDevice.
     */
    public BluetoothLeConnectionManager(String deviceAddress, Context context, Consumer<Boolean> callback) throws IOException {
        this.deviceAddress = deviceAddress;
        this.context = context;
        this.callback = callback;
        shouldNotifyCharacteristics.add(GattAttributes.lookup("XIAOMI_STEPS"));
        shouldNotifyCharacteristics.add(GattAttributes.lookup("HEART_RATE"));
        this.preferences = this.context.getSharedPreferences(TerraRT.TERRA_PREFERENCES, Context.MODE_PRIVATE);
        initialise();
    }

    /**
     * The system manager is fetched only while it is unset. The default adapter can still be null,
     * so connect and the other methods check it before use.
     */
    private void initialise() throws IOException{
        if(mBluetoothManager == null){
            mBluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if(mBluetoothManager == null) {
                Log.e(TAG, "Cannot initialise Bluetooth Manager");
                throw new IOException("Bluetooth Manager failed to initialise");
            }
        }
        // Each instance gets its own websocket manager, which startStreamer opens and stopStream
        // closes.
        webSocketsManager = new WebSocketsManager();
    }

    public void setUpdateConsumer(Consumer<Update> updateConsumer){
        this.updateConsumer = updateConsumer;
    }


    /**
     * Drives the connection: a state change leads to discovery, discovery leads to the ready
     * callback, and notifications arrive in onCharacteristicChanged.
     */
    private final BluetoothGattCallback mGattCallBack = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Any other state, such as disconnecting, leaves mConnectionState unchanged.
            switch(newState){
                case BluetoothProfile.STATE_DISCONNECTED:
                    mConnectionState = ConnectionState.DISCONNECTED;
                    Log.w(TAG, "Connection Disconnected!");
                    callback.accept(false);
                    break;
                case BluetoothProfile.STATE_CONNECTING:
                    mConnectionState = ConnectionState.CONNECTING;
                    break;
                case BluetoothProfile.STATE_CONNECTED:
                    mConnectionState = ConnectionState.CONNECTED;
                    // Discovery runs asynchronously and reports its result to
                    // onServicesDiscovered.
                    mBluetoothGatt.discoverServices();
                    break;
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            if(status == BluetoothGatt.GATT_SUCCESS) {
                mGattServices = gatt.getServices();
                // A later discovery, after a reconnect, lists the characteristics afresh.
                mGattCharacteristics.clear();
                for(BluetoothGattService service: mGattServices){
                    mGattCharacteristics.addAll(service.getCharacteristics());
                }
                // Ready is reported only after the characteristic list is filled, so the caller
                // can read it at once.
                callback.accept(true);
                updateConnectedDevices(deviceAddress);
            }else{
                Log.d(TAG,"Gatt Services detected - Unsuccessful");
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // The value is only logged, as hex after the UUID; it is not sent anywhere.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.d(TAG,"Characteristic: "+characteristic.getUuid().toString()+ Utils.bytesToHex(characteristic.getValue()));
            }else {
                Log.d(TAG,"Reading characteristic failed");
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // The UUID is mapped to a data name, and any name not handled below is only logged as
            // hex.
            switch(GattAttributes.dataName(characteristic.getUuid().toString())){
                // Byte 0 is compared as a signed Java byte, so values from 128 up count as
                // negative and fall through to byte 1.
                case "HEART_RATE":
                    // Uses byte 0 when it is above 30, otherwise byte 1, read unsigned. For example,
                    // bytes {0x00, 0x48} give 72 and {0x00, 0x96} give 150.
                    double heartRate = characteristic.getValue()[0] > 30 ? characteristic.getValue()[0]: characteristic.getValue()[1] & 0xFF;
                    // The payload and the Update each take their own current time, so their
                    // timestamps can differ slightly.
                    DataPayload pl = new DataPayload(Utils.convertMilliSecondsToISO(Instant.now().toEpochMilli()),heartRate,null);
                    webSocketsManager.sendData(pl, GattAttributes.dataName(characteristic.getUuid().toString()));
                    if(updateConsumer != null) updateConsumer.accept(new Update(Utils.convertMilliSecondsToISO(Instant.now().toEpochMilli()),heartRate,GattAttributes.dataName(characteristic.getUuid().toString())));
                    break;
                // One notification yields three values, each sent under its own fixed name rather
                // than the characteristic's name.
                case "XIAOMI_STEPS":
                    Log.i(TAG, "XIAOMI STEPS DATA");
                    // The same raw bytes are parsed three times, once for each field name.
                    double steps = Utils.parseXiaomiRealSteps(characteristic.getValue(), "steps");
                    double calories = Utils.parseXiaomiRealSteps(characteristic.getValue(), "calories");
                    double distance = Utils.parseXiaomiRealSteps(characteristic.getValue(), "distance");
                    final DataPayload pls = new DataPayload(Utils.convertMilliSecondsToISO(Instant.now().toEpochMilli()),steps,null);
                    webSocketsManager.sendData(pls,"STEPS");
                    final DataPayload pld = new DataPayload(Utils.convertMilliSecondsToISO(Instant.now().toEpochMilli()),distance,null);
                    webSocketsManager.sendData(pld,"DISTANCE");
                    final DataPayload plc = new DataPayload(Utils.convertMilliSecondsToISO(Instant.now().toEpochMilli()),calories,null);
                    webSocketsManager.sendData(plc,"CALORIES");
                    if(updateConsumer != null) {
                        updateConsumer.accept(new Update(Utils.convertMilliSecondsToISO(Instant.now().toEpochMilli()),steps,"STEPS"));
                        updateConsumer.accept(new Update(Utils.convertMilliSecondsToISO(Instant.now().toEpochMilli()),distance,"DISTANCE"));
                        updateConsumer.accept(new Update(Utils.convertMilliSecondsToISO(Instant.now().toEpochMilli()),calories,"CALORIES"));
                    }
                    break;
                default:
                    Log.i(TAG, Utils.bytesToHex(characteristic.getValue()));
            }
        }
    };

    @SuppressLint("MutatingSharedPrefs")
    private void updateConnectedDevices(String deviceAddress) {
        // The set returned by getStringSet must not be modified, so it is copied into a new
        // HashSet; Set.of() is the default when the key is absent.
        Set<String> cachedDevices = new HashSet<>(preferences.getStringSet(ConstantsKt.BLUETOOTH_LE_DEVICE_CACHE,Set.of()));
        // Adding an address that is already cached leaves the set unchanged.
        cachedDevices.add(deviceAddress);
        preferences.edit().putStringSet(ConstantsKt.BLUETOOTH_LE_DEVICE_CACHE,cachedDevices).apply();
    }

    /**
     * Returns true when a connection attempt has started, not when the device is connected;
     * completion comes through the callback.
     */
    public boolean connect(){
        if(mBluetoothAdapter== null){
            Log.w(TAG, "BluetoothAdapter not initialized or unspecified address");
            return false;
        }

        // After a disconnect, the kept GATT object is reconnected. close sets it to null, so the
        // next call builds a new one.
        if(mBluetoothGatt != null){
            Log.d(TAG,"Trying to connect to existing GATT server");
            if(mBluetoothGatt.connect()){
                mConnectionState = ConnectionState.CONNECTING;
                return true;
            }else {
                return false;
            }
        }
        final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(deviceAddress);
        if(device == null){
            Log.w(TAG,"Device not found, Unable to connect");
            return false;
        }
        // With autoConnect false, this makes a direct connection attempt to the device.
        mBluetoothGatt = device.connectGatt(this.context, false, mGattCallBack);
        mConnectionState = ConnectionState.CONNECTING;
        return true;

    }


    /**
     * Notifications are turned off only on this side, through setCharacteristicNotification. The
     * websocket is closed even when nothing was subscribed.
     */
    public void stopStream() {
        if(mBluetoothGatt != null &&  !currentNotifiyingCharacteristics.isEmpty()) {
            for (BluetoothGattCharacteristic characteristic: this.currentNotifiyingCharacteristics) mBluetoothGatt.setCharacteristicNotification(characteristic, false);
            this.currentNotifiyingCharacteristics.clear();
        }
        webSocketsManager.closeConnection();
    }

    /**
     * Releases the GATT client. After this, getSupportedGattCharacteristics returns null and
     * connect starts again from getRemoteDevice.
     */
    public void close(){
        if(mBluetoothGatt == null) return;
        mBluetoothGatt.close();
        mBluetoothGatt = null;
    }


    /**
     * Only asks to drop the link. The DISCONNECTED state and callback(false) arrive later through
     * onConnectionStateChange, and the GATT object stays so it can reconnect.
     */
    public void disconnect(){
        if(mBluetoothAdapter == null || mBluetoothGatt == null){
            Log.w(TAG,"BluetoothAdapter not initialized");
            return;
        }
        mBluetoothGatt.disconnect();
    }

    /**
     * When the websocket is already connected, nothing happens and the given callback is not
     * called.
     */
    public void startStreamer(String token, Consumer<Boolean> callback) {
        if(!webSocketsManager.isConnected()) webSocketsManager.openConnection(token, callback);
    }

    /**
     * Subscribing takes two steps: writing the Client Characteristic Config descriptor turns on
     * sending at the device, and setCharacteristicNotification routes the values to
     * onCharacteristicChanged here. A characteristic in neither list is read once, and
     * onCharacteristicRead logs the result.
     */
    public void readCharacteristic(BluetoothGattCharacteristic characteristic){
        if(mBluetoothAdapter== null || mBluetoothGatt == null){
            Log.e(TAG,"Bluetooth Adapter not initialized");
            return;
        }

        if(shouldNotifyCharacteristics.contains(characteristic.getUuid().toString())){
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString(GattAttributes.lookup("Client Characteristic Config")));
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            mBluetoothGatt.writeDescriptor(descriptor);
            mBluetoothGatt.setCharacteristicNotification(characteristic, true);
            // Tracked so stopStream can turn it off; calling this again for the same
            // characteristic adds it again.
            currentNotifiyingCharacteristics.add(characteristic);
        }else if(shouldIndicateCharactersitics.contains(characteristic.getUuid().toString())){
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString(GattAttributes.lookup("Client Characteristic Config")));
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
            mBluetoothGatt.writeDescriptor(descriptor);
            mBluetoothGatt.setCharacteristicNotification(characteristic, true);
            currentNotifiyingCharacteristics.add(characteristic);
        }else{
            mBluetoothGatt.readCharacteristic(characteristic);
        }
    }

    /**
     * Returns null until a GATT client exists. Otherwise it returns the live list rather than a
     * copy, and a later discovery clears and refills it.
     */
    public ArrayList<BluetoothGattCharacteristic> getSupportedGattCharacteristics(){
        if(this.mBluetoothGatt==null) return null;
        return mGattCharacteristics;
    }


    /**
     * Logs every service and characteristic UUID and passes each characteristic to
     * readCharacteristic, so the ones on the notify list are also subscribed.
     */
    private void displayServiceAndCharacteristicUUIDs(ArrayList<BluetoothGattService> services) {
        for(BluetoothGattService service: services){
            Log.d(TAG, "--------------------------------------------------");
            Log.d(TAG,"Service: "+service.getUuid().toString());
            for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                Log.d(TAG,"Characterisitc: "+characteristic.getUuid().toString());
                readCharacteristic(characteristic);
            }
            Log.d(TAG, "--------------------------------------------------");
        }
    }
}
