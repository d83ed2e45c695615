/*
 * Backs a ListView of found ANT+ devices: each row shows the device's display name (or a fallback
 * string) and its RSSI, and its connect button hands that row's AntDevice to the callback given at
 * construction. Devices are kept in insertion order. Callers add or clear entries and must call
 * notifyDataSetChanged themselves, since the adapter never does.
 */
package co.dalnorex.terrartandroid.antplus;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import co.dalnorex.terrartandroid.R;

import java.util.ArrayList;
import java.util.function.Consumer;

public class AntDeviceListAdapter extends BaseAdapter {
    private final LayoutInflater mInflater;
    private final ArrayList<AntDevice> mDevices = new ArrayList<>();
    private final Consumer<AntDevice> mSelectDeviceCallback;

    public AntDeviceListAdapter(LayoutInflater layoutInflater, Consumer<AntDevice> selectDeviceCallback) {
        this.mInflater = layoutInflater;
        this.mSelectDeviceCallback = selectDeviceCallback;
    }

    public void addDevice(AntDevice device) {
        if (!mDevices.contains(device)) { // if already in our list, don't add it again
            mDevices.add(device);
        }
    }

    public void clear() {
        mDevices.clear();
    }

    /**
     * Returns the live backing list, not a copy, so the RSSI callback can find an entry and update
     * its rssi in place.
     */
    public ArrayList<AntDevice> allDevices() {
        return mDevices;
    }

    @Override
    public int getCount() {
        return mDevices.size();
    }

    @Override
    public AntDevice getItem(int position) {
        return mDevices.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift whenever the list is cleared and refilled.
        return position;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        ViewHolder viewHolder;
        // General ListView optimization code.
        if (view == null) {
            view = mInflater.inflate(R.layout.list_ant_device, null);
            viewHolder = new ViewHolder();
            viewHolder.deviceRSSI = view.findViewById(R.id.device_rssi);
            viewHolder.deviceName = view.findViewById(R.id.ant_device_name);
            viewHolder.connectToDevice = view.findViewById(R.id.connectAntDevice);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }

        final AntDevice device = mDevices.get(position);
        // The listener is rebound on every bind because a recycled view still carries the previous
        // row's listener; it captures the device at this position.
        viewHolder.connectToDevice.setOnClickListener((viewHolderButton) -> {
            viewHolderButton.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#2A64F6")));
            mSelectDeviceCallback.accept(device);
        });
        final String deviceName = device.mDevice.getDeviceDisplayName();
        if (deviceName != null) {
            viewHolder.deviceName.setText(deviceName);
        } else {
            viewHolder.deviceName.setText(R.string.unknown_device);
        }
        // The fallback text is set first and replaced only when a reading exists, so a reused view
        // never keeps an earlier row's RSSI.
        viewHolder.deviceRSSI.setText(R.string.rssi_unknown);
        if (device.rssi != Integer.MIN_VALUE) {
            viewHolder.deviceRSSI.setText("RSSI: " + device.rssi);
        }
        return view;
    }

    static class ViewHolder {
        TextView deviceName;
        TextView deviceRSSI;
        Button connectToDevice;
    }
}
