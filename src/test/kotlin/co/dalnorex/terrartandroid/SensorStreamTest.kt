/*
 * Streams the phone's accelerometer and gyroscope through startRealtime on Connections.ANDROID,
 * with Robolectric's sensor shadow firing the events. Each test starts from a logged-in SDK whose
 * SensorManager has both sensors added. Without a token, readings go only to the app's callback.
 * With a token, the SDK opens a websocket to the shared gateway, identifies with it, and submits
 * each reading besides passing it to the callback. Listener counts and the gateway's open-socket
 * count show that disconnect, stop and a refused token release everything, and MuteGateway checks
 * the socket is closed when the gateway stays silent or closes.
 */
package co.dalnorex.terrartandroid

import android.hardware.Sensor
import android.hardware.SensorManager
import co.dalnorex.terrartandroid.enums.Connections
import co.dalnorex.terrartandroid.enums.DataTypes
import co.dalnorex.terrartandroid.models.Update
import co.dalnorex.terrartandroid.websockets.enums.Opcode
import kotlinx.coroutines.runBlocking
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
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
import java.net.InetAddress
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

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

    /**
     * Delivers one event to the listeners registered for sensor, with values as the event's value
     * array.
     */
    private fun send(sensor: Sensor, vararg values: Float) =
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, values).build(), sensor)

    @Test
    fun eachSensorEventReachesTheApp() {
        val updates = Received<Update>()
        terra.startRealtime(Connections.ANDROID, setOf(DataTypes.ACCELERATION, DataTypes.GYROSCOPE), updates)
        send(accelerometer, 1.5f, -2.25f, 9.75f)
        send(gyroscope, 0.5f, 0.25f, -0.125f)
        // send delivers each event before returning, so the queue already holds the accelerometer
        // update, then the gyroscope one.
        val (acceleration, rotation) = updates.values.toList()
        assertEquals("ACCELERATION", acceleration.type)
        // Vector readings carry their values in d and leave val null; each Float comes back as a
        // Double with the same number, e.g. 9.75f as 9.75.
        assertNull(acceleration.`val`)
        assertEquals(listOf(1.5, -2.25, 9.75), acceleration.d)
        assertEquals("GYROSCOPE", rotation.type)
        assertEquals(listOf(0.5, 0.25, -0.125), rotation.d)
    }

    @Test
    fun aDisconnectedStreamStopsAndCanStartAgain() {
        val updates = Received<Update>()
        terra.startRealtime(Connections.ANDROID, setOf(DataTypes.ACCELERATION), updates)
        // disconnect returns a Job; joining it ensures the listener is gone before the check.
        runBlocking { terra.disconnect(Connections.ANDROID).join() }
        assertTrue(shadowOf(sensors).listeners.isEmpty())
        // The same collector is reused; since nothing was sent before the disconnect, first() is
        // the reading from the restarted stream.
        terra.startRealtime(Connections.ANDROID, setOf(DataTypes.ACCELERATION), updates)
        send(accelerometer, 1f, 2f, 3f)
        assertEquals(listOf(1.0, 2.0, 3.0), updates.first().d)
    }

    @Test
    fun aTypeWithNoSensorRegistersNothing() {
        // No sensor here serves HEART_RATE, so nothing registers and the empty callback is never
        // called.
        terra.startRealtime(Connections.ANDROID, setOf(DataTypes.HEART_RATE)) { }
        assertTrue(shadowOf(sensors).listeners.isEmpty())
    }

    @Test
    fun withATokenEventsGoToTheGatewayUntilStopped() {
        // The token is made unique with nanoTime and added to the gateway's accepted set.
        val token = gatewayToken()
        // The gateway is shared by every test, so counts are taken first and compared relative to
        // them.
        val submitted = gateway.submits.size
        val openSockets = gateway.openSockets
        val updates = Received<Update>()
        terra.startRealtime(Connections.ANDROID, setOf(DataTypes.ACCELERATION), token, updates)
        waitUntil { gateway.identifies.any { it["d"].asJsonObject["token"].asString == token } }
        // With a token, listeners appear only after the gateway exchange, as the refused-token
        // test shows; an earlier send would reach no listener.
        waitUntil { shadowOf(sensors).listeners.isNotEmpty() }
        send(accelerometer, 1.5f, -2.25f, 9.75f)
        waitUntil { gateway.submits.size > submitted }
        val submit = gateway.submits.last()
        assertEquals("ACCELERATION", submit["t"].asString)
        // A submit frame names the type in t and nests the values under d, then d again.
        assertEquals(listOf(1.5, -2.25, 9.75), submit["d"].asJsonObject["d"].asJsonArray.map { it.asDouble })
        assertEquals(listOf(1.5, -2.25, 9.75), updates.first().d)
        // A second heartbeat goes out only once the first was acknowledged.
        waitUntil { gateway.heartbeats(token) >= 2 }

        terra.stopRealtime(Connections.ANDROID)
        assertTrue(shadowOf(sensors).listeners.isEmpty())
        // Stopping must close this test's socket, bringing the open count back to its starting
        // value.
        waitUntil { gateway.openSockets == openSockets }
        send(accelerometer, 1f, 1f, 1f)
        // Only the one reading sent while streaming was submitted; the reading after stop reaches
        // no listener.
        assertEquals(submitted + 1, gateway.submits.size)
    }

    @Test
    fun aRefusedTokenLeavesTheSensorsAlone() {
        val openSockets = gateway.openSockets
        // This overload takes the token before the types and has no callback.
        terra.startRealtime(Connections.ANDROID, "refused-token", setOf(DataTypes.ACCELERATION))
        waitUntil { gateway.identifies.any { it["d"].asJsonObject["token"].asString == "refused-token" } }
        // The gateway drops a refused token; the SDK must then close its side and register no
        // sensor listener.
        waitUntil { gateway.openSockets == openSockets }
        assertTrue(shadowOf(sensors).listeners.isEmpty())
    }

    /** A gateway that sends HELLO only when given an interval, acknowledges no heartbeat, and may close at once. */
    private class MuteGateway(private val helloInterval: Int?, private val closeAtOnce: Boolean) : WebSocketListener() {
        /**
         * Counts down on the first text frame the SDK sends, its identify, which arrives even
         * without a HELLO.
         */
        val identified = CountDownLatch(1)
        /**
         * Counts down once the close handshake completes on the server side.
         */
        val closed = CountDownLatch(1)
        /**
         * Queues a single websocket upgrade and listens on an ephemeral local port.
         */
        private val server = MockWebServer().apply {
            enqueue(MockResponse().withWebSocketUpgrade(this@MuteGateway))
            start(InetAddress.getByName("127.0.0.1"), 0)
        }
        val url = "ws://127.0.0.1:${server.port}/connect"

        override fun onOpen(webSocket: WebSocket, response: Response) {
            // With an interval of 100, HELLO prompts the SDK to send heartbeats that this gateway
            // never acknowledges.
            helloInterval?.let { webSocket.send("""{"op":${Opcode.HELLO.value},"d":{"heartbeat_interval":$it}}""") }
            // Closes with code 4001 and reason Authentication failed right after opening.
            if (closeAtOnce) webSocket.close(4001, "Authentication failed")
        }

        override fun onMessage(webSocket: WebSocket, text: String) = identified.countDown()
        /**
         * Answers the SDK's close with a normal close so onClosed fires.
         */
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null) }
        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = closed.countDown()
    }

    @Test
    fun theGatewayConnectionIsClosedWhenStoppedEarlyRefusedOrSilent() {
        val stoppedBeforeHello = MuteGateway(null, false)
        val closedBeforeHello = MuteGateway(null, true)
        val missesAnAck = MuteGateway(100, false)
        try {
            for (mute in listOf(stoppedBeforeHello, closedBeforeHello, missesAnAck)) {
                // Points the SDK's websocket URL at this gateway; the finally puts back the shared
                // gateway's URL for later tests.
                System.setProperty("co.dalnorex.terra.websocket.url", mute.url)
                terra.startRealtime(Connections.ANDROID, "mute-token", setOf(DataTypes.ACCELERATION))
                // This gateway sends no HELLO and never closes, so the test stops the stream
                // itself once the identify arrives, after a short pause.
                if (mute === stoppedBeforeHello) {
                    assertTrue(mute.identified.await(5, TimeUnit.SECONDS))
                    Thread.sleep(200)
                    terra.stopRealtime(Connections.ANDROID)
                }
                // The other two must be closed by the SDK itself: once after the server's close,
                // once after a heartbeat goes unacknowledged.
                assertTrue(mute.closed.await(5, TimeUnit.SECONDS))
            }
        } finally {
            System.setProperty("co.dalnorex.terra.websocket.url", gateway.url)
        }
    }
}
