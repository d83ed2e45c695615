package co.dalnorex.terrartandroid.websockets

/**
 * The REST base uses https, while the socket endpoint uses wss.
 */
internal const val BASE_URL = "https://ws.sensorhub.example"
/**
 * Read at each use from the system property co.dalnorex.terra.websocket.url, so a run can point
 * the SDK at another gateway; without it, the gateway's own URL.
 */
internal val WEBSOCKET_URL: String
    get() = System.getProperty("co.dalnorex.terra.websocket.url", "wss://ws.sensorhub.example/connect")
