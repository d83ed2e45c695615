// Stand-in for the vendor's REST auth API (a server that cannot be had here): a small HTTP server
// on 127.0.0.1 that keeps developers, tokens and users in memory and serves the endpoints the SDK
// calls, answering in the shapes its models read. Started by the tests and the example.
package standin

import com.google.gson.Gson
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID

/**
 * The vendor's auth API. Developers are known by dev-id, each with an API key; a user is known by
 * its resource user identifier, which is a device id followed by its resource's suffix ("art" for
 * the SDK's realtime users, "gsdk" for Google Fit, the resource's own name otherwise).
 */
class RestAuthServer : AutoCloseable {

    data class User(val user_id: String, val resource: String, val deviceId: String?, val reference_id: String?)

    private class Developer(val apiKey: String) {
        /** Each issued token, and the identifier it logged in once it has been used. */
        val tokens = mutableMapOf<String, String?>()
        val users = mutableMapOf<String, User>()
    }

    private val gson = Gson()
    private val developers = mutableMapOf<String, Developer>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/v2/auth/") { exchange -> synchronized(this@RestAuthServer) { handle(exchange) } }
        start()
    }

    /** What BASE_URL must be set to for the SDK to call this server. */
    val baseUrl = "http://127.0.0.1:${server.address.port}/v2"

    @Synchronized
    fun addDeveloper(devId: String, apiKey: String) {
        developers[devId] = Developer(apiKey)
    }

    /**
     * Plays the app's backend, which asks the vendor for a token to log one user in with. Null
     * for an unknown developer or a wrong key.
     */
    @Synchronized
    fun issueToken(devId: String, apiKey: String): String? {
        val developer = developers[devId]?.takeIf { it.apiKey == apiKey } ?: return null
        return UUID.randomUUID().toString().also { developer.tokens[it] = null }
    }

    /** The user registered under that identifier, if any. */
    @Synchronized
    fun user(devId: String, resourceUserIdentifier: String): User? = developers[devId]?.users?.get(resourceUserIdentifier)

    override fun close() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path.removePrefix("/v2/auth/")
        val query = (exchange.requestURI.rawQuery ?: "").split("&").filter { it.contains("=") }
            .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
        val developer = exchange.requestHeaders.getFirst("dev-id")?.let { developers[it] }
        val identifier = query["resource_user_identifier"]
        when {
            path == "initSDK" && exchange.requestMethod == "GET" -> {
                if (developer == null) return answer(exchange, 200, mapOf("status" to "error", "message" to "Unknown dev-id"))
                val users = developer.users.values.filter { identifier != null && it.deviceId == identifier }
                answer(exchange, 200, mapOf("status" to "success", "users" to users.map { mapOf("user_id" to it.user_id, "resource" to it.resource) }))
            }
            path == "authenticateSDKUser" && exchange.requestMethod == "POST" -> {
                val token = exchange.requestHeaders.getFirst("token")
                val loggedIn = developer?.tokens?.get(token)
                if (developer == null || token == null || !developer.tokens.containsKey(token) || identifier == null ||
                    (loggedIn != null && loggedIn != identifier)) {
                    return answer(exchange, 200, mapOf("status" to "error", "message" to "Invalid dev-id or token"))
                }
                developer.tokens[token] = identifier
                val user = register(developer, query["resource"] ?: "realtime", identifier, query["reference_id"])
                answer(exchange, 200, mapOf("user_id" to user.user_id, "reference_id" to user.reference_id, "status" to "success"))
            }
            path == "authenticateUser" && exchange.requestMethod == "POST" -> {
                val resource = query["resource"]
                if (developer == null || developer.apiKey != exchange.requestHeaders.getFirst("X-API-Key") || resource == null || identifier == null) {
                    return answer(exchange, 401, mapOf("status" to "error", "message" to "Invalid dev-id or API key"))
                }
                answer(exchange, 200, mapOf("user_id" to register(developer, resource, identifier, query["reference_id"]).user_id))
            }
            path.endsWith("/check_auth") && exchange.requestMethod == "POST" -> {
                val user = identifier?.let { developer?.users?.get(it) }
                if (user != null && user.resource.equals(path.removeSuffix("/check_auth"), ignoreCase = true)) {
                    answer(exchange, 200, mapOf("status" to "success", "user_id" to user.user_id))
                } else {
                    answer(exchange, 404, mapOf("status" to "error", "message" to "User not found"))
                }
            }
            else -> answer(exchange, 404, mapOf("status" to "error", "message" to "No such endpoint"))
        }
    }

    /** Finds the user under that identifier, or registers one for the resource. */
    private fun register(developer: Developer, resource: String, identifier: String, referenceId: String?): User {
        val suffix = when (resource.lowercase()) {
            "realtime" -> "art"
            "googlefit" -> "gsdk"
            else -> resource
        }
        return developer.users.getOrPut(identifier) {
            User(UUID.randomUUID().toString(), resource.uppercase(), identifier.takeIf { it.endsWith(suffix) }?.removeSuffix(suffix), referenceId)
        }
    }

    /** The body is the JSON, on one line. */
    private fun answer(exchange: HttpExchange, status: Int, body: Any) {
        val bytes = gson.toJson(body).toByteArray()
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}
