package com.pelnenix.bearing.game.widget;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelnenix.apptAvysb4CXb.R;
import com.pelnenix.bearing.game.model.Achievement;
import com.pelnenix.util.CCLogger;

/**
 * Shows "Achievement unlocked" for a few seconds. The support library in use has no Snackbar, so
 * the bar is a TextView added at the bottom of a FrameLayout (an activity's android.R.id.content
 * is one).
 */
public class AchievementSnackbarBuilder {
    private static final String TAG = AchievementSnackbarBuilder.class.getSimpleName();

    public static final long DURATION_MILLIS = 3000;

    private final Achievement achievement;

    public AchievementSnackbarBuilder(Achievement achievement) {
        this.achievement = achievement;
    }

    /** An anchor that is not a FrameLayout gets a Toast with the same text. */
    public void show(View anchor) {
        if (anchor == null) {
            CCLogger.warn(TAG, "show", "No view to show the achievement " + achievement.getUid() + " on");
            return;
        }
        String text = anchor.getContext().getString(R.string.game_achievement_unlocked,
                achievement.getName(), achievement.getPoints());

        if (!(anchor instanceof FrameLayout)) {
            Toast.makeText(anchor.getContext(), text, Toast.LENGTH_LONG).show();
            return;
        }

        final FrameLayout container = (FrameLayout) anchor;
        final TextView bar = (TextView) LayoutInflater.from(container.getContext())
                .inflate(R.layout.achievement_snackbar, container, false);
        bar.setText(text);
        container.addView(bar);
        container.postDelayed(new Runnable() {
            @Override
            public void run() {
                container.removeView(bar);
            }
        }, DURATION_MILLIS);
    }
}
