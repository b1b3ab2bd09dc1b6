/*
 * Tests drive SimpleBluetoothMicActivity under Robolectric through one shared controller and
 * activity pair, rebuilt by each test that starts the app. A typical test pairs devices, starts
 * the activity and answers its permission request, then acts as the system by sending broadcasts,
 * pressing keys and tapping tabs. After each of these it idles the main looper, so that queued
 * work runs before the asserts. The static BluetoothFragment.remoteDevice holds the chosen speaker
 * outside any activity, so it is cleared before and after each test. Teardown destroys the
 * activity unless a test has already done so.
 */
package com.app.google.chrischan.simplebluetoothmic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.text.Spanned;
import android.text.style.BulletSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The jobs of the app, each through the activity as it joins itself, with Robolectric playing
 * the system: the permission answers, the Bluetooth radio's broadcasts, keys and taps.
 */
@RunWith(RobolectricTestRunner.class)
public class SimpleBluetoothMicTest {

    /**
     * The tests set Bluetooth state and bonded devices through this adapter's shadow, and the
     * asserts on discovery read them back through the same adapter.
     */
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    /**
     * Stays null in a test that never starts the activity, which lets close skip teardown.
     */
    private ActivityController<SimpleBluetoothMicActivity> controller;
    private SimpleBluetoothMicActivity activity;

    @Before
    public void bluetoothOn() {
        // Every test begins with no speaker chosen, since the static field would otherwise keep
        // the last test's choice.
        BluetoothFragment.remoteDevice = null;
        // Bluetooth is on by default; answerBluetoothRequest switches it off before starting.
        shadowOf(adapter).setEnabled(true);
    }

    @After
    public void close() {
        // Some tests destroy the activity themselves, and destroying it twice would fail, so the
        // isDestroyed check comes first. When a test restarts the app, the controller points at
        // the newest activity, and only that one is torn down here.
        if (controller != null && !activity.isDestroyed()) {
            controller.pause().stop().destroy();
        }
        BluetoothFragment.remoteDevice = null;
    }

    private static void idle() {
        // Delivers queued broadcasts, dialogs and posted UI work, so every assert sees their
        // effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private BluetoothDevice device(String mac, int deviceClass, String name) {
        BluetoothDevice device = adapter.getRemoteDevice(mac);
        shadowOf(device).setName(name);
        // A class of 0 leaves the device with no BluetoothClass at all, which the No Class case
        // uses.
        if (deviceClass != 0) shadowOf(device).setBluetoothClass(new BluetoothClass(deviceClass));
        // Makes the shadow's createBond report success for this device.
        shadowOf(device).setCreatedBond(true);
        return device;
    }

    private BluetoothDevice speaker(String mac, String name) {
        return device(mac, BluetoothClass.Device.AUDIO_VIDEO_LOUDSPEAKER, name);
    }

