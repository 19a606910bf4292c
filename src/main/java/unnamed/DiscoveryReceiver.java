/*
 * Feeds classic Bluetooth discovery broadcasts into a device map shared with the caller. Found and
 * name-changed broadcasts each build a device item and merge it through
 * LocalPrinterPlugin.upsertDiscoveredDevice. The discovery-finished broadcast counts down the
 * latch the caller waits on.
 */
package unnamed;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dorlafen.simplelocal.LocalPrinterPlugin;

import java.util.Map;
import java.util.concurrent.CountDownLatch;

/** Collects devices found by classic discovery and releases the latch when discovery finishes. */
public final class DiscoveryReceiver extends BroadcastReceiver {
    private final Map<String, JsonResult> devices;
    private final CountDownLatch latch;

    public DiscoveryReceiver(Map<String, JsonResult> devices, CountDownLatch latch) {
        this.devices = devices;
        this.latch = latch;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (BluetoothDevice.ACTION_FOUND.equals(action) || BluetoothDevice.ACTION_NAME_CHANGED.equals(action)) {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            if (device != null) {
                // Name changes go through the same upsert as finds, carrying the broadcast's
                // EXTRA_NAME. They pass null where ScanCallback passes advertised service UUIDs.
                LocalPrinterPlugin.upsertDiscoveredDevice(devices, LocalPrinterPlugin.buildDeviceItem(device, false,
                    intent.getStringExtra(BluetoothDevice.EXTRA_NAME), null));
            }
        } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
            latch.countDown();
        }
    }
}
