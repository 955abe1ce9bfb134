/*
 * Lists every folder that holds videos, most recently opened first, and opens a folder's videos on
 * click. onCreate builds the toolbar and an adapter that draws each FolderItem as a name line and
 * a count line. onResume refills the adapter from VideoManager's folders, sorted by history, so
 * the order reflects opens made on other screens. The adapter is the only state and backs both
 * drawing and clicks.
 */
package com.synerex.mdplayer.activity;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.synerex.mdplayer.controller.ActivityController;
import com.synerex.mdplayer.controller.VideoManager;
import com.synerex.mdplayer.core.FolderItem;
import com.synerex.mdplayer.utils.Sort;
import com.msp.mplayer.gp.R;

/**
 * Every folder holding videos, most recently opened first; a click shows its videos.
 */
public class FolderActivity extends BaseActivity implements AdapterView.OnItemClickListener {
    ArrayAdapter<FolderItem> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle("Folders");
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // The resource id is 0 because getView inflates the two-line system layout itself and
        // never uses the adapter's own resource.
        adapter = new ArrayAdapter<FolderItem>(this, 0) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Recycled rows already hold the two-line layout; only new rows are inflated, and
                // both texts are reset each time.
                if (convertView == null) {
                    convertView = View.inflate(getContext(), android.R.layout.simple_list_item_2, null);
                }
                FolderItem item = getItem(position);
                ((TextView) convertView.findViewById(android.R.id.text1)).setText(item.getFolderName());
                ((TextView) convertView.findViewById(android.R.id.text2)).setText(item.getTotalVideo() + " Videos");
                return convertView;
            }
        };
        ((ListView) findViewById(R.id.lv_list)).setAdapter(adapter);
        ((ListView) findViewById(R.id.lv_list)).setOnItemClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Opening a folder gives it a new history index, so the order is fresh on return.
        adapter.clear();
        // clear followed by addAll refills the adapter that is already attached, so the ListView
        // needs no new adapter.
        adapter.addAll(Sort.getInstant().sortFolder(VideoManager.getInstant().getAllOfVideoFolder(this), Sort.BY_HISTORY));
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // Positions match the adapter's current contents, which are the sorted list from the last
        // onResume.
        ActivityController.getInstant().showVideoOfFolder(this, adapter.getItem(i));
    }
}
