/*
 * Backs a list view of found devices and binds each row to a device name, an id and a connect
 * button. Scanned BluetoothDevice objects become Device entries, with duplicates skipped. A button
 * press tints the button and passes the row position to the pressed consumer, which can fetch the
 * entry with getLeDevice.
 */
package co.dalnorex.terrartandroid.bluetoothle;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import co.dalnorex.terrartandroid.Device;
import co.dalnorex.terrartandroid.R;

import java.util.ArrayList;
import java.util.function.Consumer;

public class LeDeviceListAdapter extends BaseAdapter {
    private final ArrayList<Device> mDevices;
    private final LayoutInflater mInflater;
    private final Consumer<Integer> pressed;

    public LeDeviceListAdapter(LayoutInflater inflater, Consumer<Integer> pressed) {
        super();
        this.pressed = pressed;
        this.mDevices = new ArrayList<>();
        this.mInflater = inflater;
    }


    @SuppressLint("MissingPermission")
    public void addDevice(BluetoothDevice device) {
        // Duplicates are found by comparing the scanned address with each stored device id, so a
        // repeated scan result adds nothing.
        if(mDevices.stream().filter(device_ -> device_.getDeviceId().equals(device.getAddress())).count() == 0) {
            // The address serves as the id, and the third field is the address with " (BLE)"
            // appended.
            mDevices.add(new Device(device.getAddress(),device.getName(),device.getAddress() + " (BLE)",null));
        }

    }

    public void addDevice(Device device) {

        // Duplicates here are judged by Device's equals, not by the address comparison used above.
        if (!mDevices.contains(device)) {
            mDevices.add(device);
        }
    }

    public Device getLeDevice(int position) {
        return mDevices.get(position);
    }

    public void clear() {
        mDevices.clear();
    }

    @Override
    public int getCount() {
        return mDevices.size();
    }

    @Override
    public Object getItem(int i) {
        return mDevices.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position serves as the id, so ids shift when the list is cleared and refilled.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder viewHolder;
        // Rows are inflated once and then reused, and the holder saves the view lookups.
        if (view == null) {
            view = mInflater.inflate(R.layout.listitem_device, null);
            viewHolder = new ViewHolder();
            viewHolder.deviceAddress = view.findViewById(R.id.device_address);
            viewHolder.deviceName = view.findViewById(R.id.device_name);
            viewHolder.connectToDevice = view.findViewById(R.id.connectBTDevice);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }

        Device device = mDevices.get(i);


        // The listener is set on each bind, so a reused row reports its current position rather
        // than the one it was created for.
        viewHolder.connectToDevice.setOnClickListener(button -> {
            button.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#2A64F6")));
            pressed.accept(i);
        });

        final String deviceName = device.getDeviceName();
        if (deviceName != null) {
            viewHolder.deviceName.setText(deviceName);
        } else {
            // A null name shows the unknown_device string instead.
            viewHolder.deviceName.setText(R.string.unknown_device);
        }
        viewHolder.deviceAddress.setText(device.getDeviceId());
        return view;
    }

    static class ViewHolder {
        TextView deviceName;
        TextView deviceAddress;
        Button connectToDevice;
    }
}
