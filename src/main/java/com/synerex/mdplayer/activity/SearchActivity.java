/*
 * Searches the videos by text, reusing VideosActivity for its layout, title, filtering and
 * refresh. Sending the query from the keyboard stores it lower-cased and calls updateUI. That runs
 * the inherited sort on the filtered getVideos and then shows tv_empty when nothing matched.
 */
package com.synerex.mdplayer.activity;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.synerex.mdplayer.core.VideoItem;
import com.synerex.mdplayer.utils.DisplayUtils;
import com.msp.mplayer.gp.R;

import java.util.ArrayList;

/**
 * The videos whose title or file name holds the query sent from the keyboard, ignoring case.
 */
public class SearchActivity extends VideosActivity implements TextView.OnEditorActionListener {
    /**
     * Starts empty, so the list shows no videos until a query is sent, including on each onResume
     * refresh.
     */
    String query = "";

    @Override
    int getLayoutId() {
        return R.layout.activity_search;
    }

    @Override
    String getScreenTitle() {
        return "Search";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // super.onCreate has already set this screen's layout through getLayoutId, so et_search
        // exists by now.
        super.onCreate(savedInstanceState);
        ((EditText) findViewById(R.id.et_search)).setOnEditorActionListener(this);
    }

    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        // Only the query is lower-cased here; each title and file name is lower-cased per
        // comparison, which makes the match case-blind.
        query = textView.getText().toString().toLowerCase();
        updateUI();
        DisplayUtils.hideSoftKeyboard(this, textView);
        // Returning true consumes the editor action, so the keyboard does not also run its default
        // action.
        return true;
    }

    @Override
    ArrayList<VideoItem> getVideos() {
        ArrayList<VideoItem> result = new ArrayList<>();
        for (VideoItem item : super.getVideos()) {
            // A video matches when either its title or its file name contains the query, so a file
            // named "Trip.mp4" matches "trip" even if its title differs.
            if (query.length() > 0 && (item.getTitle().toLowerCase().contains(query)
                    || item.getPath().getName().toLowerCase().contains(query))) {
                result.add(item);
            }
        }
        return result;
    }

    @Override
    void updateUI() {
        super.updateUI();
        // The empty notice is hidden before any search, so a fresh screen shows a blank list
        // rather than a "no results" message.
        findViewById(R.id.tv_empty).setVisibility(query.length() > 0 && adapter.isEmpty() ? View.VISIBLE : View.GONE);
    }
}
