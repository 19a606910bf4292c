/*
 * Connects a web page to Android Bluetooth and Wi-Fi hardware. It finds, pairs and links Bluetooth
 * devices, sends ESC/POS bytes to receipt printers over classic SPP, BLE GATT or raw TCP, opens
 * the system print screen for the current page, and turns lines from a serial barcode scanner into
 * events. Every plugin method first passes a URL check on the bridge's executor. Most then
 * validate arguments and queue blocking work on one single-thread executor, so pairs, connects,
 * scans and prints run one at a time in submission order. The printer link (socket or BLE session,
 * address, name, protocol and idle timer) is shared under printerLinkLock, kept open between jobs
 * and closed once it sits idle. Scanner reads block on a separate executor, and a denied
 * permission leads to a callback that sends the call back into the method that asked.
 */
package com.dorlafen.simplelocal;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothSocket;
import android.bluetooth.le.BluetoothLeScanner;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelUuid;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.provider.Settings;
import android.util.Base64;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import unnamed.PluginInfo;
import unnamed.ScanCallback;
import unnamed.GattCallback;
import unnamed.BleSession;
import unnamed.PluginBase;
import unnamed.PluginCall;
import unnamed.DeviceList;
import unnamed.JsonResult;
import unnamed.PluginMethod;
import unnamed.ReceiverCompat;
import unnamed.PermissionSpec;
import unnamed.MessageLog;
import unnamed.BondStateReceiver;
import unnamed.ActivityCallback;
import unnamed.DiscoveryReceiver;

/**
 * Bridges the web layer to Bluetooth and Wi-Fi ESC/POS receipt printers and to
 * Bluetooth SPP barcode scanners.
 */
@PluginInfo(
    name = "LocalPrinter",
    permissions = {
        @PermissionSpec(
        alias = "bluetooth",
        strings = { Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN }
    ),
    @PermissionSpec( alias = "bluetoothLegacy", strings = { Manifest.permission.ACCESS_FINE_LOCATION } )}
)
public class LocalPrinterPlugin extends PluginBase
{

    // UUID used for the secure and insecure RFCOMM attempts in openRfcommSocket; the per-UUID loop
    // there skips it so it is not tried a third time.
    private static final UUID SERIAL_PORT_PROFILE = UUID.fromString( "" );

    /**
     * Limits for bonding, payload size and idle link time.
     */
    private static final int BOND_WAIT_SECONDS = 25;
    // 512 * 1024 = 524288 bytes, the largest decoded payload printRaw accepts; printText is
    // bounded separately by MAX_TEXT_CHARS.
    private static final int MAX_RAW_BYTES = 512 * 1024;
    /** Idle time after which the printer link is closed. */
    private static final long PRINTER_IDLE_DISCONNECT_SECONDS = 120L;

    /**
     * GATT services skipped when looking for a printer characteristic.
     */
    public static final Set<String> SKIP_BLE_SERVICES = Collections.unmodifiableSet( new HashSet<>( Arrays.asList(
        "",
        "",
        "",
        ""
    ) ) );

    // Membership is tested against UUID strings lowercased with Locale.US, so any entry added here
    // must be lowercase or it will never match in scoreBleCharacteristic or
    // hasKnownBlePrinterUuid.
    private static final Set<String> KNOWN_BLE_PRINTER_SERVICES = Collections.unmodifiableSet( new HashSet<>( Arrays.asList(
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        ""
    ) ) );

    // Advertised service UUIDs found in this set are skipped by the per-UUID RFCOMM loop; entries
    // are compared with the lowercased UUID text, so keep them lowercase.
    private static final Set<String> NON_SERIAL_CLASSIC_UUIDS = Collections.unmodifiableSet( new HashSet<>( Arrays.asList(
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        ""
    ) ) );

    /** SPP socket of the connected barcode scanner. */
    private volatile BluetoothSocket activeScannerSocket = null;
    // Cleared by disconnectScannerInternal; the read loop checks it together with socket identity
    // before each line, so clearing it ends the loop at the next line boundary or when the closed
    // socket makes the read fail.
    private volatile boolean scannerListening = false;

    /**
     * Persistent printer link, kept open between jobs until it idles out.
     */
    private final Object printerLinkLock = new Object();
    // All six link fields below are read and written only while holding printerLinkLock.
    // connectDirectLinkInternal stores a socket or a session, not both, and activePrinterProtocol
    // records which one is live.
    private BluetoothSocket activePrinterSocket = null;
    private BleSession activeBleSession = null;
    // Compared case-insensitively in isActiveLinkHealthyLocked, so a stored address matches a
    // request in either case.
    private String activePrinterAddress = "";
    private String activePrinterName = "";
    private String activePrinterProtocol = "";
    // Pending task that closes the link after PRINTER_IDLE_DISCONNECT_SECONDS; replaced on every
    // reuse or write and cancelled on disconnect.
    private ScheduledFuture<?> idleDisconnectFuture = null;

    // Single thread, so pair, connect, disconnect, scan and print jobs queue behind each other; a
    // scan holding the thread for up to six seconds delays a print submitted after it.
    private final ExecutorService workers = Executors.newSingleThreadExecutor();
    // Kept apart from workers because the scanner read loop blocks for as long as the scanner
    // stays connected; with one thread, a new scanner body starts only after the old loop has
    // exited.
    private final ExecutorService scannerWorkers = Executors.newSingleThreadExecutor();
    // Runs only the idle-disconnect tasks scheduled by resetPrinterIdleTimer.
    public final ScheduledExecutorService idleScheduler = Executors.newSingleThreadScheduledExecutor();

    /**
     * Cancels the pending future held in the reference, if any.
     */
    private static void cancelScheduledFuture(AtomicReference<ScheduledFuture<?>> ref) {
        // getAndSet(null) takes the future out before cancelling, so two callers racing here
        // cancel it at most once; cancel(false) lets a task that has already started finish.
        ScheduledFuture<?> future = ref.getAndSet(null);
        if (future != null) {
            future.cancel(false);
        }
    }

    @Override
    public void handleOnDestroy() {
        // Links are closed before the executors shut down. shutdownNow then interrupts whatever is
        // still running, such as a scan wait or a paced write, and discards queued jobs without
        // resolving their calls.
        disconnectScannerInternal();
        disconnectPrinterLinkInternal();
        workers.shutdownNow();
        scannerWorkers.shutdownNow();
        idleScheduler.shutdownNow();
        super.handleOnDestroy();
    }

    @PluginMethod
    public void getBluetoothPrinterStatus(PluginCall call) {
        trusted(call, () -> getBluetoothPrinterStatusImpl(call));
    }

    @PluginMethod
    public void openBluetoothSettings(PluginCall call) {
        trusted(call, () -> openBluetoothSettingsImpl(call));
    }

    @PluginMethod
    public void listPairedBluetoothDevices(PluginCall call) {
        trusted(call, () -> listPairedBluetoothDevicesImpl(call));
    }

    @PluginMethod
    public void scanBluetoothDevices(PluginCall call) {
        trusted(call, () -> scanBluetoothDevicesImpl(call, false));
    }

    @PluginMethod
    public void pairBluetoothDevice(PluginCall call) {
        trusted(call, () -> pairBluetoothDeviceImpl(call));
    }

    @PluginMethod
    public void connectBluetoothPrinter(PluginCall call) {
        trusted(call, () -> connectBluetoothPrinterImpl(call));
    }

    @PluginMethod
    public void disconnectBluetoothPrinter(PluginCall call) {
        // Disconnect is queued on workers, not run directly, so it waits for any connect or print
        // already in progress instead of closing the socket in the middle of a write.
        trusted(call, () -> workers.execute(() -> disconnectBluetoothPrinterImpl(call)));
    }

    @PluginMethod
    public void connectBluetoothScanner(PluginCall call) {
        trusted(call, () -> connectBluetoothScannerImpl(call));
    }

    @PluginMethod
    public void disconnectBluetoothScanner(PluginCall call) {
        trusted(call, () -> disconnectBluetoothScannerImpl(call));
    }

    @PluginMethod
    public void printRaw(PluginCall call) {
        trusted(call, () -> printRawImpl(call));
    }

    @PluginMethod
    public void printText(PluginCall call) {
        trusted(call, () -> printTextImpl(call));
    }

    @PluginMethod
    public void printCurrentReceipt(PluginCall call) {
        trusted(call, () -> printCurrentReceiptImpl(call));
    }

    // Every plugin method goes through here. The URL check and the action run inside the bridge's
    // execute, and most actions then hand their slow work to workers or scannerWorkers.
    private void trusted( PluginCall call, Runnable action )
    {
        getBridge().execute( () -> runIfTrusted( action, call ) );
    }

    private void runIfTrusted( Runnable action, PluginCall call )
    {
        try
        {
            // A missing page URL or a parse problem throws, falls into the empty catch, and ends
            // in the rejection below.
            Uri uri = Uri.parse( getBridge().webView.getUrl() );

            if ( "https".equals( uri.getScheme() ) && "localhost".equals( uri.getHost() ) && uri.getUserInfo() == null
                 && ( uri.getPort() == -1 || uri.getPort() == 443 ) )
            {
                action.run();
                return;
            }
        }
        catch ( Exception ignored )
        {
        }

        // Reached both when the check fails and when it throws, so the call is always settled.
        call.reject( "Hardware requests must come from BrightTill.", null, null );
    }

