/*
 * Covers starting TerraRT, logging a user in with a token, and the check that refuses a scan
 * before login. startSdk and loggedInSdk build the SDK on an Activity whose ANDROID_ID sets the
 * device id. A Received collector waits on the main looper for each callback. A login registers a
 * REALTIME user keyed by device id plus art, and a second start on the same Activity reports that
 * user. Failed logins must report false and leave the user id as it was, whether the server is
 * unreachable, sends an empty body or rejects the token.
 */
package co.dalnorex.terrartandroid

import android.Manifest
import co.dalnorex.terrartandroid.enums.Connections
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.InetSocketAddress

/** J1 start the SDK, J2 log a user in, and the login gate in front of every scan and stream. */
@RunWith(RobolectricTestRunner::class)
class SdkLoginTest {

    @Test
    fun startPicksUpTheRealtimeUserOnceOneHasLoggedIn() {
        val activity = newActivity("phone-j1")
        val (first, ok) = startSdk(activity)
        assertTrue(ok)
        assertNull(first.getUserId())
        // With every permission granted, start asks for none.
        assertNull(shadowOf(activity).lastRequestedPermission)

        val loggedIn = Received<Boolean>()
        // issueToken gives the token the app's backend would get with the developer's API key.
        first.initConnection(restServer.issueToken(DEV_ID, API_KEY)!!, loggedIn)
        assertTrue(loggedIn.first())
        val user = restServer.user(DEV_ID, "phone-j1art")!!
        assertEquals("REALTIME", user.resource)
        assertEquals(user.user_id, first.getUserId())

        val (again, okAgain) = startSdk(activity)
        assertTrue(okAgain)
        // again is a new TerraRT on the same Activity and device id, yet it already reports the
        // logged-in user.
        assertEquals(user.user_id, again.getUserId())
    }

    @Test
    fun aMissingPermissionAsksForAllOfThemOnce() {
        val activity = newActivity(grant = false)
        // Only INTERNET and BODY_SENSORS are granted, yet one request, code 1, lists all six in
        // this exact order, the granted ones included.
        shadowOf(activity.application).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.BODY_SENSORS)
        startSdk(activity)
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(1, request.requestCode)
        assertEquals(
            listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BODY_SENSORS, Manifest.permission.INTERNET,
                Manifest.permission.ACTIVITY_RECOGNITION, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN),
            request.requestedPermissions.toList())
    }

    @Test
    fun anApplicationContextStartsWithPermissionsMissing() {
        val completion = Received<Boolean>()
        // Given the application instead of an Activity, the SDK cannot ask for permissions, yet
        // completion still reports true.
        TerraRT(DEV_ID, newActivity("phone-app", grant = false).application, null, completion)
        assertTrue(completion.first())
    }

    @Test
    fun aLoginThatGetsNoAnswerFails() {
        val terra = startSdk(newActivity("phone-offline")).first
        // Binds an ephemeral local port and answers 200 with length -1, meaning no body: a
        // response arrives but holds nothing to parse.
        val emptyBody = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { it.sendResponseHeaders(200, -1); it.close() }
            start()
        }
        val escaped = uncaughtDuring {
            // Both URLs are tried on the same SDK, so the second attempt also shows the first
            // failure left it usable.
            for (baseUrl in listOf(OFFLINE_URL, "http://127.0.0.1:${emptyBody.address.port}/v2")) {
                val loggedIn = Received<Boolean>()
                withBaseUrl(baseUrl) { terra.initConnection("any-token", loggedIn) }
                assertFalse(loggedIn.first())
            }
        }
        emptyBody.stop(0)
        // Neither failed login may leave an exception on the default uncaught handler.
        assertEquals(listOf<Throwable>(), escaped)
        assertNull(terra.getUserId())
    }

    @Test
    fun anUnknownDeveloperFailsToStart() {
        // The second element of startSdk's pair is the completion flag; an unregistered developer
        // id makes it false.
        assertFalse(startSdk(newActivity(), "no-such-dev").second)
    }

    @Test
    fun anUnknownTokenLeavesTheUserAsItWas() {
        val terra = loggedInSdk(newActivity("phone-j2"))
        val userId = terra.getUserId()
        val loggedIn = Received<Boolean>()
        terra.initConnection("not-a-token", loggedIn)
        assertFalse(loggedIn.first())
        assertEquals(userId, terra.getUserId())
    }

    @Test
    fun scansRefuseUntilAUserHasLoggedIn() {
        val terra = startSdk(newActivity("phone-gate")).first
        val scanned = Received<Boolean>()
        // With no logged-in user, the scan answers false through the callback instead of throwing.
        terra.startDeviceScan(Connections.BLE, false, scanned)
        assertFalse(scanned.first())
    }
}
