/*
 * Adapts VideoItems to row_video rows and serves as both adapter and click listener for the
 * ListView handed to its constructor. getView fills in the thumbnail, the name, the duration and
 * the size. It tags the more button with the row's item, so the video menu can tell which video
 * was picked. A row click plays the item at that position; setList replaces everything shown.
 */
package com.synerex.mdplayer.activity;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.synerex.mdplayer.controller.ActivityController;
import com.synerex.mdplayer.controller.VideoMenuManager;
import com.synerex.mdplayer.core.VideoItem;
import com.synerex.mdplayer.utils.ImageUtil;
import com.msp.mplayer.gp.R;

import java.util.List;

/**
 * Video rows as the browser shows them, for a ListView: a click plays the video, the row's more
 * button opens the video menu.
 */
public class VideoAdapter extends ArrayAdapter<VideoItem> implements AdapterView.OnItemClickListener, View.OnClickListener {
    Activity activity;

    /**
     * Registers itself on the list at construction, so callers only create it and then call
     * setList.
     */
    public VideoAdapter(Activity activity, ListView listView) {
        super(activity, 0);
        this.activity = activity;
        listView.setAdapter(this);
        listView.setOnItemClickListener(this);
    }

    public void setList(List<VideoItem> list) {
        // clear before addAll, so the rows are exactly the given list with no leftovers.
        clear();
        addAll(list);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = View.inflate(activity, R.layout.row_video, null);
        }

        VideoItem item = getItem(position);
        ImageView ivThumb = (ImageView) convertView.findViewById(R.id.iv_thumb);
        // A missing thumbnail path falls back to the stock file icon, which also clears any image
        // left on a recycled row.
        if (item.getThumbPath() != null) {
            ImageUtil.getInstant().loadImage(item.getThumbPath(), ivThumb, ImageUtil.TYPE_FILE);
        } else {
            ivThumb.setImageResource(R.drawable.ic_thumb_file);
        }
        // The title is the file name, as on the browser's rows.
        ((TextView) convertView.findViewById(R.id.tv_title)).setText(item.getFileName() != null ? item.getFileName() : item.getPath().getName());
        ((TextView) convertView.findViewById(R.id.tv_duration)).setText(item.getDuration());
        ((TextView) convertView.findViewById(R.id.tv_size)).setText(item.getSize());
        // The row's item travels on the more button as its tag, because one listener serves every
        // row and only receives the clicked view.
        convertView.findViewById(R.id.iv_more).setTag(item);
        convertView.findViewById(R.id.iv_more).setOnClickListener(this);
        return convertView;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // The position indexes the adapter's current list, which is the one last given to setList.
        ActivityController.getInstant().playVideo(activity, getItem(i));
    }

    @Override
    public void onClick(View view) {
        VideoMenuManager.getInstant().showVideoMenu(activity, view);
    }
}
