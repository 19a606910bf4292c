/*
 * Merges each LE scan result into a shared device map through
 * LocalPrinterPlugin.upsertDiscoveredDevice. It adds the advertised name and service UUIDs from
 * the scan record.
 */
package unnamed;

import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;

import com.dorlafen.simplelocal.LocalPrinterPlugin;

import java.util.Map;

/** Collects devices seen by the LE scan, with their advertised name and service UUIDs. */
public final class ScanCallback extends android.bluetooth.le.ScanCallback {
    private final Map<String, JsonResult> devices;

    public ScanCallback(Map<String, JsonResult> devices) {
        this.devices = devices;
    }

    @Override
    public void onScanResult(int callbackType, ScanResult result) {
        // The scan record can be null, in which case the name and the UUIDs are both passed as
        // null.
        ScanRecord record = result.getScanRecord();
        LocalPrinterPlugin.upsertDiscoveredDevice(devices, LocalPrinterPlugin.buildDeviceItem(result.getDevice(), false,
            record == null ? null : record.getDeviceName(), record == null ? null : record.getServiceUuids()));
    }
}
