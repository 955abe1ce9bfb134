/*
 * Lists a local folder, and lends its list helpers to HostActivity and SmbFileActivity. onCreate
 * reads the folder, keeps the visible sub-folders and video files as row maps, and hands them to
 * showRows. showRows sorts the same list it shows, so a click position indexes listRow directly.
 * initUI builds the shared screen, and row builds each map under the keys "item", "name", "folder"
 * and "detail".
 */
package com.synerex.mdplayer.activity;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.msp.mplayer.gp.R;
import com.synerex.mdplayer.controller.ActivityController;
import com.synerex.mdplayer.controller.VideoManager;
import com.synerex.mdplayer.utils.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The sub-folders and videos of the folder in extra "File": a folder opens another FileActivity, a video plays.
 */
public class FileActivity extends BaseActivity implements AdapterView.OnItemClickListener {
    /**
     * Rows in display order once showRows has sorted them; each "item" is the File itself, so
     * onItemClick needs no lookup.
     */
    private List<Map<String, Object>> listRow = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        File folder = (File) getIntent().getSerializableExtra("File");
        ListView listView = initUI(this, folder.getName(), this);
        // listFiles gives null when the path is not a readable directory; the list then stays
        // empty instead of failing.
        File[] files = folder.listFiles();
        if (files != null) {
            for (File file : files) {
                // Hidden entries are skipped; folders always stay so the user can go deeper, while
                // plain files must pass the video-name check.
                if (!file.isHidden() && (file.isDirectory() || VideoManager.isVideo(file.getName()))) {
                    listRow.add(row(file, file.getName(), file.isDirectory(),
                            file.isDirectory() ? "" : StringUtils.byteToSizeStr(file.length())));
                }
            }
        }
        showRows(listView, listRow);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // The "folder" flag is read from the row rather than from the File again, so the choice
        // matches what the row shows.
        File file = (File) listRow.get(i).get("item");
        if ((Boolean) listRow.get(i).get("folder")) {
            ActivityController.getInstant().openFileActivity(this, file);
        } else {
            ActivityController.getInstant().playVideo(this, file);
        }
    }

    /**
     * activity_sdcard with its toolbar (back closes) titled title; its list, clicks going to listener.
     */
    static ListView initUI(final BaseActivity activity, String title, AdapterView.OnItemClickListener listener) {
        activity.setContentView(R.layout.activity_sdcard);
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        activity.setSupportActionBar(toolbar);
        activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        activity.setTitle(title);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.finish();
            }
        });
        ListView listView = (ListView) activity.findViewById(R.id.lv_sdcard);
        listView.setOnItemClickListener(listener);
        return listView;
    }

    /**
     * Every list screen here uses this one row shape: "item" is the object a click acts on,
     * "folder" drives both sorting and click handling, and "name" and "detail" are the two shown
     * texts.
     */
    static Map<String, Object> row(Object item, String name, boolean folder, String detail) {
        Map<String, Object> row = new HashMap<>();
        row.put("item", item);
        row.put("name", name);
        row.put("folder", folder);
        row.put("detail", detail);
        return row;
    }

    /**
     * Sorts rows (folders first, then by name) and shows them in row_sdcard: name and detail.
     */
    static void showRows(ListView listView, List<Map<String, Object>> rows) {
        Collections.sort(rows, new Comparator<Map<String, Object>>() {
            @Override
            public int compare(Map<String, Object> a, Map<String, Object> b) {
                // Arguments are reversed so that true sorts first: for a = folder and b = file,
                // Boolean.compare(false, true) is -1 and a goes first; ties fall back to a
                // case-blind name order, so "apple" comes before "Banana".
                int c = Boolean.compare((Boolean) b.get("folder"), (Boolean) a.get("folder"));
                return c != 0 ? c : ((String) a.get("name")).compareToIgnoreCase((String) b.get("name"));
            }
        });
        // Only "name" and "detail" are bound, to tv_sdcard_name and tv_size; "item" and "folder"
        // stay in the map for click handling.
        listView.setAdapter(new SimpleAdapter(listView.getContext(), rows, R.layout.row_sdcard,
                new String[]{"name", "detail"}, new int[]{R.id.tv_sdcard_name, R.id.tv_size}));
    }
}
