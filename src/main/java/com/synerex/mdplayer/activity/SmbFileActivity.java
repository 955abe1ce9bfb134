/*
 * Lists one SMB directory in the background and reacts to clicks the way FileActivity does.
 * onCreate reads the static rootSmbFile, builds the shared screen, and starts an AsyncTask. The
 * task returns either the row list or the SmbException. onComplete either shows the rows or shows
 * a message. Folder clicks open another SmbFileActivity; video clicks hand the file to the
 * Streamer and play what it returns.
 */
package com.synerex.mdplayer.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.synerex.mdplayer.controller.ActivityController;
import com.synerex.mdplayer.controller.VideoManager;
import com.synerex.mdplayer.utils.AsyncTask;
import com.synerex.mdplayer.utils.StringUtils;
import com.synerex.mdplayer.utils.Toast;
import com.test.smbstreamer.nanohttp.Streamer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;

/**
 * The folders and videos of rootSmbFile, listed in the background: a folder opens another SmbFileActivity, a
 * video plays from the local Streamer as a network item.
 */
public class SmbFileActivity extends BaseActivity implements AdapterView.OnItemClickListener {
    /**
     * Read once at the top of onCreate, so it must be set before this activity starts; each
     * instance keeps its own copy in a final local variable.
     */
    public static SmbFile rootSmbFile;
    private List<Map<String, Object>> listRow = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final SmbFile smbFile = rootSmbFile;
        // jcifs gives directory names a trailing slash, so "Movies/" becomes the title "Movies";
        // the same trimming is applied to row names.
        final ListView listView = FileActivity.initUI(this, smbFile.getName().replace("/", ""), this);

        AsyncTask task = new AsyncTask(this);
        task.setRunImmediately(true);
        task.setOnCompleteTaskListener(new AsyncTask.setOnCompeteTask() {
            @Override
            @SuppressWarnings("unchecked")
            public void onComplete(int id, Activity activity, Object result) {
                if (result instanceof List) {
                    // listRow is replaced only on success; on failure it stays empty and the list
                    // shows nothing to click.
                    listRow = (List<Map<String, Object>>) result;
                    FileActivity.showRows(listView, listRow);
                } else {
                    Toast.show(getApplicationContext(), "Can't open " + smbFile.getPath() + ": " + ((Exception) result).getMessage(), 1);
                }
            }
        });
        task.start(smbFile, new AsyncTask.ITask() {
            @Override
            public Object executeTask(Object param) {
                List<Map<String, Object>> rows = new ArrayList<>();
                try {
                    for (SmbFile file : smbFile.listFiles()) {
                        // The same filter as local browsing, applied to network entries: hidden
                        // entries are skipped, and only folders and video names are kept.
                        if (!file.isHidden() && (file.isDirectory() || VideoManager.isVideo(file.getName()))) {
                            rows.add(FileActivity.row(file, file.getName().replace("/", ""), file.isDirectory(),
                                    file.isDirectory() ? "" : StringUtils.byteToSizeStr(file.length())));
                        }
                    }
                } catch (SmbException e) {
                    // Any listing failure ends the whole listing and is returned as the result, so
                    // no partial list is shown.
                    return e;
                }
                return rows;
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        SmbFile file = (SmbFile) listRow.get(i).get("item");
        if ((Boolean) listRow.get(i).get("folder")) {
            ActivityController.getInstant().openSmbFileActivity(this, file);
            // The return keeps folder clicks from falling through to the streaming path below.
            return;
        }
        try {
            // The SMB file is not played directly: Streamer.setStreamFile produces what playVideo
            // receives, and it may throw IOException, handled below.
            ActivityController.getInstant().playVideo(this, Streamer.getInstance().setStreamFile(file), 1);
        } catch (IOException e) {
            Toast.show(getApplicationContext(), "Can't stream " + file.getName() + ": " + e.getMessage(), 1);
        }
    }
}
