/*
 * Hosts a three-page tabbed pager (talk, speaker connection, about) and holds back Bluetooth work
 * until runtime permissions are granted and the adapter is on. onCreate builds the pager and asks
 * for location and record-audio permission. A full grant leads to startSearchDevice, which closes
 * the app when there is no adapter, asks the system to enable a disabled one, or goes straight to
 * processAfterPermissionCheck; onActivityResult joins that path once Bluetooth is turned on. A
 * refusal at either step shows a dialog whose OK relaunches the activity. The audio manager and
 * adapter reach the fragments through getters, and the volume keys are routed through the Talk
 * page's seek bar.
 */
package com.app.google.chrischan.simplebluetoothmic;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

public class SimpleBluetoothMicActivity extends AppCompatActivity  {

    private static final String TAG = "**** btMic";
    private TabLayout tabLayout;
    private ViewPager viewPager;
    /**
     * Exposes the adapter holding the three pages, looked up by the index constants below.
     */
    public ViewPagerAdapter getViewAdapter() {
        return viewAdapter;
    }

    private ViewPagerAdapter viewAdapter;
    private AudioManager mainAudioManager;
    /**
     * btAdapter stays null until startSearchDevice runs, which happens only after every requested
     * permission is granted, so callers must allow for null.
     */
    public BluetoothAdapter getBtAdapter() {
        return btAdapter;
    }

    private BluetoothAdapter btAdapter;
    private Context context;
    /**
     * Only results carrying this code are handled in onRequestPermissionsResult.
     */
    private static final int PERMISSION_REQUEST_CODE = 200;
    /**
     * Request code for the system enable-Bluetooth prompt, checked in onActivityResult.
     */
    private int REQUEST_ENABLE_BT = 60;
    private RelativeLayout root;
    private boolean isFinishCalled = false;
    private SeekBar volumeBar;

    /**
     * These pager indices must match the order of the addFragment calls in onCreate, since getItem
     * is called with them.
     */
    int TALK_FRAGMENT = 0;
    int BLUETOOTH_FRAGMENT = 1;

    public AudioManager getMainAudioManager() {
        return mainAudioManager;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "Device onCreate");

        context = this;
        setContentView(R.layout.activity_main);
        root = findViewById(R.id.rootLayout);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        tabLayout = findViewById(R.id.tab_layout);
        viewPager = findViewById(R.id.pager);

        viewAdapter = new ViewPagerAdapter(getSupportFragmentManager());
        viewAdapter.addFragment(new TalkFragment());  // index 0  TALK_FRAGMENT
        viewAdapter.addFragment(new BluetoothFragment());  // index 1 BLUETOOTH_FRAGMENT
        viewAdapter.addFragment(new AboutFragment());  // index 2
        viewPager.setAdapter(viewAdapter);

