/*
 * Drives TerraRT's ANT+ and all-devices paths under Robolectric, acting as both radio and plugin.
 * found() reports search results into the newest entry of MultiDeviceSearch.OPEN, and
 * answerAccess() answers the newest PccReleaseHandle.OPEN request with a plugin client or a
 * refusal. Each test starts logged in with the plugins marked installed and both static lists
 * cleared, so no search or request carries over between tests. Afterwards the main looper is
 * advanced 21 seconds so scans run out. Tests cover scanning, reconnect by cached name, the pick
 * dialog, per-sensor conversion, gateway streaming after READY, and BLE devices seen through the
 * all-devices mode.
 */
package co.dalnorex.terrartandroid

import android.app.Activity
import android.os.Looper
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import co.dalnorex.terrartandroid.antplus.AntDevice
import co.dalnorex.terrartandroid.enums.Connections
import co.dalnorex.terrartandroid.enums.DataTypes
import co.dalnorex.terrartandroid.models.ConnectedDevice
import co.dalnorex.terrartandroid.models.Update
import com.dsi.ant.plugins.antplus.pcc.AntPlusBikePowerPcc
import com.dsi.ant.plugins.antplus.pcc.AntPlusBikeSpeedDistancePcc
import com.dsi.ant.plugins.antplus.pcc.AntPlusFitnessEquipmentPcc
import com.dsi.ant.plugins.antplus.pcc.AntPlusHeartRatePcc
import com.dsi.ant.plugins.antplus.pcc.AntPlusStrideSdmPcc
import com.dsi.ant.plugins.antplus.pcc.MultiDeviceSearch
import com.dsi.ant.plugins.antplus.pcc.defines.DeviceType
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc
import com.dsi.ant.plugins.antplus.pccbase.MultiDeviceSearch.MultiDeviceSearchResult
import com.dsi.ant.plugins.antplus.pccbase.PccReleaseHandle
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.math.BigDecimal
import java.time.Duration

/** Jobs J3 to J11 for ANT+ sensors and the all-devices mode, through TerraRT. */
@RunWith(RobolectricTestRunner::class)
class AntTest {
    private lateinit var activity: Activity
    private lateinit var terra: TerraRT
    private lateinit var bluetooth: SimulatedBluetooth
    /**
     * resultID 7 becomes the Device id "7", while antDeviceNumber 1007 is what the access request
     * is addressed by.
     */
    private val heartRateBelt = MultiDeviceSearchResult(7, "HR belt", DeviceType.HEARTRATE, 1007)
    private val footPod = MultiDeviceSearchResult(8, "Foot pod", DeviceType.STRIDE_SDM, 1008)

    /**
     * installedPluginsVersionNumber 1 marks the plugins as present; the OPEN lists are static, so
     * they are emptied before any search or request of this test.
     */
    @Before
    fun loggedInWithThePluginsInstalled() {
        AntPluginPcc.installedPluginsVersionNumber = 1
        MultiDeviceSearch.OPEN.clear()
        PccReleaseHandle.OPEN.clear()
        activity = newActivity()
        terra = loggedInSdk(activity)
        bluetooth = SimulatedBluetooth(activity)
    }

    /** Scans end after their scan period; the plugins go away again. */
    @After
    fun endScans() {
        // 21 seconds is past the 20 that a cached all-devices scan runs before failing, so no scan
        // outlives the test; the plugin version is then set back to 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21))
        AntPluginPcc.installedPluginsVersionNumber = 0
    }

    /** The radio finds these devices, in the newest search. */
    private fun found(vararg results: MultiDeviceSearchResult) = results.forEach { MultiDeviceSearch.OPEN.last().deviceFound(it) }

    /** The plugin answers the newest access request. */
    @Suppress("UNCHECKED_CAST")
    private fun answerAccess(pcc: AntPluginPcc?, result: RequestAccessResult = RequestAccessResult.SUCCESS) =
        (PccReleaseHandle.OPEN.last() as PccReleaseHandle<AntPluginPcc>).resultReceiver.onResultReceived(pcc, result, null)

    /**
     * Opens one access request for the belt; what the returned Received gets depends on how
     * answerAccess answers it.
     */
    private fun connectBelt(): Received<Boolean> {
        val connected = Received<Boolean>()
        terra.connectDevice(Device("7", "HR belt", "ANT", AntDevice(heartRateBelt)), connected)
        return connected
    }

