package co.dalnorex.terrartandroid.bluetoothle;

import android.bluetooth.BluetoothSocket;
import android.util.Log;

import co.dalnorex.terrartandroid.Utils;
import co.dalnorex.terrartandroid.models.Update;
import co.dalnorex.terrartandroid.websockets.WebSocketsManager;
import co.dalnorex.terrartandroid.websockets.models.DataPayload;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.function.Consumer;

import org.json.JSONException;
import org.json.JSONObject;

public class BluetoothConnectionManager {

    private static final String TAG = "BluetoothConnectionManager";
    private final ConnectedThread mConnectedThread;
    /**
     * Static, so every instance shares one websocket connection and one update consumer.
     */
    static final private WebSocketsManager webSocketsManager = new WebSocketsManager();
    static private Consumer<Update> updateConsumer = null;

    /**
     * Each manager owns one reader thread for the given socket. A Thread can be started only once,
     * so later starts leave it as it is, running or ended.
     */
    public BluetoothConnectionManager(BluetoothSocket socket) {
        this.mConnectedThread = new ConnectedThread(socket);
    }

    /**
     * With a token, the reader starts only after the websocket reports success. Without one, it
     * starts at once and forwards updates to the consumer only.
     */
    public void startRealTime(String token, Consumer<Update> _updateConsumer) {
        if(token != null){
            // A consumer given with the token is stored, so updates go to it and the websocket.
            // Without one, any earlier consumer stays in place.
            if (_updateConsumer != null) updateConsumer = _updateConsumer;
            webSocketsManager.openConnection(token, success -> {
                // Skips start once the reader has been started. A second start, on a live or an
                // ended thread, would throw IllegalThreadStateException.
                if (mConnectedThread.getState() != Thread.State.NEW) return;
                if(success) mConnectedThread.start();
            });
        }else {
            // The tokenless path always stores the consumer it is given.
            updateConsumer = _updateConsumer;
            if (mConnectedThread.getState() != Thread.State.NEW) return;
            mConnectedThread.start();
        }
    }

    public void stopRealTime() {
       webSocketsManager.closeConnection();
    }

    public void disconnect(){
        mConnectedThread.cancel();
    }

    private static class ConnectedThread extends Thread {
        private final BluetoothSocket mmSocket;
        private final InputStream mmInStream;
        private final Charset charSet = StandardCharsets.UTF_8;

        /**
         * If getInputStream fails, the error is logged and mmInStream is left null.
         */
        public ConnectedThread(BluetoothSocket socket) {
            mmSocket = socket;
            InputStream tmpIn = null;

            try {
                tmpIn = socket.getInputStream();
            } catch (IOException e) {
                Log.e(TAG, "Error occurred when creating input stream", e);
            }
            mmInStream = tmpIn;
        }

        public void run() {

            while (true) {
                byte[] mmBuffer = new byte[1024];
                try {
                    int numBytes = mmInStream.read(mmBuffer);

                    // End of stream: the watch has closed its side, so the reader ends.
                    if(numBytes == -1) break;

                    String decodedMessage = new String(mmBuffer, charSet);

                    // Each read is parsed as one JSON object, so a message must arrive whole
                    // within a single read; one that does not is dropped and reading goes on.
                    JSONObject payload = new JSONObject(decodedMessage);


                    // A message with "ex" sends a timestamp-only payload under the type named by
                    // "ex". One with "val" also needs "t", the type name. Other objects are
                    // ignored.
                    if(payload.has("ex")) webSocketsManager.sendData(new DataPayload(Utils.convertMilliSecondsToISO(Instant.now().toEpochMilli()),null,null), payload.getString("ex"));
                    else if(payload.has("val")){
                        webSocketsManager.sendData(new DataPayload(Utils.convertMilliSecondsToISO(Instant.now().toEpochMilli()),payload.getDouble("val"),null), payload.getString("t"));
                        if(updateConsumer != null) updateConsumer.accept(new Update(Utils.convertMilliSecondsToISO(Instant.now().toEpochMilli()),payload.getDouble("val"),payload.getString("t")));
                    }
                } catch (IOException e) {
                    Log.d(TAG, "Input stream was disconnected", e);
                    break;
                } catch (JSONException e) {
                    Log.e(TAG, "Dropped a message that is not whole JSON", e);
                }
            }
        }

        /**
         * Closing the socket makes a blocked read throw IOException, which ends run().
         */
        public void cancel() {
            try {
                mmSocket.close();
            } catch (IOException e) {
                Log.e(TAG, "Could not close the connect socket", e);
            }
        }
    }
}
