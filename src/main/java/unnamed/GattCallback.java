/*
 * Drives one BLE printer connection from connect to a chosen characteristic and reports to a
 * caller waiting on a latch. On connect it either requests a larger MTU and schedules a fallback
 * service discovery, or discovers at once. onMtuChanged records the usable chunk size, and
 * onServicesDiscovered scores the characteristics outside the skipped services, storing the best
 * one or a failure message. The shared finished flag is flipped once, by discovery completing or
 * by a disconnect. It decides whether a later disconnect counts as a setup failure or as a drop of
 * the running BleSession, which also receives write acknowledgements.
 */
package unnamed;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import com.dorlafen.simplelocal.LocalPrinterPlugin;

import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Opens a BLE printer link: asks for a larger MTU when bigger chunks are wanted, discovers the services,
 * picks the printer characteristic to write to, and passes write results and disconnects to the session.
 */
public final class GattCallback extends BluetoothGattCallback {
    /** How long to wait for the MTU answer before discovering services anyway. */
    private static final long MTU_TIMEOUT_SECONDS = 3L;

    private final LocalPrinterPlugin plugin;
    /**
     * Shared with the caller. Whichever of this class's setup-ending paths flips it from false to
     * true is the one that counts down the latch.
     */
    private final AtomicBoolean finished;
    private final Runnable cancelTimeout;
    private final AtomicReference<String> failureMessage;
    private final CountDownLatch latch;
    private final AtomicReference<BleSession> sessionRef;
    private final int chunkSize;
    private final AtomicReference<ScheduledFuture<?>> timeoutRef;
    /**
     * Keeps the caller's starting value unless an MTU change succeeds. BleSession caps its chunk
     * size with it.
     */
    private final AtomicInteger negotiatedChunk;
    private final AtomicReference<BluetoothGattCharacteristic> selectedCharacteristic;

    public GattCallback(LocalPrinterPlugin plugin, AtomicBoolean finished, Runnable cancelTimeout,
        AtomicReference<String> failureMessage, CountDownLatch latch, AtomicReference<BleSession> sessionRef,
        int chunkSize, AtomicReference<ScheduledFuture<?>> timeoutRef, AtomicInteger negotiatedChunk,
        AtomicReference<BluetoothGattCharacteristic> selectedCharacteristic) {
        this.plugin = plugin;
        this.finished = finished;
        this.cancelTimeout = cancelTimeout;
        this.failureMessage = failureMessage;
        this.latch = latch;
        this.sessionRef = sessionRef;
        this.chunkSize = chunkSize;
        this.timeoutRef = timeoutRef;
        this.negotiatedChunk = negotiatedChunk;
        this.selectedCharacteristic = selectedCharacteristic;
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            // ATT takes 3 bytes of each packet, so chunks above 20 bytes need a larger MTU.
            if (chunkSize > 20 && gatt.requestMtu(chunkSize + 3)) {
                // Reached only when chunkSize is above 20 and the request went out, so chunkSize
                // 180 asks for MTU 183. If no answer comes within 3 seconds, the task discovers
                // services anyway. Its future is kept in timeoutRef, and onMtuChanged runs
                // cancelTimeout before discovering.
                timeoutRef.set(plugin.idleScheduler.schedule(() -> discoverServices(gatt),
                    MTU_TIMEOUT_SECONDS, TimeUnit.SECONDS));
            } else {
                // A chunkSize of 20 or less, or an MTU request the stack would not send, discovers
                // services without waiting.
                gatt.discoverServices();
            }
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            // Before setup ends, a disconnect is a failure reported through the latch. After that
            // it only marks the session, if one is stored, as disconnected.
            if (finished.compareAndSet(false, true)) {
                failureMessage.set("BLE printer disconnected before it was ready.");
                latch.countDown();
            } else {
                BleSession session = sessionRef.get();
                if (session != null) {
                    session.markDisconnected();
                }
            }
        }
    }

    @Override
    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        cancelTimeout.run();
        if (status == BluetoothGatt.GATT_SUCCESS) {
            // Example: an MTU of 185 gives 182-byte chunks, and any MTU below 23 still gives 20.
            // On failure the previous value stays and discovery still runs.
            negotiatedChunk.set(Math.max(20, mtu - 3));
        }
        discoverServices(gatt);
    }

    private void discoverServices(BluetoothGatt gatt) {
        // Both the MTU answer and the fallback task can reach here, and nothing is started once
        // setup has ended.
        if (!finished.get()) {
            gatt.discoverServices();
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        // Ends setup whatever the status, so a second discovery result, or one after a disconnect,
        // is ignored.
        if (!finished.compareAndSet(false, true)) {
            return;
        }
        BluetoothGattCharacteristic best = null;
        // Starting at 0 means only characteristics scoring above 0 can be chosen. On a tie, the
        // first one found is kept.
        int bestScore = 0;
        for (BluetoothGattService service : gatt.getServices()) {
            String serviceUuid = service.getUuid().toString().toLowerCase(Locale.US);
            // The UUID is lower-cased with Locale.US before the lookup, so the match does not
            // depend on the device locale.
            if (LocalPrinterPlugin.SKIP_BLE_SERVICES.contains(serviceUuid)) {
                continue;
            }
            for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                int score = LocalPrinterPlugin.scoreBleCharacteristic(serviceUuid, characteristic);
                if (score > bestScore) {
                    best = characteristic;
                    bestScore = score;
                }
            }
        }
        if (best == null) {
            failureMessage.set("No writable BLE characteristic found on this printer.");
        } else {
            selectedCharacteristic.set(best);
        }
        // The latch is released on both outcomes. The caller tells them apart by failureMessage or
        // selectedCharacteristic.
        latch.countDown();
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // Write results that arrive while no session is stored in sessionRef are dropped.
        BleSession session = sessionRef.get();
        if (session != null) {
            session.onWriteFinished(status);
        }
    }
}
