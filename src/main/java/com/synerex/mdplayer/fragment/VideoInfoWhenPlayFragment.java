package com.synerex.mdplayer.fragment;

import android.support.v4.app.Fragment;

import com.synerex.mdplayer.core.MediaItem;

public class VideoInfoWhenPlayFragment extends Fragment {
    public void update(MediaItem mediaItem) {
    }
}
