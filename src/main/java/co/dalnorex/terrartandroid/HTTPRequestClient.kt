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

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

internal class HTTPRequestClient(private val builder: Builder) : CoroutineScope {
    private val job = Job()
    private val dispatcher = Executors.newSingleThreadExecutor().asCoroutineDispatcher()
    /**
     * Every launch shares the one job and the one executor thread, which is shut down once the
     * request has finished. A failed request, such as one to an unreachable host, is logged here
     * and leaves data null.
     */
    override val coroutineContext: CoroutineContext =
        job + dispatcher + CoroutineExceptionHandler { _, exception -> Log.e(TAG, "Request to ${builder.url} failed: $exception") }

    private val gson = Gson()
    private var data: Any? = null

    companion object {
        const val TAG = "HTTPRequestClient"
    }

    /**
     * Defaults are a GET with no body and no parsing of the response.
     */
    class Builder {
        var method = "GET"
        var url: String? = null
        var headers: HashMap<String, String> = HashMap()
        var input: Boolean = false
        var output: Boolean = false
        var dataToPost: String = ""
        var inputModel: Class<*>? = null

        fun method(method: String): Builder {
            this.method = method
            return this
        }

        fun setUrl(url: String): Builder {
            this.url = url
            return this
        }

        fun setHeaders(headers: HashMap<String, String>): Builder {
            this.headers = headers
            return this
        }

        fun withInput(inputModel: Class<*>): Builder {
            this.input = true
            this.inputModel = inputModel
            return this
        }

        fun withOutput(dataToPost: String): Builder {
            this.output = true
            this.dataToPost = dataToPost
            return this
        }

        fun build(): HTTPRequestClient {
            return HTTPRequestClient(this)
        }
    }

    /**
     * The body is written before responseCode is read, because reading the code sends the request
     * and ends any chance to write.
     */
    private fun makeRequest(): Job = launch {
        val url = URL(builder.url)
        val connection = url.openConnection() as HttpURLConnection
        connection.doInput = builder.input
        connection.doOutput = builder.output
        connection.requestMethod = builder.method
        // This overrides builder.input, because the code and body are always read below.
        connection.doInput = true

        connection.setRequestProperty("Content-Type", "application/json; utf-8")
        connection.setRequestProperty("Accept", "*/*")
        connection.setRequestProperty("Connection", "keep-alive")

        for (header in builder.headers) {
            connection.setRequestProperty(header.key, header.value)
        }

        if (builder.output) {
            val os = DataOutputStream(connection.outputStream)
            try {
                val requestBody = builder.dataToPost.toByteArray(StandardCharsets.UTF_8)
                os.write(requestBody)
            } catch (exception: IOException) {
                Log.e(TAG, "Failed to write data to endpoint: ${builder.url}")
                throw exception
            }
        }

        // Only exactly 200 counts as success, so any other status, 2xx included, is logged as an
        // error and leaves data null.
        if (connection.responseCode == 200) {
            val inputStream = DataInputStream(connection.inputStream)
            if (builder.input) {
                try {
                    val reader = BufferedReader(InputStreamReader(inputStream))
                    // The whole body is parsed, so JSON may span several lines. An empty body
                    // parses to null.
                    val input: String = reader.readText()
                    data = gson.fromJson(input, builder.inputModel)
                } catch (exception: IOException) {
                    Log.e(TAG, "Failed to read input from url: $url")
                } catch (exception: JsonSyntaxException) {
                    Log.e(TAG, "Failed to de-serialise JSON response from $url")
                }
            }
        }

        if (connection.responseCode != 200) {
            Log.e(TAG, "Request to $url returned: ${connection.responseCode}")
        }

        connection.disconnect()
    }

    /**
     * Completion gets null when the request failed, the status is not 200, parsing failed, or no
     * input model was set.
     */
    fun getResponseFromRequest(completion: (Any?) -> Unit) {
        this.makeRequest().invokeOnCompletion {
            completion(data)
            // Cancelling the scope's job stops any later launch on this client, so each client
            // serves one request, and its thread is released.
            this.cancel()
            dispatcher.close()
        }
    }

    fun executeRequest() {
        this.makeRequest().invokeOnCompletion {
            this.cancel()
            dispatcher.close()
        }
    }
}
