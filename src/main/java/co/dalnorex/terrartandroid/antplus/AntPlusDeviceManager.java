/*
 * Finds ANT+ sensors through MultiDeviceSearch and attaches a handler chosen by device type, which
 * then streams that sensor's data. connectDeviceFromCache reconnects to the first found device
 * whose display name is in a stored preference set, and falls back to the picker dialog when that
 * set is empty. startSearch shows a dialog list fed by the adapter, and startSearchWithCallback
 * hands each found device to a consumer. Choosing a device, whether by cache match, dialog row or
 * connectDevice, runs deviceCallback, which gives the new handler the last stored
 * connectedCallback. The search, searching flag, adapter and dialog are shared fields reused
 * across calls, and context must be an Activity because several paths cast it.
 */
package co.dalnorex.terrartandroid.antplus;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;

import co.dalnorex.terrartandroid.ConstantsKt;
import co.dalnorex.terrartandroid.Device;
import co.dalnorex.terrartandroid.R;
import co.dalnorex.terrartandroid.TerraRT;
import co.dalnorex.terrartandroid.antplus.handlers.BaseHandler;
import co.dalnorex.terrartandroid.antplus.handlers.BikeCadenceDeviceHandler;
import co.dalnorex.terrartandroid.antplus.handlers.BikePowerDeviceHandler;
import co.dalnorex.terrartandroid.antplus.handlers.GeneralFitnessEquipmentDeviceHandler;
import co.dalnorex.terrartandroid.antplus.handlers.HeartRateDeviceHandler;
import co.dalnorex.terrartandroid.antplus.handlers.StrideSpeedDistanceDeviceHandler;
import co.dalnorex.terrartandroid.enums.DataTypes;
import co.dalnorex.terrartandroid.models.Update;
import co.dalnorex.terrartandroid.websockets.WebSocketsManager;

import com.dsi.ant.plugins.antplus.pcc.MultiDeviceSearch;
import com.dsi.ant.plugins.antplus.pcc.defines.DeviceType;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;

import java.util.EnumSet;
import java.util.Set;
import java.util.function.Consumer;

public class AntPlusDeviceManager {
    private static final String TAG = "AntPlusDeviceManager";
    private final Context context;
    private MultiDeviceSearch mSearch;
    private AlertDialog mAlertDialog;
    /**
     * Set true in onSearchStarted and false in onSearchStopped; read before a new search is opened
     * to decide whether the running one must be closed first.
     */
    private Boolean mSearching = false;
    /**
     * Null until startSearch builds the dialog; the search and RSSI callbacks skip list work while
     * it is null.
     */
    private AntDeviceListAdapter mDeviceListAdapter;
    private Consumer<Boolean> connectedCallback;
    /**
     * Replaced on each selection of a supported type; the realtime and disconnect methods act on
     * whichever handler was set last.
     */
    public BaseHandler deviceHandler;
    private SharedPreferences preferences;
    private Consumer<Device> deviceConsumer;

