/*
 * Captures microphone audio and plays it straight back on the music stream. Each time the view is
 * built, onActivityCreated sets up the volume bar and mic image. startMic then creates a fresh
 * AudioRecord/AudioTrack pair and a background thread that copies samples from one to the other.
 * Tapping the mic image toggles isTalking, which the thread polls to decide whether to copy.
 * isRecording keeps the thread alive until cleanup clears it when the view or fragment is
 * destroyed. Speaker state is read from BluetoothFragment.remoteDevice and the audio manager from
 * SimpleBluetoothMicActivity.
 */
package com.app.google.chrischan.simplebluetoothmic;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.BassBoost;
import android.media.audiofx.NoiseSuppressor;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;

public class TalkFragment extends Fragment{
    private static final String TAG = "**** btMic";
    private ImageView image;
    private  Context mainContext;
    /**
     * The UI thread writes this flag and the streaming thread reads it, hence volatile. It is set
     * true only when remoteDevice was non-null at the moment of the toggle.
     */
    volatile boolean isTalking = false;

    private final int CHANNEL_IN = AudioFormat.CHANNEL_IN_MONO;
    private final int ENCODE_16BIT = AudioFormat.ENCODING_PCM_16BIT;
    private int recordState;
    private int playerState;
    /**
     * Minimum record buffer in bytes for the chosen rate, used as the track's buffer size and,
     * halved, as the sample count per read.
     */
    private int minBuffer;

    /**
     * Keeps the streaming loop alive; the thread sets it once recording starts and cleanup clears
     * it.
     */
    volatile boolean isRecording;
    private SeekBar volumeBar;
    private AudioManager fragAudioManager;
    private AudioRecord fragAudioRecord = null;
    private AudioTrack fragAudioTrack = null;
    /**
     * Set just before the thread starts and cleared when streamToSpeaker returns.
     */
    public boolean  threadRunning = false;

