/*
 * Names the two kinds of Bluetooth link: Low Energy and classic.
 */
package co.dalnorex.terrartandroid.bluetoothle;

public enum BluetoothType {
    BLUETOOTH_LOW_ENERGY,
    BLUETOOTH
}