    @Test
    fun antScanReportsEachSensorWithItsDevice() {
        val reported = Received<Device>()
        terra.startDeviceScan(Connections.ANT) { device: Device -> reported(device) }
        found(heartRateBelt, footPod)
        // Reports keep the order the radio found the devices in, carry deviceType "ANT" with
        // triggeredByDevices false, and hand back the search result inside antDevice.
        assertEquals(listOf("7" to "HR belt", "8" to "Foot pod"), reported.values.map { it.deviceId to it.deviceName })
        assertTrue(reported.values.all { it.deviceType == "ANT" && !it.triggeredByDevices })
        assertEquals(footPod, reported.values.last().antDevice!!.mDevice)
    }

    @Test
    fun withoutThePluginsNothingStarts() {
        // With no plugin version, neither kind of ANT scan opens a search, and the dialog variant
        // answers its callback with false.
        AntPluginPcc.installedPluginsVersionNumber = 0
        terra.startDeviceScan(Connections.ANT) { _: Device -> }
        assertTrue(MultiDeviceSearch.OPEN.isEmpty())
        val picked = Received<Boolean>()
        terra.startDeviceScan(Connections.ANT, false, picked)
        assertFalse(picked.first())
    }

    @Test
    fun aGrantedSensorIsCachedListedAndDisconnected() {
        val connected = connectBelt()
        // Connecting opens exactly one access request, addressed by the belt's antDeviceNumber
        // 1007 and not by its result id 7.
        assertEquals(1007, PccReleaseHandle.OPEN.single().antDeviceNumber)
        answerAccess(AntPlusHeartRatePcc("HR belt"))
        assertTrue(connected.first())
        // The cache stores the display name, not the id, which the reconnect-by-name tests rely
        // on.
        assertEquals(setOf("HR belt"), activity.cached(ANT_PLUS_DEVICE_CACHE))
        assertEquals(setOf(ConnectedDevice("7", "HR belt", "ANT")), terra.getConnectedDevices())

        // disconnect returns a Job; joining it ensures the release handle is closed and the device
        // list emptied before the checks.
        runBlocking { terra.disconnect(Connections.ANT).join() }
        assertTrue(PccReleaseHandle.OPEN.isEmpty())
        assertTrue(terra.getConnectedDevices().isEmpty())
    }

    @Test
    fun aRefusedAccessReportsFailure() {
        val connected = connectBelt()
        // A refusal with no client gives false and lists nothing.
        answerAccess(null, RequestAccessResult.DEVICE_ALREADY_IN_USE)
        assertFalse(connected.first())
        assertTrue(terra.getConnectedDevices().isEmpty())

        val retried = connectBelt()
        answerAccess(AntPlusHeartRatePcc("HR belt"))
        assertTrue(retried.first())
        // The first callback still holds only its single false, so the retry's success goes to the
        // retry's callback alone.
        assertEquals(listOf(false), connected.values.toList())
    }

    @Test
    fun anAntConnectAfterAnAllDevicesScanAnswersTheApp() {
        // An all-devices scan is still open when the ANT connect starts; the connect must still
        // answer, cache and list as it does alone.
        terra.startDeviceScan(Connections.ALL_DEVICES) { _: Device -> }
        found(heartRateBelt)
        val connected = connectBelt()
        answerAccess(AntPlusHeartRatePcc("HR belt"))
        assertTrue(connected.first())
        assertEquals(setOf("HR belt"), activity.cached(ANT_PLUS_DEVICE_CACHE))
        assertEquals(setOf(ConnectedDevice("7", "HR belt", "ANT")), terra.getConnectedDevices())
    }

