/*
 * Overlays the playing item's details as one text block on the player. It reads the item from the
 * "MediaItem" argument once the view exists, and update can be called again later to show another
 * item. A tap anywhere on the view removes the fragment.
 */
package com.synerex.mdplayer.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.synerex.mdplayer.core.MediaItem;
import com.synerex.mdplayer.core.VideoItem;
import com.msp.mplayer.gp.R;

/**
 * What the playing item holds, over the player. A tap closes it.
 */
public class VideoInfoWhenPlayFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_video_info, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentManager().beginTransaction().remove(VideoInfoWhenPlayFragment.this).commitAllowingStateLoss();
            }
        });
        // The "MediaItem" argument must be present, and update needs the view that exists at this
        // point.
        update((MediaItem) getArguments().getSerializable("MediaItem"));
    }

    public void update(MediaItem item) {
        String path = item.getUrl();
        String size = "";
        // Only a VideoItem has a file path and a size; other items show their url and an empty
        // size.
        if (item instanceof VideoItem) {
            path = ((VideoItem) item).getPath().getPath();
            size = ((VideoItem) item).getSize();
        }
        ((TextView) getView().findViewById(R.id.tv_info)).setText("Title: " + item.getTitle()
                + "\nPath: " + path
                + "\nDuration: " + item.getDuration()
                + "\nSize: " + size
                + "\nResolution: " + item.getWidth() + "x" + item.getHeight()
                + "\nVideo codec: " + item.getVideoCodec()
                + "\nAudio codec: " + item.getAudioCodec()
                + "\nFrame rate: " + item.getFrameRate()
                + "\nBit rate: " + item.getBitRate()
                + "\nSample rate: " + item.getSampleRate()
                + "\nChannels: " + item.getChannels());
    }
}
