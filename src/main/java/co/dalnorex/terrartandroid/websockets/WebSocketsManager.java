/*
 * Holds at most one GatewayClient, built from ConstantsKt's websocket URL, and hands its events to
 * onMessageReceived, which only logs them at debug level. sendData and closeConnection do nothing
 * when there is no client or its connection is not open.
 */
package co.dalnorex.terrartandroid.websockets;

import android.util.Log;

import co.dalnorex.terrartandroid.websockets.models.DataPayload;

import java.util.function.Consumer;

import org.json.JSONObject;

public class WebSocketsManager {
    private static final String TAG = "WebSocketsManager";
    private GatewayClient gatewayClient;

    public void openConnection(String token, Consumer<Boolean> callback) {
        // Each call builds a new client in place of the previous one, which is closed first.
        closeConnection();
        gatewayClient = new GatewayClient(ConstantsKt.getWEBSOCKET_URL(), token, callback);
        gatewayClient.startCommunication(this::onMessageReceived);
    }

    public void closeConnection() {
        // A client whose connected flag is false, for example one still connecting, is not closed
        // here and is simply dropped by openConnection.
        if(gatewayClient != null && gatewayClient.isConnectionOpen())
            gatewayClient.closeConnection();
    }

    public void onMessageReceived(JSONObject payload) {
        Log.d(TAG, payload.toString());
    }

    public void sendData(DataPayload payload, String type) {
        if(gatewayClient != null && gatewayClient.isConnectionOpen())
            gatewayClient.sendData(payload, type);
    }

    public boolean isConnected() {
        if(gatewayClient == null)
            return false;

        // Reports the flag set in onOpen, so this can be true before READY arrives.
        return gatewayClient.isConnectionOpen();
    }
}
