package co.dalnorex.terrartandroid

import android.hardware.Sensor
import android.hardware.SensorManager
import co.dalnorex.terrartandroid.enums.Connections
import co.dalnorex.terrartandroid.enums.DataTypes
import co.dalnorex.terrartandroid.models.Update
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

/** J8, J9 and J10 for the phone's own sensors, through TerraRT. */
@RunWith(RobolectricTestRunner::class)
class SensorStreamTest {
    private lateinit var sensors: SensorManager
    private val accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)
    private val gyroscope = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE)
    private lateinit var terra: TerraRT

    @Before
    fun phoneWithSensors() {
        val activity = newActivity()
        sensors = activity.getSystemService(SensorManager::class.java)!!
        shadowOf(sensors).addSensor(accelerometer)
        shadowOf(sensors).addSensor(gyroscope)
        terra = loggedInSdk(activity)
    }

    private fun send(sensor: Sensor, vararg values: Float) =
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, values).build(), sensor)

    @Test
    fun eachSensorEventReachesTheApp() {
        val updates = Received<Update>()
        terra.startRealtime(Connections.ANDROID, setOf(DataTypes.ACCELERATION, DataTypes.GYROSCOPE), updates)
        send(accelerometer, 1.5f, -2.25f, 9.75f)
        send(gyroscope, 0.5f, 0.25f, -0.125f)
        val (acceleration, rotation) = updates.values.toList()
        assertEquals("ACCELERATION", acceleration.type)
        assertNull(acceleration.`val`)
        assertEquals(listOf(1.5, -2.25, 9.75), acceleration.d)
        assertEquals("GYROSCOPE", rotation.type)
        assertEquals(listOf(0.5, 0.25, -0.125), rotation.d)
    }

    @Test
    fun aTypeWithNoSensorRegistersNothing() {
        terra.startRealtime(Connections.ANDROID, setOf(DataTypes.HEART_RATE)) { }
        assertTrue(shadowOf(sensors).listeners.isEmpty())
    }

    @Test
    fun withATokenEventsGoToTheGatewayUntilStopped() {
        val token = gatewayToken()
        val submitted = gateway.submits.size
        val openSockets = gateway.openSockets
        terra.startRealtime(Connections.ANDROID, token, setOf(DataTypes.ACCELERATION))
        waitUntil { gateway.identifies.any { it["d"].asJsonObject["token"].asString == token } }
        waitUntil { shadowOf(sensors).listeners.isNotEmpty() }
        send(accelerometer, 1.5f, -2.25f, 9.75f)
        waitUntil { gateway.submits.size > submitted }
        val submit = gateway.submits.last()
        assertEquals("ACCELERATION", submit["t"].asString)
        assertEquals(listOf(1.5, -2.25, 9.75), submit["d"].asJsonObject["d"].asJsonArray.map { it.asDouble })
        // A second heartbeat goes out only once the first was acknowledged.
        waitUntil { gateway.heartbeats(token) >= 2 }

        terra.stopRealtime(Connections.ANDROID)
        assertTrue(shadowOf(sensors).listeners.isEmpty())
        waitUntil { gateway.openSockets == openSockets }
        send(accelerometer, 1f, 1f, 1f)
        assertEquals(submitted + 1, gateway.submits.size)
    }

    @Test
    fun aRefusedTokenLeavesTheSensorsAlone() {
        val openSockets = gateway.openSockets
        terra.startRealtime(Connections.ANDROID, "refused-token", setOf(DataTypes.ACCELERATION))
        waitUntil { gateway.identifies.any { it["d"].asJsonObject["token"].asString == "refused-token" } }
        waitUntil { gateway.openSockets == openSockets }
        assertTrue(shadowOf(sensors).listeners.isEmpty())
    }
}