    // When permission is missing, ensureBluetoothPermission has already started a request whose
    // callback re-enters this method, so returning without settling the call is intended.
    private void pairBluetoothDeviceImpl(PluginCall call) {
        if (!ensureBluetoothPermission(call, false)) {
            return;
        }

        {
            String address = normalizeBtAddress(call.getString("address", ""));
            if (address.isEmpty()) {
                call.reject("Select a valid Bluetooth device address to pair.", null, null);
                return;
            }
            // Defaults to true, which sends the work through ensureBondedAndWait and can hold the
            // worker thread for up to BOND_WAIT_SECONDS.
            boolean waitForBond = call.getBoolean("waitForBond", true);

            workers.execute(() -> pairBluetoothDeviceBody(call, address, waitForBond));
        }
    }

    // pairingStarted stays true when the device is already bonded or when the waiting path runs;
    // only the no-wait path reports createBond's own return value. For an already bonded device
    // the result is bonded=true, pairingStarted=true.
    private void pairBluetoothDeviceBody(PluginCall call, String address, boolean waitForBond) {
        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

            if (adapter == null || !adapter.isEnabled()) {
                call.reject("Turn on Bluetooth first.", null, null);
                return;
            }

            BluetoothDevice device = adapter.getRemoteDevice(address);
            boolean bonded = device.getBondState() == BluetoothDevice.BOND_BONDED;
            boolean pairingStarted = true;

            if (!bonded) {
                if (waitForBond) {
                    bonded = ensureBondedAndWait(adapter, device);
                } else {
                    pairingStarted = device.createBond();
                    // Read right after createBond returns, so this is the state at that instant,
                    // not the outcome of the pairing it may have just started.
                    bonded = device.getBondState() == BluetoothDevice.BOND_BONDED;
                }
            }

            JsonResult ret = new JsonResult();
            ret.putBoolean("bonded", bonded);
            ret.putBoolean("pairingStarted", pairingStarted);
            ret.putString("name", device.getName() == null ? "Bluetooth device" : device.getName());
            ret.putString("address", device.getAddress());
            ret.putBoolean("isPrinter", looksLikePrinter(device));
            ret.putString("deviceType", deviceTypeLabel(device));
            call.resolve(ret);
        } catch (Exception exception) {
            call.reject("Could not pair with this Bluetooth device.", null, exception);
        }
    }

    private void connectBluetoothPrinterImpl(PluginCall call) {
        if (!ensureBluetoothPermission(call, false)) {
            return;
        }

        {
            String address = normalizeBtAddress(call.getString("address", ""));
            if (address.isEmpty()) {
                call.reject("Select a valid Bluetooth printer first.", null, null);
                return;
            }
            String protoPref = call.getString("protocol", "auto");
            String normalizedProto = protoPref == null ? "auto" : protoPref.trim().toLowerCase(Locale.US);
            // Clamps the BLE write chunk to 20..240 bytes: 10 becomes 20, 500 becomes 240 and 180
            // stays 180. The same clamp is used in printRaw and printText.
            int chunkSize = Math.max(20, Math.min(240, call.getInt("bleChunkBytes", 20)));
            boolean autoPair = call.getBoolean("autoPair", true);

            workers.execute(() -> {
                try {
                    JsonResult result = connectDirectLinkInternal(address, normalizedProto, chunkSize, autoPair);
                    call.resolve(result);
                } catch (Exception exception) {
                    // sanitizeErrorDetail adds " (detail)" or nothing, so the sentence reads
                    // correctly either way.
                    call.reject("Could not directly link to this Bluetooth printer. Confirm it is powered on and nearby"
                        + sanitizeErrorDetail(exception.getMessage()), null, exception);
                }
            });
        }
    }

    // Returns the existing link when it already matches, otherwise closes it, chooses a transport
    // order, opens the link and publishes it under the lock. With auto, an LE-only device goes
    // straight to BLE. An unbonded dual-mode device tries BLE first, then bonds and tries SPP.
    // Every other case tries SPP first and falls back to BLE unless the request was classic.
    private JsonResult connectDirectLinkInternal(String address, String normalizedProto, int chunkSize, boolean autoPair) throws IOException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            MessageLog.fail("This Android device does not have Bluetooth.");
            return null;
        }
        if (!adapter.isEnabled()) {
            MessageLog.fail("Turn on Bluetooth on your phone first.");
            return null;
        }

        try {
            // An ongoing classic discovery slows RFCOMM and GATT connects, so it is stopped before
            // connecting; failures are ignored because the connect attempt still follows.
            if (adapter.isDiscovering()) {
                adapter.cancelDiscovery();
            }
        } catch (Exception ignored) {
        }

        BluetoothDevice device = adapter.getRemoteDevice(address);
        // If getType throws, the type stays unknown, which makes auto take the SPP-first branch.
        int devType = BluetoothDevice.DEVICE_TYPE_UNKNOWN;
        try {
            devType = device.getType();
        } catch (Exception ignored) {
        }

        boolean bonded = false;
        try {
            bonded = device.getBondState() == BluetoothDevice.BOND_BONDED;
        } catch (Exception ignored) {
        }

        // Reusing a healthy link also restarts its idle timer and reports the protocol already
        // stored, not the one requested (which may be auto).
        synchronized (printerLinkLock) {
            if (isActiveLinkHealthyLocked(address, normalizedProto)) {
                resetPrinterIdleTimer();
                return buildConnectedResult(device, activePrinterProtocol, bonded);
            }
        }
        // Runs outside the lock because it closes sockets. Any earlier link, even to a different
        // printer, is dropped, so at most one printer link exists at a time.
        disconnectPrinterLinkInternal();

        // The requested protocol equal to the BLE label forces BLE, as does auto on an LE-only
        // device. bleFirst covers auto on a dual device that is not bonded yet. For example, auto
        // + dual + unbonded tries BLE first, while auto + dual + bonded tries SPP first.
        boolean forceBle = "".equals(normalizedProto)
            || ("auto".equals(normalizedProto) && devType == BluetoothDevice.DEVICE_TYPE_LE);
        boolean bleFirst = !forceBle && ("auto".equals(normalizedProto)
            && devType == BluetoothDevice.DEVICE_TYPE_DUAL && !bonded);

        BluetoothSocket socket = null;
        BleSession bleSession = null;
        String activeProtocol;

        if (forceBle) {
            bleSession = openBleGattSession(device, chunkSize);
            activeProtocol = "";
        } else if (bleFirst) {
            // Kept so that, if SPP also fails, both causes appear in one message.
            Exception bleException = null;
            try {
                bleSession = openBleGattSession(device, chunkSize);
                activeProtocol = "";
            } catch (Exception exception) {
                bleException = exception;
                activeProtocol = null;
            }

            if (bleSession == null) {
                // Bonding is attempted only before the SPP fallback and only when autoPair is on;
                // BLE GATT was tried without bonding.
                if (autoPair && !bonded) {
                    bonded = ensureBondedAndWait(adapter, device);
                }
                try {
                    socket = openRfcommSocket(adapter, device);
                    activeProtocol = "classic";
                } catch (Exception sppException) {
                    // Both failures go into one IllegalStateException, and the SPP exception is
                    // kept as the cause.
                    throw new IllegalStateException("" + bleException.getMessage()
                        + " | Classic SPP: " + sppException.getMessage(), sppException);
                }
            }
        } else {
            if (autoPair && !bonded && !"".equals(normalizedProto)) {
                bonded = ensureBondedAndWait(adapter, device);
            }
            try {
                socket = openRfcommSocket(adapter, device);
                activeProtocol = "classic";
            } catch (Exception sppException) {
                // An explicit classic request fails with the SPP error alone and never falls back
                // to BLE.
                if ("classic".equals(normalizedProto)) {
                    throw sppException;
                }
                try {
                    bleSession = openBleGattSession(device, chunkSize);
                    activeProtocol = "";
                } catch (Exception bleException) {
                    throw new IllegalStateException("Classic SPP: " + sppException.getMessage()
                        + "" + bleException.getMessage(), sppException);
                }
            }
        }

        // Falls back to the address when the device name is missing, blank or unreadable.
        String printerName = address;
        try {
            if (device.getName() != null && !device.getName().trim().isEmpty()) {
                printerName = device.getName().trim();
            }
        } catch (Exception ignored) {
        }

        // All link fields are published in one locked block, so status and write calls see either
        // the old link or the complete new one.
        synchronized (printerLinkLock) {
            activePrinterSocket = socket;
            activeBleSession = bleSession;
            activePrinterAddress = device.getAddress();
            activePrinterName = printerName;
            activePrinterProtocol = activeProtocol;
        }
        // Must follow publication, because resetPrinterIdleTimer only schedules when a socket or
        // session is stored.
        resetPrinterIdleTimer();

        // Bond state is read again because ensureBondedAndWait or the connect itself may have
        // changed it since the first read.
        try {
            bonded = device.getBondState() == BluetoothDevice.BOND_BONDED;
        } catch (Exception ignored) {
        }
        return buildConnectedResult(device, activeProtocol, bonded);
    }

    // The name falls back to the address when the device name is null, blank or unreadable, the
    // same rule connectDirectLinkInternal uses for activePrinterName.
    private static JsonResult buildConnectedResult(BluetoothDevice device, String protocol, boolean bonded) {
        JsonResult ret = new JsonResult();
        String name = null;
        try {
            name = device.getName();
        } catch (Exception ignored) {
        }
        ret.putBoolean("connected", true);
        ret.putString("address", device.getAddress());
        ret.putString("name", name == null || name.trim().isEmpty() ? device.getAddress() : name.trim());
        ret.putString("protocol", protocol);
        ret.putBoolean("bonded", bonded);
        ret.putBoolean("isPrinter", looksLikePrinter(device));
        ret.putString("deviceType", deviceTypeLabel(device));
        return ret;
    }

    // The caller must hold printerLinkLock. The address must match ignoring case. A classic or BLE
    // request needs a link of that same kind, while auto accepts either. The stored socket or
    // session must then report connected. Passing does not guarantee a write will succeed, which
    // is why printBluetoothRaw retries once on a reused link.
    private boolean isActiveLinkHealthyLocked(String address, String normalizedProto) {
        if (address == null || !address.equalsIgnoreCase(activePrinterAddress)) {
            return false;
        }

        if ("classic".equals(normalizedProto) && !"classic".equals(activePrinterProtocol)) {
            return false;
        }

        if ("".equals(normalizedProto) && !"".equals(activePrinterProtocol)) {
            return false;
        }

        // An empty or unrecognised stored protocol falls through both checks and counts as not
        // healthy.
        if ("classic".equals(activePrinterProtocol)) {
            return activePrinterSocket != null && activePrinterSocket.isConnected();
        }

        if ("".equals(activePrinterProtocol)) {
            return activeBleSession != null && activeBleSession.isConnected();
        }

        return false;
    }

    // Resolves disconnected=true whether or not a link existed, because
    // disconnectPrinterLinkInternal does nothing when both handles are already null.
    private void disconnectBluetoothPrinterImpl(PluginCall call) {
        disconnectPrinterLinkInternal();
        JsonResult ret = new JsonResult();
        ret.putBoolean("disconnected", true);
        call.resolve(ret);
    }

    // Reports adapter state, permissions and current link state without touching the hardware
    // link.
    private void getBluetoothPrinterStatusImpl(PluginCall call) {
        JsonResult ret = new JsonResult();
        boolean bluetoothSupported = false;
        boolean bluetoothEnabled = false;
        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            bluetoothSupported = adapter != null;
            bluetoothEnabled = adapter != null && adapter.isEnabled();
        } catch (Exception ignored) {
        }

        int apiLevel = Build.VERSION.SDK_INT;
        // Before API 31 there is no runtime connect permission, so hasPermission is true there.
        // The scan flag checks fine location instead, which older versions need for discovery.
        boolean hasPermission = apiLevel < Build.VERSION_CODES.S
            || getContext().checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED;
        boolean hasScanPermission = apiLevel >= Build.VERSION_CODES.S
            ? getContext().checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED
            : getContext().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;

        boolean connected;
        String address = "";
        String protocol = "";
        String name = "";
        synchronized (printerLinkLock) {
            if ("classic".equals(activePrinterProtocol) && activePrinterSocket != null && activePrinterSocket.isConnected()) {
                connected = true;
            } else if ("".equals(activePrinterProtocol) && activeBleSession != null && activeBleSession.isConnected()) {
                connected = true;
            } else {
                connected = false;
            }

            // Address, name and protocol are copied only for a live link, so a stale stored link
            // is reported with empty strings.
            if (connected) {
                address = activePrinterAddress;
                protocol = activePrinterProtocol;
                name = activePrinterName;
            }
        }

        ret.putBoolean("bluetoothSupported", bluetoothSupported);
        ret.putBoolean("bluetoothEnabled", bluetoothEnabled);
        ret.putBoolean("hasPermission", hasPermission);
        ret.putBoolean("hasScanPermission", hasScanPermission);
        ret.putBoolean("connected", connected);
        ret.putString("address", address);
        ret.putString("name", name);
        ret.putString("protocol", protocol);
        ret.putInt("apiLevel", apiLevel);
        call.resolve(ret);
    }

    private void openBluetoothSettingsImpl(PluginCall call) {
        try {
            Intent intent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
            // The intent is started from the plugin context, which may not be an activity, so it
            // needs NEW_TASK to start.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intent);
            JsonResult ret = new JsonResult();
            ret.putBoolean("opened", true);
            call.resolve(ret);
        } catch (Exception exception) {
            call.reject("Could not open Android Bluetooth settings.", null, exception);
        }
    }

    private void printCurrentReceiptImpl(PluginCall call) {
        String jobName = call.getString("jobName", "BrightTill receipt");
        try {
            WebView webView = getBridge().webView;
            PrintManager printManager = (PrintManager) getContext().getSystemService(Context.PRINT_SERVICE);
            if (webView == null || printManager == null) {
                throw new IllegalStateException("Android print service is unavailable.");
            }
            // The current WebView page is handed to the system print framework with default
            // attributes. The call resolves once the print UI is requested, not when anything is
            // printed.
            printManager.print(jobName, webView.createPrintDocumentAdapter(jobName), new PrintAttributes.Builder().build());
            JsonResult ret = new JsonResult();
            ret.putBoolean("opened", true);
            call.resolve(ret);
        } catch (Exception exception) {
            call.reject("Could not open Android\u2019s system print screen. Check that a print service is enabled in Settings.",
                null, exception);
        }
    }

    // Lists bonded devices only, with no discovery; items are merged by address and sorted the
    // same way as scan results.
    private void listPairedBluetoothDevicesImpl(PluginCall call) {
        if (!ensureBluetoothPermission(call, false)) {
            return;
        }

        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter == null) {
                call.reject("This Android device does not have Bluetooth.", null, null);
                return;
            }
            if (!adapter.isEnabled()) {
                call.reject("Turn on Bluetooth on your phone first.", null, null);
                return;
            }

            Set<BluetoothDevice> bondedDevices = adapter.getBondedDevices();
            // Keyed by address so a device seen twice is merged, not duplicated; the plain map is
            // locked by upsertDiscoveredDevice on its own monitor.
            LinkedHashMap<String, JsonResult> devices = new LinkedHashMap<>();
            if (bondedDevices != null) {
                for (BluetoothDevice device : bondedDevices) {
                    if (device != null && device.getAddress() != null) {
                        upsertDiscoveredDevice(devices, buildDeviceItem(device, true));
                    }
                }
            }

            JsonResult ret = new JsonResult();
            ret.putArray("devices", sortDevices(devices));
            call.resolve(ret);
        } catch (SecurityException exception) {
            call.reject("Allow Nearby Devices / Bluetooth access to list printers paired with this phone.", null, exception);
        } catch (Exception exception) {
            call.reject("Could not read paired Bluetooth devices.", null, exception);
        }
    }

    // Before API 31, discovery also needs fine location. Without it, a legacy request is made, and
    // its callback re-enters with locationPermissionMissing=true if still denied, which returns
    // bonded devices without scanning.
    private void scanBluetoothDevicesImpl(PluginCall call, boolean locationPermissionMissing) {
        if (!ensureBluetoothPermission(call, true)) {
            return;
        }

        // The flag check stops a request loop: once the callback reports the location permission
        // as still missing, this branch is skipped and the reduced result is returned.
        if (!locationPermissionMissing && Build.VERSION.SDK_INT < Build.VERSION_CODES.S
            && getContext().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestPermissionForAlias("bluetoothLegacy", call, "bluetoothLegacyPermissionCallback");
            return;
        }

        workers.execute(() -> scanBluetoothDevicesBody(call, locationPermissionMissing));
    }

    // Collects bonded devices first, then runs classic discovery and an LE scan that add to the
    // same map, waits, stops both, and resolves the sorted list.
    private void scanBluetoothDevicesBody(PluginCall call, boolean locationPermissionMissing) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            call.reject("This Android device does not have Bluetooth.", null, null);
            return;
        }
        if (!adapter.isEnabled()) {
            call.reject("Turn on Bluetooth on your phone first, then scan again.", null, null);
            return;
        }

        // Synchronised because the discovery receiver and LE scan callback may add entries from
        // other threads while this thread waits. Iterating it in sortDevices must be done while
        // holding its lock, which is why those calls sit in synchronized(devices).
        Map<String, JsonResult> devices = Collections.synchronizedMap(new LinkedHashMap<>());
        try {
            Set<BluetoothDevice> bondedDevices = adapter.getBondedDevices();
            if (bondedDevices != null) {
                for (BluetoothDevice device : bondedDevices) {
                    if (device != null && device.getAddress() != null) {
                        upsertDiscoveredDevice(devices, buildDeviceItem(device, true));
                    }
                }
            }
        } catch (SecurityException exception) {
            call.reject("Allow Nearby Devices / Bluetooth permission to scan for printers.", null, exception);
            return;
        }

        if (locationPermissionMissing) {
            JsonResult ret = new JsonResult();
            synchronized (devices) {
                ret.putArray("devices", sortDevices(devices));
            }
            ret.putBoolean("locationPermissionMissing", true);
            call.resolve(ret);
            return;
        }

        // The wait below ends when this latch is counted down or after six seconds, whichever
        // comes first; the latch is shared with DiscoveryReceiver.
        CountDownLatch latch = new CountDownLatch(1);
        DiscoveryReceiver receiver = new DiscoveryReceiver(devices, latch);
        boolean receiverRegistered = false;
        boolean leScanStarted = false;
        BluetoothLeScanner leScanner = null;
        ScanCallback leCallback = null;

        // Besides SecurityException, any other failure, including an interrupted wait, is
        // swallowed so that the devices gathered so far are still returned.
        try {
            if (adapter.isDiscovering()) {
                adapter.cancelDiscovery();
            }
            IntentFilter filter = new IntentFilter();
            filter.addAction(BluetoothDevice.ACTION_FOUND);
            filter.addAction(BluetoothDevice.ACTION_NAME_CHANGED);
            filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
            registerExportedReceiver(receiver, filter);
            receiverRegistered = true;

            // Run an LE scan alongside classic discovery when a scanner is available.
            try {
                leScanner = adapter.getBluetoothLeScanner();
                if (leScanner != null) {
                    leCallback = new ScanCallback(devices);
                    leScanner.startScan(leCallback);
                    leScanStarted = true;
                }
            } catch (Exception ignored) {
            }

            // If classic discovery will not start but an LE scan is running, a fixed 4.5-second
            // sleep gives it time. If neither started, there is no wait and only bonded devices
            // come back.
            if (adapter.startDiscovery()) {
                latch.await(6L, TimeUnit.SECONDS);
            } else if (leScanStarted) {
                Thread.sleep(4500L);
            }
        } catch (SecurityException exception) {
            call.reject("Allow Nearby Devices / Bluetooth scan permission to find nearby printers.", null, exception);
            return;
        } catch (Exception ignored) {
        } finally {
            // Runs on every exit, including the permission rejection. Discovery and the LE scan
            // stop and the receiver is unregistered before the map is read, so no new callback
            // adds to it afterwards.
            try {
                if (adapter.isDiscovering()) {
                    adapter.cancelDiscovery();
                }
            } catch (Exception ignored) {
            }
            if (leScanStarted && leScanner != null && leCallback != null) {
                try {
                    leScanner.stopScan(leCallback);
                } catch (Exception ignored) {
                }
            }
            if (receiverRegistered) {
                try {
                    getContext().unregisterReceiver(receiver);
                } catch (Exception ignored) {
                }
            }
        }

        JsonResult ret = new JsonResult();
        synchronized (devices) {
            ret.putArray("devices", sortDevices(devices));
        }
        call.resolve(ret);
    }

    // The old scanner is torn down here, on the calling thread, so its blocking read fails and
    // frees the single scanner worker for the new body.
    private void connectBluetoothScannerImpl(PluginCall call) {
        if (!ensureBluetoothPermission(call, false)) {
            return;
        }

        {
            String address = normalizeBtAddress(call.getString("address", ""));
            if (address.isEmpty()) {
                call.reject("Select a paired Bluetooth scanner first.", null, null);
                return;
            }

            // Closing first also clears activeScannerSocket, so the old loop stops at its identity
            // check instead of reporting a disconnect event.
            disconnectScannerInternal();
            scannerWorkers.execute(() -> connectBluetoothScannerBody(call, address));
        }
    }

    // Resolves as soon as the socket opens, then stays in a blocking read loop for the life of the
    // connection. The opened flag separates a failed connect, which rejects the call, from a later
    // read failure, which only emits an event because the call is already settled.
    private void connectBluetoothScannerBody(PluginCall call, String address) {
        BluetoothSocket socket = null;
        boolean opened = false;

        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

            if (adapter == null || !adapter.isEnabled()) {
                call.reject("Turn on Bluetooth first.", null, null);
                return;
            }

            BluetoothDevice device = adapter.getRemoteDevice(address);
            socket = openRfcommSocket(adapter, device);

            // The socket is stored before the flag is set, and both are set before the loop, whose
            // condition needs both to hold.
            activeScannerSocket = socket;
            scannerListening = true;

            JsonResult ret = new JsonResult();
            ret.putBoolean("connected", true);
            ret.putString("address", device.getAddress());
            ret.putString("name", device.getName() == null ? "Bluetooth scanner" : device.getName());
            call.resolve(ret);
            // Set only after resolve, so an exception thrown by resolve itself would still lead to
            // a rejection below.
            opened = true;

            // Capped line reads keep one noisy peer from growing the buffer without bound.
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
                // Ends when this socket is no longer the active one or listening is cleared, for
                // example after a new connect or an explicit disconnect.
                while (scannerListening && activeScannerSocket == socket) {
                    // Lines longer than 4096 characters come back empty and are dropped by the
                    // isEmpty check, so overlong noise never reaches the web layer.
                    String line = readBoundedLine(reader, 4096);
                    if (line == null) {
                        break;
                    }
                    String value = line.trim();
                    if (value.isEmpty()) {
                        continue;
                    }
                    JsonResult event = new JsonResult();
                    event.putString("code", value);
                    event.putString("address", address);
                    notifyListeners("bluetoothScan", event);
                }
            }
        } catch (Exception exception) {
            // The event is sent only while this socket is still the active one, so a disconnect
            // the user asked for stays silent. A clean end of stream leaves the loop without an
            // exception and sends no event.
            if (scannerListening && activeScannerSocket == socket) {
                JsonResult event = new JsonResult();
                event.putString("address", address);
                event.putString("reason", exception.getMessage() == null ? "Disconnected" : exception.getMessage());
                notifyListeners("bluetoothScannerDisconnected", event);
            }

            if (!opened) {
                call.reject("Could not open SPP serial connection to this Bluetooth scanner. If your scanner is in HID keyboard mode, it works automatically without SPP.", null, exception);
            }
        } finally {
            // Passes its own socket. If a newer connection has replaced it, only this socket is
            // closed and the new scanner is left running.
            disconnectScannerInternal(socket);
        }
    }

    private void disconnectBluetoothScannerImpl(PluginCall call) {
        disconnectScannerInternal();
        JsonResult ret = new JsonResult();
        ret.putBoolean("disconnected", true);
        call.resolve(ret);
    }

    // Checks run in this order: transport, non-blank payload, Bluetooth permission, Base64 decode,
    // decoded size, then the address or the host and port, and each failure rejects at that step.
    private void printRawImpl(PluginCall call) {
        String transport = call.getString("transport", "");
        String base64 = call.getString("dataBase64", "");
        String protocol = call.getString("protocol", "auto");
        int chunkSize = Math.max(20, Math.min(240, call.getInt("bleChunkBytes", 20)));

        if (!"bluetooth".equals(transport) && !"wifi".equals(transport)) {
            call.reject("Choose a Bluetooth or Wi-Fi ESC/POS printer first.", null, null);
            return;
        }

        if (base64 == null || base64.trim().isEmpty()) {
            call.reject("Print payload is empty.", null, null);
            return;
        }

        if ("bluetooth".equals(transport) && !ensureBluetoothPermission(call, false)) {
            return;
        }

        byte[] data;
        try {
            // Base64.decode throws IllegalArgumentException on malformed input, which is turned
            // into a rejection here.
            data = Base64.decode(base64, Base64.DEFAULT);
        } catch (Exception exception) {
            call.reject("Invalid ESC/POS print payload.", null, exception);
            return;
        }

        // The decoded length must be between 1 and MAX_RAW_BYTES; a decode to zero bytes is
        // rejected here as well.
        if (data == null || data.length == 0 || data.length > MAX_RAW_BYTES) {
            call.reject("Print payload exceeds the supported 512 KB thermal job limit.", null, null);
            return;
        }

        if ("bluetooth".equals(transport)) {
            String address = normalizeBtAddress(call.getString("address", ""));
            if (address.isEmpty()) {
                call.reject("Select a Bluetooth printer first.", null, null);
                return;
            }
            String normalizedProto = protocol == null ? "auto" : protocol.trim().toLowerCase(Locale.US);
            workers.execute(() -> printBluetoothRaw(call, address, data, normalizedProto, chunkSize));
            return;
        }

        String host = call.getString("host", "");
        int port = call.getInt("port", 9100);
        if (!isPrivateIpv4(host) || port < 1 || port > 65535) {
            call.reject("Enter the printer’s private Wi-Fi IP address and a valid port, usually 9100.", null, null);
            return;
        }
        workers.execute(() -> printWifiRaw(call, host, port, data));
    }

    // Called when the Bluetooth permission request ends. Permissions are checked again, with scan
    // required only for scanBluetoothDevices on API 31 and up, and the call then goes back to the
    // method named by call.methodName. Any name not listed falls through to printText.
    @ActivityCallback
    private void bluetoothPermissionCallback(PluginCall call) {
        String method = call.methodName;
        boolean needsScan = "scanBluetoothDevices".equals(method);
        boolean allowed = (Build.VERSION.SDK_INT < Build.VERSION_CODES.S
            || getContext().checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED)
            && (!needsScan
                || Build.VERSION.SDK_INT < Build.VERSION_CODES.S
                || getContext().checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED);

        if (!allowed) {
            call.reject("Allow Nearby Devices permission in Android Settings -> Apps -> BrightTill -> Permissions to connect or scan Bluetooth printers.", null, null);
            return;
        }

        if ("listPairedBluetoothDevices".equals(method)) {
            listPairedBluetoothDevicesImpl(call);
        } else if ("scanBluetoothDevices".equals(method)) {
            scanBluetoothDevicesImpl(call, false);
        } else if ("pairBluetoothDevice".equals(method)) {
            pairBluetoothDeviceImpl(call);
        } else if ("connectBluetoothPrinter".equals(method)) {
            connectBluetoothPrinterImpl(call);
        } else if ("connectBluetoothScanner".equals(method)) {
            connectBluetoothScannerImpl(call);
        } else if ("printRaw".equals(method)) {
            printRawImpl(call);
        } else {
            printTextImpl(call);
        }
    }

    // Re-enters the scan with the flag true when fine location is still denied, which returns
    // bonded devices without discovery instead of asking again.
    @ActivityCallback
    private void bluetoothLegacyPermissionCallback(PluginCall call) {
        scanBluetoothDevicesImpl(call,
            getContext().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED);
    }

    // Limit on input characters, checked before transport or permission so an oversized job is
    // rejected at once.
    private static final int MAX_TEXT_CHARS = 30000;

    // Builds an ESC/POS text job and sends it the same way as printRaw. feedLines is clamped to
    // 0..10 and charactersPerLine to 24..64, so 80 becomes 64 and 10 becomes 24.
    private void printTextImpl(PluginCall call) {
        String transport = call.getString("transport", "");
        String text = call.getString("text", "");
        boolean openDrawer = call.getBoolean("openDrawer", false);
        int charactersPerLine = call.getInt("charactersPerLine", 42);
        int feedLines = Math.max(0, Math.min(10, call.getInt("feedLines", 4)));
        String cutMode = call.getString("","none");
        String drawerPin = call.getString("drawerPin", "pin2");
        String protocol = call.getString("protocol", "auto");
        int chunkSize = Math.max(20, Math.min(240, call.getInt("bleChunkBytes", 20)));

        if (text.length() > MAX_TEXT_CHARS) {
            call.reject("This print job is too long. Print a shorter report.", null, null);
            return;
        }

        if (!"bluetooth".equals(transport) && !"wifi".equals(transport)) {
            call.reject("Choose a Bluetooth or Wi-Fi ESC/POS printer first.", null, null);
            return;
        }

        if ("bluetooth".equals(transport) && !ensureBluetoothPermission(call, false)) {
            return;
        }

        // The payload is built on the calling thread, before the address or host is checked.
        byte[] payload = buildTextPayload(text, Math.max(24, Math.min(64, charactersPerLine)), openDrawer, feedLines, cutMode, drawerPin);
        if ("bluetooth".equals(transport)) {
            String address = normalizeBtAddress(call.getString("address", ""));
            if (address.isEmpty()) {
                call.reject("Select a Bluetooth printer first.", null, null);
                return;
            }

            String normalizedProto = protocol == null ? "auto" : protocol.trim().toLowerCase(Locale.US);
            workers.execute(() -> printBluetoothRaw(call, address, payload, normalizedProto, chunkSize));
            return;
        }

        String host = call.getString("host", "");
        int port = call.getInt("port", 9100);
        if (!isPrivateIpv4(host) || port < 1 || port > 65535) {
            call.reject("Enter the printer’s private Wi-Fi IP address and a valid port, usually 9100.", null, null);
            return;
        }
        workers.execute(() -> printWifiRaw(call, host, port, payload));
    }

    // Reuses the link when it is healthy, otherwise connects, then writes. A write that fails on a
    // reused link causes one reconnect and one retry, while a failure on a link opened for this
    // job is final. Any failure that escapes closes the link, so the next job starts from scratch.
    private void printBluetoothRaw(PluginCall call, String address, byte[] data, String protocol, int bleChunkBytes) {
        try {
            boolean wasHealthy;
            synchronized (printerLinkLock) {
                wasHealthy = isActiveLinkHealthyLocked(address, protocol);
            }
            // The health result is read under the lock but used after releasing it; only the
            // worker thread opens or replaces links, so it does not change in between except
            // through the idle timer.
            if (!wasHealthy) {
                connectDirectLinkInternal(address, protocol, bleChunkBytes, true);
            }

            // wasHealthy decides whether a write failure is worth one retry: a link just opened
            // for this job is not reopened.
            try {
                writeToActiveLink(data, bleChunkBytes);
            } catch (Exception exception) {
                if (!wasHealthy) {
                    throw exception;
                }
                // The kept link went stale; reconnect once and retry.
                disconnectPrinterLinkInternal();
                connectDirectLinkInternal(address, protocol, bleChunkBytes, true);
                writeToActiveLink(data, bleChunkBytes);
            }

            JsonResult ret = new JsonResult();
            ret.putBoolean("sent", true);
            synchronized (printerLinkLock) {
                ret.putString("protocol", activePrinterProtocol);
                ret.putBoolean("connected", true);
            }
            call.resolve(ret);
        } catch (Exception exception) {
            // Clears whatever half-open link is left, so the next job does not reuse it.
            disconnectPrinterLinkInternal();
            call.reject("Could not print to this Bluetooth printer. Confirm it is powered on, within range, and supports SPP or BLE ESC/POS"
                + sanitizeErrorDetail(exception.getMessage()), null, exception);
        }
    }

    // Opens a one-shot GATT session, writes through it and always closes it, leaving the
    // persistent link state untouched.
    private void writeBluetoothBle(BluetoothDevice device, byte[] data, int chunkSize) throws InterruptedException {
        BleSession bleSession = null;
        try {
            bleSession = openBleGattSession(device, chunkSize);
            bleSession.write(data, chunkSize);
        } finally {
            if (bleSession != null) {
                bleSession.close();
            }
        }
    }

    // Connects over LE with autoConnect false and hands GattCallback the latch and shared holders.
    // It waits up to 12 seconds, then takes the characteristic the callback stored. On any failure
    // it cancels the timeout, disconnects and closes the GATT, and rethrows unchecked through
    // sneakyThrow.
    private BleSession openBleGattSession(BluetoothDevice device, int chunkSize) {
        try {
            CountDownLatch latch = new CountDownLatch(1);
            BluetoothGatt gatt = null;
            AtomicReference<BluetoothGattCharacteristic> selectedCharacteristic = new AtomicReference<>(null);
            AtomicReference<String> failureMessage = new AtomicReference<>(null);
            // Starts at 20 bytes; the same AtomicInteger goes to both the callback and the
            // session, so a value stored by the callback is seen by later writes.
            AtomicInteger negotiatedChunk = new AtomicInteger(20);
            AtomicBoolean finished = new AtomicBoolean(false);
            AtomicReference<BleSession> sessionRef = new AtomicReference<>(null);
            AtomicReference<ScheduledFuture<?>> timeoutRef = new AtomicReference<>(null);
            Runnable cancelTimeout = () -> cancelScheduledFuture(timeoutRef);
            GattCallback gattCallback = new GattCallback(this, finished, cancelTimeout, failureMessage, latch, sessionRef,
                chunkSize, timeoutRef, negotiatedChunk, selectedCharacteristic);
            try {
                gatt = device.connectGatt(getContext(), false, gattCallback, BluetoothDevice.TRANSPORT_LE);
                if (gatt == null) {
                    throw new IllegalStateException("Could not open BLE GATT connection.");
                }

                // A false return means the 12-second limit expired before the latch was counted
                // down.
                if (!latch.await(12L, TimeUnit.SECONDS)) {
                    throw new IllegalStateException("BLE printer connection timed out.");
                }

                BluetoothGattCharacteristic characteristic = selectedCharacteristic.get();
                if (characteristic == null) {
                    throw new IllegalStateException(failureMessage.get() != null ? failureMessage.get()
                        : "No writable BLE characteristic found.");
                }

                BleSession session = new BleSession(gatt, characteristic, negotiatedChunk);
                sessionRef.set(session);
                return session;
            } catch (Exception exception) {
                // Every failure after connectGatt releases the GATT here, so a failed attempt
                // leaves no connection open.
                cancelTimeout.run();
                if (gatt != null) {
                    try {
                        gatt.disconnect();
                    } catch (Exception ignored) {
                    }
                    try {
                        gatt.close();
                    } catch (Exception ignored) {
                    }
                }
                throw exception;
            }
        } catch (Throwable throwable) {
            // Rethrows checked exceptions such as InterruptedException without declaring them, so
            // callers see them as RuntimeException types.
            throw sneakyThrow(throwable);
        }
    }

    // Tries sockets in order: secure then insecure on SERIAL_PORT_PROFILE, insecure on each other
    // advertised UUID not in NON_SERIAL_CLASSIC_UUIDS, then the reflective channel factories on
    // channels 1 to 3. A device advertising three other UUIDs can take up to 2 + 3 + 6 = 11
    // attempts. Each failed socket is closed, and only the last error is thrown.
    private static BluetoothSocket openRfcommSocket(BluetoothAdapter adapter, BluetoothDevice device) throws IOException,
        IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        try {
            if (adapter != null && adapter.isDiscovering()) {
                adapter.cancelDiscovery();
            }
        } catch (Exception ignored) {
        }

        BluetoothSocket secureSocket = null;
        try {
            secureSocket = device.createRfcommSocketToServiceRecord(SERIAL_PORT_PROFILE);
            secureSocket.connect();
            return secureSocket;
        } catch (Exception ignored) {
            // The secure attempt's error is dropped; lastError starts from the insecure attempt.
            if (secureSocket != null) {
                try {
                    secureSocket.close();
                } catch (Exception closeIgnored) {
                }
            }
        }

        Exception lastError;
        BluetoothSocket insecureSocket = null;
        try {
            insecureSocket = device.createInsecureRfcommSocketToServiceRecord(SERIAL_PORT_PROFILE);
            insecureSocket.connect();
            return insecureSocket;
        } catch (Exception exception) {
            lastError = exception;
        }
        if (insecureSocket != null) {
            try {
                insecureSocket.close();
            } catch (Exception ignored) {
            }
        }

        // Try the other service records the device advertises.
        try {
            // getUuids may return null, for example when no service discovery has run, in which
            // case this step is skipped.
            ParcelUuid[] uuids = device.getUuids();
            if (uuids != null) {
                for (ParcelUuid parcelUuid : uuids) {
                    if (parcelUuid == null || parcelUuid.getUuid() == null) {
                        continue;
                    }
                    UUID uuid = parcelUuid.getUuid();
                    String text = uuid.toString().toLowerCase(Locale.US);
                    // Skipped because that UUID was already tried twice above.
                    if (SERIAL_PORT_PROFILE.equals(uuid) || NON_SERIAL_CLASSIC_UUIDS.contains(text)) {
                        continue;
                    }
                    BluetoothSocket candidate = null;
                    try {
                        candidate = device.createInsecureRfcommSocketToServiceRecord(uuid);
                        candidate.connect();
                        return candidate;
                    } catch (Exception exception) {
                        if (candidate != null) {
                            try {
                                candidate.close();
                            } catch (Exception ignored) {
                            }
                        }
                        lastError = exception;
                    }
                }
            }
        } catch (Exception ignored) {
        }

        // Fall back to the hidden channel-based socket factories.
        int[] channels = {1, 2, 3};
        // For each channel, the insecure factory is tried before the secure one, giving six
        // attempts in all.
        String[] factoryMethods = {"createInsecureRfcommSocket", "createRfcommSocket"};
        for (int channel : channels) {
            for (String methodName : factoryMethods) {
                BluetoothSocket candidate = null;
                try {
                    // The channel factories are looked up by name at run time because they are not
                    // part of the public BluetoothDevice API; a missing method ends up as
                    // lastError like any other failure.
                    candidate = (BluetoothSocket) device.getClass().getMethod(methodName, int.class).invoke(device, channel);
                    if (candidate != null) {
                        candidate.connect();
                        return candidate;
                    }
                } catch (Exception exception) {
                    lastError = exception;
                    if (candidate != null) {
                        try {
                            candidate.close();
                        } catch (Exception ignored) {
                        }
                    }
                }
            }
        }
        // lastError is set whenever the insecure attempt above failed, and that is the only way to
        // get here, so it is not null.
        throw sneakyThrow(lastError);
    }

    // The unchecked cast is erased, so any Throwable is rethrown as is without a throws clause.
    // The RuntimeException return type lets callers write throw sneakyThrow(...) so the compiler
    // sees the branch end, and it never actually returns.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    // Scores 0 when the characteristic is null or cannot be written. A known printer service with
    // write-without-response scores 4, a known service with plain write scores 3, an unknown
    // service with write-without-response scores 2, and plain write alone scores 1.
    public static int scoreBleCharacteristic(String serviceUuid, BluetoothGattCharacteristic characteristic) {
        if (characteristic == null) {
            return 0;
        }
        int props = characteristic.getProperties();
        boolean canWrite = (props & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0;
        boolean canWriteNoResponse = (props & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0;
        if (!canWrite && !canWriteNoResponse) {
            return 0;
        }

        boolean knownPrinterService = serviceUuid != null
            && KNOWN_BLE_PRINTER_SERVICES.contains(serviceUuid.toLowerCase(Locale.US));

        if (knownPrinterService && canWriteNoResponse) {
            return 4;
        }
        if (knownPrinterService) {
            return 3;
        }
        if (canWriteNoResponse) {
            return 2;
        }
        return 1;
    }

    private static boolean isPrivateIpv4(String host) {
        try {
            // Restricting to 7..15 digits and dots means getByName parses a literal and never does
            // a DNS lookup; text like 1.2.3 (5 characters) is rejected before parsing.
            if (host == null || !host.matches("[0-9.]{7,15}")) {
                return false;
            }
            InetAddress address = InetAddress.getByName(host);
            if (!(address instanceof Inet4Address)) {
                return false;
            }
            byte[] octets = address.getAddress();
            int a = octets[0] & 0xFF;
            int b = octets[1] & 0xFF;
            // octets are masked with 0xFF because Java bytes are signed; 192 would otherwise read
            // as -64.
            return a == 10
                || (a == 192 && b == 168)
                || (a == 172 && b >= 16 && b <= 31);
        } catch (Exception ignored) {
            return false;
        }
    }

    // Opens a fresh TCP socket per job with a 5-second connect timeout and a 5-second read
    // timeout, writes everything in one flush, and closes the socket through try-with-resources;
    // no Wi-Fi link is kept between jobs.
    private void printWifiRaw(PluginCall call, String host, int port, byte[] data) {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(host, port), 5000);
            socket.setSoTimeout(5000);
            // Unpaced: one write and a flush, with none of the chunking or drain wait used for
            // Bluetooth SPP.
            writeBytesPaced(socket.getOutputStream(), data, false);
            JsonResult ret = new JsonResult();
            ret.putBoolean("sent", true);
            call.resolve(ret);
        } catch (Exception exception) {
            call.reject("Could not reach the Wi-Fi printer. Check its IP, port, and that both devices use the same network.", null, exception);
        }
    }

    // Builds the byte stream in order: header bytes, the text as ASCII with feedLines line feeds
    // (only when text is present), an optional cut, then an optional drawer pulse. The cut and
    // drawer bytes are added even for empty text.
    private static byte[] buildTextPayload(String rawText, int charactersPerLine, boolean openDrawer, int feedLines, String cutMode, String drawerPin) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try {
            output.write(new byte[]{});

            if (rawText != null && !rawText.isEmpty()) {
                // NFKD splits letters into a base character plus combining marks before the later
                // replacements, so that accented text can be reduced toward ASCII.
                String normalized = Normalizer.normalize(
                    rawText
                        .replace("", "")
                        .replace("", "")
                        .replace("", "-")
                        .replace("", " - "),
                    Normalizer.Form.NFKD
                )
                    .replaceAll("", "")
                    .replaceAll("", "?");
                String wrapped = wrapForWidth(normalized, charactersPerLine);

                // String.getBytes with US-ASCII replaces any character it cannot map with '?', so
                // leftover non-ASCII text prints as question marks and no exception is thrown.
                output.write(wrapped.getBytes(Charset.forName("US-ASCII")));
                for (int i = 0; i < feedLines; i++) {
                    output.write(10);
                }
            }

            if ("partial".equals(cutMode)) {
                output.write(new byte[]{});
            } else if ("full".equals(cutMode)) {
                output.write(new byte[]{});
            }

            if (openDrawer) {
                // ESC p drawer pulse (bytes 27, 112). The third byte selects the connector pin: 1
                // for pin5, 0 for anything else. -6 is the byte 250 unsigned.
                output.write(new byte[]{27, 112, "pin5".equals(drawerPin) ? (byte) 1 : (byte) 0, 25, -6});
            }
        } catch (Exception ignored) {
        }
        // Any exception while building, including from the Normalizer or the byte writes, is
        // swallowed, and the bytes written so far are returned.
        return output.toByteArray();
    }

    // Hard-wraps each line at a fixed character count with no word breaking. With width 24, a
    // 50-character line becomes 24, 24 and 2 characters joined by newlines, while a line of
    // exactly 24 stays whole.
    private static String wrapForWidth(String text, int charactersPerLine) {
        int width = Math.max(24, charactersPerLine);
        StringBuilder output = new StringBuilder(text.length() + 32);
        // The -1 limit keeps trailing empty pieces, so blank lines at the end of the text survive
        // the rejoin.
        String[] lines = text.split("", -1);
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            if (line.length() <= width) {
                output.append(line);
            } else {
                // Each chunk but the last is followed by a newline, and the loop after it adds the
                // newline between original lines, so no blank line appears at a wrap point.
                for (int position = 0; position < line.length(); position += width) {
                    int end = Math.min(line.length(), position + width);
                    output.append(line, position, end);
                    if (end < line.length()) {
                        output.append('\n');
                    }
                }
            }
            if (i < lines.length - 1) {
                output.append('\n');
            }
        }
        return output.toString();
    }

    // Unpaced, the data goes out in one write. Paced, it is written in 256-byte chunks with a
    // flush and a 15 ms pause between chunks, then a final wait so the data can reach the printer
    // before the link is reused or closed.
    private static void writeBytesPaced(OutputStream stream, byte[] data, boolean paced) throws IOException {
        if (!paced) {
            stream.write(data);
            stream.flush();
            return;
        }

        // 1000 bytes go out as chunks of 256, 256, 256 and 232 with three pauses, since no pause
        // follows the last chunk.
        for (int start = 0; start < data.length; start += 256) {
            int length = Math.min(256, data.length - start);
            stream.write(data, start, length);
            stream.flush();
            if (start + length < data.length) {
                try {
                    Thread.sleep(15L);
                } catch (InterruptedException exception) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }

        // Drain time is len/4 + 350 ms clamped to 450..3500. 100 bytes gives 375, raised to 450;
        // 4000 bytes gives 1350; 20000 bytes gives 5350, capped at 3500.
        long drainMs = Math.min(3500L, Math.max(450L, data.length / 4L + 350L));
        try {
            Thread.sleep(drainMs);
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
        }
    }

    // Writes to whichever link is stored and restarts the idle timer after each successful write.
    private void writeToActiveLink(byte[] payload, int bleChunkBytes) throws IOException, InterruptedException {
        BluetoothSocket socket;
        BleSession bleSession;
        String protocol;
        
        // Copies the handles under the lock and writes outside it, so a long paced write does not
        // block status calls or the idle timer.
        synchronized (printerLinkLock) {
            socket = activePrinterSocket;
            bleSession = activeBleSession;
            protocol = activePrinterProtocol;
        }
        
        // Classic SPP writes are paced; Wi-Fi writes in printWifiRaw are not.
        if ("classic".equals(protocol) && socket != null) {
            writeBytesPaced( socket.getOutputStream(), payload, true );
            resetPrinterIdleTimer();
            return;
        }
        
        if ("".equals(protocol) && bleSession != null) {
            bleSession.write(payload, bleChunkBytes);
            resetPrinterIdleTimer();
            return;
        }
        
        MessageLog.fail("No active Bluetooth printer link.");
    }

    // Merges one discovery result into the address-keyed map. The first item seen for an address
    // stays as the stored object, and later ones only change its fields. The map's own monitor is
    // used, which is also the lock a Collections.synchronizedMap wrapper uses, so scan callbacks
    // and this method do not interleave.
    public static void upsertDiscoveredDevice(Map<String, JsonResult> devices, JsonResult current)
    {
        if ( current == null )
            return;

        String address = current.optString("address", "");

        if ( address.isEmpty() )
            return;

        // For example, if an entry named "Bluetooth device" with paired=true is met again as
        // "Counter Printer" with paired=false, the name becomes Counter Printer and paired stays
        // true.
        synchronized ( devices )
        {
            JsonResult existing = devices.get( address );
            if ( existing == null )
            {
                devices.put( address, current );
                return;
            }

            // Merges prefer concrete names and combine device type hints.
            String existingName = existing.optString( "name", "" );
            String currentName = current.optString( "name", "" );
            boolean existingGeneric = existingName.isEmpty() || existingName.startsWith( "Nearby " )
                                      || "Bluetooth device".equals( existingName );
            boolean currentGeneric = currentName.isEmpty() || currentName.startsWith( "Nearby " )
                                     || "Bluetooth device".equals( currentName );

            // A generic placeholder is replaced by a real name, but a real name is never replaced,
            // even by a different real name.
            if ( existingGeneric && !currentGeneric )
                existing.putString( "name", currentName );

            if ( current.optBoolean( "paired", false ) )
                existing.putBoolean( "paired", true );

            if ( current.optBoolean( "isPrinter", false ) )
                existing.putBoolean( "isPrinter", true );

            String existingType = existing.optString( "deviceType", "unknown" );
            String currentType = current.optString( "deviceType", "unknown" );
            // An unknown type takes the first known type reported. Seeing classic and the LE label
            // for the same address combines them into dual, and other pairs keep the first value.
            if ( "unknown".equals( existingType ) && !"unknown".equals( currentType ) )
                existing.putString( "deviceType", currentType );
            else if ( ( "classic".equals( existingType ) && "".equals( currentType ) ) ||
                      ( "".equals( existingType ) && "classic".equals( currentType ) ) )
                existing.putString( "deviceType", "dual" );
        }
    }

    // Copies the values into a list before sorting. When the map is a synchronizedMap, the caller
    // must hold its lock during this copy, as scanBluetoothDevicesBody does.
    private static DeviceList sortDevices(Map<String, JsonResult> devices) {
        ArrayList<JsonResult> entries = new ArrayList<>(devices.values());
        Collections.sort(entries, LocalPrinterPlugin::compareDevices);
        DeviceList results = new DeviceList();
        int entryIndex = 0;
        int entryCount = entries.size();
        while (entryIndex < entryCount) {
            JsonResult entry = entries.get(entryIndex);
            entryIndex++;
            results.put(entry);
        }
        return results;
    }

    /**
     * Orders printers first, then paired devices, then devices with real names, then by name.
     */
    private static int compareDevices(JsonResult left, JsonResult right) {
        // Boolean.compare with the right side first puts true before false in each test, and the
        // final name comparison ignores case. For example, a paired printer comes before an
        // unpaired printer, and both come before any non-printer.
        int byPrinter = Boolean.compare(right.optBoolean("isPrinter", false), left.optBoolean("isPrinter", false));
        if (byPrinter != 0) {
            return byPrinter;
        }
        int byPaired = Boolean.compare(right.optBoolean("paired", false), left.optBoolean("paired", false));
        if (byPaired != 0) {
            return byPaired;
        }
        boolean leftNamed = !left.optString("name", "").startsWith("Nearby ")
            && !"Bluetooth device".equals(left.optString("name", ""));
        boolean rightNamed = !right.optString("name", "").startsWith("Nearby ")
            && !"Bluetooth device".equals(right.optString("name", ""));
        int byNamed = Boolean.compare(rightNamed, leftNamed);
        if (byNamed != 0) {
            return byNamed;
        }
        return left.optString("name", "").compareToIgnoreCase(right.optString("name", ""));
    }

    private static JsonResult buildDeviceItem(BluetoothDevice device, boolean paired) {
        return buildDeviceItem(device, paired, null, null);
    }

    // Builds one list item. The name comes from the device, then the advertised name, then a
    // placeholder; the placeholders are the values upsertDiscoveredDevice and compareDevices treat
    // as generic.
    public static JsonResult buildDeviceItem(
        BluetoothDevice device,
        boolean paired,
        String advertisedName,
        List<ParcelUuid> serviceUuids
    ) {
        JsonResult item = new JsonResult();
        String name = null;
        try {
            name = device.getName();
        } catch (Exception ignored) {
        }
        // A blank device name, or one that could not be read, is filled from the advertised name.
        if ((name == null || name.trim().isEmpty())
            && advertisedName != null
            && !advertisedName.trim().isEmpty()) {
            name = advertisedName.trim();
        }
        boolean isPrinter = looksLikePrinter(device, advertisedName, serviceUuids);

        // Paired devices get "Bluetooth device" and unpaired ones "Nearby Bluetooth device"; both
        // place the item after named devices in sorting.
        item.putString("name", name == null || name.trim().isEmpty()
            ? (paired ? "Bluetooth device" : "Nearby Bluetooth device")
            : name.trim());
        item.putString("address", device.getAddress());
        item.putBoolean("paired", paired);
        item.putBoolean("isPrinter", isPrinter);
        item.putString("deviceType", deviceTypeLabel(device));
        return item;
    }

    /**
     * Maps the Bluetooth device type to the label reported to the web layer.
     */
    private static String deviceTypeLabel(BluetoothDevice device) {
        // A null device, a type that cannot be read or an unrecognised type all give "unknown",
        // which upsertDiscoveredDevice lets a later value replace.
        if (device == null) {
            return "unknown";
        }
        try {
            int type = device.getType();
            if (type == BluetoothDevice.DEVICE_TYPE_CLASSIC) {
                return "classic";
            }
            if (type == BluetoothDevice.DEVICE_TYPE_LE) {
                return "";
            }
            if (type == BluetoothDevice.DEVICE_TYPE_DUAL) {
                return "dual";
            }
        } catch (Exception ignored) {
        }
        return "unknown";
    }

    // Null or blank gives an empty string, so messages get no empty parentheses. Otherwise the
    // text is trimmed and cleaned, cut to 180 characters plus "..." when longer, and returned as "
    // (detail)" with a leading space for appending to a sentence.
    private static String sanitizeErrorDetail(String message) {
        if (message == null || message.trim().isEmpty()) {
            return "";
        }
        String clean = message.trim().replaceAll("", " ");
        if (clean.length() > 180) {
            clean = clean.substring(0, 180) + "...";
        }
        return " (" + clean + ")";
    }

    /**
     * Classifies a device as printer-like using the advertised Bluetooth major
     * class, legacy device class, name heuristics, and known BLE service UUIDs.
     */
    private static boolean looksLikePrinter(BluetoothDevice device) {
        return looksLikePrinter(device, null, null);
    }

    // Checks in order: advertised service UUIDs, advertised name, Bluetooth class, then the
    // device's own name. Exceptions from reading the class or name are swallowed, so an unreadable
    // device falls through to false.
    private static boolean looksLikePrinter(
        BluetoothDevice device,
        String advertisedName,
        List<ParcelUuid> serviceUuids
    ) {
        // Some BLE thermal printers omit names but publish their printer service UUID.
        if (hasKnownBlePrinterUuid(serviceUuids)) {
            return true;
        }

        if (nameLooksLikePrinter(advertisedName)) {
            return true;
        }

        if (device == null) {
            return false;
        }

        try {
            BluetoothClass bluetoothClass = device.getBluetoothClass();
            if (bluetoothClass != null) {
                int major = bluetoothClass.getMajorDeviceClass();
                if (major == BluetoothClass.Device.Major.IMAGING) {
                    return true;
                }
                int deviceClass = bluetoothClass.getDeviceClass();
                // Imaging major class with the printer bit of the minor class set.
                if ((deviceClass & 0x1f00) == BluetoothClass.Device.Major.IMAGING && (deviceClass & 0x80) != 0) {
                    return true;
                }
            }
        } catch (Exception ignored) {
        }

        try {
            if (nameLooksLikePrinter(device.getName())) {
                return true;
            }
        } catch (Exception ignored) {
        }

        return false;
    }

    // Upper-cases with Locale.US and tests substrings, so a keyword matches anywhere in the name;
    // for example, "Kitchen Printer" matches through PRINT.
    private static boolean nameLooksLikePrinter(String name) {
        if (name == null || name.trim().isEmpty()) {
            return false;
        }
        String upper = name.toUpperCase(Locale.US);
        return upper.contains("POS") || upper.contains("PRINT") || upper.contains("THERMAL") || upper.contains("RECEIPT")
            || upper.contains("INNERPRINTER") || upper.contains("") || upper.contains("") || upper.contains("")
            || upper.contains("") || upper.contains("XPRINTER") || upper.contains("") || upper.contains("")
            || upper.contains("") || upper.contains("GPRINT") || upper.contains("SUNMI") || upper.contains("EPSON")
            || upper.contains("STAR") || upper.contains("") || upper.contains("") || upper.contains("BIXOLON")
            || upper.contains("") || upper.contains("RONGTA") || upper.contains("MUNBYN") || upper.contains("PHOMEMO")
            || upper.contains("PERIPAGE") || upper.contains("GOOJPRT") || upper.contains("ZJIANG") || upper.contains("")
            || upper.contains("") || upper.contains("NIIMBOT") || upper.contains("SEWOO") || upper.contains("CITIZEN")
            || upper.contains("HOIN") || upper.contains("") || upper.contains("NETUM") || upper.contains("")
            || upper.contains("") || upper.contains("") || upper.contains("") || upper.contains("")
            || upper.contains("") || upper.contains("") || upper.contains("IWARE") || upper.contains("KASSEN")
            || upper.contains("PANDA") || upper.contains("EPPOS") || upper.contains("") || upper.contains("BLUEBAMBOO")
            || upper.contains("AIMO") || upper.contains("DELI");
    }

    // Null entries are skipped, and UUIDs are lowercased before the lookup to match the set's
    // lowercase entries.
    private static boolean hasKnownBlePrinterUuid(List<ParcelUuid> serviceUuids) {
        if (serviceUuids == null || serviceUuids.isEmpty()) {
            return false;
        }

        for (ParcelUuid uuid : serviceUuids) {
            if (uuid == null || uuid.getUuid() == null) {
                continue;
            }
            String text = uuid.getUuid().toString().toLowerCase(Locale.US);
            if (KNOWN_BLE_PRINTER_SERVICES.contains(text)) {
                return true;
            }
        }
        return false;
    }

    // checkBluetoothAddress accepts only uppercase colon-separated hex, so the input is trimmed
    // and uppercased first: " aa:bb:cc:dd:ee:ff " becomes "AA:BB:CC:DD:EE:FF", and text like
    // AABBCCDDEEFF becomes an empty string.
    private static String normalizeBtAddress(String value) {
        if (value == null) {
            return "";
        }
        String trimmed = value.trim().toUpperCase(Locale.US);
        return BluetoothAdapter.checkBluetoothAddress(trimmed) ? trimmed : "";
    }

    // Runtime Bluetooth permissions apply only from API 31, so older levels pass at once. On
    // false, a request has been started whose callback finishes the call, and the caller must
    // return without settling it.
    private boolean ensureBluetoothPermission(PluginCall call, boolean includeScan) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            return true;
        }

        boolean connectPermission = getContext().checkSelfPermission(
            Manifest.permission.BLUETOOTH_CONNECT
        ) == PackageManager.PERMISSION_GRANTED;
        boolean scanPermission = !includeScan
            || getContext().checkSelfPermission(
                Manifest.permission.BLUETOOTH_SCAN
            ) == PackageManager.PERMISSION_GRANTED;

        // Scan permission is checked only when includeScan is set, which only the scan path does.
        if (connectPermission && scanPermission) {
            return true;
        }

        // Requests the whole bluetooth alias, both connect and scan, even when only connect was
        // missing.
        requestPermissionForAlias("bluetooth", call,"bluetoothPermissionCallback");
        return false;
    }

    /**
     * Reads one line of at most maxChars characters. Returns null at end of
     * stream and an empty string for a line that was too long.
     */
    private static String readBoundedLine(BufferedReader reader, int maxChars) throws IOException
    {

        // Either CR or LF ends a line. Delimiters met before any text are skipped, so CRLF yields
        // one line, not a line and a blank one. Characters past maxChars are read and dropped
        // until the delimiter, so with 4096 a 5000-character line returns an empty string and the
        // next read starts on the following line.
        StringBuilder line = new StringBuilder( 64 );
        int value;
        boolean sawData = false;
        boolean truncated = false;
        // reader.read blocks until a character arrives, the stream ends or the socket is closed,
        // which is how disconnectScannerInternal ends the loop.
        while ( ( value = reader.read() ) != -1 )
        {
            if ( value == '\n' || value == '\r' )
            {
                sawData = true;
                // An isolated trailing delimiter is framing noise, not a blank scan.
                if ( line.length() == 0 && !truncated )
                    continue;

                return truncated ? "" : line.toString();
            }

            sawData = true;

            // The line is still read to its delimiter after truncation, keeping the next line
            // aligned.
            if ( line.length() >= maxChars )
            {
                truncated = true;
                continue;
            }

            line.append( (char) value );
        }

        // Returns null only when the stream ends before any character; a partial line at end of
        // stream is returned as a line.
        if ( !sawData )
            return null;

        return truncated ? "" : line.toString();
    }

    // On API 33 and up, registration goes through ReceiverCompat; older levels use the plain
    // two-argument registerReceiver.
    private void registerExportedReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ReceiverCompat.registerExported(getContext(), receiver, filter);
            return;
        }
        getContext().registerReceiver(receiver, filter);
    }

    /**
     * Starts bonding if needed and waits up to BOND_WAIT_SECONDS for it to finish.
     */
    private boolean ensureBondedAndWait(BluetoothAdapter adapter, BluetoothDevice device) {
        // A null device gives false at once, as does any later failure whose bond state cannot be
        // read.
        if (device == null) {
            return false;
        }

        BroadcastReceiver receiver = null;
        boolean receiverRegistered = false;

        try {
            if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
                return true;
            }

            try {
                if (adapter != null && adapter.isDiscovering()) {
                    adapter.cancelDiscovery();
                }
            } catch (Exception ignored) {
            }

            CountDownLatch latch = new CountDownLatch(1);
            AtomicBoolean bonded = new AtomicBoolean(false);
            AtomicBoolean seenBonding = new AtomicBoolean(device.getBondState() == BluetoothDevice.BOND_BONDING);
            String targetAddress = device.getAddress();
            receiver = new BondStateReceiver(targetAddress, seenBonding, bonded, latch);

            // The receiver is registered before bonding starts, and the state is checked again
            // straight after, so a bond that finishes in between is not missed.
            registerExportedReceiver(receiver, new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED));
            receiverRegistered = true;

            // Covers a bond that completed between the first check and the receiver registration.
            if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
                return true;
            }

            // When a bond is already in progress, createBond is not called again and the wait
            // starts directly. If createBond returns false, the current state is returned without
            // waiting.
            if (device.getBondState() == BluetoothDevice.BOND_BONDING || device.createBond()) {
                latch.await(BOND_WAIT_SECONDS, TimeUnit.SECONDS);
                // The await result is not used; the outcome comes from the receiver's flag or a
                // fresh state read, so a bond finishing right at the timeout still counts. Success
                // adds a 350 ms pause before returning.
                boolean result = bonded.get() || device.getBondState() == BluetoothDevice.BOND_BONDED;
                if (result) {
                    try {
                        Thread.sleep(350L);
                    } catch (InterruptedException ignored) {
                        Thread.currentThread().interrupt();
                    }
                }
                return result;
            }

            return device.getBondState() == BluetoothDevice.BOND_BONDED;
        } catch (Exception ignored) {
            try {
                return device.getBondState() == BluetoothDevice.BOND_BONDED;
            } catch (Exception alsoIgnored) {
                return false;
            }
        } finally {
            if (receiverRegistered) {
                try {
                    getContext().unregisterReceiver(receiver);
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Restarts the timer that closes an idle printer link.
     */
    private void resetPrinterIdleTimer() {
        // Each reuse or write calls this, so the link closes PRINTER_IDLE_DISCONNECT_SECONDS (120
        // s) after its last use. If the scheduler is shut down, scheduling throws, the error is
        // ignored, and no timer is set.
        synchronized (printerLinkLock) {
            if (idleDisconnectFuture != null) {
                idleDisconnectFuture.cancel(false);
                idleDisconnectFuture = null;
            }
            // With no link stored, the old timer is just cancelled and nothing new is scheduled.
            if (activePrinterSocket != null || activeBleSession != null) {
                try {
                    idleDisconnectFuture = idleScheduler.schedule(() -> disconnectPrinterLinkInternal(),
                        PRINTER_IDLE_DISCONNECT_SECONDS, TimeUnit.SECONDS);
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Closes the active printer socket or BLE session and clears the link state.
     */
    private void disconnectPrinterLinkInternal() {
        // Safe to call repeatedly: a second call finds null handles and only clears empty fields.
        // The fields are cleared under the lock and the handles closed after releasing it, so a
        // slow close does not block other link users.
        BluetoothSocket socket;
        BleSession session;
        synchronized (printerLinkLock) {
            if (idleDisconnectFuture != null) {
                idleDisconnectFuture.cancel(false);
                idleDisconnectFuture = null;
            }
            socket = activePrinterSocket;
            session = activeBleSession;
            activePrinterSocket = null;
            activeBleSession = null;
            activePrinterAddress = "";
            activePrinterName = "";
            activePrinterProtocol = "";
        }
        // Socket close errors are ignored so the BLE session is still closed and the method never
        // throws.
        if (socket != null) {
            try { socket.close(); } catch (Exception ignored) {}
        }
        if (session != null) {
            session.close();
        }
    }

    private void disconnectScannerInternal() {
        disconnectScannerInternal(null);
    }

    // Synchronised on the plugin instance. With null it tears down whatever scanner is active.
    // With an owner that is no longer active, it closes only that socket and returns, so an old
    // read loop ending late does not cut off a newer scanner.
    private synchronized void disconnectScannerInternal(BluetoothSocket ownerSocket) {
        if (ownerSocket != null && activeScannerSocket != ownerSocket) {
            try {
                ownerSocket.close();
            } catch (Exception ignored) {
            }
            return;
        }
        // Listening is cleared before the socket is closed, so the read loop sees it stopped and
        // skips the disconnect event when its read fails.
        scannerListening = false;
        BluetoothSocket socket = activeScannerSocket;
        activeScannerSocket = null;
        if (socket != null) {
            try {
                socket.close();
            } catch (Exception ignored) {
            }
        }
    }
}
