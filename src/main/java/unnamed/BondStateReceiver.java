/*
 * Waits on one device's bonding result for a caller blocked on the shared latch. Broadcasts for
 * other addresses are ignored, and BOND_BONDING is remembered in seenBonding. The latch is
 * released on BOND_BONDED with bonded set to true, or on BOND_NONE after bonding was seen, which
 * leaves bonded false and so reads as a failure.
 */
package unnamed;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

/** Follows bond-state broadcasts for one device and releases the latch once bonding succeeds or fails. */
public final class BondStateReceiver extends BroadcastReceiver {
    private final String address;
    private final AtomicBoolean seenBonding;
    private final AtomicBoolean bonded;
    private final CountDownLatch latch;

    public BondStateReceiver(String address, AtomicBoolean seenBonding, AtomicBoolean bonded, CountDownLatch latch) {
        this.address = address;
        this.seenBonding = seenBonding;
        this.bonded = bonded;
        this.latch = latch;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        // Addresses are compared ignoring letter case.
        if (device == null || !address.equalsIgnoreCase(device.getAddress())) {
            return;
        }
        int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR);
        if (state == BluetoothDevice.BOND_BONDING) {
            seenBonding.set(true);
        } else if (state == BluetoothDevice.BOND_BONDED) {
            bonded.set(true);
            latch.countDown();
        } else if (state == BluetoothDevice.BOND_NONE && seenBonding.get()) {
            latch.countDown();
        }
    }
}