        // Add Tabs.
        tabLayout.addTab(tabLayout.newTab().setText("Talk"));
        tabLayout.addTab(tabLayout.newTab().setText("Connect Speaker"));
        tabLayout.addTab(tabLayout.newTab().setText("About"));
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);

        // Shared with TalkFragment through getMainAudioManager and used directly by onKeyDown.
        mainAudioManager = (AudioManager)this.getSystemService(AUDIO_SERVICE);

        // Add on page change listener.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        // Tapping a tab moves the pager, and the page listener above moves the tab on a swipe, so
        // both stay in step.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {

                viewPager.setCurrentItem(tab.getPosition());

                // update the mic image when the Talk tab is selected
                if (tab.getPosition() == TALK_FRAGMENT) {
                    // setMicImage(false) clears the talking flag and then toggles it. With a
                    // connected speaker the mic turns green and copying starts; otherwise it stays
                    // grey and a snackbar asks for a connection.
                    TalkFragment talkFragment = (TalkFragment) viewAdapter.getItem(TALK_FRAGMENT);
                    talkFragment.setMicImage(false);
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
        // Opens on the Connect Speaker page without animation; the page listener selects its tab.
        viewPager.setCurrentItem(BLUETOOTH_FRAGMENT,false);


        String [] permissions = { Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.RECORD_AUDIO
        };
        Log.d(TAG, "Device onCreate : checking permission");
        // The answer arrives later in onRequestPermissionsResult, and no Bluetooth work starts
        // before it.
        ActivityCompat.requestPermissions(this,
                permissions, PERMISSION_REQUEST_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_CODE:
                // An empty result array, as on a cancelled request, counts as a refusal.
                boolean isPermitted = grantResults.length > 0;
                // If request is cancelled, the result arrays are empty.
                for (int grantResult : grantResults) {
                    // One denial fails the whole request, e.g. results {GRANTED, DENIED} give
                    // false and the restart dialog.
                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        isPermitted = false;
                        break;
                    }
                }
                if (isPermitted) {
                    startSearchDevice();

                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage("Permission denied\n\nThis app will restart, please allow the requested permissions.")
                            .setCancelable(false)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // A fresh instance starts and this one finishes, so onCreate
                                    // runs again and asks for the permissions anew.
                                    Intent intent = new Intent(context, SimpleBluetoothMicActivity.class);
                                    startActivity(intent);

                                    isFinishCalled = true;
                                    finish();

                                }
                            });

                    AlertDialog alert = builder.create();
                    alert.show();
                }
                break;

            default:
                break;
        }
    }

    /**
     * Picks the next step from the adapter's state: with no adapter, a dialog closes the app; if
     * it is disabled, the system enable prompt is shown; if it is enabled, setup continues.
     */
    private void startSearchDevice() {
        BluetoothManager btManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        btAdapter = btManager.getAdapter();

        Log.d(TAG, "Device startSearchDevice");
        if (btAdapter == null) {
            // Device does not support Bluetooth
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("Your device does not have bluetooth.\n\nThis app will close.")
                    .setCancelable(false)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                            isFinishCalled = true;
                            finish();

                        }
                    });

            AlertDialog alert = builder.create();
            alert.show();

        } else if (!btAdapter.isEnabled()) {
            // ask the user to turn Bluetooth on
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            // The user's choice comes back through onActivityResult with REQUEST_ENABLE_BT.
            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
        } else {
            processAfterPermissionCheck();
        }

    }

    /**
     * Runs once permissions are granted and Bluetooth is on. Starts speaker discovery in
     * BluetoothFragment, then detaches and reattaches TalkFragment so its view is rebuilt and its
     * onActivityCreated runs startMic again.
     */
    public void processAfterPermissionCheck() {
        Log.d(TAG, "Device processAfterPermissionCheck");

        BluetoothFragment btFragment = (BluetoothFragment) viewAdapter.getItem(BLUETOOTH_FRAGMENT);
        btFragment.btSpeakerDiscoveryFragment();

        // update TalkFragment view after activity created
        Fragment talkFragment = viewAdapter.getItem(TALK_FRAGMENT);
        FragmentTransaction tr = getSupportFragmentManager().beginTransaction();
        tr.detach(talkFragment);
        tr.attach(talkFragment);
        // Allowing state loss keeps the commit from throwing when this runs from a result callback
        // after the activity's state was saved.
        tr.commitAllowingStateLoss();
    }

    // result of the request to enable Bluetooth
    @Override
    protected void onActivityResult(int requestCode, final int resultCode, Intent data) {
        // Results for any other request code are ignored.
        if (requestCode == REQUEST_ENABLE_BT) {
            if( resultCode == RESULT_OK){
                // perform the action
                processAfterPermissionCheck();

            }else {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage("Your device's bluetooth is disabled.\n\nThis app will restart and please allow bluetooth permission.")
                        .setCancelable(false)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(context, SimpleBluetoothMicActivity.class);
                                startActivity(intent);

                                isFinishCalled = true;
                                finish();

                            }
                        });

                AlertDialog alert = builder.create();
                alert.show();

            }
        }
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "Device onDestroy 1");
        // The Bluetooth page is cleaned up before super.onDestroy tears the fragments down.
        BluetoothFragment btFragment = (BluetoothFragment) viewAdapter.getItem(BLUETOOTH_FRAGMENT);
        btFragment.cleanup();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // Discovery is stopped whenever the activity leaves the foreground; btAdapter is still
        // null if startSearchDevice never ran.
        if (btAdapter != null && btAdapter.isDiscovering()) {
            btAdapter.cancelDiscovery();
        }
        Log.d(TAG, "Device onPause 1");
        super.onPause();
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.d(TAG, "Device onStart 1");

    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d(TAG, "Device onStop 1");
    }

    @Override
    public boolean onKeyDown(int keycode, KeyEvent e) {
        // Looked up on every key because the bar belongs to the Talk fragment's layout, which is
        // built anew with its view and is gone while the pager has released that page.
        volumeBar = findViewById(R.id.volumeBar);
        switch(keycode) {
            case KeyEvent.KEYCODE_BACK:
                // move the task to the back instead of finishing
                moveTaskToBack(true);
                // The activity is not finished, so its fragments are not destroyed while the task
                // sits in the background.
                return false;

            case KeyEvent.KEYCODE_VOLUME_UP:
                // Without the bar the key is left to the system, which steps the music stream.
                if (volumeBar == null) return false;
                Log.d(TAG, "onKey_Up : " + mainAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
                // SeekBar clamps progress to 0..max, and TalkFragment's listener sets the music
                // stream to the new progress, e.g. at 5 of 15 the bar moves to 6 and the stream
                // follows. The next line reapplies that volume with flags 0, so no system volume
                // panel appears, and returning true keeps the system from stepping the volume
                // again.
                volumeBar.setProgress(mainAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC)+1);
                mainAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mainAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC), 0);

                return true;

            case KeyEvent.KEYCODE_VOLUME_DOWN:
                if (volumeBar == null) return false;
                Log.d(TAG, "onKey_Down : " + mainAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
                // As with volume up, except at 0 the bar stays at 0 because -1 is clamped.
                volumeBar.setProgress(mainAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC)-1);
                mainAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mainAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC), 0);

                return true;
        }

        return false;
    }

}
