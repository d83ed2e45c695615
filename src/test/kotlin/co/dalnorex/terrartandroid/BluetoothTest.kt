/*
 * Drives TerraRT's Bluetooth LE and Wear OS paths under Robolectric, with SimulatedBluetooth
 * advertising devices, discovering the classic watch, accepting GATT connections, notifying
 * characteristics and feeding the watch's socket. Each test starts with a logged-in SDK, an LE
 * heart-rate monitor and a classic watch. Each ends by advancing the main looper 21 seconds so
 * scans run out. Tests cover scan reporting, the pick dialog, caching and reconnect by address,
 * disconnect, the watch's JSON stream and reader thread, and readings sent to the app and, with a
 * token, to the gateway.
 */
package co.dalnorex.terrartandroid

import android.app.Activity
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGattDescriptor
import android.os.Looper
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import co.dalnorex.terrartandroid.enums.Connections
import co.dalnorex.terrartandroid.enums.DataTypes
import co.dalnorex.terrartandroid.models.ConnectedDevice
import co.dalnorex.terrartandroid.models.Update
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.time.Duration

/** Jobs J3 to J11 for Bluetooth LE devices and Wear OS watches, through TerraRT. */
@RunWith(RobolectricTestRunner::class)
class BluetoothTest {
    private lateinit var activity: Activity
    private lateinit var terra: TerraRT
    private lateinit var bluetooth: SimulatedBluetooth
    private lateinit var heartRateMonitor: BluetoothDevice
    private lateinit var watch: BluetoothDevice

    @Before
    fun loggedInWithDevicesAround() {
        activity = newActivity()
        terra = loggedInSdk(activity)
        bluetooth = SimulatedBluetooth(activity)
        heartRateMonitor = bluetooth.device("AA:BB:CC:DD:EE:01", "HRM")
        // DEVICE_TYPE_CLASSIC sets the watch apart: WEAR_OS finds it by classic discovery and
        // connects it by socket as a "BT" device.
        watch = bluetooth.device("AA:BB:CC:DD:EE:02", "Watch", BluetoothDevice.DEVICE_TYPE_CLASSIC)
    }

