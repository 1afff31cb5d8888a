/*
 * Relays each GATT event to the callback held in the callback field, or drops it when that field
 * is null. Because every method reads the field at call time, assigning a different callback
 * redirects all later events without changing whoever calls these methods.
 */
package unnamed;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

public class GattCallbackForwarder {

    /**
     * Null turns every dispatch method into a no-op; the field can be reassigned at any time.
     */
    public BluetoothGattCallback callback;

    /**
     * Arguments pass through unchanged; the only check is the null test on callback.
     */
    public void dispatchCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        if (callback != null) callback.onCharacteristicChanged(gatt, characteristic);
    }

    public void dispatchCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        if (callback != null) callback.onCharacteristicRead(gatt, characteristic, status);
    }

    public void dispatchCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        if (callback != null) callback.onCharacteristicWrite(gatt, characteristic, status);
    }

    public void dispatchConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        if (callback != null) callback.onConnectionStateChange(gatt, status, newState);
    }

    public void dispatchDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        if (callback != null) callback.onDescriptorRead(gatt, descriptor, status);
    }

    public void dispatchDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        if (callback != null) callback.onDescriptorWrite(gatt, descriptor, status);
    }

    public void dispatchReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
        if (callback != null) callback.onReadRemoteRssi(gatt, rssi, status);
    }

    public void dispatchReliableWriteCompleted(BluetoothGatt gatt, int status) {
        if (callback != null) callback.onReliableWriteCompleted(gatt, status);
    }

    public void dispatchServicesDiscovered(BluetoothGatt gatt, int status) {
        if (callback != null) callback.onServicesDiscovered(gatt, status);
    }

    /**
     * onMtuChanged exists on BluetoothGattCallback from API 21, which this annotation declares.
     */
    @TargetApi(21)
    public void dispatchMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        if (callback != null) callback.onMtuChanged(gatt, mtu, status);
    }


}
