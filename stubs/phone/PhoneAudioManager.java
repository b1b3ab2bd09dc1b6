/*
 * Stand-in, not part of the app: the phone's audio manager under Robolectric. A phone takes
 * "key=value" parameters without a trailing ';' (the app sends "noise_suppression=auto"), which
 * Robolectric's ShadowAudioManager refuses; this shadow ends them with ';' and hands them on.
 */
package phone;

import android.media.AudioManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioManager;

@Implements(AudioManager.class)
public class PhoneAudioManager extends ShadowAudioManager {

    @Implementation
    @Override
    protected void setParameters(String keyValuePairs) {
        super.setParameters(keyValuePairs.endsWith(";") ? keyValuePairs : keyValuePairs + ";");
    }
}
