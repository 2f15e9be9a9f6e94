// Stand-in for the MessageBar library: shows a text in a bar over the activity for a few seconds.
package net.simonvt.messagebar;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public class MessageBar {
    private static final long DURATION = 3000;

    private final ViewGroup mContainer;
    private final TextView mBar;
    private final Handler mHandler = new Handler();
    private final Runnable mHide = new Runnable() {
        @Override
        public void run() {
            mContainer.removeView(mBar);
        }
    };

    public MessageBar(Activity activity) {
        mContainer = (ViewGroup) activity.findViewById(android.R.id.content);
        mBar = new TextView(activity);
        int padding = (int) (16 * activity.getResources().getDisplayMetrics().density);
        mBar.setPadding(padding, padding, padding, padding);
        mBar.setBackgroundColor(0xE0323232);
        mBar.setTextColor(Color.WHITE);
    }

    public void show(String message) {
        // A later call swaps in its text and restarts the three-second timer, whereas the library
        // queues messages and shows them one after another.
        mBar.setText(message);
        if (mBar.getParent() == null) {
            mContainer.addView(mBar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        }
        mHandler.removeCallbacks(mHide);
        mHandler.postDelayed(mHide, DURATION);
    }
}
