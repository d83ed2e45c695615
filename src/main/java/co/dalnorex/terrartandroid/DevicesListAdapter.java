/*
 * Backs the device-picker list with BLE and ANT+ scan results, wrapping each in a Device, dropping
 * repeats, and drawing each row with a name, a type label and a connect button. Scan callbacks add
 * entries and then call notifyDataSetChanged; pressing a row's button hands its Device to the
 * consumer given at construction.
 */
package co.dalnorex.terrartandroid;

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

import co.dalnorex.terrartandroid.antplus.AntDevice;

import java.util.ArrayList;
import java.util.function.Consumer;

public class DevicesListAdapter extends BaseAdapter {
    private final LayoutInflater mInflater;
    /**
     * Entries keep insertion order, and the list position serves as both adapter position and item
     * id; allDevices returns this same list, so callers can change rows in place.
     */
    private ArrayList<Device> deviceList = new ArrayList<>();
    private final Consumer<Device> pressed;

    DevicesListAdapter(LayoutInflater inflater, Consumer<Device> pressed) {
        super();
        mInflater = inflater;
        this.pressed = pressed;
    }

    @SuppressLint("MissingPermission")
    public void addDevice(BluetoothDevice device) {
        // A BLE result is skipped when any entry already has its address as device id, so a second
        // advertisement from the same address adds nothing; BLE rows carry no ANT reference.
        if (this.deviceList.stream().filter(device_ ->
                device_.getDeviceId().equals(device.getAddress())
        ).count() == 0)
            this.deviceList.add(new Device(
                    device.getAddress(),
                    device.getName(),
                    "BLE",
                    null
            ));
    }

    public void addDevice(AntDevice device) {
        // ANT repeats are found by reference, so only the very same AntDevice instance counts as
        // already listed; the row id is the search result's resultID as text.
        if (this.deviceList.stream().filter(device_ ->
                device_.getAntDevice() != null && device_.getAntDevice() == device).count() == 0)
            this.deviceList.add(new Device(String.valueOf(device.mDevice.resultID), device.mDevice.getDeviceDisplayName(), "ANT", device));
    }

    public ArrayList<Device> allDevices() {

        return this.deviceList;
    }

    public void clear() {
        this.deviceList.clear();
    }

    public int getCount() {
        return deviceList.size();
    }

    @Override
    public Device getItem(int i) {
        return deviceList.get(i);
    }

    public long getItemId(int i) {
        return i;
    }

    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder viewHolder;
        if (view == null) {
            // Inflated with no parent; the holder kept in the tag lets recycled row views skip the
            // findViewById lookups.
            view = mInflater.inflate(R.layout.list_device_item, null);
            viewHolder = new ViewHolder();
            viewHolder.deviceType = view.findViewById(R.id.device_type);
            viewHolder.deviceName = view.findViewById(R.id.any_device_name);
            viewHolder.connectToDevice = view.findViewById(R.id.connectDevice);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }
        Device device = this.deviceList.get(i);

        // The listener is set again on every bind so a recycled row acts on the device now at this
        // position, not the one it first showed.
        viewHolder.connectToDevice.setOnClickListener(button -> {
            button.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#2A64F6")));
            pressed.accept(device);
        });

        final String deviceName = device.getDeviceName();
        // A null name falls back to the unknown-device string.
        if (deviceName != null)
            viewHolder.deviceName.setText(deviceName);
        else
            viewHolder.deviceName.setText(R.string.unknown_device);
        // BLE rows show their address with (BLE), ANT rows that hold a wrapped device show its
        // last RSSI, e.g. RSSI: -60 (ANT), and any other case shows the raw type.
        if (device.getDeviceType().equals("BLE"))
            viewHolder.deviceType.setText(String.format("%s (BLE)", device.getDeviceId()));
        else {
            if (device.getDeviceType().equals("ANT") && device.getAntDevice() != null) {
                viewHolder.deviceType.setText(String.format("RSSI: %s (ANT)", device.getAntDevice().rssi));
            } else {
                viewHolder.deviceType.setText(device.getDeviceType());
            }

        }
        return view;
    }
    static class ViewHolder {

        TextView deviceName;
        TextView deviceType;
        Button connectToDevice;


    }
}
