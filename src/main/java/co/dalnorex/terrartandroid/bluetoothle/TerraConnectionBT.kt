/*
 * Sends HTTP POST requests to the Terra auth endpoints from a coroutine scope that runs on one
 * background thread. connectTerra registers a user and stores the returned user_id in userId, and
 * checkAuth sets authenticated from the response status. These fields are written on the
 * background thread, so they are only meaningful once the returned Job has completed. getUserId
 * chains the work: it runs connectTerra, then calls stop and passes userId to a callback. Once
 * stop has run, the job is cancelled and the executor shut down, so the instance is finished.
 */
package co.dalnorex.terrartandroid.bluetoothle

import android.annotation.SuppressLint
import android.util.Log
import co.dalnorex.terrartandroid.BASE_URL

import java.io.BufferedReader
import java.io.DataInputStream
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch

import org.json.JSONObject

class TerraConnectionBT(private val XApiKey: String, private val devId: String, private val referenceId: String?): CoroutineScope {

    /**
     * A SupervisorJob lets one failed request end without cancelling the scope or other requests.
     */
    private val job: CompletableJob = SupervisorJob()

    private val singleThreadExecutor: ExecutorService = Executors.newSingleThreadExecutor()

    // All work launched from this scope runs on a single background thread. A request that fails,
    // for example with no network, is logged here and does not stop later requests.
    override val coroutineContext: CoroutineContext
        get() = job + singleThreadExecutor.asCoroutineDispatcher() + CoroutineExceptionHandler { _, exception -> Log.e(TAG, "Request failed: $exception") }

    @SuppressLint("HardwareIds")
    fun stop() {
        // The job is cancelled before the executor is shut down, so no queued coroutine is left
        // waiting on a closed thread.
        job.cancel()
        singleThreadExecutor.shutdown()
        Log.i(TAG, "Connected To Terra")
    }

    /**
     * Keeps its initial value unless a 200 response from connectTerra is parsed.
     */
    var userId: String = ""

    var authenticated = false

    /**
     * The result is only valid after the returned Job completes; reading authenticated earlier may
     * give a stale value.
     */
    fun checkAuth(uniqueId: String, resource: String): Job {
        return launch {
            // The identifier joins uniqueId and resource directly, so uniqueId "abc" with resource
            // "FIT" sends "abcFIT".
            val serverURL = "$BASE_URL/auth/${resource}/check_auth?resource_user_identifier=$uniqueId$resource"
            val url = URL(serverURL)
            val connection: HttpURLConnection = url.openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.setRequestProperty("dev-id", devId)
            connection.setRequestProperty("Content-Type", "application/json; utf-8")
            connection.setRequestProperty("Accept", "application/json")
            // Reading responseCode sends the request, and any status other than 200 resets the
            // flag to false.
            authenticated = true
            if (connection.responseCode != 200) {
                connection.disconnect()
                authenticated = false
            }
            connection.disconnect()
        }
    }

    /**
     * Errors inside the launched coroutine do not reach the caller; they end the Job and go to the
     * scope's exception handler, which logs them.
     */
    @Throws(IOException::class)
    fun connectTerra(uniqueId: String, resource: String): Job {
        return launch {
            // reference_id is appended only when one was given to the constructor.
            val serverURL = if (referenceId != null) {
                "$BASE_URL/auth/authenticateUser?resource=$resource&resource_user_identifier=$uniqueId$resource&reference_id=$referenceId"
            } else {
                "$BASE_URL/auth/authenticateUser?resource=$resource&resource_user_identifier=$uniqueId$resource"
            }
            val url = URL(serverURL)
            val connection: HttpURLConnection = url.openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.doInput = true
            connection.setRequestProperty("dev-id", devId)
            connection.setRequestProperty("X-API-Key", XApiKey)
            connection.setRequestProperty("Content-Type", "application/json; utf-8")
            connection.setRequestProperty("Accept", "application/json")
            Log.i(TAG, "Connecting to Terra")

            if (connection.responseCode == 200) {
                try {
                    val inputStream = DataInputStream(connection.inputStream)
                    val reader = BufferedReader(InputStreamReader(inputStream))
                    // The whole body is parsed as JSON.
                    val output: String = reader.readText()
                    val outputJson = JSONObject(output)
                    // A body without user_id throws here, which the catch turns into a new
                    // exception.
                    userId = outputJson["user_id"].toString()
                    Log.i(TAG, "Connected Terra User: ${userId} for reference Id: ${referenceId}")
                    connection.disconnect()
                } catch (e: Exception) {
                    Log.e(TAG, "There was error reading connection msg")
                    throw Exception(e.toString())
                }
            }
            // Every status other than 200 takes this branch; only the first line of the error body
            // is logged.
            if (connection.responseCode != 200) {
                try {
                    // An error status carries its body on the error stream.
                    val inputStream = DataInputStream(connection.errorStream)
                    val reader = BufferedReader(InputStreamReader(inputStream))
                    val output: String = reader.readLine()
                    Log.i(TAG, output)
                    connection.disconnect()
                } catch (e: Exception) {
                    Log.e(TAG, "There was error with the request")
                    throw Exception("Failed: " + e + " with error code: " + connection.responseCode)
                }
            }
            connection.disconnect()
        }
    }


    /**
     * The callback runs when connectTerra's Job completes, whether it succeeded or failed, and
     * receives userId as it stands then.
     */
    fun getUserId(uniqueId: String, resource: String, callback: (String) -> Unit) {
        connectTerra(uniqueId, resource).invokeOnCompletion {
            stop()
            callback(userId)
        }
    }

    companion object {
        const val TAG = "ConnectTerraGoogle"
    }
}
