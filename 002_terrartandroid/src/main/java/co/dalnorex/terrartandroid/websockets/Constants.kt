package co.dalnorex.terrartandroid.websockets

/**
 * The REST base uses https, while the socket endpoint uses wss.
 */
internal const val BASE_URL = "https://ws.sensorhub.example"
internal const val WEBSOCKET_URL = "wss://ws.sensorhub.example/connect"