    @Test
    fun pickingASensorInTheDialogConnectsIt() {
        val connected = Received<Boolean>()
        // false selects the dialog; the callback gets the result of whichever row is connected
        // there.
        terra.startDeviceScan(Connections.ANT, false, connected)
        showDialogAndScan(R.id.scan_button_ant)
        found(heartRateBelt, footPod)
        // Only the foot pod (result id 8) gets an RSSI, so the belt row shows the rssi_unknown
        // string and the pod row "RSSI: -55".
        MultiDeviceSearch.OPEN.last().rssiUpdate(8, -55)
        val list = dialogView<ListView>(R.id.list_of_devices_ant)
        val rows = (0 until list.adapter.count).map { list.adapter.getView(it, null, list) }
        assertEquals(listOf("HR belt", "Foot pod"), rows.map { it.findViewById<TextView>(R.id.ant_device_name)!!.text.toString() })
        assertEquals(listOf(activity.getString(R.string.rssi_unknown), "RSSI: -55"), rows.map { it.findViewById<TextView>(R.id.device_rssi)!!.text.toString() })

        // Pressing Connect on the second row opens an access request for 1008; once granted, the
        // dialog is dismissed.
        rows[1].findViewById<Button>(R.id.connectAntDevice)!!.performClick()
        assertEquals(1008, PccReleaseHandle.OPEN.last().antDeviceNumber)
        answerAccess(AntPlusStrideSdmPcc("Foot pod"))
        assertTrue(connected.first())
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing)
    }

    @Test
    fun aCachedSensorReconnectsWhenFound() {
        // With "Foot pod" cached, the belt found first is passed over; the pod's match closes the
        // search and opens one access request for 1008, with no dialog.
        activity.cache(ANT_PLUS_DEVICE_CACHE, "Foot pod")
        val connected = Received<Boolean>()
        terra.startDeviceScan(Connections.ANT, true, connected)
        found(heartRateBelt, footPod)
        assertTrue(MultiDeviceSearch.OPEN.isEmpty())
        assertEquals(1008, PccReleaseHandle.OPEN.single().antDeviceNumber)
        answerAccess(AntPlusStrideSdmPcc("Foot pod"))
        assertTrue(connected.first())
    }

    @Test
    fun anEmptyCacheFallsBackToTheDialog() {
        // The test passes only if the ANT list can be found in a dialog, so an empty cache must
        // fall back to picking.
        terra.startDeviceScan(Connections.ANT, true) { }
        dialogView<ListView>(R.id.list_of_devices_ant)
    }

    /** A sensor type, what it is asked for, how it reports, and the updates that must come of it. */
    private class Sensor<T : AntPluginPcc>(
        val result: MultiDeviceSearchResult, val pcc: T, val types: Set<DataTypes>,
        val report: T.() -> Unit, val expected: List<Pair<String, Double>>,
    )

    @Test
    fun everySensorTypeStreamsWhatItCanGive() {
        val sensors = listOf(
            Sensor(heartRateBelt, AntPlusHeartRatePcc("HR belt"), setOf(DataTypes.HEART_RATE, DataTypes.RR_INTERVAL), {
                heartRateDataReceiver.onNewHeartRateData(0, 0, 72.0, 1, BigDecimal.ONE, 0)
                calculatedRrIntervalReceiver.onNewCalculatedRrInterval(0, 0, BigDecimal("833.5"), 0)
            }, listOf("HEART_RATE" to 72.0, "RR_INTERVAL" to 833.5)),
            Sensor(MultiDeviceSearchResult(9, "Cadence", DeviceType.BIKE_CADENCE, 1009), AntPlusBikeSpeedDistancePcc("Cadence"), setOf(DataTypes.BIKE_CADENCE), {
                // The first two samples share a timestamp, and one BIKE_CADENCE of 120 is
                // expected: the third adds 3 revolutions over 1.5 s, which is 2 per second, times
                // 60.
                rawSpeedAndDistanceDataReceiver.onNewRawSpeedAndDistanceData(0, 0, BigDecimal("1.0"), 10)
                rawSpeedAndDistanceDataReceiver.onNewRawSpeedAndDistanceData(0, 0, BigDecimal("1.0"), 10)
                rawSpeedAndDistanceDataReceiver.onNewRawSpeedAndDistanceData(0, 0, BigDecimal("2.5"), 13)
            }, listOf("BIKE_CADENCE" to 120.0)),
            Sensor(MultiDeviceSearchResult(12, "Speed", DeviceType.BIKE_SPD, 1012), AntPlusBikeSpeedDistancePcc("Speed"), setOf(DataTypes.BIKE_CADENCE), {
                // A speed sensor also yields BIKE_CADENCE: 3 revolutions in 1.0 s give 180 per
                // minute.
                rawSpeedAndDistanceDataReceiver.onNewRawSpeedAndDistanceData(0, 0, BigDecimal("4.0"), 100)
                rawSpeedAndDistanceDataReceiver.onNewRawSpeedAndDistanceData(0, 0, BigDecimal("5.0"), 103)
            }, listOf("BIKE_CADENCE" to 180.0)),
            Sensor(MultiDeviceSearchResult(10, "Power", DeviceType.BIKE_POWER, 1010), AntPlusBikePowerPcc("Power"), setOf(DataTypes.POWER, DataTypes.BIKE_CADENCE), {
                calculatedPowerReceiver.onNewCalculatedPower(0, 0, 0, BigDecimal("250.5"))
                instantaneousCadenceReceiver.onNewInstantaneousCadence(0, 0, 0, 90)
            }, listOf("POWER" to 250.5, "BIKE_CADENCE" to 90.0)),
            Sensor(footPod, AntPlusStrideSdmPcc("Foot pod"),
                setOf(DataTypes.SPEED, DataTypes.DISTANCE, DataTypes.CALORIES, DataTypes.STEPS_CADENCE, DataTypes.STEPS), {
                    instantaneousSpeedReceiver.onNewInstantaneousSpeed(0, 0, BigDecimal("3.5"))
                    distanceReceiver.onNewDistance(0, 0, BigDecimal("1200.5"))
                    calorieDataReceiver.onNewCalorieData(0, 0, 85.0)
                    instantaneousCadenceReceiver.onNewInstantaneousCadence(0, 0, BigDecimal("160"))
                    strideCountReceiver.onNewStrideCount(0, 0, 1500.0)
                }, listOf("SPEED" to 3.5, "DISTANCE" to 1200.5, "CALORIES" to 85.0, "STEPS_CADENCE" to 160.0, "STEPS" to 1500.0)),
            Sensor(MultiDeviceSearchResult(11, "Treadmill", DeviceType.FITNESS_EQUIPMENT, 1011), AntPlusFitnessEquipmentPcc("Treadmill"),
                setOf(DataTypes.SPEED, DataTypes.DISTANCE, DataTypes.HEART_RATE, DataTypes.MET, DataTypes.CALORIES), {
                    // Only distance 2000, speed 4.5 and heart rate 140 are expected from the
                    // general data, in that order; the metabolic data then gives CALORIES from 310
                    // and MET from 6.5.
                    generalFitnessEquipmentDataReceiver.onNewGeneralFitnessEquipmentData(0, 0, BigDecimal.TEN, 2000, BigDecimal("4.5"), false, 140, 0)
                    generalMetabolicDataReceiver.onNewGeneralMetabolicData(0, 0, BigDecimal("6.5"), BigDecimal("310"), BigDecimal.ONE)
                }, listOf("DISTANCE" to 2000.0, "SPEED" to 4.5, "HEART_RATE" to 140.0, "CALORIES" to 310.0, "MET" to 6.5)),
        )
        /**
         * Each pass connects one sensor and answers its request; answerAccess takes the newest
         * request, so connect and answer must stay paired in this order.
         */
        for (sensor in sensors) {
            @Suppress("UNCHECKED_CAST") sensor as Sensor<AntPluginPcc>
            terra.connectDevice(Device(sensor.result.resultID.toString(), sensor.result.deviceDisplayName, "ANT",
                AntDevice(sensor.result))) { }
            answerAccess(sensor.pcc)
            val updates = Received<Update>()
            // GYROSCOPE is asked for on top of each sensor's types; none of these sensors gives
            // it, so it must add no update and no failure.
            terra.startRealtime(Connections.ANT, sensor.types + DataTypes.GYROSCOPE, updates)
            sensor.report(sensor.pcc)
            // The device name is the assertion message, so a failure names the sensor.
            assertEquals(sensor.result.deviceDisplayName, sensor.expected, updates.values.map { it.type to it.`val` })
        }
    }

    @Test
    fun aTypeTheSensorCannotGiveIsDropped() {
        terra.connectDevice(Device("8", "Foot pod", "ANT", AntDevice(footPod))) { }
        val pod = AntPlusStrideSdmPcc("Foot pod")
        answerAccess(pod)
        terra.startRealtime(Connections.ANT, setOf(DataTypes.HEART_RATE)) { }
        // Asking the foot pod only for HEART_RATE, which it cannot give, must leave all five of
        // its receivers unsubscribed.
        assertEquals(listOf(null, null, null, null, null),
            listOf(pod.instantaneousSpeedReceiver, pod.distanceReceiver, pod.calorieDataReceiver, pod.instantaneousCadenceReceiver, pod.strideCountReceiver))
    }

    @Test
    fun withATokenReadingsGoToTheGatewayAfterReadyUntilStopped() {
        connectBelt()
        val belt = AntPlusHeartRatePcc("HR belt")
        answerAccess(belt)
        val openSockets = gateway.openSockets
        // The gateway refuses this token: the identify arrives, the socket count drops back, and
        // the belt's receiver is never set, so readings are wired only after READY.
        terra.startRealtime(Connections.ANT, "refused-ant-token", setOf(DataTypes.HEART_RATE))
        waitUntil { gateway.identifies.any { it["d"].asJsonObject["token"].asString == "refused-ant-token" } }
        waitUntil { gateway.openSockets == openSockets }
        assertNull(belt.heartRateDataReceiver)

        val submitted = gateway.submits.size
        // With an accepted token the receiver is set only after the gateway handshake, hence the
        // wait.
        terra.startRealtime(Connections.ANT, gatewayToken(), setOf(DataTypes.HEART_RATE))
        waitUntil { belt.heartRateDataReceiver != null }
        belt.heartRateDataReceiver.onNewHeartRateData(0, 0, 72.0, 1, BigDecimal.ONE, 0)
        waitUntil { gateway.submits.size > submitted }
        // A submit carries the data type as t and the reading as d.val.
        assertEquals("HEART_RATE", gateway.submits.last()["t"].asString)
        assertEquals(72.0, gateway.submits.last()["d"].asJsonObject["val"].asDouble, 0.0)

        // Stopping clears the receiver before returning, while the socket closes later.
        terra.stopRealtime(Connections.ANT)
        assertNull(belt.heartRateDataReceiver)
        waitUntil { gateway.openSockets == openSockets }
    }

    @Test
    fun allDevicesScanReportsBleAndAntDevices() {
        val reported = Received<Device>()
        terra.startDeviceScan(Connections.ALL_DEVICES) { device: Device -> reported(device) }
        bluetooth.advertise(bluetooth.device("AA:BB:CC:DD:EE:01", "HRM"))
        found(heartRateBelt)
        // Both radios report into one callback with triggeredByDevices true; antDevice is dropped
        // before comparing because the BLE entry has none.
        assertEquals(listOf(Device("AA:BB:CC:DD:EE:01", "HRM", "BLE", null, true), Device("7", "HR belt", "ANT", null, true)),
            reported.values.map { it.copy(antDevice = null) })
    }

    @Test
    fun anAntSensorFoundByAllDevicesStreamsThroughTerraDevices() {
        val reported = Received<Device>()
        terra.startDeviceScan(Connections.ALL_DEVICES) { device: Device -> reported(device) }
        found(heartRateBelt)
        val connected = Received<Boolean>()
        // The reported Device is passed back as it is, so its antDevice carries the search result
        // into the connect.
        terra.connectDevice(reported.first(), connected)
        val belt = AntPlusHeartRatePcc("HR belt")
        answerAccess(belt)
        assertTrue(connected.first())
        assertEquals(setOf(ConnectedDevice("7", "HR belt", "ANT")), terra.getConnectedDevices())

        val updates = Received<Update>()
        // Streaming under ALL_DEVICES must reach an ANT client connected through the all-devices
        // scan.
        terra.startRealtime(Connections.ALL_DEVICES, setOf(DataTypes.HEART_RATE), updates)
        belt.heartRateDataReceiver.onNewHeartRateData(0, 0, 64.0, 1, BigDecimal.ONE, 0)
        assertEquals(64.0, updates.first().`val`)

        // Disconnecting ALL_DEVICES releases the ANT handles too.
        runBlocking { terra.disconnect(Connections.ALL_DEVICES).join() }
        assertTrue(PccReleaseHandle.OPEN.isEmpty())
        assertTrue(terra.getConnectedDevices().isEmpty())
    }

    @Test
    fun anLeDeviceFoundByAllDevicesStreamsThroughTerraDevices() {
        val monitor = bluetooth.device("AA:BB:CC:DD:EE:01", "HRM")
        val reported = Received<Device>()
        terra.startDeviceScan(Connections.ALL_DEVICES) { device: Device -> reported(device) }
        bluetooth.advertise(monitor)
        val connected = Received<Boolean>()
        terra.connectDevice(reported.first(), connected)
        val gatt = bluetooth.acceptGatt(monitor)
        assertTrue(connected.first())
        assertEquals(setOf(ConnectedDevice(monitor.address, "HRM", "BLE")), terra.getConnectedDevices())

        val updates = Received<Update>()
        terra.startRealtime(Connections.ALL_DEVICES, setOf(DataTypes.HEART_RATE), updates)
        // Flag byte 0 marks an 8-bit heart rate, so 80 arrives as 80.0.
        bluetooth.notify(gatt, bluetooth.heartRate, byteArrayOf(0x00, 80))
        assertEquals(80.0, updates.first().`val`)
    }

    @Test
    fun pickingInTheAllDevicesDialogConnectsTheRow() {
        val connected = Received<Boolean>()
        terra.startDeviceScan(Connections.ALL_DEVICES, false, connected)
        showDialogAndScan(R.id.scan_devices_button)
        bluetooth.advertise(bluetooth.device("AA:BB:CC:DD:EE:01", "HRM"))
        found(heartRateBelt)
        MultiDeviceSearch.OPEN.last().rssiUpdate(7, -55)
        val list = dialogView<ListView>(R.id.list_of_all_devices)
        val rows = (0 until list.adapter.count).map { list.adapter.getView(it, null, list) }
        // BLE rows show the address with "(BLE)", ANT rows their RSSI with "(ANT)"; the monitor,
        // found first, is the first row.
        assertEquals(listOf("HRM", "HR belt"), rows.map { it.findViewById<TextView>(R.id.any_device_name)!!.text.toString() })
        assertEquals(listOf("AA:BB:CC:DD:EE:01 (BLE)", "RSSI: -55 (ANT)"), rows.map { it.findViewById<TextView>(R.id.device_type)!!.text.toString() })

        // Connecting a row stops both the BLE scan and the ANT search before the access request is
        // answered.
        rows[1].findViewById<Button>(R.id.connectDevice)!!.performClick()
        assertTrue(shadowOf(bluetooth.adapter.bluetoothLeScanner).scanCallbacks.isEmpty())
        assertTrue(MultiDeviceSearch.OPEN.isEmpty())
        answerAccess(AntPlusHeartRatePcc("HR belt"))
        assertTrue(connected.first())
    }

    @Test
    fun allDevicesReconnectsACachedAntName() {
        activity.cache(ANT_PLUS_DEVICE_CACHE, "HR belt")
        val connected = Received<Boolean>()
        terra.startDeviceScan(Connections.ALL_DEVICES, true, connected)
        // The foot pod found first does not match the cached "HR belt"; the belt does, and the
        // single request answered here is the belt's.
        found(footPod, heartRateBelt)
        answerAccess(AntPlusHeartRatePcc("HR belt"))
        assertTrue(connected.first())
        assertEquals(setOf(ConnectedDevice("7", "HR belt", "ANT")), terra.getConnectedDevices())
    }

    @Test
    fun allDevicesReconnectsACachedBleAddress() {
        val monitor = bluetooth.device("AA:BB:CC:DD:EE:01", "HRM")
        // LE devices are cached by address, ANT ones by name.
        activity.cache(BLUETOOTH_LE_DEVICE_CACHE, monitor.address)
        val connected = Received<Boolean>()
        terra.startDeviceScan(Connections.ALL_DEVICES, true, connected)
        bluetooth.advertise(monitor)
        bluetooth.acceptGatt(monitor)
        assertTrue(connected.first())
    }

    @Test
    fun allDevicesFailsWhenNothingCachedShowsUp() {
        activity.cache(ANT_PLUS_DEVICE_CACHE, "HR belt")
        val connected = Received<Boolean>()
        terra.startDeviceScan(Connections.ALL_DEVICES, true, connected)
        found(footPod)
        // 20 seconds lets the cached scan run out having seen only the uncached foot pod, which
        // must give false.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20))
        assertFalse(connected.first())
    }
}
