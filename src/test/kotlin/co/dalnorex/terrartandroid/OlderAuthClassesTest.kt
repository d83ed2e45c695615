/*
 * Exercises TerraConnectionBT and TerraConnectionGFit against the REST server the tests share. For
 * a new unique id, each connection first reports unauthenticated, then registers a user, then
 * reports authenticated. Two helpers wrap the Bluetooth class: one gets a user id through a
 * callback, and one runs checkAuth to completion before reading authenticated. Failed calls, from
 * a wrong key or an offline base URL, must put nothing on the default uncaught handler. They must
 * also not stop later calls on the same Google Fit object from succeeding.
 */
package co.dalnorex.terrartandroid

import co.dalnorex.terrartandroid.bluetoothle.TerraConnectionBT
import co.dalnorex.terrartandroid.googlefit.TerraConnectionGFit
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** J12: the older auth classes against the REST stand-in. */
@RunWith(RobolectricTestRunner::class)
class OlderAuthClassesTest {

    /**
     * Builds a fresh connection on each call, so a later check can only see the registration
     * through the server; first() runs the main looper until the callback fires.
     */
    private fun btUserId(apiKey: String, uniqueId: String): String {
        val userId = Received<String>()
        TerraConnectionBT(apiKey, DEV_ID, "ref-1").getUserId(uniqueId, "GARMIN", userId)
        return userId.first()
    }

    /**
     * checkAuth returns a Job; joining it inside runBlocking settles authenticated before it is
     * read.
     */
    private fun btAuthenticated(uniqueId: String) = TerraConnectionBT(API_KEY, DEV_ID, null).run {
        runBlocking { checkAuth(uniqueId, "GARMIN").join() }
        authenticated
    }

    @Test
    fun bluetoothConnectionRegistersAndChecksItsUser() {
        // Touching the lazy restServer starts it and points the base URL property at it before any
        // connection is built.
        restServer
        assertFalse(btAuthenticated("watch-1"))
        val userId = btUserId(API_KEY, "watch-1")
        // The server keys the user by unique id with the device name appended, so watch-1 and
        // GARMIN are stored as watch-1GARMIN.
        assertEquals(restServer.user(DEV_ID, "watch-1GARMIN")!!.user_id, userId)
        assertTrue(btAuthenticated("watch-1"))
    }

    @Test
    fun bluetoothConnectionWithAWrongKeyGetsNoUser() {
        restServer
        // A rejected key must still invoke the callback, with an empty string, and must not throw
        // on a background thread.
        assertEquals(listOf<Throwable>(), uncaughtDuring { assertEquals("", btUserId("wrong-key", "watch-2")) })
        assertFalse(btAuthenticated("watch-2"))
    }

    @Test
    fun googleFitConnectionRegistersAndChecksItsUser() {
        restServer
        val fit = TerraConnectionGFit(API_KEY, DEV_ID, null, RuntimeEnvironment.getApplication())
        runBlocking { fit.checkAuth("fit-1").join() }
        assertFalse(fit.authenticated)
        runBlocking { fit.connectTerra(uniqueId = "fit-1").join() }
        // The Google Fit connection registers under the unique id with gsdk appended, and keeps
        // the returned id in userId.
        assertEquals(restServer.user(DEV_ID, "fit-1gsdk")!!.user_id, fit.userId)
        runBlocking { fit.checkAuth("fit-1").join() }
        assertTrue(fit.authenticated)
    }

    @Test
    fun googleFitConnectionGoesOnAfterAFailedCall() {
        restServer
        val fit = TerraConnectionGFit(API_KEY, DEV_ID, null, RuntimeEnvironment.getApplication())
        val escaped = uncaughtDuring {
            // withBaseUrl restores the server's URL in finally, so the next call runs against the
            // live server, this time with a wrong key.
            withBaseUrl(OFFLINE_URL) { runBlocking { fit.checkAuth("fit-2").join() } }
            runBlocking { fit.connectTerra(XApiKey = "wrong-key", uniqueId = "fit-2").join() }
        }
        assertEquals(listOf<Throwable>(), escaped)
        // Neither failure sets a user id; the next call with the default key shows the object
        // still works.
        assertEquals("", fit.userId)
        runBlocking { fit.connectTerra(uniqueId = "fit-2").join() }
        assertEquals(restServer.user(DEV_ID, "fit-2gsdk")!!.user_id, fit.userId)
    }
}
