// Stand-in for the vendor's websocket gateway (a server that cannot be had here), built on OkHttp's
// mockwebserver on 127.0.0.1. It speaks the gateway's side of the protocol with the SDK's own
// Opcode values and keeps every SUBMIT it receives, so a run can read what arrived.
package standin

import co.dalnorex.terrartandroid.websockets.enums.Opcode
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import java.net.InetAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * On open it sends HELLO with [heartbeatIntervalMs]; it answers IDENTIFY by READY when the token
 * is one it accepts and closes the socket otherwise; it answers each heartbeat with HEARTBEAT_ACK.
 */
class GatewayServer(private val heartbeatIntervalMs: Int = 500) : AutoCloseable {

    private val acceptedTokens = CopyOnWriteArrayList<String>()

    /** Every IDENTIFY received, in order. */
    val identifies = CopyOnWriteArrayList<JsonObject>()

    /** Every SUBMIT received, in order. */
    val submits = CopyOnWriteArrayList<JsonObject>()

    private val heartbeatCounts = ConcurrentHashMap<String, Int>()

    /** How many sockets are open. */
    @Volatile var openSockets = 0
        private set

    private val server = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = MockResponse().withWebSocketUpgrade(Connection())
        }
        start(InetAddress.getByName("127.0.0.1"), 0)
    }

    /** What WEBSOCKET_URL must be set to for the SDK to connect here. */
    val url = "ws://127.0.0.1:${server.port}/connect"

    fun accept(token: String) {
        acceptedTokens.add(token)
    }

    /** How many heartbeats the socket that identified with this token has sent. */
    fun heartbeats(token: String) = heartbeatCounts[token] ?: 0

    override fun close() = server.shutdown()

    private inner class Connection : WebSocketListener() {
        private var token = ""

        override fun onOpen(webSocket: WebSocket, response: Response) {
            synchronized(this@GatewayServer) { openSockets++ }
            webSocket.send("""{"op":${Opcode.HELLO.value},"d":{"heartbeat_interval":$heartbeatIntervalMs}}""")
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            val message = JsonParser.parseString(text).asJsonObject
            when (message.get("op").asInt) {
                Opcode.IDENTIFY.value -> {
                    identifies.add(message)
                    token = message.getAsJsonObject("d").get("token").asString
                    if (token in acceptedTokens) {
                        webSocket.send("""{"op":${Opcode.READY.value},"d":{}}""")
                    } else {
                        webSocket.close(4001, "Authentication failed")
                    }
                }
                Opcode.HEARTBEAT.value -> {
                    heartbeatCounts.merge(token, 1, Int::plus)
                    webSocket.send("""{"op":${Opcode.HEARTBEAT_ACK.value}}""")
                }
                Opcode.SUBMIT.value -> submits.add(message)
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            synchronized(this@GatewayServer) { openSockets-- }
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            synchronized(this@GatewayServer) { openSockets-- }
        }
    }
}
