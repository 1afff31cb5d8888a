package unnamed;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * GATT client of the vending machine's service: text is written to one characteristic and comes back as
 * notifications of another.
 */
public class LeGattClient {

    public static final UUID SERVICE_UUID = UUID.fromString("00005301-0000-0041-4c50-574953450000");
    public static final UUID WRITE_UUID = UUID.fromString("00005302-0000-0041-4c50-574953450000");
    public static final UUID NOTIFY_UUID = UUID.fromString("00005303-0000-0041-4c50-574953450000");
    public static final UUID CONFIG_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public final BtListener listener;
    public final Context context;
    public BluetoothGatt gatt;
    public BluetoothGattCharacteristic writeCharacteristic, notifyCharacteristic;

    public final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                listener.onGattEvent(0, 1);
            } else if (newState == BluetoothProfile.STATE_CONNECTED) {
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                close(false);
                listener.onGattEvent(2, 0);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            BluetoothGattService service = gatt.getService(SERVICE_UUID);
            if (status != BluetoothGatt.GATT_SUCCESS || service == null) {
                listener.onGattEvent(0, 2);
                return;
            }
            writeCharacteristic = service.getCharacteristic(WRITE_UUID);
            notifyCharacteristic = service.getCharacteristic(NOTIFY_UUID);
            listener.onGattEvent(4, 0);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                listener.onGattEvent(1, 0);
            } else {
                listener.onGattEvent(0, 2);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            listener.onWriteComplete();
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            listener.onDataReceived(new String(characteristic.getValue(), StandardCharsets.US_ASCII));
        }
    };

    public LeGattClient(BtListener listener, Context context) {
        this.listener = listener;
        this.context = context;
    }

    public void connect(String address) {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        gatt = manager.getAdapter().getRemoteDevice(address).connectGatt(context, false, gattCallback);
    }

    public void enableNotifications() {
        gatt.setCharacteristicNotification(notifyCharacteristic, true);
        BluetoothGattDescriptor descriptor = notifyCharacteristic.getDescriptor(CONFIG_DESCRIPTOR_UUID);
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        gatt.writeDescriptor(descriptor);
    }

    public void write(String chunk) {
        writeCharacteristic.setValue(chunk.getBytes(StandardCharsets.US_ASCII));
        gatt.writeCharacteristic(writeCharacteristic);
    }

    /**
     * With disconnect, the link is dropped and the disconnect callback closes the client and reports
     * event 2; without, the client is closed at once and nothing is reported.
     */
    public void close(boolean disconnect) {
        if (gatt == null) {
            return;
        }
        if (disconnect) {
            gatt.disconnect();
        } else {
            gatt.close();
            gatt = null;
        }
    }

    public boolean isRunning() {
        return gatt != null;
    }
}