    /** Scans end after their scan period. */
    @After
    fun endScans() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21))

    private fun connectMonitor(): Received<Boolean> {
        val connected = Received<Boolean>()
        // The type string picks the transport: "BLE" goes through GATT, "BT" through the watch's
        // socket.
        terra.connectDevice(Device(heartRateMonitor.address, "HRM", "BLE", null), connected)
        return connected
    }

    private fun connectWatch(): Received<Boolean> {
        val connected = Received<Boolean>()
        terra.connectDevice(Device(watch.address, "Watch", "BT", null), connected)
        return connected
    }

    /** Presses Connect on a row of the dialog's list. */
    private fun pressConnect(listId: Int, row: Int, buttonId: Int) {
        // Builds the row's view from the dialog's adapter and clicks its button, as a user's tap
        // would.
        val list = dialogView<ListView>(listId)
        list.adapter.getView(row, null, list).findViewById<Button>(buttonId)!!.performClick()
    }

    @Test
    fun leScanReportsNamedDevices() {
        val found = Received<Device>()
        terra.startDeviceScan(Connections.BLE) { device: Device -> found(device) }
        bluetooth.advertise(heartRateMonitor)
        bluetooth.advertise(bluetooth.device("AA:BB:CC:DD:EE:03", null))
        // The nameless advertiser is dropped; only the named monitor is reported.
        assertEquals(listOf(Device(heartRateMonitor.address, "HRM", "BLE", null)), found.values.toList())
    }

    @Test
    fun wearOsScanReportsDiscoveredWatches() {
        val found = Received<Device>()
        terra.startDeviceScan(Connections.WEAR_OS) { device: Device -> found(device) }
        bluetooth.discover(watch)
        assertEquals(Device(watch.address, "Watch", "BT", null), found.first())
    }

    @Test
    fun pickingAnLeDeviceInTheDialogConnectsIt() {
        val bonded = bluetooth.device("AA:BB:CC:DD:EE:04", "Bonded band")
        // The bonded set holds an LE band and the classic watch; the two rows expected (band
        // first, then the monitor) leave out the watch and the nameless advertiser.
        shadowOf(bluetooth.adapter).setBondedDevices(setOf(bonded, watch))
        val connected = Received<Boolean>()
        terra.startDeviceScan(Connections.BLE, false, connected)
        showDialogAndScan(R.id.scan_button)
        bluetooth.advertise(heartRateMonitor)
        bluetooth.advertise(bluetooth.device("AA:BB:CC:DD:EE:03", null))

        val list = dialogView<ListView>(R.id.list_of_devices)
        assertEquals(2, list.adapter.count)
        val row = list.adapter.getView(1, null, list)
        assertEquals("HRM", row.findViewById<TextView>(R.id.device_name)!!.text)
        assertEquals(heartRateMonitor.address, row.findViewById<TextView>(R.id.device_address)!!.text)
        assertEquals("Bonded band", list.adapter.getView(0, null, list).findViewById<TextView>(R.id.device_name)!!.text)

        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        pressConnect(R.id.list_of_devices, 1, R.id.connectBTDevice)
        // The dialog closes later, so the test waits before GATT accepts the connection.
        waitUntil { !dialog.isShowing }
        bluetooth.acceptGatt(heartRateMonitor)
        assertTrue(connected.first())
    }

    @Test
    fun pickingAWatchInTheDialogConnectsItsSocket() {
        val connected = Received<Boolean>()
        terra.startDeviceScan(Connections.WEAR_OS, false, connected)
        showDialogAndScan(R.id.scan_button)
        bluetooth.discover(watch)
        pressConnect(R.id.list_of_devices, 0, R.id.connectBTDevice)
        assertTrue(connected.first())
        // For a watch, success means the socket itself was connected.
        assertTrue(bluetooth.socket.isConnected)
    }

    @Test
    fun aConnectedLeDeviceIsCachedListedAndDisconnected() {
        val connected = connectMonitor()
        val gatt = bluetooth.acceptGatt(heartRateMonitor)
        assertTrue(connected.first())
        // The address is cached off the test thread, so the test waits for it.
        waitUntil { heartRateMonitor.address in activity.cached(BLUETOOTH_LE_DEVICE_CACHE) }
        assertEquals(setOf(ConnectedDevice(heartRateMonitor.address, "HRM", "BLE")), terra.getConnectedDevices())

        runBlocking { terra.disconnect(Connections.BLE).join() }
        // Disconnecting BLE must close the GATT connection as well as empty the list.
        assertFalse(shadowOf(gatt).isConnected)
        assertTrue(terra.getConnectedDevices().isEmpty())
    }

    @Test
    fun aWatchStreamsItsJsonUntilDisconnected() {
        val updates = Received<Update>()
        terra.connectDevice(Device(watch.address, "Watch", "BT", null)) { ok ->
            if (ok) terra.startRealtime(Connections.WEAR_OS, setOf(DataTypes.HEART_RATE), updates)
        }
        // Each message is one JSON object with val and t; the integer 72 arrives as 72.0.
        bluetooth.send("""{"val": 72, "t": "HEART_RATE"}""")
        updates.first()
        bluetooth.send("""{"val": 73.5, "t": "HEART_RATE"}""")
        waitUntil { updates.values.size == 2 }
        assertEquals(listOf("HEART_RATE" to 72.0, "HEART_RATE" to 73.5), updates.values.map { it.type to it.`val` })
        assertEquals(setOf(ConnectedDevice(watch.address, "Watch", "BT")), terra.getConnectedDevices())

        runBlocking { terra.disconnect(Connections.WEAR_OS).join() }
        assertFalse(bluetooth.socket.isConnected)
        assertTrue(terra.getConnectedDevices().isEmpty())
    }

    @Test
    fun aFailedSocketConnectReportsFailure() {
        // A closed socket makes the connect fail: false, and nothing listed.
        bluetooth.socket.close()
        assertFalse(connectWatch().first())
        assertTrue(terra.getConnectedDevices().isEmpty())
    }

    /** The watch's reader threads that are running now. */
    private fun watchReaders() = Thread.getAllStackTraces().keys.filter { it.javaClass.simpleName == "ConnectedThread" && it.isAlive }.toSet()

    @Test
    fun aWatchThatEndsItsStreamCanBeAskedToStreamAgain() {
        assertTrue(connectWatch().first())
        val earlier = watchReaders()
        val updates = Received<Update>()
        terra.startRealtime(Connections.WEAR_OS, setOf(DataTypes.HEART_RATE), updates)
        // A truncated message comes first; the reader must survive it and still deliver the
        // complete one that follows.
        bluetooth.send("""{"val": 7""")
        Thread.sleep(100)
        bluetooth.send("""{"val": 72, "t": "HEART_RATE"}""")
        assertEquals(72.0, updates.first().`val`)
        // Exactly one reader thread started with this stream.
        val reader = (watchReaders() - earlier).single()
        // Closing the feeder ends the reader's input; once that thread has died, asking for
        // realtime again must not throw.
        shadowOf(bluetooth.socket).inputStreamFeeder.close()
        waitUntil { !reader.isAlive }
        terra.startRealtime(Connections.WEAR_OS, setOf(DataTypes.HEART_RATE), updates)
    }

    @Test
    fun aScanWorksOnceBluetoothIsOnThoughItWasOffAtStart() {
        // Bluetooth is off when this second SDK is created and on only afterwards; the local terra
        // shadows the field so the scan runs on that SDK.
        shadowOf(bluetooth.adapter).setEnabled(false)
        shadowOf(bluetooth.adapter).setBleScanAlwaysAvailable(false)
        val terra = loggedInSdk(activity)
        shadowOf(bluetooth.adapter).setEnabled(true)
        val found = Received<Device>()
        terra.startDeviceScan(Connections.BLE) { device: Device -> found(device) }
        bluetooth.advertise(heartRateMonitor)
        assertEquals(Device(heartRateMonitor.address, "HRM", "BLE", null), found.first())
    }


    @Test
    fun aCachedDeviceReconnectsWhenItShowsUp() {
        activity.cache(BLUETOOTH_LE_DEVICE_CACHE, heartRateMonitor.address)
        val connected = Received<Boolean>()
        terra.startDeviceScan(Connections.BLE, true, connected)
        bluetooth.advertise(heartRateMonitor)
        bluetooth.acceptGatt(heartRateMonitor)
        assertTrue(connected.first())
    }

    @Test
    fun aCachedDeviceThatNeverShowsUpFails() {
        activity.cache(BLUETOOTH_LE_DEVICE_CACHE, heartRateMonitor.address)
        val connected = Received<Boolean>()
        terra.startDeviceScan(Connections.BLE, true, connected)
        bluetooth.advertise(bluetooth.device("AA:BB:CC:DD:EE:03", "Other"))
        // 10 seconds lets the cached LE scan run out having seen only another device, which must
        // give false.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        assertFalse(connected.first())
    }

    @Test
    fun anEmptyCacheFallsBackToTheDialog() {
        terra.startDeviceScan(Connections.BLE, true) { }
        // The dialog appears later, so the test waits for it before looking up the list.
        waitUntil { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        dialogView<ListView>(R.id.list_of_devices)
    }

    @Test
    fun heartRateAndXiaomiStepsReachTheApp() {
        val updates = Received<Update>()
        // Asking before anything is connected subscribes nothing, so no update comes until the
        // call is repeated after the GATT connection.
        terra.startRealtime(Connections.BLE, setOf(DataTypes.HEART_RATE, DataTypes.STEPS), updates)
        assertTrue(connectMonitor().also { bluetooth.acceptGatt(heartRateMonitor) }.first())
        val gatt = shadowOf(heartRateMonitor).bluetoothGatts.last()
        assertTrue(updates.values.isEmpty())

        terra.startRealtime(Connections.BLE, setOf(DataTypes.HEART_RATE, DataTypes.STEPS), updates)
        for (characteristic in listOf(bluetooth.heartRate, bluetooth.steps)) {
            // The repeated call enables notifications: each characteristic's single descriptor
            // holds ENABLE_NOTIFICATION_VALUE.
            assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, characteristic.descriptors.single().value)
        }
        // Flag 0 means an 8-bit value; 150.toByte() is -106 as a signed byte, so it must be read
        // unsigned to give 150.0.
        bluetooth.notify(gatt, bluetooth.heartRate, byteArrayOf(0x00, 150.toByte()))
        // Xiaomi packet: a flag byte, then steps, distance and calories, each 4 bytes little-endian.
        bluetooth.notify(gatt, bluetooth.steps, byteArrayOf(0x0c, 0x10, 0x27, 0, 0, 0x4c, 0x1d, 0, 0, 0xa4.toByte(), 0x01, 0, 0))
        // The one steps packet yields three updates, in the order STEPS, DISTANCE, CALORIES.
        assertEquals(
            listOf("HEART_RATE" to 150.0, "STEPS" to 10000.0, "DISTANCE" to 7500.0, "CALORIES" to 420.0),
            updates.values.map { it.type to it.`val` })
    }

    @Test
    fun withATokenLeReadingsGoToTheGatewayUntilStopped() {
        assertTrue(connectMonitor().also { bluetooth.acceptGatt(heartRateMonitor) }.first())
        val gatt = shadowOf(heartRateMonitor).bluetoothGatts.last()
        val openSockets = gateway.openSockets
        val submitted = gateway.submits.size
        val updates = Received<Update>()
        terra.startRealtime(Connections.BLE, setOf(DataTypes.HEART_RATE), gatewayToken(), updates)
        // Notifications are enabled off the test thread; a descriptor value shows the subscription
        // is in place.
        waitUntil { bluetooth.heartRate.descriptors.single().value != null }
        bluetooth.notify(gatt, bluetooth.heartRate, byteArrayOf(72, 0))
        waitUntil { gateway.submits.size > submitted }
        assertEquals("HEART_RATE", gateway.submits.last()["t"].asString)
        assertEquals(72.0, gateway.submits.last()["d"].asJsonObject["val"].asDouble, 0.0)
        // With a token and a callback, the reading goes both to the gateway and to the app.
        assertEquals(72.0, updates.first().`val`)

        terra.stopRealtime(Connections.BLE)
        // Stopping closes the gateway socket later, so the count is awaited.
        waitUntil { gateway.openSockets == openSockets }
    }

    @Test
    fun withATokenWatchReadingsGoToTheGateway() {
        assertTrue(connectWatch().first())
        val submitted = gateway.submits.size
        val updates = Received<Update>()
        // With both token and callback, each watch reading goes to the gateway and to the app
        // alike.
        terra.startRealtime(Connections.WEAR_OS, setOf(DataTypes.HEART_RATE), gatewayToken(), updates)
        bluetooth.send("""{"val": 64.0, "t": "HEART_RATE"}""")
        waitUntil { gateway.submits.size > submitted }
        assertEquals("HEART_RATE", gateway.submits.last()["t"].asString)
        assertEquals(64.0, gateway.submits.last()["d"].asJsonObject["val"].asDouble, 0.0)
        assertEquals(64.0, updates.first().`val`)
    }
}
