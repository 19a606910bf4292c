package unnamed;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** An open BLE link to a printer: writes data to its characteristic one acknowledged chunk at a time. */
public final class BleSession {
    /** How long to wait for the stack to take one chunk. */
    private static final long WRITE_TIMEOUT_SECONDS = 5L;

    private final BluetoothGatt gatt;
    private final BluetoothGattCharacteristic characteristic;
    private final AtomicInteger negotiatedChunk;
    private final BlockingQueue<Integer> writeResults = new LinkedBlockingQueue<>();
    private volatile boolean connected = true;

    public BleSession(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, AtomicInteger negotiatedChunk) {
        this.gatt = gatt;
        this.characteristic = characteristic;
        this.negotiatedChunk = negotiatedChunk;
    }

    public boolean isConnected() {
        return connected;
    }

    public void write(byte[] data, int chunkSize) throws InterruptedException {
        int size = Math.min(chunkSize, negotiatedChunk.get());
        for (int start = 0; start < data.length; start += size) {
            characteristic.setValue(Arrays.copyOfRange(data, start, Math.min(data.length, start + size)));
            if (!gatt.writeCharacteristic(characteristic)) {
                throw new IllegalStateException("BLE printer did not accept the write.");
            }
            Integer status = writeResults.poll(WRITE_TIMEOUT_SECONDS, TimeUnit.SECONDS);
            if (status == null) {
                throw new IllegalStateException("BLE printer write timed out.");
            }
            if (status != BluetoothGatt.GATT_SUCCESS) {
                throw new IllegalStateException("BLE printer write failed with status " + status + ".");
            }
        }
    }

    /** Called back when the stack has taken the last chunk written. */
    void onWriteFinished(int status) {
        writeResults.offer(status);
    }

    /** Called back when the link drops. */
    void markDisconnected() {
        connected = false;
    }

    public void close() {
        connected = false;
        gatt.disconnect();
        gatt.close();
    }
}
