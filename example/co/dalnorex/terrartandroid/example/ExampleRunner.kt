/*
 * Drives StreamActivity end to end inside a Robolectric test. It starts the REST and gateway
 * servers, points the SDK at them through system properties, registers a developer and issues a
 * token. It then builds the Activity on a phone with a fixed ANDROID_ID, granted permissions and a
 * shadow accelerometer. Once the SDK has registered a sensor listener and the gateway has seen an
 * identify, three readings go through the shadow SensorManager. The run waits for three submits,
 * prints the screen and the submits, and checks both against the samples.
 */
package co.dalnorex.terrartandroid.example

import android.Manifest
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Looper
import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import standin.GatewayServer
import standin.RestAuthServer

/**
 * Runs StreamActivity under Robolectric, the Android host here, against the stand-ins of the
 * vendor's REST API and gateway, plays the phone's accelerometer, and prints what the app showed
 * and what the gateway received. Fails when the Activity's jobs do.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleRunner {

    /**
     * Each server lives only for its nested use block, so both are closed even when an assertion
     * or waitFor throws.
     */
    @Test
    fun run() = RestAuthServer().use { rest ->
        GatewayServer().use { gateway ->
            System.setProperty("co.dalnorex.terra.base.url", rest.baseUrl)
            System.setProperty("co.dalnorex.terra.websocket.url", gateway.url)
            // The app's backend gets a token for its user; the gateway knows it too.
            rest.addDeveloper(StreamActivity.DEV_ID, "example-api-key")
            // The !! stops the run with a NullPointerException if the server issues no token for
            // this developer and key.
            val token = rest.issueToken(StreamActivity.DEV_ID, "example-api-key")!!
            // The gateway is told about the same token, so the socket the Activity opens with it
            // is accepted.
            gateway.accept(token)

            // The phone: a device id, granted permissions and an accelerometer.
            val app = RuntimeEnvironment.getApplication()
            // The login check at the end looks the user up under "example-phoneart", which starts
            // with this device id.
            Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "example-phone")
            shadowOf(app).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BODY_SENSORS, Manifest.permission.INTERNET, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT)
            // The token travels as the EXTRA_TOKEN extra; without it StreamActivity shows "No
            // token" and starts nothing.
            val controller = Robolectric.buildActivity(StreamActivity::class.java, Intent().putExtra(StreamActivity.EXTRA_TOKEN, token))
            // The sensor is added through the Activity's own SensorManager before setup(), because
            // setup() runs onCreate, which starts the SDK chain that later listens for the
            // accelerometer.
            val sensors = shadowOf(controller.get().getSystemService(SensorManager::class.java))
            val accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)
            sensors.addSensor(accelerometer)
            val activity = controller.setup().get()

            // With no listener the events would be dropped, and with no identify the gateway could
            // not yet take submits, so both must hold before sending.
            waitFor { sensors.listeners.isNotEmpty() && gateway.identifies.isNotEmpty() }
            val samples = listOf(floatArrayOf(0.5f, 9.75f, 1.25f), floatArrayOf(-1.5f, 9.5f, 0.25f), floatArrayOf(2f, 8.5f, -0.75f))
            for (values in samples) {
                sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, values).build(), accelerometer)
            }
            // Readings reach the gateway on other threads, so the run waits for at least one
            // submit per sample.
            waitFor { gateway.submits.size >= samples.size }

            println("The app showed:\n${activity.readings.text}")
            println("The gateway received:")
            gateway.submits.forEach { println("  $it") }

            // Lines come in append order: the SDK-start line, then the login line, then one
            // ACCELERATION line per reading.
            val shown = activity.readings.text.lines()
            assertEquals("SDK started: true", shown[0])
            assertTrue(shown[1], shown[1].startsWith("Logged in: true, user ") && rest.user(StreamActivity.DEV_ID, "example-phoneart") != null)
            // Example: the first sample must show as "ACCELERATION [0.5, 9.75, 1.25] at ...", and
            // the text between "ACCELERATION " and " at" is compared with the List<Double>
            // toString.
            assertEquals(samples.map { it.map(Float::toDouble).toString() },
                shown.filter { it.startsWith("ACCELERATION") }.map { it.substringAfter("ACCELERATION ").substringBefore(" at") })
            // Each submit's d object holds the reading as its own d array; the three arrays must
            // equal the samples in order.
            assertEquals(samples.map { it.map(Float::toDouble) }, gateway.submits.map { submit -> submit["d"].asJsonObject["d"].asJsonArray.map { it.asDouble } })
        }
    }

    /**
     * Polls done until it holds and fails with IllegalStateException after 10 seconds. Each pass
     * drains the paused main looper, where runOnUiThread work runs, then sleeps 10 ms so the
     * servers' and SDK's threads can progress.
     */
    private fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "The example's jobs did not finish" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }
}
