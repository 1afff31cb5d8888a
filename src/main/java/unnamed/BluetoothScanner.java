/*
 * Discovers nearby Bluetooth devices and keeps their state in static fields shared by the instance
 * and static methods. setDiscovering chooses between a filtered LE scan, run in 1.5 s windows by
 * the stop and restart runnables, and classic discovery, whose broadcasts reach discoveryReceiver.
 * Each sighting, and each synthetic result from connectDevice, goes through a new ScanTask to
 * onDeviceFound, which merges it into MainActivity.deviceList or pendingDevices, refreshes the
 * list and may schedule an automatic item click. saveDevices and loadDevices persist favorites in
 * shared preferences. The context must be set through the constructor or getInstance before any
 * static method runs.
 */
package unnamed;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.provider.Settings;
import android.util.Log;

import cn.pedant.SweetAlert.SweetAlertDialog;
import com.fentetro.bapp.R;
import com.fentetro.bapp.main.MainActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class BluetoothScanner {

    public static final String TAG = "um";
    public static BluetoothAdapter bluetoothAdapter;
    public static Context context;
    public static ScanCallback leScanCallback;
    public static LocationListener locationListener;
    public static LocationManager locationManager;
    /**
     * bleEnabled starts true and setLastAddress sets it true again; bleSupported starts false, is
     * read from the system LE feature in setLastAddress and is cleared by onDeviceFound to fall
     * back to classic discovery. scanning holds whether a scan is wanted, and scanCancelled,
     * driven by ScanTask, suppresses result processing, list refreshes and automatic clicks.
     */
    public static boolean bleEnabled = true, bleSupported, scanning, scanCancelled, gpsDialogShown;
    public static DeviceScanResult lastScanResult;
    public static String lastAddress;
    public static BluetoothScanner instance;
    /**
     * Allows one automatic click from an ordinary sighting; onDeviceFound clears it when it
     * schedules one and nothing in this class sets it again, so later clicks need a result marked
     * autoConnect.
     */
    public static boolean notifyPending = true;
    public final int delayMs = 500;
    /**
     * Replaced by a new Handler on each setScanActive(true); stopLeScan and setScanActive(false)
     * drop its pending delayed start.
     */
    public static Handler restartHandler;
    public static ScanTask scanTask;
    /**
     * Sightings not yet shown because their BtDevice reported isNew() false; onDeviceFound moves
     * an entry to deviceList once isNew() turns true.
     */
    public static List<Object> pendingDevices = new ArrayList<>();
    /**
     * stopHandler ends each LE window 1.5 s after it starts; delayHandler posts
     * restartScanRunnable 3 s after a stop that asks for a restart.
     */
    public static Handler stopHandler = new Handler(), delayHandler = new Handler();

    /**
     * Ends an LE window and asks for a restart, which gives a cycle: the scan starts at 0 s, stops
     * at 1.5 s, restartScanRunnable runs at 4.5 s, and setScanActive's own 1.5 s delay starts the
     * next scan at 6 s.
     */
    public static Runnable stopScanRunnable = new Runnable() {
        @Override
        public void run() {
            // A failed stop is only logged, so the flag and the activity below are still updated.
            try {
                haltLeScan(true);
            } catch (Exception e) {
                Log.d(getTag(), "stopScan() Handler fail!");
            }
            setScanning(false);
            ((MainActivity) getContext()).setDiscoverAnimation(isScanActive());
            ((MainActivity) getContext()).checkSignals();
        }
    };

    /**
     * Does not start scanning directly; setScanActive(true) adds another 1.5 s delay before
     * setDiscovering.
     */
    public static Runnable restartScanRunnable = new Runnable() {
        @Override
        public void run() {
            setScanActive(true);
        }
    };


    /**
     * The context goes into a static field, so constructing another instance replaces the context
     * used by every static method.
     */
    public BluetoothScanner(Context context) {
        BluetoothScanner.context = context;
    }

    /**
     * Creates the instance on the first call only, resetting gpsDialogShown then; later calls
     * ignore their context argument until resetInstance clears the instance.
     */
    public static BluetoothScanner getInstance(Context context) {
        if (instance == null) {
            instance = new BluetoothScanner(context);
            gpsDialogShown = false;
        }

        return instance;

    }

    /**
     * With start true, posts the 1.5 s stop, builds balanced-mode settings with one service UUID
     * filter, creates the shared callback once and starts the scan. With start false, cancels the
     * pending stop and restart and stops the scan without a restart. Both paths update the
     * activity's discover animation.
     */
    @TargetApi(23)
    public static void startLeScan(boolean start) {
        if (start) {
            // Posting the stop here bounds the window to 1.5 s unless startLeScan(false) or
            // setScanActive(false) removes it first.
            stopHandler.postDelayed(stopScanRunnable, 1500);
            ScanSettings settings = new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_BALANCED)
                    .build();

            // Only advertisements carrying this single service UUID reach the callback.
            ScanFilter filter = new ScanFilter.Builder()
                    .setServiceUuid(ParcelUuid.fromString("00005301-0000-0041-4c50-574953450000"))
                    .build();

            List<ScanFilter> filters = Collections.singletonList(filter);

            // One callback object is reused across windows because stopLeScan flushes and stops
            // the scan by passing that same object.
            if (leScanCallback == null) {

                leScanCallback =
                        new ScanCallback() {
                            @Override
                            public void onScanResult(int callbackType, ScanResult result) {
                                BluetoothDevice bluetoothDevice = result.getDevice();
                                int rssi = result.getRssi();
                                String name;
                                name = result.getScanRecord().getDeviceName();
                                if (name == null) {
                                    name = getNameFromBytes(result.getScanRecord().getBytes());
                                }
                                setLastScanResult(new DeviceScanResult(bluetoothDevice, rssi, name, false));
                                // A new task each time, because an AsyncTask instance can execute
                                // only once.
                                scanTask = new ScanTask();
                                scanTask.execute(getLastScanResult());

                            }

                            @Override
                            public void onBatchScanResults(List<ScanResult> results) {
                            }

                            @Override
                            public void onScanFailed(int errorCode) {
                                Log.e("Scan Failed", "Error Code: " + errorCode);
                            }
                        };
            }

            BluetoothLeScanner bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();

            bluetoothLeScanner.startScan(filters, settings, leScanCallback);

        } else {
            // Removing both pending runnables keeps a scheduled stop or restart from undoing this
            // explicit stop.
            delayHandler.removeCallbacks(restartScanRunnable);
            stopHandler.removeCallbacks(stopScanRunnable);
            stopLeScan(false);
        }
        ((MainActivity) context).setDiscoverAnimation(start);
    }

    /**
     * True schedules setDiscovering(true) 1.5 s later on a new handler, logging any error it
     * throws; false cancels the stop, the restart and any delayed start, then stops at once.
     */
    public static void setScanActive(final Boolean active) {
        if (active) {
            restartHandler = new Handler();
            restartHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        setDiscovering(active);
                    } catch (Exception e) {
                        Log.d(getTag(), "stopScan() Handler fail!");
                    }
                }
            }, 1500);
        } else {
            // Callbacks are removed before setDiscovering(false) so no queued runnable starts a
            // scan after it.
            stopHandler.removeCallbacks(stopScanRunnable);
            delayHandler.removeCallbacks(restartScanRunnable);
            if (restartHandler != null)
                restartHandler.removeCallbacksAndMessages(null);

            setDiscovering(active);
        }
    }

    /**
     * Drops any delayed start, flushes buffered results to the callback before stopping the scan,
     * and with restart true posts restartScanRunnable 3 s later.
     */
    public static void stopLeScan(final boolean restart) {
        if (restartHandler != null)
            restartHandler.removeCallbacksAndMessages(null);

        // A null callback means startLeScan never ran with start true, so there is no LE scan to
        // stop.
        if (leScanCallback != null) {
            bluetoothAdapter.getBluetoothLeScanner().flushPendingScanResults(leScanCallback);
            bluetoothAdapter.getBluetoothLeScanner().stopScan(leScanCallback);
        }

        if (restart)
            delayHandler.postDelayed(restartScanRunnable, 3000);
    }

    /**
     * Writes only favorites, as five strings with one ';'-terminated field per device in the same
     * order, so loadDevices can pair them by index. For favorites "LCOG-A" with nickname "Home"
     * and auto-connect, and "COG-B" with an empty nickname and no auto-connect, name becomes
     * "LCOG-A;COG-B;", nick "Home ; ;" and auto "1;0;".
     */
    public static void saveDevices() {
        String name = "", address = "", descri = "", nick = "", auto = "";

        for (Object item : MainActivity.deviceList) {
            if (item instanceof BtDevice) {
                BtDevice btDevice = (BtDevice) item;

                if (!btDevice.isFavorite())
                    continue;
                name = name + btDevice.getName() + ";";
                address = address + btDevice.getAddress() + ";";
                descri = descri + btDevice.getDescription() + ";";
                // The space before each ';' keeps an empty nickname a non-empty token after split;
                // loadDevices removes that last character again.
                nick = nick + btDevice.getNickname() + " ;";
                if (btDevice.isAutoConnect())
                    auto = auto + "1;";
                else
                    auto = auto + "0;";

            }

        }

        // Mode 0 is private mode; loadDevices reads the same file and keys.
        SharedPreferences settings = context.getSharedPreferences("MyPrefsFileBT", 0);
        SharedPreferences.Editor editor = settings.edit();

        editor.putString("name", name);
        editor.putString("address", address);
        editor.putString("descri", descri);
        editor.putString("nick", nick);
        editor.putString("auto", auto);

        // Apply the edits!
        editor.apply();

    }

    /**
     * Gets the adapter lazily, then, if Bluetooth is on, records the request in scanning and runs
     * the LE scan when LE is supported and enabled, or classic discovery otherwise. If Bluetooth
     * is off, a start asks the user to enable it and a stop does nothing; the options menu is
     * refreshed in every case.
     */
    public static void setDiscovering(Boolean start) {
        if (bluetoothAdapter == null)
            bluetoothAdapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();

        if (bluetoothAdapter.isEnabled()) {
            scanning = start;
            if (bleSupported && bleEnabled) {
                startLeScan(start);
            } else {
                if (start) {
                    // Skips starting an inquiry that is already running; the classic start
                    // animation comes from the DISCOVERY_STARTED broadcast.
                    if (!bluetoothAdapter.isDiscovering())
                        bluetoothAdapter.startDiscovery();
                } else {
                    // The LE path updates the animation inside startLeScan, so only the classic
                    // stop does it here.
                    bluetoothAdapter.cancelDiscovery();
                    ((MainActivity) context).setDiscoverAnimation(start);
                }
            }
        } else {
            if (start) {
                // The activity receives the user's answer under request code 10.
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                ((MainActivity) context).startActivityForResult(enableBtIntent, 10);
            }
        }

        ((MainActivity) context).invalidateOptionsMenu();
    }

    /**
     * Clamps RSSI to -100..-50 dBm, maps it to 0..98 (99 at the top clamp), divides by about 16.67
     * and truncates, giving levels 0 to 5. For example -100 gives 0, -80 gives 40 and level 2, -60
     * gives 80 and level 4, and -50 gives 99 and level 5.
     */
    public static Integer rssiToSignalLevel(int rssi) {
        Integer r;

        if (rssi <= -100) {
            r = 0;
        } else if (rssi >= -50) {
            r = 99;
        } else {
            r = 2 * (rssi + 100);
        }

        return (int) (((double) (r)) / 16.6666666);
    }

    /**
     * Resolves a display name, then handles only names longer than four characters starting with
     * "COG-", or with "LCOG-" while LE is in use. A match by normalized name in deviceList is
     * updated in place; otherwise the device goes to pendingDevices or deviceList. It then
     * refreshes the list unless cancelled and may post an automatic click for an auto-connect
     * favorite or a connectDevice result.
     */
    public static void onDeviceFound(BluetoothDevice device, int rssi, String scanName, Boolean autoConnNeeded) {
        String name = device.getName();

        // In LE mode the advertised name stands in when the system has no cached name for the
        // device.
        if (name == null && bleEnabled && bleSupported && scanName != null && !scanName.isEmpty())
            name = scanName;

        // A strong LE sighting that still has no name switches to classic discovery: the scan
        // stops, bleSupported is cleared so setDiscovering takes the classic branch, and discovery
        // restarts. It stays classic until setLastAddress reads LE support again.
        if (name == null && bleEnabled && bleSupported && rssi > MainActivity.MIN_RSSI) {
            setDiscovering(false);
            bleSupported = false;
            setDiscovering(true);
        }
        BtDevice btDevice;
        Boolean notFound = true, needNotify = false, needSave = false, autoConnect = false;
        BtDevice deviceOld = null;
        Integer modifiedIndex = null, autoIndex = 0;

        // A length above 4 rejects a bare "COG-" prefix.
        if (name != null && name.length() > 4) {
            if ((name.startsWith("COG-")) ||
                    ((name.startsWith("LCOG-")) && bleEnabled && bleSupported)) {

                // Entries are matched by normalized name rather than address, and the sighting's
                // address overwrites the stored one.
                for (int i = 0; i < MainActivity.deviceList.size(); i++) {
                    if (MainActivity.deviceList.get(i) instanceof BtDevice) {
                        btDevice = (BtDevice) MainActivity.deviceList.get(i);
                        try {
                            // The copy taken before the setters below is what the change check
                            // compares against.
                            deviceOld = (BtDevice) btDevice.clone();
                        } catch (CloneNotSupportedException e) {
                            e.printStackTrace();
                            deviceOld = null;
                        }


                        if (normalizeName(btDevice.getName()).equals(normalizeName(name))) {

                            btDevice.setAddress(device.getAddress());
                            btDevice.setName(name);
                            btDevice.setInRange(true);
                            // The strong-signal time moves only at -90 dBm or stronger; the
                            // last-seen time moves on every match.
                            if (rssi >= -90)
                                btDevice.setStrongSignalTime(new Date());
                            btDevice.setLastSeen(new Date());
                            btDevice.setRssi(rssi);
                            btDevice.setSignalStrength(rssi);
                            btDevice.setSignalLevel(rssiToSignalLevel(btDevice.getRssi()));

                            btDevice.setDescription(UiUtils.getDescription(context, name, true));
                            String nick = btDevice.getNickname();

                            MainActivity.deviceList.set(i, btDevice);
                            notFound = false;
                            // Only a change in address, name, retry count, signal level or
                            // description counts, so -80 and -78 dBm, both level 2, trigger no
                            // refresh. Favorites are also saved, since saveDevices writes their
                            // name, address and description. modifiedIndex keeps the last changed
                            // index.
                            if ((!deviceOld.getAddress().equals(device.getAddress())) ||
                                    (!deviceOld.getName().equals(name)) ||
                                    (deviceOld.getRetryCount() != btDevice.getRetryCount()) ||
                                    (deviceOld.getSignalLevel() != btDevice.getSignalLevel()) ||
                                    (!deviceOld.getDescription().equals(btDevice.getDescription()))) {
                                modifiedIndex = i;
                                if (deviceOld.isFavorite()) {
                                    needNotify = true;
                                    needSave = true;
                                } else {
                                    needNotify = true;
                                }
                            }

                            // A favorite with auto-connect is marked for a click; a connectDevice
                            // result forces it and empties lastAddress.
                            if (btDevice.isFavorite() && btDevice.isAutoConnect()) {
                                autoIndex = i;
                                autoConnect = true;
                            }

                            if (autoConnNeeded) {
                                autoIndex = i;
                                autoConnect = true;
                                lastAddress = "";
                            }

                        }
                    }
                }

                // Saved once after the loop rather than once per changed entry.
                if (needSave)
                    saveDevices();
                Integer indexRemove = null;
                // Not in deviceList: a matching pending entry is refreshed and, once isNew()
                // returns true, moved to deviceList; its removal from pendingDevices waits until
                // after the loop so the loop indices stay valid.
                if (notFound) {
                    Boolean notInPending = true;
                    for (int i = 0; i < pendingDevices.size(); i++) {
                        if (pendingDevices.get(i) instanceof BtDevice) {
                            btDevice = (BtDevice) pendingDevices.get(i);
                            if (normalizeName(btDevice.getName()).equals(normalizeName(name))) {
                                notInPending = false;
                                btDevice.setAddress(device.getAddress());
                                btDevice.setName(name);
                                btDevice.setInRange(true);
                                btDevice.setStrongSignalTime(new Date());
                                btDevice.setLastSeen(new Date());
                                btDevice.setRssi(rssi);
                                btDevice.setSignalStrength(rssi);
                                btDevice.setSignalLevel(rssiToSignalLevel(btDevice.getRssi()));

                                btDevice.setDescription(UiUtils.getDescription(context, name, true));
                                if (btDevice.isNew()) {
                                    MainActivity.deviceList.add(btDevice);
                                    if (!scanCancelled) {
                                        ((MainActivity) context).notifyAdapter();
                                    }
                                    indexRemove = i;

                                } else {
                                    pendingDevices.set(i, btDevice);
                                }
                            }
                        }

                    }

                    // A first sighting becomes a BtDevice built from the name, address,
                    // description, RSSI and derived level; it is shown at once if isNew() or if
                    // connectDevice asked for it, and otherwise waits in pendingDevices.
                    if (notInPending) {
                        btDevice = new BtDevice(name, device.getAddress(), UiUtils.getDescription(context, name, true), "",
                                false, true, false, rssi, rssiToSignalLevel(rssi), false, 0, new Date(), new Date());

                        if (btDevice.isNew() || autoConnNeeded) {
                            MainActivity.deviceList.add(btDevice);
                            if (!scanCancelled) {
                                ((MainActivity) context).notifyAdapter();
                            }
                        } else {
                            pendingDevices.add(btDevice);
                        }
                    }

                    if (indexRemove != null) {
                        // The int cast selects remove(int index) instead of remove(Object).
                        pendingDevices.remove((int) indexRemove);
                    }

                }

                // Skipped while a task is cancelled; a changed known entry gets a single-row
                // update, anything else a full refresh.
                if ((notFound || needNotify || autoConnNeeded) && !scanCancelled) {
                    if (context instanceof MainActivity) {
                        if (modifiedIndex != null) {
                            ((MainActivity) context).notifyItemChanged(modifiedIndex);
                            Log.d(TAG, name + " Manca notifyItemChanged " + modifiedIndex);
                        } else {
                            ((MainActivity) context).notifyAdapter();
                            Log.d(TAG, name + " Manca notifyDatasetChanged");
                        }
                    }
                }

                // The click needs notifyPending or a connectDevice result, an RSSI above
                // MainActivity.MIN_RSSI and no cancellation; clearing notifyPending stops ordinary
                // sightings from scheduling further clicks.
                if (autoConnect) {

                    if (notifyPending || autoConnNeeded) {
                        // connectDevice passes MIN_RSSI plus 25, 30 and 35, which all pass this
                        // check.
                        if ((rssi > MainActivity.MIN_RSSI) && !scanCancelled) {
                            notifyPending = false;
                            final Integer pos = autoIndex;

                            // Posted to the main looper because this code runs on the task's
                            // background thread; the click fires 1.2 s later at autoIndex.
                            Handler myHandler = new Handler(Looper.getMainLooper());
                            myHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    ((MainActivity) getContext()).onItemClick(pos);

                                }
                            }, 1200);
                        }
                    }
                }

            }
        }
    }

    /**
     * Turns a "COG-" name into its "LCOG-" form, then, if the third-to-last character is one of
     * the letters in the descri_value array and the last two are digits, returns that form without
     * those three characters; otherwise the argument comes back unchanged. Assuming "A" is in the
     * array, "COG-12A07" and "LCOG-12A07" both give "LCOG-12".
     */
    public static String normalizeName(String name2) {
        String name = name2;

        if (name2.startsWith("LCOG-"))
            ;
        else if (name2.startsWith("COG-"))
            name = "L" + name2;

        // The letters are read from resources on every call.
        String[] typeLetters = context.getResources().getStringArray(R.array.descri_value);

        if ((name != null)) {
            for (int i = 0; i < typeLetters.length; i++) {

                if (typeLetters[i].equals(name.substring(name.length() - 3, name.length() - 2)) && name.substring(name.length() - 2, name.length()).matches("\\d{2}")) {
                    name2 = name.substring(0, name.length() - 3);
                    break;
                }

            }
        }

        return name2;

    }

    /**
     * Registers for found, started and finished discovery broadcasts on the stored context; a
     * failure is only logged.
     */
    public void registerDiscoveryReceiver() {
        IntentFilter ifilter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        ifilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        ifilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);

        try {
            context.registerReceiver(discoveryReceiver, ifilter);
        } catch (Exception e) {
            Log.d(TAG, "Errore register: " + e);
        }
    }

    /**
     * Unregistering a receiver that is not registered throws, so the call is wrapped and the error
     * only logged.
     */
    public void unregisterDiscoveryReceiver() {
        try {
            context.unregisterReceiver(discoveryReceiver);
        } catch (Exception e) {
            Log.d(TAG, "Errore unregister: " + e);
        }
    }

    /**
     * Handles classic discovery broadcasts: started turns the scanning flag and animation on,
     * finished restarts discovery if a scan is still wanted, and each found device goes through a
     * new ScanTask like an LE result.
     */
    public final BroadcastReceiver discoveryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
                setScanning(true);
                ((MainActivity) context).setDiscoverAnimation(isScanActive());
            }

            if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                // an inquiry ends by itself: start it again while the user still scans
                boolean wanted = isScanActive();
                // wanted must be read before this line clears the same flag; if it was false,
                // setDiscovering(false) in the classic branch just cancels discovery and stops the
                // animation.
                setScanning(false);
                setDiscovering(wanted);
            }

            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                // No scan-record name is passed, so onDeviceFound relies on device.getName().
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // A missing RSSI becomes -32768, which rssiToSignalLevel maps to level 0.
                short rssi = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI,
                        Short.MIN_VALUE);

                setLastScanResult(new DeviceScanResult(device, rssi, null, false));
                scanTask = new ScanTask();
                scanTask.execute(getLastScanResult());
            }

        }
    };

    /**
     * Resets the LE flags, then queues three synthetic results marked for auto-connect with rising
     * RSSI above MIN_RSSI. Their null name makes onDeviceFound use device.getName(). With
     * AsyncTask's default serial executor they run in order.
     */
    public BluetoothDevice connectDevice(String address) {
        Log.d(TAG, "getBluetoothDevice " + address);
        // Also reads LE support again and re-enables LE, undoing a fallback to classic discovery
        // made by onDeviceFound.
        setLastAddress(address);
        // getRemoteDevice throws IllegalArgumentException for a malformed address.
        BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
        lastScanResult = new DeviceScanResult(device, MainActivity.MIN_RSSI + 25, null, true);
        scanTask = new ScanTask();
        // Only the first task is kept in scanTask; the other two are not referenced after execute.
        scanTask.execute(lastScanResult);

        new ScanTask().execute(new DeviceScanResult(device, MainActivity.MIN_RSSI + 30, null, true));

        new ScanTask().execute(new DeviceScanResult(device, MainActivity.MIN_RSSI + 35, null, true));

        return device;
    }

    /**
     * Stores the address and sets the LE flags from the system feature, so the next setDiscovering
     * takes the LE path if the hardware reports LE support.
     */
    public void setLastAddress(String address) {
        BluetoothScanner.lastAddress = address;

        bleSupported = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
        bleEnabled = true;
    }

    public Boolean isLeAvailable() {
        return bleSupported && bleEnabled;
    }

    public Boolean isDiscovering() {
        return scanning;
    }

    /**
     * Registers LocationUpdateListener with the GPS and network providers, each only if enabled,
     * for updates at most every 5 s and 1 m; a failing provider check counts as disabled and a
     * missing permission skips registration silently. On API 23 and later, with no provider
     * enabled and LE enabled, a warning dialog offers to open the location settings.
     */
    public void startLocationUpdates() {
        locationListener = new LocationUpdateListener(); //listener dichiarato dopo

        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        boolean gpsEnabled = false;
        boolean networkEnabled = false;

        try {
            gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ex) {
        }
        try {
            networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ex) {
        }
        try {
            if (gpsEnabled) {
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 1, locationListener);
            }
            if (networkEnabled) {
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 5000, 1, locationListener);
            }

        } catch (SecurityException e) {
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!gpsEnabled && !networkEnabled) {
                if (bleEnabled) {
                    Dialog dialog = new SweetAlertDialog(context, SweetAlertDialog.WARNING_TYPE)
                            .setTitleText(context.getResources().getString(R.string.splashscreen_gps_title))
                            .setContentText(context.getResources().getString(R.string.splashscreen_gps_message))
                            .setConfirmText(context.getResources().getString(android.R.string.ok))
                            .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog gpsDialog) {
                                    getContext().startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                                    // Cleared when the user goes to the settings screen; set true
                                    // right after show, so it reads true while the dialog is up.
                                    gpsDialogShown = false;

                                    gpsDialog.dismiss();
                                }
                            });

                    // Not cancelable, so only the confirm button closes the dialog.
                    dialog.setCancelable(false);
                    dialog.show();
                    gpsDialogShown = true;
                }
            }

        }
    }

    /**
     * Clears deviceList and rebuilds it from the five strings saveDevices writes, but only when
     * all five are non-empty; otherwise the list stays empty and the adapter is not told. Each
     * string loses its final ';' (nick keeps it and instead each token loses its trailing space),
     * is split, and entries are paired by index into out-of-range favorites. With the saveDevices
     * example this yields "LCOG-A" nicknamed "Home" with auto-connect and "LCOG-B" with an empty
     * nickname.
     */
    public void loadDevices() {
        String scanError = "Exception recoverPref ";
        MainActivity.deviceList.clear();
        String[] nameSplitted, addrSplitted, descSplitted, nickSplitted, autoSplitted;
        String name, address, descri, nick, auto;
        // Restore preferences
        SharedPreferences settings = context.getSharedPreferences("MyPrefsFileBT", 0);
        name = settings.getString("name", "");
        address = settings.getString("address", "");
        descri = settings.getString("descri", "");
        nick = settings.getString("nick", "");
        auto = settings.getString("auto", "");
        List<String> names = new ArrayList<String>();
        List<String> addresses = new ArrayList<String>();
        List<String> descriptions = new ArrayList<String>();
        List<String> nicknames = new ArrayList<String>();
        List<Boolean> autoConnects = new ArrayList<>();
        BtDevice btDevice;

        if ((name.length() > 0) && (address.length() > 0) && (descri.length() > 0) && (nick.length() > 0) && (auto.length() > 0)) {
            name = name.substring(0, name.length() - 1);
            nameSplitted = name.split(";");
            for (String y : nameSplitted) {
                // Stored "COG-" names are loaded in their "LCOG-" form.
                if (y.startsWith("COG-"))
                    y = "L" + y;

                names.add(y);
            }

            address = address.substring(0, address.length() - 1);
            addrSplitted = address.split(";");
            for (String y : addrSplitted) {
                addresses.add(y);
            }

            descri = descri.substring(0, descri.length() - 1);
            descSplitted = descri.split(";");
            for (String y : descSplitted) {
                descriptions.add(y);
            }
            // The nick string is split with its final ';' still on; String.split drops the
            // trailing empty token this leaves.
            nickSplitted = nick.split(";");
            for (String y : nickSplitted) {
                nicknames.add(y);
            }


            auto = auto.substring(0, auto.length() - 1);
            autoSplitted = auto.split(";");
            for (String y : autoSplitted) {
                // Any value other than "1" loads as false.
                if (y.equals("1"))
                    autoConnects.add(true);
                else
                    autoConnects.add(false);
            }


            try {
                // names sets the count; if another list is shorter, get throws, the exception is
                // logged and the devices already added remain.
                for (int i = 0; i < names.size(); i++) {
                    btDevice = new BtDevice();
                    btDevice.setName(names.get(i));
                    btDevice.setAddress(addresses.get(i));
                    btDevice.setDescription(descriptions.get(i));
                    btDevice.setNickname(nicknames.get(i).substring(0, nicknames.get(i).length() - 1));
                    // Loaded entries are favorites, out of range and at RSSI 0 until a sighting in
                    // onDeviceFound updates them.
                    btDevice.setFavorite(true);
                    btDevice.setInRange(false);
                    btDevice.setAutoConnect(autoConnects.get(i));
                    btDevice.setRssi(0);
                    btDevice.setNotified(false);
                    btDevice.setRetryCount(0);
                    MainActivity.deviceList.add(btDevice);
                }
            } catch (Exception e) {
                Log.d(TAG, scanError + e);
            }

            if (MainActivity.deviceList.size() > 0) {
                ((MainActivity) context).notifyAdapter();
            } else {
                ((MainActivity) context).notifyAdapter();
            }
        }

    }

    /**
     * Requires startLocationUpdates to have run, since locationManager and locationListener are
     * set there.
     */
    public void stopLocationUpdates() {
        locationManager.removeUpdates(locationListener);
    }

    public boolean isGpsDialogShown() {
        return gpsDialogShown;
    }

    /**
     * Marks every BtDevice out of range at -100 dBm, which rssiToSignalLevel maps to level 0.
     */
    public void resetDevices() {
        for (int i = 0; i < MainActivity.deviceList.size(); i++) {
            if (MainActivity.deviceList.get(i) instanceof BtDevice) {
                BtDevice btDevice = (BtDevice) MainActivity.deviceList.get(i);

                btDevice.setRssi(-100);
                btDevice.setInRange(false);
                btDevice.setSignalLevel(rssiToSignalLevel(btDevice.getRssi()));
                MainActivity.deviceList.set(i, btDevice);
            }
        }
    }

    /**
     * Same as stopLeScan; stopScanRunnable calls it with restart true.
     */
    public static void haltLeScan(boolean restart) {
        stopLeScan(restart);
    }

    public static String getTag() {
        return TAG;
    }

    public static boolean isScanActive() {
        return scanning;
    }

    public static boolean setScanning(boolean scanning) {
        BluetoothScanner.scanning = scanning;
        return scanning;
    }

    public static Context getContext() {
        return context;
    }

    public static DeviceScanResult getLastScanResult() {
        return lastScanResult;
    }

    public static DeviceScanResult setLastScanResult(DeviceScanResult lastScanResult) {
        BluetoothScanner.lastScanResult = lastScanResult;
        return lastScanResult;
    }

    public static String getNameFromBytes(byte[] advertisedData) {
        return parseAdvertisedName(advertisedData);
    }

    public static boolean isScanCancelled() {
        return scanCancelled;
    }

    public static boolean setScanCancelled(boolean scanCancelled) {
        BluetoothScanner.scanCancelled = scanCancelled;
        return scanCancelled;
    }

    /**
     * The next getInstance call builds a new instance, replacing the static context and resetting
     * gpsDialogShown.
     */
    public static void resetInstance() {
        instance = null;
    }

    /**
     * Walks advertising data as length-prefixed structures: a length byte counting the type byte
     * and data, a type byte, then length minus one data bytes. It stops at a zero length, a length
     * running past the array or a zero type byte, and decodes complete local name structures as
     * UTF-8, the last one winning. For bytes 05 09 'C' 'O' 'G' '-', len is 5, type 0x09, the data
     * is bytes 2 to 5 and the result is "COG-"; null input or no such structure gives "".
     */
    public static String parseAdvertisedName(byte[] bytes) {
        String name = "";
        if (bytes == null) {
            return name;
        }
        int i = 0;
        while (i < bytes.length) {
            int len = bytes[i++] & 0xFF;
            if (len == 0) {
                break;
            }
            // i already points at the type byte, so the length is checked against the bytes left
            // from there.
            if (len > bytes.length - i) {
                break;
            }
            if (bytes[i] == 0) {
                break;
            }

            byte type = bytes[i];
            i += 1;
            byte[] data = Arrays.copyOfRange(bytes, i, i + len - 1);
            i += len - 1;
            // 0x09: complete local name
            if (type == 0x09) {
                try {
                    name = new String(data, "UTF-8");
                } catch (Exception e) {

                }
            }
        }
        return name;
    }

    /**
     * Runs onDeviceFound for a single DeviceScanResult off the main thread. onPreExecute, which
     * runs inside execute, clears scanCancelled, so each new task clears any earlier cancellation;
     * onCancelled sets it.
     */
    public static class ScanTask extends AsyncTask<DeviceScanResult, Void, Void> {

        public ScanTask() {
        }

        @Override
        public Void doInBackground(DeviceScanResult... params) {
            // A cancelled flag skips the work, and any exception from onDeviceFound is logged
            // rather than propagated.
            if (!isScanCancelled()) {
                try {
                    DeviceScanResult scanResult = params[0];
                    onDeviceFound(scanResult.device, scanResult.rssi, scanResult.name, scanResult.autoConnect);
                } catch (Exception e) {
                    Log.e(TAG, e.toString());
                }
            }
            return null;
        }

        @Override
        public void onCancelled() {
            setScanCancelled(true);
        }

        @Override
        public void onPreExecute() {
            setScanCancelled(false);
        }
    }

    /**
     * Carries one sighting to ScanTask; in this class autoConnect is true only for results built
     * by connectDevice.
     */
    public static class DeviceScanResult {
        public BluetoothDevice device;
        public int rssi;
        public String name;
        public Boolean autoConnect;

        public DeviceScanResult(BluetoothDevice device, int rssi, String name, Boolean autoConnect) {
            this.device = device;
            this.rssi = rssi;
            this.name = name;
            this.autoConnect = autoConnect;
        }
    }

    /**
     * Copies each fix into MainActivity's static latitude and longitude; provider and status
     * changes are ignored.
     */
    public class LocationUpdateListener implements LocationListener {

        @Override
        public void onLocationChanged(Location location) {
            MainActivity.latitude = location.getLatitude();
            MainActivity.longitude = location.getLongitude();
        }

        @Override
        public void onProviderDisabled(String provider) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

    }

}
