/*
 * Runs one HTTP request on a private coroutine scope backed by a single-thread executor, set up
 * through the nested Builder. Builder collects the method, URL, headers, an optional body string
 * and an optional Gson target class, and build() passes it to the client. makeRequest reads those
 * settings when the job runs: it opens the connection, writes the body when output is on, and on
 * status 200 parses the response into data when input is on. getResponseFromRequest hands data to
 * its callback once that job completes. Both entry points then cancel the scope and close the
 * dispatcher, so each client is meant for a single call.
 */
package co.dalnorex.terrartandroid

import android.util.Log

import com.google.gson.Gson
import com.google.gson.JsonSyntaxException

import java.io.BufferedReader
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.StandardCharsets
import java.util.concurrent.Executors

import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

import kotlin.coroutines.CoroutineContext

internal class HTTPRequestClient(private val builder: Builder): CoroutineScope {
    private val job: CompletableJob = Job()
    private val gson = Gson()
    /**
     * Written on the executor thread by makeRequest and read by the completion handler. It stays
     * null on non-200 responses, on failures, or when input is off.
     */
    private var data: Any? = null
    private val dispatcher = Executors.newSingleThreadExecutor().asCoroutineDispatcher()
    /**
     * One executor thread per client, shut down once the request has finished. A failed request,
     * such as one to an unreachable host, is logged here and leaves data null.
     */
    override val coroutineContext: CoroutineContext =
        job + dispatcher + CoroutineExceptionHandler { _, exception -> Log.e(TAG, "Request to ${builder.url} failed: $exception") }

    /**
     * Exceptions from URL parsing, opening the connection or the write end the job early and reach
     * the handler above. The job still completes, so callbacks still run.
     */
    private fun makeRequest(): Job {
        return launch {
            val requestUrl = URL(builder.url)
            val connection = requestUrl.openConnection() as HttpURLConnection
            connection.apply {
                connection.doInput = builder.input
                connection.doOutput = builder.output
                connection.requestMethod = builder.method
                // This runs after the builder value, so doInput always ends up true; builder.input
                // only decides below whether the body is parsed.
                connection.doInput = true
                connection.setRequestProperty(
                    "Content-Type",
                    "application/json; utf-8"
                )
                connection.setRequestProperty("Accept", "*/*")
                connection.setRequestProperty("Connection", "keep-alive")
                // These are set after the defaults, so a caller header with the same name, such as
                // Content-Type, replaces the default value.
                for ((key, value) in builder.headers) {
                    connection.setRequestProperty(key, value)
                }

                // POST Data
                if (builder.output) {
                    val outputStream = DataOutputStream(connection.outputStream)
                    try {
                        // The body is UTF-8 bytes of dataToPost. A write failure ends the request,
                        // so the caller gets null.
                        outputStream.write(builder.dataToPost.toByteArray(StandardCharsets.UTF_8))
                    } catch (e: IOException) {
                        Log.e(TAG, "Failed to write data to endpoint: ${builder.url}")
                        throw e
                    }
                }
            }

            // Only status 200 is read. A 201 or 204, for example, leaves data null.
            if (connection.responseCode == 200) {
                val inputStream = DataInputStream(connection.inputStream)
                if (builder.input) {
                    try {
                        val reader = BufferedReader(InputStreamReader(inputStream))
                        // The whole body is parsed as JSON; an empty one parses to null.
                        val input: String = reader.readText()
                        data = gson.fromJson(input, builder.inputModel)
                    } catch (e: IOException) {
                        Log.e(TAG, "Failed to read input from url: $requestUrl")
                    } catch (e: JsonSyntaxException) {
                        Log.e(TAG, "Failed to de-serialise JSON response from $requestUrl")
                    }
                }
            }

            if (connection.responseCode != 200) {
                Log.e(TAG, "Request to $requestUrl returned: ${connection.responseCode}")
            }
            connection.disconnect()
        }
    }

    /**
     * The callback runs from the job's completion on the executor thread, not the main thread. It
     * receives data as Any?, so the caller must cast it to the inputModel type.
     */
    fun getResponseFromRequest(completion: (data: Any?) -> Unit) {
        makeRequest().invokeOnCompletion {
            completion(data)
            // This cancels the scope's job, so later launches on this client won't run, and
            // releases its thread.
            cancel()
            dispatcher.close()
        }
    }

    /**
     * Fire-and-forget form: the response is still parsed into data if input is on, but nothing
     * reads it.
     */
    fun executeRequest() {
        makeRequest().invokeOnCompletion {
            cancel()
            dispatcher.close()
        }
    }

    /**
     * The client keeps this instance and reads its fields only when makeRequest runs, not at
     * build().
     */
    internal class Builder {
        var method = "GET"
        /**
         * Must be set before a request runs. Otherwise URL(null) throws inside the job and the
         * handler logs it.
         */
        var url: String? = null
        var headers: HashMap<String, String> = HashMap()
        var input = false
        var output = false
        var dataToPost = ""
        var inputModel: Class<*>? = null
        fun method(method: String): Builder {
            this.method = method
            return this
        }
        fun setUrl(url: String): Builder {
            this.url = url
            return this
        }
        /**
         * The map itself is stored, so later changes to it before the request runs are sent too.
         */
        fun setHeaders(headers: HashMap<String, String>): Builder {
            this.headers = headers
            return this
        }
        /**
         * Turns on parsing of a 200 response body into an instance of inputModel.
         */
        fun withInput(inputModel: Class<*>): Builder {
            input = true
            this.inputModel = inputModel
            return this
        }
        /**
         * Turns on writing dataToPost as the request body. The HTTP method is set separately
         * through method().
         */
        fun withOutput(dataToPost: String): Builder {
            output = true
            this.dataToPost = dataToPost
            return this
        }
        fun build(): HTTPRequestClient {
            return HTTPRequestClient(this)
        }

    }

    companion object {
        const val TAG = "HTTPRequestClient"
    }
}