    public AntPlusDeviceManager(Context context){
        this.context = context;
        this.preferences = context.getSharedPreferences(TerraRT.TERRA_PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * Only five of these types have a handler in deviceCallback. Others, such as GEOCACHE, can
     * still be found and listed, but selecting one leaves deviceHandler unchanged.
     */
    private EnumSet<DeviceType> getAllDeviceType(){
        return EnumSet.of(
                DeviceType.HEARTRATE,
                DeviceType.GEOCACHE,
                DeviceType.CONTROLLABLE_DEVICE,
                DeviceType.BIKE_CADENCE,
                DeviceType.BLOOD_PRESSURE,
                DeviceType.BIKE_POWER,
                DeviceType.BIKE_SPD,
                DeviceType.BIKE_SPDCAD,
                DeviceType.ENVIRONMENT,
                DeviceType.FITNESS_EQUIPMENT,
                DeviceType.WEIGHT_SCALE,
                DeviceType.STRIDE_SDM
        );
    }

    /**
     * A version number above zero means the ANT+ plugins are installed; each search entry point
     * checks this first.
     */
    public boolean checkIfAntPlusSupported(){
        return AntPluginPcc.getInstalledPluginsVersionNumber(context) > 0;
    }

    public void connectDeviceFromCache(Consumer<Boolean> connectedCallback) {
        Set<String> deviceInCache = this.preferences.getStringSet(ConstantsKt.ANT_PLUS_DEVICE_CACHE, Set.of());
        if (deviceInCache.isEmpty()){
            startSearch(connectedCallback);
        }else{
            this.connectedCallback = connectedCallback;
            // With cached names present, no dialog is shown. The search runs in cache mode and
            // connects to the first device whose name matches.
            mSearch = new MultiDeviceSearch(context, getAllDeviceType(), new SearchCallback(true), rssiCallback);
        }
    }

    private final class SearchCallback implements MultiDeviceSearch.SearchCallbacks {

        /**
         * Read once when the callback is built, so changes to the preference during a running
         * search are not seen.
         */
        private final Set<String> storedAntPlusDeviceNames = AntPlusDeviceManager.this.preferences.getStringSet(ConstantsKt.ANT_PLUS_DEVICE_CACHE, Set.of());
        private final boolean fromCache;
        /**
         * Shadows the outer field. Only the two-argument constructor sets it, so it stays null in
         * cache mode and for searches started from the dialog's start button.
         */
        private Consumer<Device> deviceConsumer;

        SearchCallback(boolean fromCache) {
            this.fromCache = fromCache;
        }

        SearchCallback(Consumer<Device> deviceConsumer, boolean fromCache){
            this.fromCache = fromCache;
            this.deviceConsumer = deviceConsumer;
        }

        @Override
        public void onSearchStarted(MultiDeviceSearch.RssiSupport rssiSupport) {
            mSearching = true;
            Log.d(TAG, "Scanning started, RSSI Support " + rssiSupport.toString());
        }

        @Override
        public void onDeviceFound(com.dsi.ant.plugins.antplus.pccbase.MultiDeviceSearch.MultiDeviceSearchResult multiDeviceSearchResult) {
            ((Activity)context).runOnUiThread(() -> {
                if(fromCache){
                    // The match is exact string equality on the display name, not on the device
                    // number.
                    if(storedAntPlusDeviceNames.contains(multiDeviceSearchResult.getDeviceDisplayName())){
                        deviceCallback(new AntDevice(multiDeviceSearchResult));
                        // Closing after the first match keeps later matches from creating further
                        // handlers.
                        AntPlusDeviceManager.this.stopSearch();
                    }
                }else {
                    if (mDeviceListAdapter != null) {
                        mDeviceListAdapter.addDevice(new AntDevice(multiDeviceSearchResult));
                        mDeviceListAdapter.notifyDataSetChanged();
                    }
                    if(deviceConsumer != null) {
                        // The id is the search's resultID as a string and the AntDevice is wrapped
                        // inside, so connectDevice can later unwrap it and connect.
                        deviceConsumer.accept(
                                new Device(
                                        String.valueOf(multiDeviceSearchResult.resultID),
                                        multiDeviceSearchResult.getDeviceDisplayName(),
                                        "ANT",
                                        new AntDevice(multiDeviceSearchResult)
                                )
                        );
                    }
                }
            });
        }

        @Override
        public void onSearchStopped(RequestAccessResult requestAccessResult) {
            mSearching = false;
            Log.d(TAG, String.format("Scanning stopped, %s ", requestAccessResult.toString()));
        }
    }

    public void deviceCallback(AntDevice antdevice){
        // Dismissing the dialog fires its dismiss listener, which closes the search that was
        // feeding the list.
        if(mAlertDialog != null){
            mAlertDialog.dismiss();
        }
        // Each selection gets a fresh WebSocketsManager, passed to the new handler.
        WebSocketsManager mWebSocketManager = new WebSocketsManager();
        Log.d(TAG, "Tried connecting to device %s" + antdevice.mDevice.getDeviceDisplayName() + " || Device Type: " + antdevice.mDevice.getAntDeviceType());
        // A type without a case falls through the switch, keeping any previous handler.
        switch (antdevice.mDevice.getAntDeviceType()){
            case HEARTRATE:
                deviceHandler = new HeartRateDeviceHandler(context, antdevice, connectedCallback, mWebSocketManager);
                break;
            case BIKE_CADENCE:
            case BIKE_SPD:
            case BIKE_SPDCAD:   // all three types share the cadence handler
                deviceHandler = new BikeCadenceDeviceHandler(context, antdevice, connectedCallback, mWebSocketManager);
                break;
            case BIKE_POWER:
                deviceHandler = new BikePowerDeviceHandler(context, antdevice, connectedCallback, mWebSocketManager);
                break;
            case STRIDE_SDM:
                deviceHandler = new StrideSpeedDistanceDeviceHandler(context, antdevice, connectedCallback, mWebSocketManager);
                break;
            case FITNESS_EQUIPMENT:
                deviceHandler = new GeneralFitnessEquipmentDeviceHandler(context, antdevice, connectedCallback, mWebSocketManager);
                break;
        }
    }

    /**
     * Opens a search with callbacks supplied by the caller, bypassing SearchCallback and
     * rssiCallback. When the plugins are missing it only logs and returns, with no result
     * reported.
     */
    public void startScanWithGivenListAdapter(
            MultiDeviceSearch.SearchCallbacks searchCallback,
            MultiDeviceSearch.RssiCallback rssiScanCallback
    ){
        if(!checkIfAntPlusSupported()){
            Log.e(TAG, "Plugins not downloaded for Ant+");
            return;
        }
        mSearch = new MultiDeviceSearch(context, getAllDeviceType(), searchCallback, rssiScanCallback);
    }

    public void setConnectedCallback(Consumer<Boolean> callback){
        connectedCallback = callback;
    }

    /**
     * Only closes the search; mSearching is cleared in onSearchStopped, not here.
     */
    public void stopSearch(){
        if(mSearch != null){
            mSearch.close();
        }
    }

    public void connectDevice(Device device, Consumer<Boolean> connectedCallback){
        // Stored before deviceCallback because the handler constructors receive it.
        this.connectedCallback = connectedCallback;
        deviceCallback(device.getAntDevice());
    }

    public void startSearch(Consumer<Boolean> connectedCallback){
        if(!checkIfAntPlusSupported()){
            Log.e(TAG, "Plugins not downloaded for Ant+");
            // Failure is reported through the callback at once, so the caller is not left waiting.
            connectedCallback.accept(false);
            return;
        }
        this.connectedCallback = connectedCallback;

        // set up the list
        AlertDialog.Builder mDialogBuilder = new AlertDialog.Builder(context);
        LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View viewLayout = mInflater.inflate(R.layout.ant_scan_device, ((Activity) context).findViewById(R.id.list_of_devices_ant));
        mDialogBuilder.setView(viewLayout);
        ListView mListView = viewLayout.findViewById(R.id.list_of_devices_ant);
        // Choosing a row goes straight to deviceCallback with that row's device.
        mDeviceListAdapter = new AntDeviceListAdapter(mInflater, this::deviceCallback);
        mListView.setAdapter(mDeviceListAdapter);

        mAlertDialog =  mDialogBuilder.create();
        // Picking a row or backing out dismisses the dialog, which ends the search feeding it.
        mAlertDialog.setOnDismissListener(dialog -> stopSearch());
        mAlertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mAlertDialog.show();
        // The dialog opens with an empty list; no search runs until the start button is pressed.
        Button start = viewLayout.findViewById(R.id.scan_button_ant);

        // stop the running scan
        Button stop = viewLayout.findViewById(R.id.stopscan_ant);
        // Stopping keeps the rows already found, so they can still be chosen.
        stop.setOnClickListener((v) -> {
            if (mSearch != null) {
                mSearch.close();
            }
        });

        start.setOnClickListener(v -> {
            ((Activity) context).runOnUiThread(()->{
                // A running search is closed before mSearch is replaced, so two searches never
                // feed the same list.
                if(mSearching){
                    mSearch.close();
                }
                mDeviceListAdapter.clear();
                mDeviceListAdapter.notifyDataSetChanged();
                // A non-cache callback with no consumer, so results go only into the dialog's
                // list.
                mSearch = new MultiDeviceSearch(context, getAllDeviceType(), new SearchCallback(false), rssiCallback);
            });
        });
    }

    public void startSearchWithCallback(Consumer<Device> deviceConsumer){
        if(!checkIfAntPlusSupported()){
            Log.e(TAG, "Plugins not downloaded for Ant+");
            return;
        }
        this.deviceConsumer = deviceConsumer;
        // Ends any running search before starting a new one, as the start button does.
        if(mSearching){
            mSearch.close();
        }
        // Non-cache callbacks also feed the adapter when it exists, so a list left over from
        // startSearch is emptied first.
        if (mDeviceListAdapter != null) {
            mDeviceListAdapter.clear();
            mDeviceListAdapter.notifyDataSetChanged();
        }
        mSearch = new MultiDeviceSearch(context, getAllDeviceType(), new SearchCallback(deviceConsumer, false), rssiCallback);
    }

    private final MultiDeviceSearch.RssiCallback rssiCallback = new MultiDeviceSearch.RssiCallback() {
        @Override
        public void onRssiUpdate(int resultId, final int rssi) {
            // Without a dialog, such as in cache mode or consumer-only searches, RSSI readings are
            // dropped.
            if (mDeviceListAdapter == null) return;
            // Rows are matched by the search's resultID. The lookup, write and refresh run on the
            // UI thread, the same thread the adapter is changed on.
            ((Activity) context).runOnUiThread(() -> {
                for (final AntDevice device : mDeviceListAdapter.allDevices()) {
                    // There is no break, so every row with this resultID is updated and the list
                    // refreshes once for each match.
                    if (device.mDevice.resultID == resultId) {
                        device.rssi = rssi;
                        mDeviceListAdapter.notifyDataSetChanged();
                    }
                }
            });
        }
    };

    /**
     * Does nothing until a device of a supported type has been selected; after that it delegates
     * to that handler.
     */
    public void startRealtime(String token, Consumer<Update> updateConsumer, Set<DataTypes> dataTypes){
        if(deviceHandler != null){
            deviceHandler.startStream(token, updateConsumer, dataTypes);
        }
    }

    public void stopRealtime(){
        if(deviceHandler != null){
            deviceHandler.stopStream();
        }
    }

    public void disconnect(){
        // The handler is left in place after disconnecting, so later realtime calls still reach
        // it.
        if(deviceHandler != null){
            deviceHandler.disconnect();
        }
    }

}
