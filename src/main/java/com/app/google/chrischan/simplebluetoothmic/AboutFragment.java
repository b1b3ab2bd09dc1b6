/*
 * Shows a scrollable About screen. onCreateView inflates fragment_about, then onActivityCreated
 * fills its aboutText view by appending styled pieces of text, each built by setStringStyle.
 * Headings come out red, 18dp and bold, body text black and 16dp, and the feedback tips get red
 * bullets. The other lifecycle overrides only log under TAG and then call the superclass.
 */
package com.app.google.chrischan.simplebluetoothmic;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.ScrollingMovementMethod;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.BulletSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class AboutFragment extends Fragment {

    private static final  String TAG = "**** btMic";

    public AboutFragment() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)  {
        // Passing false for attachToRoot leaves attaching the view to the fragment manager, while
        // container still supplies the layout params.
        return inflater.inflate(R.layout.fragment_about, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // onActivityCreated runs after onCreateView, so getView() returns the layout inflated
        // above rather than null.
        TextView description = getView().findViewById(R.id.aboutText);
        // Lets the TextView scroll its own content when the appended text is taller than the view.
        description.setMovementMethod(new ScrollingMovementMethod());

        // append keeps the spans of each Spannable, so every piece keeps its own color, size and
        // weight inside the one TextView.
        description.append(setStringStyle("About\n",
                            Color.RED, 18, false, true));
        description.append(setStringStyle("This app will connect to a bluetooth speaker of your choice, then while you are talking, your voice will be streamed via your phone to the speaker.\n\nAs it is a wireless connection, you can walk around with your phone while talking (within 5 metre's range from speaker for best quality).\n\n",
                            Color.BLACK, 16, false, false));
        description.append(setStringStyle("Enjoy ... contact@mail.example\n\n",
                            Color.BLACK, 16, false, false));

        description.append(setStringStyle("Hints\n",   Color.RED, 18, false, true));
        description.append(setStringStyle("1. It supports microphone from your phone or from a headset\n\n",
                            Color.BLACK, 16, false, false));
        description.append(setStringStyle("2. While in the [Talk] tab, if the microphone icon is green in color means this app is ready to stream your voice to speaker. You can tap on the icon to put in mute state\n\n",
                            Color.BLACK, 16, false, false));

        description.append(setStringStyle("3. To minimize feedback:-\n",
                            Color.BLACK, 16, false, false));
        // Each tip ends in a newline so it forms its own paragraph, which gives every tip its own
        // bullet from the BulletSpan set in setStringStyle.
        String [] tips={"Hold you phone so that its microphone is close to and pointing towards your mouth\n",
                  "If using microphone from headset, simply place it close to your mouth\n",
                  "Turn your speaker away from direction of your phone\n",
                  "Place your speaker farther from you/your phone\n"};
        for (String s : tips) {
            description.append(setStringStyle(s, Color.BLACK, 16, true, false));
        }
        Log.i(TAG, "ListFragment about: onActivityCreated");
    }

    /**
     * Every span covers the whole string, from 0 to its length. SPAN_EXCLUSIVE_EXCLUSIVE keeps
     * text added at either edge, such as the next appended piece, from taking on this style.
     */
    private Spannable setStringStyle(final String value, int color, int size, boolean isBullet, boolean isBold) {

        final Spannable styledText = new SpannableString(value);

        styledText.setSpan(new ForegroundColorSpan(color), 0, styledText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // With dip set to true, size counts density-independent pixels, so 16 draws as 32 physical
        // pixels on a screen of density 2.
        styledText.setSpan(new AbsoluteSizeSpan(size, true), 0, styledText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        if (isBold) {
            styledText.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, styledText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        if (isBullet) {
            // Draws a red bullet with a 30 pixel gap before the text, on each paragraph that the
            // span covers.
            styledText.setSpan(new BulletSpan(30, Color.RED), 0, styledText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return styledText;
    }

    /**
     * Logs the call, then hands the bundle to Fragment unchanged, since this fragment stores no
     * state of its own.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        Log.i(TAG, "AboutFragment onSaveInstanceState");
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroyView() {
        Log.i(TAG, "AboutFragment: onDestroyView");
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "AboutFragment: onDestroy");
        super.onDestroy();
    }

    @Override
    public void onStart() {
        Log.i(TAG, "AboutFragment : onStart");
        super.onStart();
    }

    @Override
    public void onResume() {
        Log.i(TAG, "AboutFragment : onResume");
        super.onResume();
    }

    @Override
    public void onPause() {
        Log.i(TAG, "AboutFragment : onPause");
        super.onPause();
    }
}
