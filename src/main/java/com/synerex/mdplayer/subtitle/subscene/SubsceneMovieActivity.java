/*
 * Hosts the subtitle search for the video whose path arrives in the "VideoPath" extra. The search
 * fragment is made once and hidden while a movie's subtitle list sits on top of it, and back shows
 * it again. A finished download is attached to the video's item in VideoManager, the cache is
 * rewritten and the screen closes.
 */
package com.synerex.mdplayer.subtitle.subscene;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.synerex.mdplayer.activity.BaseActivity;
import com.synerex.mdplayer.controller.VideoManager;
import com.synerex.mdplayer.fragment.SubsceneMovieSearchFragment;
import com.synerex.mdplayer.fragment.SubsceneSubtitleFragment;
import com.synerex.mdplayer.subtitle.MovieItem;
import com.synerex.mdplayer.subtitle.SubtitleItem;

import java.io.IOException;

/**
 * The subtitle search for the video in the extra "VideoPath"; the chosen subtitle is saved with the
 * video's item.
 */
public class SubsceneMovieActivity extends BaseActivity implements SubsceneSubtitleFragment.ISubtitleFragment {
    /**
     * Kept so that back can show the same search again instead of building a new one.
     */
    Fragment search;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showSubsceneMovieSearch();
    }

    @Override
    public void showSubsceneMovieSearch() {
        if (search == null) {
            search = SubsceneMovieSearchFragment.getInstant(new SubsceneMovieSearchFragment.ISubsceneMovieSearchFragment() {
                @Override
                public void onItemClick(MovieItem movieItem) {
                    Fragment frag = SubsceneSubtitleFragment.getInstant(SubsceneMovieActivity.this);
                    Bundle bud = new Bundle();
                    bud.putSerializable("MovieItem", movieItem);
                    frag.setArguments(bud);
                    // Hides the search and adds the subtitle list above it in the content area.
                    getSupportFragmentManager().beginTransaction().hide(search).add(android.R.id.content, frag).commitAllowingStateLoss();
                }
            });
            Bundle bud = new Bundle();
            // Passes the video path on to the search fragment.
            bud.putString("VideoPath", getIntent().getStringExtra("VideoPath"));
            search.setArguments(bud);
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, search).commitAllowingStateLoss();
        } else {
            // Brings back the search that was hidden when the subtitle list opened.
            getSupportFragmentManager().beginTransaction().show(search).commitAllowingStateLoss();
        }
    }

    @Override
    public void dismissSubtitleFragment() {
        finish();
    }

    @Override
    public void loadSubtileCompleted(SubtitleItem subtitleItem) {
        // Finds the item whose url equals the extra's path and attaches the subtitle to it.
        VideoManager.getInstant().getVideoItem(getIntent().getStringExtra("VideoPath")).setSubtitleItem(subtitleItem);
        try {
            // Rewrites the cache so the attached subtitle is kept.
            VideoManager.getInstant().saveVideoInfoToCache(this);
        } catch (IOException e) {
            e.printStackTrace();
        }
        finish();
    }
}
