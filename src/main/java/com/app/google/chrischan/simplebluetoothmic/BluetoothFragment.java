package com.app.google.chrischan.simplebluetoothmic;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BluetoothFragment extends ListFragment {

    // TAG representing activity messages in Logcat
    private static final String TAG = "**** btMic";

    // represents the remote device to connect
    public static BluetoothDevice remoteDevice;

    /**
     * Set in onAttach. Every receiver is registered and unregistered on this same context.
     */
    private Context mainContext;

    // audio/video bluetooth devices found, keyed by MAC address
    private Map<String, BluetoothDevice> fragBtDeviceMap = new HashMap<>();

    // Fragment object's bluetooth adapter
    private BluetoothAdapter fragBtAdapter;
    // Fragment object's audio manager
    private AudioManager fragAudioManager;


    // a list of key-value entries in a HashMap<String, String>
    // part of entryList for setting the simple adapter view
    // cleared whenever there is new discovery attempt
    private List<Map<String, String>> entryList = new ArrayList<Map<String, String>>();

    // each item of entry, title, details
    private HashMap<String, String> eachEntry;

    // string used in adapter to match the view
    private final String   DEVICE_NAME = "title";
    /**
     * Row details read "MAC : major : class". Lookups find a device by checking whether this text
     * contains its MAC.
     */
    private final String DEVICE_DETAILS = "details";
    private final String DEFAULT_NAME = "Default Device";

    // display names of the device classes of interest
    private Map<Integer, String> classToNameMap = new HashMap<>();
    private Map<Integer, String> majorClassToNameMap = new HashMap<>();

    // whenever new discovery happens, clear this list, use for checking duplicates
    private List<String> macAddress = new ArrayList<>();

    // whether the headsetReceiver was registered
    private boolean isWiredHeadsetReceiverRegistered = false;


    // use to determine the current checked position of list items
    private String selectedDeviceMacAddress = null;

    // use to determine if already got at least one remote device
    private boolean alreadyConnected = false;

    /*                 BluetoothFragment constructor                 */
    public BluetoothFragment() {}

    /*                 ListFragment onAttach                 */
    @Override
    public void onAttach(Context context) {
        Log.d(TAG, "ListFragment bluetooth: onAttach");
        super.onAttach(context);
        mainContext = context;

        // These maps are the filter for addDeviceToEntryList. A device is listed only if both its
        // major class and its full class are keys here.
        majorClassToNameMap.put(BluetoothClass.Device.Major.AUDIO_VIDEO, "Audio Video");

        classToNameMap.put(BluetoothClass.Device.AUDIO_VIDEO_HANDSFREE,   "Handfree");
        classToNameMap.put(BluetoothClass.Device.AUDIO_VIDEO_HIFI_AUDIO,  "HiFi Aduio");
        classToNameMap.put(BluetoothClass.Device.AUDIO_VIDEO_LOUDSPEAKER, "Loudspeaker");
        classToNameMap.put(BluetoothClass.Device.AUDIO_VIDEO_MICROPHONE,  "Microphone");
        classToNameMap.put(BluetoothClass.Device.AUDIO_VIDEO_PORTABLE_AUDIO, "Portable Audio");
    }


    /*                 ListFragment onCreateView                 */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                Bundle savedInstanceState) {
        Log.d(TAG, "ListFragment bluetooth: onCreateView");
        // The ListFragment's own view is kept as a child, so getListView() and setListShown()
        // still find their views inside the custom layout.
        View v = super.onCreateView(inflater, container, savedInstanceState);

        View fcbView = inflater.inflate(R.layout.fragment_bluetooth, container, false);
        FrameLayout lf = fcbView.findViewById(R.id.frag_bt_layout);
        lf.addView(v);
        return fcbView;
    }

    /*                 ListFragment onActivityCreated                 */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.d(TAG, "ListFragment bluetooth: onActivityCreated");

        getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        getListView().setSelector(R.color.bkEachRow);


        // set up add peripheral speaker to list
        FloatingActionButton fab = getView().findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The list is emptied and hidden behind the progress indicator until the new scan
                // finishes. Before the first scan has finished there is no adapter to notify.
                entryList.clear();
                if (getListAdapter() != null) ((SimpleAdapter) getListAdapter()).notifyDataSetChanged();
                setListShown(false);
                btSpeakerDiscoveryFragment();
            }
        });

            // cleanup checks this flag before unregistering the headset receiver.
            isWiredHeadsetReceiverRegistered = true;
        IntentFilter headsetFilter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        mainContext.registerReceiver(wiredHeadsetReceiverFragment, headsetFilter);
    }

    /**
     * Appends len placeholder rows numbered from 1. A len of zero or less adds nothing. Each row
     * replaces the eachEntry field.
     */
    private void addDummyEntries(HashMap<String, String> map, List<Map<String, String>> list, int len) {
        for( int i=1; i<= len; i++) {
            eachEntry = new HashMap<>();
            eachEntry.put(DEVICE_NAME, "Device " + i);
            eachEntry.put(DEVICE_DETAILS, "Some device address " + i);
            list.add(eachEntry);
        }
    }

    /*                 ListFragment onListItemClick                 */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        Log.d(TAG, "ListFragment : onListItemClick");
        super.onListItemClick(l, v, position, id);

        HashMap<String, String> entry = (HashMap) l.getItemAtPosition(position);
        String contentStr = entry.get(DEVICE_DETAILS);

        for (String k : fragBtDeviceMap.keySet() ) {
            // The first key found in the row text wins.
            if ( contentStr.contains(k) ) {

                // Kept so the bond receiver and the discovery receiver can reselect this row.
                // Tapping the current device again only updates this field.
                selectedDeviceMacAddress = k;
                // use Mac address as unique key
                if ( remoteDevice != fragBtDeviceMap.get(k) ) {
                    // previous remote device was on
                    removeDeviceBond();

                    //update remote device
                    remoteDevice = fragBtDeviceMap.get(k);

                    // removeDeviceBond acts on the static remoteDevice, so it has to run before
                    // the field is reassigned. Swapping the two would unbond the newly chosen
                    // device instead of the old one.
                    connectRemoteDevice(remoteDevice);
                }
                break;
            }
        }
    }

    /**
     * Only major class AUDIO_VIDEO counts. A device that reports no class is rejected.
     */
    private boolean isAudioVideoDevice(BluetoothDevice device) {
        BluetoothClass remoteDeviceClass = device.getBluetoothClass();
        if (remoteDeviceClass == null) {
            return false;
        }
        int remoteDeviceMajorType = remoteDeviceClass.getMajorDeviceClass();
        if(remoteDeviceMajorType == BluetoothClass.Device.Major.AUDIO_VIDEO) {
            return true;
        }
        return false;
    }

    /*                  bond with the remote device if it is not bonded yet                 */
    private void connectRemoteDevice(BluetoothDevice remoteSpeaker) {
        Log.d(TAG, "ListFragment bluetooth: connectRemoteDeviceFragment ");

        // An already bonded device gets no receiver, so the talking thread is not started from
        // here.
        int btState = remoteSpeaker.getBondState();
        if ( btState != BluetoothDevice.BOND_BONDED ) {
            Log.d(TAG, "in connectRemoteDeviceFragment state : " + btState);

            IntentFilter intentFilter = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
            mainContext.registerReceiver(bondBroadcastReceiverFragment, intentFilter);

            // Discovery is stopped before bonding because an ongoing scan slows bonding. The stop
            // also sends ACTION_DISCOVERY_FINISHED, which builds the list. Before the first scan
            // (onResume, a headset plug) fragBtAdapter is null and there is no scan to stop.
            if (fragBtAdapter != null) fragBtAdapter.cancelDiscovery();
            // createBond is asynchronous. The result arrives as ACTION_BOND_STATE_CHANGED in
            // bondBroadcastReceiverFragment.
            remoteSpeaker.createBond();
            return;
        }
        Log.d(TAG, "ListFragment bluetooth: connectRemoteDeviceFragment already bonded");
    }

    //  bond state changes; once bonded, start talking and select the device in the list
    private final BroadcastReceiver bondBroadcastReceiverFragment = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // This fires for bond changes of any device; only remoteDevice's counts. The state is
            // -1 when the extra is missing.
            final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            Log.d(TAG, "Device bonded receiver device address : " + device.getAddress());
            int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1);

            if (state == BluetoothDevice.BOND_BONDED && device.equals(remoteDevice)) {
                Log.d(TAG, "Device bonded receiver device bonded/paired : " + state);
                Log.d(TAG, "sleeping ...");

                // The receiver is removed only once remoteDevice is bonded. Other states and
                // devices keep it registered until then.
                mainContext.unregisterReceiver(bondBroadcastReceiverFragment);

                // let device to settle to bond state
                try {
                    // onReceive runs on the main thread, so this sleep blocks the UI for 300 ms.
                    Thread.sleep(300);
                } catch (Exception e) {
                    e.getLocalizedMessage();
                }

                ViewPagerAdapter viewAdapter = ((SimpleBluetoothMicActivity) getActivity()).getViewAdapter();
                // Pager item 0 is the TalkFragment. Its talking thread is started only if it is
                // not already running.
                if ( ! ((TalkFragment) viewAdapter.getItem(0)).threadRunning ) {
                    ((TalkFragment) viewAdapter.getItem(0)).StartTalkingThread();
                }

                ListView listView = getListView();
               int i = 0;
                // This finds the row of selectedDeviceMacAddress. If no row matches, i ends equal
                // to entryList.size(), one past the last row.
                for(Map<String, String> each : entryList ) {
                        String deviceAddress = each.get(DEVICE_DETAILS);
                        if ( deviceAddress.contains(selectedDeviceMacAddress) ) {
                        Log.d(TAG, "ListFragment bluetooth: entryList: " + each.get(DEVICE_DETAILS));
                        break;
                        }
                       i++;
               }

                Log.d(TAG, "ListFragment bluetooth: index: " + i);
                // The selector highlight only shows in touch mode when the list holds focus.
                listView.requestFocusFromTouch();
                listView.setSelection(i);
                } else {
                return;
           }
        }
    };

       // discover closest bluetooth enabled devices
    public void btSpeakerDiscoveryFragment() {
        fragBtAdapter = ((SimpleBluetoothMicActivity) getActivity()).getBtAdapter();
        fragAudioManager = ((SimpleBluetoothMicActivity) getActivity()).getMainAudioManager();

        Set<BluetoothDevice> pairedDevices = fragBtAdapter.getBondedDevices();
        String btPairedDeviceList = "";
        // The entries and the duplicate list are reset on every scan. fragBtDeviceMap is not
        // cleared, so it keeps devices from earlier scans.
        macAddress.clear();
        entryList.clear();
        alreadyConnected = false;

        int length = 0;
        // length is assigned inside the condition. A null or empty set skips the paired devices.
        if ((pairedDevices != null) && ((length = pairedDevices.size()) > 0)) {
            btPairedDeviceList += "paired device : " + length + "\n";
            for (BluetoothDevice device : pairedDevices) {
                if (isAudioVideoDevice(device)) {
                    String devicename = device.getName();
                    String deviceMacAddress = device.getAddress();

                    // getBluetoothClass() is non-null here because isAudioVideoDevice returned
                    // true.
                    btPairedDeviceList += devicename + " : " + deviceMacAddress + " : " +
                            device.getBluetoothClass().getDeviceClass() + "\n";
                    int index = addDeviceToEntryList(device);
                    fragBtDeviceMap.put(device.getAddress(), device);
                    // The first paired audio/video device becomes remoteDevice even when
                    // addDeviceToEntryList rejected it. For example, a paired device whose class
                    // is not in classToNameMap gets index -1: it is selected but not bonded.
                    if ( ! alreadyConnected ) {
                        // initially, set 1st device (that is a speaker) to be current selection
                        remoteDevice = device;
                        selectedDeviceMacAddress = deviceMacAddress;
                        alreadyConnected = true;
                        if (remoteDevice != null && index != -1) {
                            connectRemoteDevice(remoteDevice);
                        }
                    }
                }
            }
        }

        Log.d(TAG, "Device btSpeakerDiscoveryFragment : " + btPairedDeviceList);

        // discover nearby devices
        IntentFilter btFilters = new IntentFilter();
        btFilters.addAction(BluetoothDevice.ACTION_FOUND);
        btFilters.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        btFilters.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        // The receiver is registered before startDiscovery so that no broadcast is missed. It
        // unregisters itself on ACTION_DISCOVERY_FINISHED.
        mainContext.registerReceiver(btDeviceDiscoveryReceiverFragment, btFilters);


        // A scan already in progress is cancelled and started again from scratch.
        if (fragBtAdapter.isDiscovering()) {
            fragBtAdapter.cancelDiscovery();
        }
        fragBtAdapter.startDiscovery();
    }


    /*                  BluetoothFragment private class fields btDeviceDiscoveryReceiverFragment                 */
    /*                   discover nearby devices and show them in the list                   */
    final private BroadcastReceiver btDeviceDiscoveryReceiverFragment = new BroadcastReceiver() {

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d(TAG, "Device onReceive action string : " + action);

            if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
                Log.d(TAG, "Device onReceive : discovery start");

            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                Log.d(TAG, "Device onReceive : discovery finished : ");

                mainContext.unregisterReceiver(btDeviceDiscoveryReceiverFragment);

                // show the collected entries in the list
                SimpleAdapter myEntryListAdapterFragment
                        = new SimpleAdapter( getActivity(), entryList, R.layout.each_row,
                        new String[] {DEVICE_NAME, DEVICE_DETAILS},
                        new int[] {android.R.id.text1, android.R.id.text2} );
                // The list adapter is created only here. Until the first scan finishes,
                // getListAdapter() returns null.
                setListAdapter(myEntryListAdapterFragment);
                setListShown(true);

                // Once the list is rebuilt, the row of the selected device is highlighted again.
                if ( alreadyConnected ) {
                    Log.d(TAG, "Device onReceive discovery finished : alreadyConnected true");
                    int index = 0;
                    for(Map<String, String> each : entryList ) {

                        String deviceAddress = each.get(DEVICE_DETAILS);
                        if ( deviceAddress.contains(selectedDeviceMacAddress) ) {
                            break;
                        }
                        index++;
                    }
                    getListView().requestFocusFromTouch();
                    getListView().setSelection(index);
                }

            } else if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                // Discovery has found a device. Get the BluetoothDevice
                // object and its info from the Intent.
                Log.d(TAG, "Device onReceive : action found");
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                String deviceName = device.getName();
                String deviceMacAddress = device.getAddress();
                BluetoothClass deviceClass = device.getBluetoothClass();
                String device_class_str = "";
                if ( deviceClass != null ) {
                    int majorType = deviceClass.getMajorDeviceClass();
                    switch (majorType ){
                        case BluetoothClass.Device.Major.COMPUTER:
                    device_class_str = "Computer";
                    break;
                        case BluetoothClass.Device.Major.PHONE:
                    device_class_str = "Phone";
                    break;
                        case BluetoothClass.Device.Major.AUDIO_VIDEO:
                    device_class_str = "Audio Video";
                    break;
                        default:
                    device_class_str = "major code : " + deviceClass.getMajorDeviceClass();

                    }
                }
                Log.d(TAG, "Device onReceive : " + deviceName + " : " + deviceMacAddress + " : " + device_class_str);

                // Every found audio/video device goes into fragBtDeviceMap, even one that
                // addDeviceToEntryList does not list.
                if ( isAudioVideoDevice(device) ) {
                    fragBtDeviceMap.put(device.getAddress(), device);
                    addDeviceToEntryList(device);
                }
            }
        }
    };

    // adds the device to entryList if it is new and of a class of interest
    // returns its index in entryList, or -1 if it was not added
    private int addDeviceToEntryList(BluetoothDevice device) {
        String deviceName = device.getName();
        // A null or empty name is shown as DEFAULT_NAME.
        if ( deviceName == null || deviceName.length() == 0 ) {
            deviceName = DEFAULT_NAME;
        }
        String deviceMacAddress = device.getAddress();

        // A device already seen in this scan, from the paired set or an earlier ACTION_FOUND, is
        // not added twice.
        if ( !macAddress.isEmpty() && macAddress.contains(deviceMacAddress)) {
            // not a new item
            return -1;
        }

        // Precondition: getBluetoothClass() must be non-null, since it is used without a check.
        // Both callers pass only devices that passed isAudioVideoDevice.
        BluetoothClass deviceClass = device.getBluetoothClass();

        // devices of interest, different major and specific devices within major device
        if ( majorClassToNameMap.containsKey(deviceClass.getMajorDeviceClass()) &&
                classToNameMap.containsKey(deviceClass.getDeviceClass()) ) {
            // new items added
            macAddress.add(deviceMacAddress);

            eachEntry = new HashMap<>();
            eachEntry.put(DEVICE_NAME, deviceName);

            // detail info: mac address, major class name, device class name
            String majorStr = "";
            majorStr += majorClassToNameMap.get(deviceClass.getMajorDeviceClass());
            String minorStr = "";
            minorStr += classToNameMap.get(deviceClass.getDeviceClass());
            eachEntry.put(DEVICE_DETAILS, deviceMacAddress + " : " + majorStr + " : " + minorStr);
            entryList.add(eachEntry);
            // Returns the new row index; the third row added returns 2.
            return  entryList.size() - 1;
            } else  {
                return -1;
            }

    }


    /*                 ListFragment onStart                 */
    @Override
    public void onStart() {
        Log.d(TAG, "ListFragment bluetooth : onStart");
        super.onStart();
    }

    /*                 ListFragment onStop                 */
    @Override
    public void onStop() {
        Log.d(TAG, "ListFragment bluetooth : onStop");
        super.onStop();
    }


    /*                 ListFragment onResume                 */
    @Override
    public void onResume() {
        Log.d(TAG, "ListFragment bluetooth : onResume");
        // remoteDevice is static and outlives this view. Resuming bonds it again if its bond was
        // removed, and selects its row once it is bonded.
        if ( remoteDevice != null ) {
            selectedDeviceMacAddress = remoteDevice.getAddress();
            connectRemoteDevice(remoteDevice);
        }
        super.onResume();
    }

    /*                 ListFragment onPause                 */
    @Override
    public void onPause() {
        Log.d(TAG, "ListFragment bluetooth : onPause");
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        Log.d(TAG, "ListFragment bluetooth: Device onDestroyView 1");
        // Unbonds remoteDevice and unregisters the headset receiver when the view goes.
        cleanup();
        super.onDestroyView();
    }


    @Override
    public void onDetach() {
        Log.d(TAG, "ListFragment bluetooth: Device onDetach 1");
        super.onDetach();
    }


    /*                 ListFragment onDestroy                 */
    @Override
    public void onDestroy() {
        Log.d(TAG, "ListFragment bluetooth : Device onDestroy 1");
        super.onDestroy();
    }

    public void cleanup() {
        Log.d(TAG, "ListFragment bluetooth: cleanup");
        removeDeviceBond();
        Log.d(TAG, "ListFragment bluetooth: cleanup 3");
        if ( isWiredHeadsetReceiverRegistered && wiredHeadsetReceiverFragment != null ) {
            Log.d(TAG, "ListFragment bluetooth: wiredHeadsetReceiverFragment");
            mainContext.unregisterReceiver(wiredHeadsetReceiverFragment);
            isWiredHeadsetReceiverRegistered = false;
        }


        Log.d(TAG, "ListFragment bluetooth: cleanup 4");
    }

    /*                 ListFragment onSaveInstanceState                 */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        Log.d(TAG, "ListFragment bluetooth: onSaveInstanceState");
        super.onSaveInstanceState(outState);
        // The selected MAC is saved under "curChoice", and it is null when nothing was selected.
        outState.putString("curChoice", selectedDeviceMacAddress);
    }

    // headset plug in and out broadcast receiver
    private final BroadcastReceiver wiredHeadsetReceiverFragment = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            int state = intent.getIntExtra("state", -1);
            String name = intent.getStringExtra("name");
            int microphone = intent.getIntExtra("microphone", -1);

            Log.d(TAG, "Device wired headset receiver: " + intent.toString());
            Log.d(TAG, "Device wired headset receiver: " + action + ":" + state + ":" + name  + ":" + microphone );

            if ( Intent.ACTION_HEADSET_PLUG.equals(action) ) {
                // In ACTION_HEADSET_PLUG, state 1 means plugged in and 0 means unplugged.
                if ( state ==  1 ){
                    Log.d(TAG, "Device ACTION_HEADSET_PLUG intent plug in");
                } else {
                    Log.d(TAG, "Device ACTION_HEADSET_PLUG intent unplug");
                }
                // a wired headset was plugged in: unbond and bond the remote device again
                if ( remoteDevice != null && state == 1 /* plug in */) {
                    Log.d(TAG, "Device ACTION_HEADSET_PLUG intent : remote device : plug in (=1)");
                    // The bond is removed, then created again after a 200 ms pause, which blocks
                    // the main thread.
                    removeDeviceBond();
                    // let device to settle to bond state
                    try {
                        Thread.sleep(200);
                    } catch (Exception e) {
                        e.getLocalizedMessage();
                    }
                    connectRemoteDevice(remoteDevice);
                }
            }
        }
    };

    /**
     * removeBond is called by reflection. Any failure is logged, not thrown. The mic image is
     * cleared only on success, and remoteDevice keeps its value.
     */
    public void removeDeviceBond() {
        // take care of bonding
        if (remoteDevice != null) {
            Log.d(TAG, "ListFragment bluetooth: removeDeviceBond");

            try {
                // removeBond is a hidden API, so call it via reflection
                Method m = remoteDevice.getClass().getMethod("removeBond", (Class[]) null);
                m.invoke(remoteDevice, (Object[]) null);
                Log.d(TAG, "ListFragment bluetooth: cleanup call removeBond reflection method");
                ViewPagerAdapter viewAdapter = ((SimpleBluetoothMicActivity) getActivity()).getViewAdapter();
                ((TalkFragment) viewAdapter.getItem(0)).setMicImage(false);
            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
            }
        } else {
            Log.d(TAG, "ListFragment bluetooth: removeDeviceBond null");

        }
    }

}
