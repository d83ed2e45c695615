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
     * Each manager owns one reader thread for the given socket. A Thread can be started only once.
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
            webSocketsManager.openConnection(token, success -> {
                // Skips start while the reader is already running. A second start on a live thread
                // would throw IllegalThreadStateException.
                if (mConnectedThread.isAlive()) return;
                if(success) mConnectedThread.start();
            });
        }else {
            // The consumer is stored only on the tokenless path. With a token, any earlier
            // consumer stays in place.
            updateConsumer = _updateConsumer;
            if (mConnectedThread.isAlive()) return;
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

                    if(numBytes == -1) continue;

                    String decodedMessage = new String(mmBuffer, charSet);

                    // Each read is parsed as one JSON object, so a message must arrive whole
                    // within a single read.
                    JSONObject payload = new JSONObject(decodedMessage);


                    // A message with "ex" sends a timestamp-only payload under the type named by
                    // "ex". One with "val" also needs "t", the type name. Other objects are
                    // ignored.
                    if(payload.has("ex")) webSocketsManager.sendData(new DataPayload(Utils.convertMilliSecondsToISO(Instant.now().toEpochMilli()),null,null), payload.getString("ex"));
                    else if(payload.has("val")){
                        webSocketsManager.sendData(new DataPayload(Utils.convertMilliSecondsToISO(Instant.now().toEpochMilli()),payload.getDouble("val"),null), payload.getString("t"));
                        if(updateConsumer != null) updateConsumer.accept(new Update(Utils.convertMilliSecondsToISO(Instant.now().toEpochMilli()),payload.getDouble("val"),payload.getString("t")));
                    }
                } catch (IOException | JSONException e) {
                    Log.d(TAG, "Input stream was disconnected", e);
                    break;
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
