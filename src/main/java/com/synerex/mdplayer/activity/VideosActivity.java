/*
 * Lists every video, or only those of the folder passed as extra "FolderItem", most recently
 * played first. Subclasses such as SearchActivity change getLayoutId, getScreenTitle, getVideos
 * and updateUI. onCreate reads the folder and sets up the layout, toolbar, adapter and receiver,
 * in that order. updateUI runs on each onResume and on each local "UPDATE_VIDEO" broadcast, and it
 * always sorts by history.
 */
package com.synerex.mdplayer.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;

import com.synerex.mdplayer.controller.VideoManager;
import com.synerex.mdplayer.core.FolderItem;
import com.synerex.mdplayer.core.VideoItem;
import com.synerex.mdplayer.utils.Sort;
import com.msp.mplayer.gp.R;

import java.util.ArrayList;

/**
 * Every video, or only the videos of the folder given as extra "FolderItem", most recently played
 * first.
 */
public class VideosActivity extends BaseActivity {
    VideoAdapter adapter;
    FolderItem folderItem;

    /**
     * Lets other code refresh this list without restarting the activity; it is active from
     * onCreate until onDestroy.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateUI();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The folder is read before the layout and title are set, because getScreenTitle depends
        // on it.
        folderItem = (FolderItem) getIntent().getSerializableExtra("FolderItem");
        setContentView(getLayoutId());
        initNavigationAndToolbar();
        // The layout from getLayoutId must contain lv_list and toolbar; SearchActivity's layout
        // relies on the same ids.
        adapter = new VideoAdapter(this, (ListView) findViewById(R.id.lv_list));
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter("UPDATE_VIDEO"));
    }

    int getLayoutId() {
        return R.layout.activity_list;
    }

    String getScreenTitle() {
        return folderItem != null ? folderItem.getFolderName() : "All videos";
    }

    private void initNavigationAndToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(getScreenTitle());
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    /**
     * The manager's lists are copied into new ArrayLists, so filtering and sorting here act on
     * this screen's own list.
     */
    ArrayList<VideoItem> getVideos() {
        if (folderItem != null) {
            return new ArrayList<>(VideoManager.getInstant().getVideosInFolder(folderItem));
        }
        return new ArrayList<>(VideoManager.getInstant().getListVideo());
    }

    void updateUI() {
        adapter.setList(Sort.getInstant().sortVideo(getVideos(), Sort.BY_HISTORY));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Playing a video gives it a new history index, so the order is fresh on return.
        updateUI();
    }

    @Override
    protected void onDestroy() {
        // Unregisters the same receiver registered in onCreate, so a destroyed activity gets no
        // more updates.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        super.onDestroy();
    }
}