    /** Starts the activity with these devices paired and answers the permission prompt. */
    private void start(int[] grantResults, BluetoothDevice... paired) {
        // The given devices become the adapter's whole bonded set; with none given, the set is
        // empty.
        for (BluetoothDevice device : paired) shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(paired)));
        // setup runs the activity through create, start and resume, and the activity asks for its
        // permissions during that pass.
        controller = Robolectric.buildActivity(SimpleBluetoothMicActivity.class).setup();
        activity = controller.get();
        // Reads the request the activity made and replies with grantResults, as the system does
        // after the prompt.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, grantResults);
        idle();
    }

    private void startGranted(BluetoothDevice... paired) {
        // A new int[2] holds two zeros, and 0 is PERMISSION_GRANTED, so both requested permissions
        // are granted.
        start(new int[2], paired);
    }

    private void broadcast(Intent intent) {
        // sendBroadcast only queues the intent; idle delivers it to the registered receivers.
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        idle();
    }

    private void found(BluetoothDevice device) {
        broadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
    }

    private void discoveryFinished() {
        broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
    }

    private void bonded(BluetoothDevice device) {
        // The broadcast a radio sends once bonding with the device has completed.
        broadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED));
    }

    private boolean hasReceiverFor(String action) {
        // True while any registered receiver matches the action. The tests use it to see whether
        // the activity is waiting for a bond change or a headset plug.
        return shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(new Intent(action));
    }

    private ListView list() {
        return activity.findViewById(android.R.id.list);
    }

    /**
     * Each list item is a map with title and details keys, joined here so a single assert can
     * compare whole rows, e.g. "Paired Speaker | 00:00:00:00:00:01 : Audio Video : Loudspeaker".
     */
    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list().getCount(); i++) {
            Map<?, ?> row = (Map<?, ?>) list().getItemAtPosition(i);
            rows.add(row.get("title") + " | " + row.get("details"));
        }
        return rows;
    }

    private boolean key(int keyCode) {
        // Returns whether the activity consumed the key; false leaves the key to the system.
        return activity.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
    }

    /**
     * Taps the tab. The pager releases a page out of reach at once on a step of one page; on a
     * longer jump it waits for the scroll to end, which Robolectric never draws.
     */
    private void showPage(int tab) {
        ((TabLayout) activity.findViewById(R.id.tab_layout)).getTabAt(tab).select();
        idle();
    }

    private TalkFragment talk() {
        // Page 0 of the pager adapter is the Talk fragment instance itself, so its flags can be
        // read directly.
        return (TalkFragment) activity.getViewAdapter().getItem(0);
    }

    private ImageView mic() {
        return activity.findViewById(R.id.talkMic);
    }

    private int micImage() {
        // The resource id the mic drawable was built from tells the grey image from the green one.
        return shadowOf(mic().getDrawable()).getCreatedFromResId();
    }

    private void clickDialogOk(String message) {
        // The message is matched by its prefix only, and the latest dialog must still be showing
        // before OK is pressed.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(((TextView) dialog.findViewById(android.R.id.message)).getText().toString().startsWith(message));
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private void assertRestarted() {
        // A restart means the activity launched itself anew and is finishing.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SimpleBluetoothMicActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void startShowsThreeTabsOnConnectSpeakerAndAsksPermissions() {
        // No permission answer is given here, so only the layout and the request itself are
        // checked.
        controller = Robolectric.buildActivity(SimpleBluetoothMicActivity.class).setup();
        activity = controller.get();
        TabLayout tabs = activity.findViewById(R.id.tab_layout);
        ViewPager pager = activity.findViewById(R.id.pager);
        assertEquals("Talk", tabs.getTabAt(0).getText());
        assertEquals("Connect Speaker", tabs.getTabAt(1).getText());
        assertEquals("About", tabs.getTabAt(2).getText());
        // The app opens on Connect Speaker, position 1, rather than on the first tab.
        assertEquals(1, tabs.getSelectedTabPosition());
        assertEquals(1, pager.getCurrentItem());
        // Location is requested alongside the microphone; these are the two results that start
        // answers.
        assertArrayEquals(new String[] {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.RECORD_AUDIO},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // Discovery waits for the permission answer.
        assertFalse(adapter.isDiscovering());

        // The tabs and the pager follow each other in both directions.
        tabs.getTabAt(2).select();
        assertEquals(2, pager.getCurrentItem());
        pager.setCurrentItem(0);
        assertEquals(0, tabs.getSelectedTabPosition());
    }

    @Test
    public void grantedPermissionsGoOnToTheBluetoothCheck() {
        // With both permissions granted and Bluetooth on, discovery starts and no dialog appears.
        startGranted();
        assertTrue(adapter.isDiscovering());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void refusedPermissionShowsDeniedAndRestarts() {
        // The first result is granted and the second is -1, PERMISSION_DENIED, so refusing
        // RECORD_AUDIO alone is enough to stop.
        start(new int[] {0, -1});
        assertFalse(adapter.isDiscovering());
        clickDialogOk("Permission denied");
        assertRestarted();
    }

    @Test
    public void cancelledPermissionRequestCountsAsRefused() {
        // An empty results array is what a dismissed prompt gives.
        start(new int[0]);
        assertFalse(adapter.isDiscovering());
        clickDialogOk("Permission denied");
    }

    @Test
    public void noBluetoothAdapterClosesTheApp() {
        // With Bluetooth reported unsupported, the activity gets no adapter.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        startGranted();
        clickDialogOk("Your device does not have bluetooth");
        // Here the app closes instead of restarting, so only isFinishing is checked.
        assertTrue(activity.isFinishing());
    }

    /** Starts with Bluetooth off and gives this answer to the request to switch it on. */
    private void answerBluetoothRequest(int resultCode) {
        shadowOf(adapter).setEnabled(false);
        startGranted();
        // The activity asks the user to switch Bluetooth on by starting ACTION_REQUEST_ENABLE for
        // a result; receiveResult then plays the user's answer.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
        shadowOf(activity).receiveResult(request, resultCode, null);
        idle();
    }

    @Test
    public void bluetoothOffAsksToSwitchItOnAndGoesOnAtYes() {
        answerBluetoothRequest(Activity.RESULT_OK);
        assertTrue(adapter.isDiscovering());
    }

    @Test
    public void bluetoothOffAndNoShowsDisabledAndRestarts() {
        answerBluetoothRequest(Activity.RESULT_CANCELED);
        assertFalse(adapter.isDiscovering());
        clickDialogOk("Your device's bluetooth is disabled");
        assertRestarted();
    }

    @Test
    public void speakerListFromPairedAndNearbyDevicesAndRescan() {
        BluetoothDevice paired = speaker("00:00:00:00:00:01", "Paired Speaker");
        startGranted(paired, device("00:00:00:00:00:02", BluetoothClass.Device.PHONE_SMART, "Phone"));
        // At start, the paired speaker is taken as the chosen device and stays bonded.
        assertSame(paired, BluetoothFragment.remoteDevice);
        assertEquals(BluetoothDevice.BOND_BONDED, paired.getBondState());
        found(speaker("00:00:00:00:00:03", "Nearby Speaker"));
        discoveryFinished();
        // The paired phone is left out; nearby speakers follow the paired ones. The details read
        // MAC : major class : minor class.
        assertEquals(Arrays.asList("Paired Speaker | 00:00:00:00:00:01 : Audio Video : Loudspeaker",
                "Nearby Speaker | 00:00:00:00:00:03 : Audio Video : Loudspeaker"), rows());
        // Row 0 is selected because it holds the chosen speaker.
        assertEquals(0, list().getSelectedItemPosition());

        // The fab rescans. Nearby rows from the last scan are dropped and the new ones follow the
        // paired rows.
        activity.findViewById(R.id.fab).performClick();
        assertTrue(adapter.isDiscovering());
        found(speaker("00:00:00:00:00:04", "New Speaker"));
        discoveryFinished();
        assertEquals(Arrays.asList("Paired Speaker | 00:00:00:00:00:01 : Audio Video : Loudspeaker",
                "New Speaker | 00:00:00:00:00:04 : Audio Video : Loudspeaker"), rows());

        // A fresh activity is started with the same pairing to tap the fab while its first
        // discovery is still running.
        controller.pause().stop().destroy();
        startGranted(paired);
        activity.findViewById(R.id.fab).performClick(); // before the first scan has finished
        assertTrue(adapter.isDiscovering());
    }

    @Test
    public void listsAudioVideoDevicesOfListedClassesOnceEach() {
        BluetoothDevice paired = speaker("00:00:00:00:00:01", "Paired Speaker");
        startGranted(paired);
        // A found paired device is not listed twice, and a found device that repeats a MAC gives a
        // single row.
        found(paired);
        // Car audio is Audio Video, yet only some minor classes are listed, and this one is not
        // among them.
        found(device("00:00:00:00:00:02", BluetoothClass.Device.AUDIO_VIDEO_CAR_AUDIO, "Car"));
        // Devices with no class or a class outside Audio Video are dropped.
        found(device("00:00:00:00:00:03", 0, "No Class"));
        found(device("00:00:00:00:00:04", BluetoothClass.Device.COMPUTER_LAPTOP, "Laptop"));
        // An empty name is shown as "Default Device".
        found(device("00:00:00:00:00:05", BluetoothClass.Device.AUDIO_VIDEO_HIFI_AUDIO, ""));
        found(device("00:00:00:00:00:05", BluetoothClass.Device.AUDIO_VIDEO_HIFI_AUDIO, ""));
        discoveryFinished();
        assertEquals(Arrays.asList("Paired Speaker | 00:00:00:00:00:01 : Audio Video : Loudspeaker",
                "Default Device | 00:00:00:00:00:05 : Audio Video : HiFi Aduio"), rows());
    }

    @Test
    public void choosingASpeakerUnbondsTheOldAndBondsTheNew() {
        BluetoothDevice old = speaker("00:00:00:00:00:01", "Old Speaker");
        BluetoothDevice chosen = speaker("00:00:00:00:00:02", "Chosen Speaker");
        startGranted(old);
        found(chosen);
        discoveryFinished();
        // Tapping row 1 moves the bond from the old speaker to the tapped one and makes it the
        // chosen device.
        list().performItemClick(list().getChildAt(1), 1, 1);
        assertEquals(BluetoothDevice.BOND_NONE, old.getBondState());
        assertEquals(BluetoothDevice.BOND_BONDED, chosen.getBondState());
        assertSame(chosen, BluetoothFragment.remoteDevice);

        // Once the bond broadcast arrives, the activity stops listening for bond changes, the Talk
        // thread runs, and the tapped row becomes the selected one.
        bonded(chosen);
        assertFalse(hasReceiverFor(BluetoothDevice.ACTION_BOND_STATE_CHANGED));
        assertTrue(talk().threadRunning);
        assertEquals(1, list().getSelectedItemPosition());
    }

    @Test
    public void micWithoutSpeakerStaysGreyAndAsksForOne() {
        // With no speaker chosen, the mic tap is refused; the image stays grey and a snackbar asks
        // for a speaker.
        startGranted();
        mic().performClick();
        idle();
        assertFalse(talk().isTalking);
        assertEquals(R.drawable.ic_mic_grey_24dp, micImage());
        TextView snack = activity.findViewById(android.support.design.R.id.snackbar_text);
        assertEquals("Please connect to a speaker first", snack.getText().toString());
    }

    @Test
    public void micWithSpeakerTogglesAndStreamsTheMicrophone() throws Exception {
        // The fake microphone fills every sample with 0x0102.
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] audioData, int offset, int size, boolean isBlocking) {
                Arrays.fill(audioData, offset, offset + size, (short) 0x0102);
                return size;
            }
        });
        CountDownLatch heard = new CountDownLatch(1);
        // Bytes 0x02 then 0x01 are that sample in little-endian order, so seeing them shows
        // microphone samples reaching the speaker output.
        ShadowAudioTrack.OnAudioDataWrittenListener speakerOut = (track, data, format) -> {
            if (data.length > 1 && data[0] == 0x02 && data[1] == 0x01) heard.countDown();
        };
        // The listener is static in the shadow, so the finally block removes it to keep it from
        // later tests.
        ShadowAudioTrack.addAudioDataListener(speakerOut);
        try {
            startGranted(speaker("00:00:00:00:00:01", "Speaker"));
            ((TabLayout) activity.findViewById(R.id.tab_layout)).getTabAt(0).select();
            // With a speaker chosen, opening the Talk tab starts talking without a tap.
            assertTrue(talk().isTalking);
            assertEquals(R.drawable.ic_mic_green_24dp, micImage());
            // Audio is written on another thread, so the test waits on the latch instead of
            // idling.
            assertTrue(heard.await(5, TimeUnit.SECONDS));

            // Each later tap toggles talking and the mic image.
            mic().performClick();
            assertFalse(talk().isTalking);
            assertEquals(R.drawable.ic_mic_grey_24dp, micImage());
            mic().performClick();
            assertTrue(talk().isTalking);
        } finally {
            ShadowAudioTrack.removeAudioDataListener(speakerOut);
        }
    }

    @Test
    public void volumeBarAndKeysSetTheMusicStreamAndBackMovesToBackground() throws Exception {
        startGranted();
        AudioManager audio = activity.getMainAudioManager();
        // Moving from page 1 to page 2 is a step of one, which releases page 0; with no Talk view,
        // the key is not consumed.
        showPage(2); // the Talk page's view is gone: the key is left to the system
        assertFalse(key(KeyEvent.KEYCODE_VOLUME_UP));
        showPage(0);
        SeekBar bar = activity.findViewById(R.id.volumeBar);
        // The bar spans the music stream's range and starts at its current volume, and moving it
        // sets the stream.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), bar.getMax());
        assertEquals(audio.getStreamVolume(AudioManager.STREAM_MUSIC), bar.getProgress());
        bar.setProgress(5);
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // Each volume key moves the bar and the stream by one step together: 5 up to 6, then back
        // down to 5.
        assertTrue(key(KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(6, bar.getProgress());
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertTrue(key(KeyEvent.KEYCODE_VOLUME_DOWN));
        assertEquals(5, bar.getProgress());
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // The current Talk view's record is read by reflection now, before that view is released.
        AudioRecord record = (AudioRecord) field(talk(), "fragAudioRecord");
        // Steps of one page, 0 to 1 to 2, release page 0, so returning to it builds a new view.
        showPage(1);
        showPage(2);
        showPage(0); // the Talk page's view is built anew, with its own record
        // The released view's record is no longer initialized.
        assertEquals(AudioRecord.STATE_UNINITIALIZED, record.getState());
        // The bar has to be looked up again because it belongs to the new view. The stream kept 5,
        // so one key press moves the bar to 6.
        bar = activity.findViewById(R.id.volumeBar);
        assertTrue(key(KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(6, bar.getProgress());

        // Back is not consumed, yet the task moves to the background and the activity keeps
        // running.
        assertFalse(key(KeyEvent.KEYCODE_BACK));
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void aboutShowsStyledHelpText() {
        startGranted();
        Spanned text = (Spanned) ((TextView) activity.findViewById(R.id.aboutText)).getText();
        assertTrue(text.toString().startsWith("About\nThis app will connect to a bluetooth speaker"));
        int hints = text.toString().indexOf("Hints\n");
        // The Hints heading is red and styled, while the numbered body below it is black and
        // plain.
        assertEquals(Color.RED, text.getSpans(hints, hints + 1, ForegroundColorSpan.class)[0].getForegroundColor());
        assertEquals(1, text.getSpans(hints, hints + 1, StyleSpan.class).length);
        int body = text.toString().indexOf("1. It supports");
        assertEquals(Color.BLACK, text.getSpans(body, body + 1, ForegroundColorSpan.class)[0].getForegroundColor());
        assertEquals(0, text.getSpans(body, body + 1, StyleSpan.class).length);
        // The text carries exactly four bullet spans.
        assertEquals(4, text.getSpans(0, text.length(), BulletSpan.class).length);
    }

    @Test
    public void wiredHeadsetPlugUnbondsAndBondsTheSpeakerAgain() {
        BluetoothDevice speaker = speaker("00:00:00:00:00:01", "Speaker");
        startGranted(speaker);
        // A speaker already bonded at start leaves no bond receiver registered.
        assertFalse(hasReceiverFor(BluetoothDevice.ACTION_BOND_STATE_CHANGED));
        // A plug with state 1 unbonds the speaker and registers a bond receiver, so the app can
        // bond the speaker again.
        broadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        assertEquals(BluetoothDevice.BOND_NONE, speaker.getBondState());
        assertTrue(hasReceiverFor(BluetoothDevice.ACTION_BOND_STATE_CHANGED));
    }

    @Test
    public void pauseStopsDiscoveryAndCloseReleasesEverythingAndReopenBondsAgain() throws Exception {
        BluetoothDevice speaker = speaker("00:00:00:00:00:01", "Speaker");
        startGranted(speaker);
        assertTrue(adapter.isDiscovering());
        // Pausing cancels discovery.
        controller.pause();
        assertFalse(adapter.isDiscovering());
        discoveryFinished(); // the radio's answer to the cancel, which Robolectric doesn't send

        // Destroying the activity unbonds the speaker, unregisters the headset receiver, stops
        // recording, and leaves both the record and the track uninitialized.
        controller.stop().destroy();
        assertEquals(BluetoothDevice.BOND_NONE, speaker.getBondState());
        assertFalse(hasReceiverFor(Intent.ACTION_HEADSET_PLUG));
        assertFalse(talk().isRecording);
        assertEquals(AudioRecord.STATE_UNINITIALIZED, ((AudioRecord) field(talk(), "fragAudioRecord")).getState());
        assertEquals(AudioTrack.STATE_UNINITIALIZED, ((AudioTrack) field(talk(), "fragAudioTrack")).getState());

        // Opened again, the app bonds the speaker that it had chosen, and selects its row.
        shadowOf(speaker).setCreatedBond(true);
        // No devices are passed, so the bonded set is empty; the regained bond comes from the
        // app's earlier choice, which the test does not clear here.
        start(new int[2]);
        assertEquals(BluetoothDevice.BOND_BONDED, speaker.getBondState());
        found(speaker);
        discoveryFinished();
        bonded(speaker);
        // Found, finished and bonded together select the chosen speaker's row, row 0.
        assertEquals(0, list().getSelectedItemPosition());
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField sees only fields declared on the object's own class, so the name must
        // belong to TalkFragment itself, or NoSuchFieldException is thrown.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