    @Override
    public void onAttach(Context context) {
        Log.d(TAG, "ListFragment talk: onAttach");
        super.onAttach(context);
        mainContext = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "ListFragment talk: onCreateView");
        return inflater.inflate(R.layout.fragment_talk, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.d(TAG, "ListFragment talk: onActivityCreated");

        // The bar mirrors the music stream: its max is the stream's maximum index and its progress
        // the current index.
        volumeBar = getView().findViewById(R.id.volumeBar);
        volumeBar.setOnSeekBarChangeListener(seekBarChangeListener);
        fragAudioManager = ((SimpleBluetoothMicActivity)getActivity()).getMainAudioManager();
        int maxVol = fragAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        int curVol = fragAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        volumeBar.setMax(maxVol);
        volumeBar.setProgress(curVol);
        Log.d(TAG, "volumeBar max and cur volume : " + maxVol + " : " + curVol);


        // set mic image size as half screen
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int height = displaymetrics.heightPixels;
        int width = displaymetrics.widthPixels;
        Log.d(TAG, "ListFragment size: height - " + height + " : width - " + width);

        image = getView().findViewById(R.id.talkMic);
        // Square image half the screen width, e.g. a 1080 px wide screen gives 540×540.
        image.getLayoutParams().height = width/2;
        image.getLayoutParams().width = width/2;
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setMicImage();
            }
        });

        // Runs on every view creation, including the detach and attach done by
        // processAfterPermissionCheck, so each rebuild starts a new thread.
        startMic();

    }

    /**
     * If talking, the image turns grey and talking stops. If idle with remoteDevice set, it turns
     * green and talking starts. If idle without one, it stays grey and a snackbar asks for a
     * connection.
     */
    public void setMicImage() {
        Log.d(TAG, "ListFragment talk: setMicImage : remoteDevice : isTalking: " + isTalking);
        if (isTalking) {
            image.setImageResource(R.drawable.ic_mic_grey_24dp);
            isTalking = false;
        } else if (BluetoothFragment.remoteDevice != null ) {
            Log.d(TAG, "ListFragment talk: setMicImage : remoteDevice not null");
            image.setImageResource(R.drawable.ic_mic_green_24dp);
            isTalking = true;
        } else {
            image.setImageResource(R.drawable.ic_mic_grey_24dp);
            isTalking = false;
            Snackbar.make(getView().getRootView(), "Please connect to a speaker first", Snackbar.LENGTH_LONG).show();

        }
    }

    // set the talking state, then toggle the mic image from it
    public void setMicImage(boolean isTalk) {
        isTalking = isTalk;
        setMicImage();
    }

    // initialize audio and start the streaming thread
    private void startMic() {
        Log.d(TAG, "ListFragment talk: startMic ...");

        InitAudio();

        StartTalkingThread();

    }

    public void StartTalkingThread() {
            Log.d(TAG, "ListFragment talk: StartTalkingThread ...");

            // The thread is not kept; it ends only when isRecording goes false or a null audio
            // object is seen.
            threadRunning = true;
            Thread talkingThread = new Thread() {
                @Override
                public void run() {
                    streamToSpeaker();
                }
            };
            talkingThread.start();  // stream on a background thread
    }

    private void InitAudio() {
        Log.d(TAG, "ListFragment talk: InitAudio ...");
        // The record and the track of an earlier view are released before new ones replace them.
        if (fragAudioRecord != null) fragAudioRecord.release();
        if (fragAudioTrack != null) fragAudioTrack.release();

        fragAudioManager = ((SimpleBluetoothMicActivity)getActivity()).getMainAudioManager();
        fragAudioManager.setParameters("noise_suppression=auto");
        // Hardware volume keys not consumed by the activity then adjust the music stream that
        // playback uses.
        getActivity().setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Normal mode with SCO and speakerphone off keeps playback on the media route rather than
        // a Bluetooth call link.
        fragAudioManager.setMode(AudioManager.MODE_NORMAL);
        fragAudioManager.stopBluetoothSco();
        fragAudioManager.setBluetoothScoOn(false);
        fragAudioManager.setSpeakerphoneOn(false);

        int rate = getSampleRate();
        Log.d(TAG, "Sampling rate : " + rate);

        // Measured in bytes; a 16-bit mono sample takes two of them.
        minBuffer = AudioRecord.getMinBufferSize(rate, CHANNEL_IN, ENCODE_16BIT);
        fragAudioRecord = new AudioRecord(
                MediaRecorder.AudioSource.VOICE_RECOGNITION,
                rate,
                CHANNEL_IN, ENCODE_16BIT, minBuffer);
        // Checked by streamToSpeaker; if setup failed, for example with a rate of -1, recording
        // never starts.
        recordState = fragAudioRecord.getState();

        int audioSessionId = fragAudioRecord.getAudioSessionId();
        Log.d(TAG, "audio session ID: " + audioSessionId);

        // mono music stream playing back the recorded samples
        playerState = AudioTrack.STATE_UNINITIALIZED;
        fragAudioTrack = new AudioTrack(
                AudioManager.STREAM_MUSIC,
                rate,
                AudioFormat.CHANNEL_OUT_MONO,
                ENCODE_16BIT,
                minBuffer,
                android.media.AudioTrack.MODE_STREAM,
                AudioManager.AUDIO_SESSION_ID_GENERATE);
        playerState = fragAudioTrack.getState();

        // audio effects on the recording session
        if (AcousticEchoCanceler.isAvailable()) {
            AcousticEchoCanceler echo = AcousticEchoCanceler.create(audioSessionId);
            if (echo != null) {
                echo.setEnabled(true);
            }
            Log.d(TAG, "Echo Off - on");
        }

        if (NoiseSuppressor.isAvailable()) {
            NoiseSuppressor NS = NoiseSuppressor.create(audioSessionId);
            if (NS != null) {
                NS.setEnabled(true);
            }
            Log.d(TAG, "Noise Off - on");
        }

        if (AutomaticGainControl.isAvailable()) {
            AutomaticGainControl AGC = AutomaticGainControl.create(audioSessionId);
            if (AGC != null) {
                // Gain control is switched off, while echo cancellation and noise suppression are
                // switched on.
                AGC.setEnabled(false);
            }
            Log.d(TAG, " Gain Off");
        }

        // bass boost on the playback session
        BassBoost bb = new BassBoost(1, fragAudioTrack.getAudioSessionId());
        // 1000 is the top of BassBoost's 0–1000 strength range, applied with priority 1 on the
        // track's own session.
        bb.setStrength((short) 1000);
    }

    private final SeekBar.OnSeekBarChangeListener seekBarChangeListener
            = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress,
                                      boolean fromUser) {
            Log.d(TAG, "onProgressChanged progress : " + progress);
            // Fires both for user drags and for setProgress calls from the activity's volume keys,
            // since fromUser is not checked. Flags 0 show no system panel.
            fragAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    };

    /**
     * Returns the first rate, in ascending order, that allows 16-bit mono recording, e.g. 8000
     * wherever that is supported. Returns -1 if getMinBufferSize rejects all six rates.
     */
    private int getSampleRate() {
        int sampleRate[] = new int[]{8000, 11025, 16000, 22050, 44100, 48000};
        for(int rate : sampleRate) {
            if (AudioRecord.getMinBufferSize(rate, CHANNEL_IN, ENCODE_16BIT) > 0) {
                return rate;
            }
        }
        return -1;
    }

    // copies mic input to the audio track while talking
    private void streamToSpeaker() {
        Log.d(TAG, "ListFragment talk: streamToSpeaker ... : isTalking: " + isTalking);
        // Both objects must have initialized. Otherwise isRecording stays false, the loop below is
        // skipped and the thread ends at once.
        if ((recordState == AudioRecord.STATE_INITIALIZED) && (playerState == AudioTrack.STATE_INITIALIZED)) {
            fragAudioRecord.startRecording();
            fragAudioTrack.play();
            isRecording = true;
            Log.d(TAG, "ListFragment talk: Recording and streaming ...");
        }

        // 16 bit codec buffer size expected here.
        short[] buffer = new short[minBuffer/2];
        // Half of minBuffer counts shorts, e.g. 3584 bytes gives 1792 samples per read. While not
        // talking, the loop repeats without reading or sleeping.
        while(isRecording) {
            // idle until talking
            if (!isTalking)
                continue;
            if (fragAudioRecord == null)
                break;
            // read on a short array returns the number of shorts read, and that count is passed to
            // write unchanged.
            int readBytes = fragAudioRecord.read(buffer, 0, minBuffer/2);
            if (fragAudioTrack == null)
                break;
            fragAudioTrack.write(buffer, 0, readBytes);
        }
        // Reached when cleanup clears isRecording or an audio object is null.
        threadRunning = false;
        Log.d(TAG, "ListFragment talk: threadRunning ends ... : " + threadRunning);
    }

    /**
     * Ends the streaming loop and stops recording and playback but keeps both objects allocated;
     * onDestroy and the next InitAudio release them. Nothing is done if the record never
     * initialized.
     */
    public void cleanup() {
        Log.d(TAG, "ListFragment talk: cleanup, AudioRecord initialize: "+ fragAudioRecord.getState());

        if(fragAudioRecord.getState() != AudioRecord.STATE_UNINITIALIZED) {
            isRecording = false;

            if(fragAudioRecord != null) {
                fragAudioRecord.stop();
            }

            if(fragAudioTrack != null) {
                fragAudioTrack.pause();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Log.d(TAG, "ListFragment talk: onSaveInstanceState");
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroyView() {
        Log.d(TAG, "ListFragment talk: onDestroyView");
        // Stops streaming each time the view is dropped, whether by the pager or by a detach.
        cleanup();
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "ListFragment talk: onDestroy");
        super.onDestroy();
        // cleanup runs first so the loop is told to stop before both objects are released.
        cleanup();
        fragAudioRecord.release();
        fragAudioTrack.release();
    }

    @Override
    public void onStart() {
        Log.d(TAG, "ListFragment talk : onStart");
        super.onStart();
    }

    @Override
    public void onResume() {
        Log.d(TAG, "ListFragment talk : onResume");
        super.onResume();
    }

    @Override
    public void onPause() {
        Log.d(TAG, "ListFragment talk : onPause");
        super.onPause();
    }
}
