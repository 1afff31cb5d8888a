/*
 * Builds a GattClient from three providers: each get call asks the params, BluetoothGatt and
 * observer providers again and constructs a new client, so whether values repeat depends on those
 * providers. create is a static shorthand for the constructor.
 */
package unnamed;

import android.bluetooth.BluetoothGatt;

public final class GattClientFactory implements Provider{

    public final Provider<GattParams> paramsProvider;
    public final Provider<BluetoothGatt> bluetoothGattProvider;
    public final Provider<GattObserver> observerProvider;

    public GattClientFactory(Provider<GattParams> paramsProvider, Provider<BluetoothGatt> bluetoothGattProvider, Provider<GattObserver> observerProvider) {
        this.paramsProvider = paramsProvider;
        this.bluetoothGattProvider = bluetoothGattProvider;
        this.observerProvider = observerProvider;
    }

    @Override
    public GattClient get() {
        return new GattClient(this.paramsProvider.get(), this.bluetoothGattProvider.get(), this.observerProvider.get());
    }

    public static GattClientFactory create(Provider<GattParams> paramsProvider, Provider<BluetoothGatt> bluetoothGattProvider, Provider<GattObserver> observerProvider) {
        return new GattClientFactory(paramsProvider, bluetoothGattProvider, observerProvider);
    }
}
