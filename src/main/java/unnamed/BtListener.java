/*
 * Callbacks a GATT client uses to report connection events with an error code, finished writes and
 * incoming data as text.
 */
package unnamed;

/**
 * What LeGattClient reports. Events: 1 ready (services found, notifications on), 2 disconnected,
 * 4 services found, notifications to enable. Errors: 1 connect failed, 2 service not found.
 */
public interface BtListener {

    void onGattEvent(int event, int error);

    void onWriteComplete();

    void onDataReceived(String data);
}
