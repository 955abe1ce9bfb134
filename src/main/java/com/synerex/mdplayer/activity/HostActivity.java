/*
 * Keeps a list of SMB hosts and opens one on click. The hosts live in one preference string as a
 * JSON array; onCreate parses it into arrayHost. updateUI turns arrayHost into rows through
 * FileActivity's helpers. The add dialog appends to arrayHost, saves the whole array back and
 * redraws. A click connects with an AsyncTask whose executeTask returns either the root SmbFile or
 * the IOException; onComplete either opens the share or shows a message.
 */
package com.synerex.mdplayer.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.msp.mplayer.gp.R;
import com.synerex.mdplayer.controller.ActivityController;
import com.synerex.mdplayer.utils.AsyncTask;
import com.synerex.mdplayer.utils.Toast;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbAuthException;
import jcifs.smb.SmbFile;

/**
 * The saved SMB hosts (preference "smb_hosts", a JSON array of [host, user, password]) and the add action; a host
 * is connected in the background and opens SmbFileActivity on its root.
 */
public class HostActivity extends BaseActivity implements AdapterView.OnItemClickListener {
    /**
     * The in-memory copy of the saved hosts; every change is written back whole under "smb_hosts".
     */
    private JSONArray arrayHost;
    private ListView listView;
    /**
     * Each row's "item" is that host's JSONArray, so a click gets the host, user and password
     * without reparsing.
     */
    private List<Map<String, Object>> listRow = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        listView = FileActivity.initUI(this, "SMB", this);
        try {
            // An empty or malformed preference gives an empty host list, because the JSONException
            // path starts a fresh array.
            arrayHost = new JSONArray(PreferenceManager.getDefaultSharedPreferences(this).getString("smb_hosts", "[]"));
        } catch (JSONException e) {
            arrayHost = new JSONArray();
        }
        updateUI();
    }

    private void updateUI() {
        // A new list each time, which showRows then sorts; the detail line shows the user name,
        // and every host row counts as a folder.
        listRow = new ArrayList<>();
        for (int i = 0; i < arrayHost.length(); i++) {
            JSONArray host = arrayHost.optJSONArray(i);
            listRow.add(FileActivity.row(host, host.optString(0), true, host.optString(1)));
        }
        FileActivity.showRows(listView, listRow);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_host, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_host_add) {
            showAddHostDialog();
        }
        return super.onOptionsItemSelected(item);
    }

    private void showAddHostDialog() {
        final View view = View.inflate(this, R.layout.dialog_host, null);
        new AlertDialog.Builder(this).setTitle("Add host").setView(view).setNegativeButton("Cancel", null)
                .setPositiveButton("Add", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        String host = text(view, R.id.et_host);
                        // A blank host is ignored silently; user and password may be blank, and a
                        // blank user later means no credentials are sent.
                        if (host.length() > 0) {
                            // Each host is stored as [host, user, password]; the order matters
                            // because the click handler reads indexes 0, 1 and 2.
                            arrayHost.put(new JSONArray().put(host).put(text(view, R.id.et_user)).put(text(view, R.id.et_password)));
                            PreferenceManager.getDefaultSharedPreferences(HostActivity.this).edit()
                                    .putString("smb_hosts", arrayHost.toString()).apply();
                            updateUI();
                        }
                    }
                }).show();
    }

    private static String text(View view, int id) {
        // Values are trimmed, so a host of "  nas " is saved and connected as "nas".
        return ((EditText) view.findViewById(id)).getText().toString().trim();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        final JSONArray host = (JSONArray) listRow.get(i).get("item");
        AsyncTask task = new AsyncTask(this);
        task.setRunImmediately(true);
        task.setOnCompleteTaskListener(new AsyncTask.setOnCompeteTask() {
            @Override
            public void onComplete(int id, Activity activity, Object result) {
                // Results are told apart by type: SmbAuthException is checked before the general
                // message because it is a narrower failure than any other IOException.
                if (result instanceof SmbFile) {
                    ActivityController.getInstant().openSmbFileActivity(HostActivity.this, (SmbFile) result);
                } else if (result instanceof SmbAuthException) {
                    Toast.show(getApplicationContext(), "Login refused by " + host.optString(0), 1);
                } else {
                    Toast.show(getApplicationContext(), "Can't connect to " + host.optString(0), 1);
                }
            }
        });
        task.start(host, new AsyncTask.ITask() {
            @Override
            public Object executeTask(Object param) {
                try {
                    String url = "smb://" + host.optString(0) + "/";
                    String user = host.optString(1);
                    // A blank user builds the SmbFile without credentials; otherwise NTLM
                    // credentials are used with a null domain and the stored password.
                    SmbFile root = user.length() > 0
                            ? new SmbFile(url, new NtlmPasswordAuthentication(null, user, host.optString(2)))
                            : new SmbFile(url);
                    // connect is called here so that login and network failures surface on this
                    // task, before any screen opens.
                    root.connect();
                    return root;
                } catch (IOException e) {
                    // The exception is returned as the result rather than thrown, so onComplete
                    // can pick the message from its type.
                    return e;
                }
            }
        });
    }
}
