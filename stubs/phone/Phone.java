/*
 * Stand-in, not part of the app: the phone that starts Simple Bluetooth Mic, run under
 * Robolectric by `mvn test -Dtest=Phone -Ddevices=stubs/devices.txt`. It starts the activity as
 * a user does, allows the permission prompt, has Bluetooth on and plays the radio from the
 * device file: one device a line, "paired" or "nearby", its MAC, the name of its
 * BluetoothClass.Device constant, then its name (may be empty). Paired devices are bonded
 * before the app looks; nearby ones arrive as ACTION_FOUND, then ACTION_DISCOVERY_FINISHED.
 * It prints what the screen shows and saves target/phone-<tab>.png of each tab.
 */
package phone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.app.google.chrischan.simplebluetoothmic.R;
import com.app.google.chrischan.simplebluetoothmic.SimpleBluetoothMicActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Phone {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        Set<BluetoothDevice> paired = new HashSet<>();
        List<BluetoothDevice> nearby = new ArrayList<>();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("devices", "stubs/devices.txt")))) {
            String[] f = line.trim().split("\\s+", 4);
            if (f.length < 3) continue;
            BluetoothDevice device = adapter.getRemoteDevice(f[1]);
            shadowOf(device).setName(f.length > 3 ? f[3] : "");
            shadowOf(device).setBluetoothClass(new BluetoothClass(
                    BluetoothClass.Device.class.getField(f[2]).getInt(null)));
            shadowOf(device).setCreatedBond(true);
            if (f[0].equals("paired")) {
                shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
                paired.add(device);
            } else {
                nearby.add(device);
            }
        }
        shadowOf(adapter).setBondedDevices(paired);
        // the music volume that the phone has before the app starts
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_MUSIC, 8, 0);

        ActivityController<SimpleBluetoothMicActivity> controller =
                Robolectric.buildActivity(SimpleBluetoothMicActivity.class).setup();
        SimpleBluetoothMicActivity activity = controller.get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Every requested permission is granted, in the shadow and in an answer array of zeros; a
        // real phone shows a prompt that the user may refuse.
        shadowOf(app).grantPermissions(request.requestedPermissions);
        int[] granted = new int[request.requestedPermissions.length];
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        idle();
        for (BluetoothDevice device : nearby) {
            app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                    .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                    .putExtra(BluetoothDevice.EXTRA_CLASS, device.getBluetoothClass()));
            idle();
        }
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        idle();

        TabLayout tabs = activity.findViewById(R.id.tab_layout);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            System.out.println("Tab " + i + ": " + tabs.getTabAt(i).getText()
                    + (tabs.getTabAt(i).isSelected() ? " (selected)" : ""));
        }
        ListView list = ((ListView) activity.findViewById(android.R.id.list));
        for (int i = 0; i < list.getCount(); i++) {
            Map<?, ?> row = (Map<?, ?>) list.getItemAtPosition(i);
            System.out.println("Row " + i + ": " + row.get("title") + " | " + row.get("details"));
        }
        System.out.println("Selected row: " + list.getSelectedItemPosition());
        save(activity, "connect-speaker");

        tabs.getTabAt(0).select();
        idle();
        ImageView mic = activity.findViewById(R.id.talkMic);
        System.out.println("Mic: " + (shadowOf(mic.getDrawable()).getCreatedFromResId()
                == R.drawable.ic_mic_green_24dp ? "green (talking)" : "grey (off)"));
        save(activity, "talk");

        tabs.getTabAt(2).select();
        idle();
        save(activity, "about");

        controller.pause().stop().destroy();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void save(SimpleBluetoothMicActivity activity, String tab) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/phone-" + tab + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved target/phone-" + tab + ".png");
    }
}
