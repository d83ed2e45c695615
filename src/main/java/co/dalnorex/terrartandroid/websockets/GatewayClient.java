/*
 * Keeps one OkHttp WebSocket session with an opcode-based gateway. startCommunication stores the
 * event consumer and opens the socket; onOpen sends IDENTIFY, a HELLO message schedules periodic
 * heartbeats, and READY reports true to the boolean callback. Each heartbeat sets expectingAck and
 * each HEARTBEAT_ACK clears it, so a tick that finds it still set closes the connection. Messages
 * other than HELLO and ACK go to the event consumer, READY included. Failures report false and
 * close; the public connected flag, read by isConnectionOpen, is set in onOpen and cleared on
 * close or server close.
 */
package co.dalnorex.terrartandroid.websockets;

import android.util.Log;

import co.dalnorex.terrartandroid.websockets.enums.Opcode;
import co.dalnorex.terrartandroid.websockets.models.DataPayload;
import co.dalnorex.terrartandroid.websockets.models.GatewaySendPayload;
import co.dalnorex.terrartandroid.websockets.models.IdentifyPayload;

import com.google.gson.Gson;

import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.jetbrains.annotations.NotNull;
import org.json.JSONException;
import org.json.JSONObject;

public class GatewayClient {
    private final WebsocketClient websocketClient;
    private static final String TAG = "WebSocketClient";

    public GatewayClient(String url, String token, Consumer<Boolean> callback) {
        websocketClient = new WebsocketClient(url, token, callback);
    }

    public void sendData(DataPayload payload, String type) {
        websocketClient.sendData(payload, type);
    }

    public boolean isConnectionOpen() {
        return websocketClient.connected;
    }

    public void closeConnection() {
        websocketClient.close();
    }

    static class WebsocketClient extends WebSocketListener implements AutoCloseable, Runnable {
        private final OkHttpClient client;
        private final Request request;
        private final String token;
        private final Gson gson = new Gson();
        /**
         * One thread runs every heartbeat tick; close shuts it down, so heartbeats cannot be
         * scheduled again on this instance.
         */
        private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);

        /**
         * Set on the scheduler thread and cleared on OkHttp's listener thread, hence atomic.
         */
        private final AtomicBoolean expectingAck = new AtomicBoolean();

        private WebSocket openSocket;
        private ScheduledFuture<?> heartbeatFuture;

        private Consumer<JSONObject> eventCallback;
        private Consumer<Boolean> callback;

        /**
         * True once the socket opens, before READY, so sending is allowed before identification
         * completes.
         */
        public boolean connected = false;

        public WebsocketClient(String url, String token, Consumer<Boolean> callback) {
            this.token = token;
            this.request = new Request.Builder().url(url).build();
            this.client = new OkHttpClient.Builder()
                    .readTimeout(0,  TimeUnit.SECONDS)
                    .build();

            this.callback = callback;
        }

        public void sendData(DataPayload payload, String type) {
            var pl = new GatewaySendPayload(Opcode.SUBMIT.getValue(), payload, type);
            // The regex matches one literal backslash, so every backslash in the serialized JSON
            // is removed before sending.
            openSocket.send(gson.toJson(pl).replaceAll("\\\\", ""));
        }

        // Closes the connection when the previous heartbeat was never acknowledged
        class HeartbeatRunnable implements Runnable
        {
            @Override
            public void run () {
                // The flag is set before each heartbeat and cleared only by HEARTBEAT_ACK in
                // onMessage, so one missed ACK means the connection is dead: it is closed, which
                // also stops the heartbeats.
                if (expectingAck.get()) {
                    close();
                } else {
                    expectingAck.set(true);
                    // Sent as a literal JSON string rather than through Gson.
                    openSocket.send("{\"op\":0}");
                }
            }
        }

        public void setEventCallback(Consumer<JSONObject> eventCallback) {
            this.eventCallback = eventCallback;
        }

        @Override
        public void run() { openSocket = client.newWebSocket(request, this); }

        @Override
        public void close() {
            // Stops OkHttp's dispatcher threads, so this client cannot open another socket
            // afterwards.
            client.dispatcher().executorService().shutdown();
            openSocket.close(1000, "User requested close");
            // Null until HELLO has started the heartbeats.
            if (heartbeatFuture != null) heartbeatFuture.cancel(true);
            scheduler.shutdown();
            connected = false;
        }

        // Connection established
        @Override
        public void onOpen(@NotNull WebSocket socket, @NotNull Response response) {
            // IDENTIFY goes out as soon as the socket opens. The callback is told true only later,
            // when READY arrives. The socket is kept from here, since this can run before
            // newWebSocket has returned it to run().
            openSocket = socket;
            GatewaySendPayload pl = new GatewaySendPayload(Opcode.IDENTIFY.getValue(), new IdentifyPayload(token, 0), null);
            openSocket.send(gson.toJson(pl));

            connected = true;
        }

        // Server requested close
        @Override
        public void onClosing(@NotNull WebSocket socket, int code, @NotNull String reason) {
            connected = false;
            Log.w(TAG, String.format("Server closed connection %s, for reason %s", code, reason));
            if (heartbeatFuture != null) heartbeatFuture.cancel(true);

            // close cancels the heartbeat again; the null check there makes the repeat harmless.
            close();
        }

        // The connection failed or broke: the caller is told, and the client is shut down.
        @Override
        public void onFailure(@NotNull WebSocket socket, @NotNull Throwable t, Response response) {
            Log.e(TAG, "Connection failed", t);
            callback.accept(false);
            close();
        }

        // Incoming message: HELLO starts heartbeats, ACK clears the pending heartbeat, others go to the event callback
        @Override
        public void onMessage(@NotNull WebSocket socket, @NotNull String message) {
            try {
                JSONObject payload = new JSONObject(message);

                if(payload.getInt("op") == Opcode.HELLO.getValue()) {
                    int heartbeatInterval = payload.getJSONObject("d").getInt("heartbeat_interval");
                    // The first beat is placed randomly within one interval: with
                    // heartbeat_interval 41250 and nextFloat 0.5 it fires at 20625 ms, then every
                    // 41250 ms.
                    int initialHeartbeat = (int) (heartbeatInterval * (new Random().nextFloat()));
                    heartbeatFuture = scheduler.scheduleAtFixedRate(
                            new HeartbeatRunnable(),
                            initialHeartbeat,
                            heartbeatInterval,
                            TimeUnit.MILLISECONDS
                    );
                } else if (payload.getInt("op") == Opcode.HEARTBEAT_ACK.getValue()) {
                    expectingAck.set(false);
                } else {
                    if(payload.getInt("op") == Opcode.READY.getValue()) {
                        callback.accept(true);
                    }

                    // Requires the consumer to have been set; startCommunication does this before
                    // opening the socket.
                    eventCallback.accept(payload);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public void startCommunication(Consumer<JSONObject> eventCallback)
    {
        websocketClient.setEventCallback(eventCallback);
        // The consumer must be set before run, since messages can arrive as soon as the socket
        // opens.
        websocketClient.run();
    }
}
