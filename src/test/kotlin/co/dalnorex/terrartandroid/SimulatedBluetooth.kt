package co.dalnorex.terrartandroid

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import android.bluetooth.BluetoothSocket
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.Intent
import android.os.Looper
import co.dalnorex.terrartandroid.bluetoothle.GattAttributes
import co.dalnorex.terrartandroid.bluetoothle.TERRA_BL_UUID
import org.robolectric.Shadows.shadowOf
import java.util.UUID

/**
 * The hardware side of the Bluetooth tests, played through Robolectric's shadows: devices that
 * advertise or are discovered, accept a GATT or RFCOMM connection, and send readings.
 */
class SimulatedBluetooth(private val context: Context) {
    val adapter: BluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
    val heartRate = characteristic("HEART_RATE")
    val steps = characteristic("XIAOMI_STEPS")

    private fun characteristic(name: String) =
        BluetoothGattCharacteristic(UUID.fromString(GattAttributes.lookup(name)), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0).apply {
            addDescriptor(BluetoothGattDescriptor(UUID.fromString(GattAttributes.lookup("Client Characteristic Config")), BluetoothGattDescriptor.PERMISSION_WRITE))
        }

    fun device(address: String, name: String?, type: Int = BluetoothDevice.DEVICE_TYPE_LE): BluetoothDevice =
        adapter.getRemoteDevice(address).also {
            shadowOf(it).setName(name)
            shadowOf(it).setType(type)
        }

    /** A scan result for every running LE scan, once one is running. */
    fun advertise(device: BluetoothDevice) {
        val scanner = shadowOf(adapter.bluetoothLeScanner)
        waitUntil { scanner.scanCallbacks.isNotEmpty() }
        scanner.scanCallbacks.forEach { it.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, ScanResult(device, null, -60, 0)) }
    }

    /** Classic discovery finding the device. */
    fun discover(device: BluetoothDevice) {
        context.sendBroadcast(Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The device accepts the GATT connection the SDK opened, offering heart rate and Xiaomi steps. */
    fun acceptGatt(device: BluetoothDevice): BluetoothGatt {
        waitUntil { shadowOf(device).bluetoothGatts.isNotEmpty() }
        val gatt = shadowOf(device).bluetoothGatts.last()
        val service = BluetoothGattService(UUID.fromString(GattAttributes.lookup("Heart Rate Service")), BluetoothGattService.SERVICE_TYPE_PRIMARY)
        service.addCharacteristic(heartRate)
        service.addCharacteristic(steps)
        shadowOf(gatt).addDiscoverableService(service)
        shadowOf(gatt).gattCallback.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED)
        return gatt
    }

    /** A notification of a new value, as the platform delivers it. */
    fun notify(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray) {
        characteristic.value = value
        shadowOf(gatt).gattCallback.onCharacteristicChanged(gatt, characteristic, value)
    }

    /** The RFCOMM socket the SDK connects to a watch (Robolectric hands out one). */
    val socket: BluetoothSocket get() = adapter.getRemoteDevice("00:00:00:00:00:00").createRfcommSocketToServiceRecord(UUID.fromString(TERRA_BL_UUID))

    /** The watch writes one JSON message to the socket. */
    fun send(json: String) = shadowOf(socket).inputStreamFeeder.apply { write(json.toByteArray()); flush() }
}
