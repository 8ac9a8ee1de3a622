/*
 * Shows the game screen for the active event. A background AsyncTask reads the current player, the
 * event's achievements and that player's progress into a GameData, and show() rebuilds the score,
 * empty view and achievement rows from it on the main thread. onCreateView binds the views and
 * shows a score of 0 until the first load finishes. onResume refreshes the sign-in button and
 * starts a new load each time. Only one task is kept in loadTask, and onDestroyView cancels it so
 * a late result never reaches views that are gone.
 */
package com.pelnenix.bearing.game;

import android.content.ContentResolver;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelnenix.apptAvysb4CXb.R;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.game.model.Achievement;
import com.pelnenix.bearing.game.model.Player;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The active event's game: the player's score and every achievement with its progress. The sign-in
 * button (bound in the layout to GameActivity.logIn) shows only while signed out.
 */
public class GameFragment extends Fragment {
    private TextView scoreView;
    private View signInButton;
    private View emptyView;
    private LinearLayout achievementList;
    /**
     * The load in flight, if any; load() cancels and replaces it, and onDestroyView cancels and
     * clears it.
     */
    private AsyncTask<String, Void, GameData> loadTask;

    /** What the screen shows, read off the main thread. */
    private static class GameData {
        /**
         * Null when there is no event oid or no current player row; show() then displays a score
         * of 0.
         */
        Player player;
        List<Achievement> achievements = Collections.emptyList();
        /**
         * Keyed by achievement uid; stays empty without a player, so every row then reads 0
         * completed.
         */
        Map<String, Integer> progress = Collections.emptyMap();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_game, container, false);
        scoreView = (TextView) view.findViewById(R.id.game_player_score);
        signInButton = view.findViewById(R.id.game_sign_in_button);
        emptyView = view.findViewById(R.id.game_empty);
        achievementList = (LinearLayout) view.findViewById(R.id.game_achievement_list);
        scoreView.setText(getString(R.string.game_player_score, 0));
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Back from the sign-in page or another screen: the state may have changed.
        signInButton.setVisibility(AuthenticationHelper.isAuthenticated() ? View.GONE : View.VISIBLE);
        load();
    }

    @Override
    public void onDestroyView() {
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        super.onDestroyView();
    }

    private String getEventOid() {
        Event event = ActiveEventHelper.getActiveEvent(getActivity());
        // Falls back to the selected event oid when there is no active event; that may be null or
        // empty too, which the task turns into an empty GameData.
        return event != null ? event.getOid() : Event.getSelectedEventOid();
    }

    private void load() {
        if (loadTask != null) {
            loadTask.cancel(true);
        }
        // Taken on the main thread before the task starts, so the worker uses only the resolver
        // and not the fragment.
        final ContentResolver resolver = getActivity().getContentResolver();
        loadTask = new AsyncTask<String, Void, GameData>() {
            @Override
            protected GameData doInBackground(String... params) {
                GameData data = new GameData();
                String eventOid = params[0];
                if (!TextUtils.isEmpty(eventOid)) {
                    data.player = Player.loadCurrentPlayer(resolver, eventOid);
                    data.achievements = Achievement.loadAll(resolver, eventOid);
                    if (data.player != null) {
                        data.progress = data.player.loadProgress(resolver);
                    }
                }
                return data;
            }

            @Override
            protected void onPostExecute(GameData data) {
                super.onPostExecute(data);
                // A cancelled task, or one finishing after the fragment is detached or its view
                // destroyed, drops its result so show() only touches live views.
                if (!isCancelled() && isAdded() && getView() != null) {
                    show(data);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, getEventOid());
    }

    private void show(GameData data) {
        int score = data.player != null ? data.player.getScore() : 0;
        scoreView.setText(getString(R.string.game_player_score, score));
        // The empty view appears only when there is neither a player nor any achievement; with
        // achievements but no player the rows still show, each at 0 completed.
        emptyView.setVisibility(data.player == null && data.achievements.isEmpty() ? View.VISIBLE : View.GONE);

        // Rows are rebuilt from scratch on each load, so repeated onResume calls don't stack
        // duplicate rows.
        achievementList.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        for (Achievement achievement : data.achievements) {
            View row = inflater.inflate(R.layout.list_item_achievement, achievementList, false);
            // Null for an achievement with no progress row, shown as 0; e.g. completed 2 with
            // total 5 is passed to the progress string as (2, 5).
            Integer completed = data.progress.get(achievement.getUid());
            ((TextView) row.findViewById(R.id.achievement_name)).setText(achievement.getName());
            ((TextView) row.findViewById(R.id.achievement_description)).setText(achievement.getDescription());
            ((TextView) row.findViewById(R.id.achievement_progress)).setText(getString(
                    R.string.game_achievement_progress, completed != null ? completed : 0, achievement.getTotal()));
            ((TextView) row.findViewById(R.id.achievement_points)).setText(getString(
                    R.string.game_achievement_points, achievement.getPoints()));
            achievementList.addView(row);
        }
    }
}
