package co.dalnorex.terrartandroid

import android.Manifest
import android.app.Activity
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.Button
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import standin.GatewayServer
import standin.RestAuthServer
import java.util.concurrent.ConcurrentLinkedQueue

const val DEV_ID = "dev-1"
const val API_KEY = "key-1"
const val DEVICE_ID = "phone-1"

/** The REST stand-in, shared by every test; BASE_URL points at it. */
val restServer: RestAuthServer by lazy {
    RestAuthServer().apply {
        addDeveloper(DEV_ID, API_KEY)
        System.setProperty("co.dalnorex.terra.base.url", baseUrl)
    }
}

/** The gateway stand-in, shared by every test; WEBSOCKET_URL points at it. */
val gateway: GatewayServer by lazy {
    GatewayServer().apply { System.setProperty("co.dalnorex.terra.websocket.url", url) }
}

/** A token the gateway accepts. */
fun gatewayToken(): String = "token-${System.nanoTime()}".also { gateway.accept(it) }

/** Every permission TerraRT and TerraBLE check. */
val sdkPermissions = arrayOf(
    Manifest.permission.ACTIVITY_RECOGNITION, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BODY_SENSORS,
    Manifest.permission.INTERNET, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
    Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
)

/** An app's Activity on a phone with the given device id, with every permission granted unless told otherwise. */
fun newActivity(deviceId: String = DEVICE_ID, grant: Boolean = true): Activity {
    restServer
    val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    Settings.Secure.putString(activity.contentResolver, Settings.Secure.ANDROID_ID, deviceId)
    if (grant) shadowOf(activity.application).grantPermissions(*sdkPermissions)
    return activity
}

/** The SDK's device cache under [key], as the app's preferences hold it. */
fun Activity.cached(key: String): Set<String> = getSharedPreferences(TerraRT.TERRA_PREFERENCES, 0).getStringSet(key, setOf())!!

/** Puts [values] in the SDK's device cache under [key]. */
fun Activity.cache(key: String, vararg values: String) =
    getSharedPreferences(TerraRT.TERRA_PREFERENCES, 0).edit().putStringSet(key, values.toSet()).commit()

/** A view of the scan dialog, which must be showing. */
fun <T : View> dialogView(id: Int): T = ShadowAlertDialog.getLatestAlertDialog().also { assertTrue(it.isShowing) }.findViewById<T>(id)!!

/** Waits for the scan dialog and presses its Scan button. */
fun showDialogAndScan(scanButton: Int) {
    waitUntil { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
    dialogView<Button>(scanButton).performClick()
}

/** Runs the main looper until [done] holds; fails after [timeoutMs]. */
fun waitUntil(timeoutMs: Long = 5000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!done()) {
        if (System.currentTimeMillis() > end) fail("timed out")
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(5)
    }
}

/** Collects what a callback receives, on any thread. */
class Received<T> : (T) -> Unit {
    val values = ConcurrentLinkedQueue<T>()
    override fun invoke(value: T) { values.add(value) }
    fun first(): T = values.also { waitUntil { it.isNotEmpty() } }.first()
}

/** Runs [block] with BASE_URL pointing at [baseUrl], then at the REST stand-in again. */
fun <T> withBaseUrl(baseUrl: String, block: () -> T): T {
    System.setProperty("co.dalnorex.terra.base.url", baseUrl)
    try { return block() } finally { System.setProperty("co.dalnorex.terra.base.url", restServer.baseUrl) }
}

/** A base URL where nothing listens: the phone is offline. */
const val OFFLINE_URL = "http://127.0.0.1:9/v2"

/** What reached the threads' default uncaught-exception handler, which crashes an app, while [block] ran. */
fun uncaughtDuring(block: () -> Unit): List<Throwable> {
    val escaped = ConcurrentLinkedQueue<Throwable>()
    val previous = Thread.getDefaultUncaughtExceptionHandler()
    Thread.setDefaultUncaughtExceptionHandler { _, e -> escaped.add(e) }
    try { block() } finally { Thread.setDefaultUncaughtExceptionHandler(previous) }
    return escaped.toList()
}

/** Starts the SDK and waits for its completion. */
fun startSdk(activity: Activity, devId: String = DEV_ID): Pair<TerraRT, Boolean> {
    val completion = Received<Boolean>()
    val terra = TerraRT(devId, activity, null, completion)
    return terra to completion.first()
}

/** An SDK whose user has logged in with a token the app's backend got for it. */
fun loggedInSdk(activity: Activity = newActivity()): TerraRT {
    val terra = startSdk(activity).first
    val loggedIn = Received<Boolean>()
    terra.initConnection(restServer.issueToken(DEV_ID, API_KEY)!!, loggedIn)
    assertTrue(loggedIn.first())
    return terra
}
