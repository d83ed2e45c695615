/*
 * Holds a fixed table from readable names to UUID strings, filled once when the class loads, and
 * offers lookup in both directions. The connection manager uses lookup to pick the characteristics
 * to subscribe to and the config descriptor to write, and uses dataName to pick a branch for
 * incoming values.
 */
package co.dalnorex.terrartandroid.bluetoothle;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps readable names to 128-bit UUID strings in lowercase. Standard entries use the Bluetooth
 * base form 0000xxxx-0000-1000-8000-00805f9b34fb.
 */
public class GattAttributes {

    /**
     * Only the static block writes this map. All values are distinct, so at most one key matches a
     * UUID in dataName.
     */
    private static final HashMap<String, String> attributes = new HashMap<>();
    static {
        // dataName returns keys exactly as written, so HEART_RATE and XIAOMI_STEPS must match the
        // case labels in the connection manager's switch.
        attributes.put("Heart Rate Service", "0000180d-0000-1000-8000-00805f9b34fb");
        attributes.put("Generic Access", "00001800-0000-1000-8000-00805f9b34fb");
        attributes.put("Generic Attribute", "00001801-0000-1000-8000-00805f9b34fb");
        attributes.put("Battery", "0000180f-0000-1000-8000-00805f9b34fb");
        attributes.put("Device Information Service", "0000180a-0000-1000-8000-00805f9b34fb");
        attributes.put("Device Name", "00002a00-0000-1000-8000-00805f9b34fb");
        attributes.put("Appearance","00002a01-0000-1000-8000-00805f9b34fb");
        attributes.put("Peripheral Preferred Connection Parameter","00002a04-0000-1000-8000-00805f9b34fb");
        attributes.put("Central Address Resolution","00002aa6-0000-1000-8000-00805f9b34fb");
        attributes.put("Service Changed","00002a05-0000-1000-8000-00805f9b34fb");
        attributes.put("BODY_SENSOR_LOCATION","00002a38-0000-1000-8000-00805f9b34fb");
        attributes.put("HEART_RATE","00002a37-0000-1000-8000-00805f9b34fb");
        attributes.put("BATTERY_LEVEL","00002a19-0000-1000-8000-00805f9b34fb");
        // The XIAOMI entries do not follow the standard base form, so only their exact strings
        // match.
        attributes.put("XIAOMI_STEPS","00000007-0000-3512-2118-0009af100700");
        attributes.put("XIAOMI_ACTIVITY","00000005-0000-3512-2118-0009af100700");
        attributes.put("XIAOMI_ACTIVITY_METADATA","00000004-0000-3512-2118-0009af100700");
        // The connection manager passes this result to UUID.fromString, so this key must stay
        // present.
        attributes.put("Client Characteristic Config","00002902-0000-1000-8000-00805f9b34fb");
        attributes.put("Manufacturer Name String","00002a29-0000-1000-8000-00805f9b34fb");
        attributes.put("Serial Number String","00002a25-0000-1000-8000-00805f9b34fb");
        attributes.put("Hardware Version","00002a27-0000-1000-8000-00805f9b34fb");
        attributes.put("Firmware Revision","00002a26-0000-1000-8000-00805f9b34fb");
    }
    /**
     * Returns null for a name not in the table.
     */
    public static String lookup(String name){
        return attributes.get(name);
    }

    /**
     * Reverse lookup by linear scan with an exact string match. UUID.toString yields lowercase,
     * which matches the table. An unmatched uuid is returned unchanged.
     */
    public static String dataName(String uuid) {

        for(Map.Entry<String, String> set: attributes.entrySet()){
            // For example, 00002a37-0000-1000-8000-00805f9b34fb yields HEART_RATE, while the same
            // UUID in uppercase matches nothing and comes back unchanged.
            if(set.getValue().equals(uuid))
                return set.getKey();
        }

        return uuid;

    }
}
