package com.synerex.mdplayer.fragment;

import android.support.v4.app.Fragment;

import com.synerex.mdplayer.subtitle.SubtitleItem;

public class SubsceneSubtitleFragment extends Fragment {
    public interface ISubtitleFragment {
        void showSubsceneMovieSearch();

        void dismissSubtitleFragment();

        void loadSubtileCompleted(SubtitleItem subtitleItem);
    }

    ISubtitleFragment delegate;

    public static SubsceneSubtitleFragment getInstant(ISubtitleFragment delegate) {
        SubsceneSubtitleFragment frg = new SubsceneSubtitleFragment();
        frg.delegate = delegate;
        return frg;
    }
}
