/*
 * Lists the storage roots the user can browse and opens a file browser at the one tapped. Mounted
 * external volumes that report a positive capacity are listed with their formatted size, followed
 * by the existing, non-hidden directories from SdcardUtils.arrayStorage labelled with a fixed
 * text. If no external mount is found, the screen shows a toast and closes.
 */
package com.synerex.mdplayer.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.synerex.mdplayer.controller.ActivityController;
import com.synerex.mdplayer.utils.SdcardUtils;
import com.synerex.mdplayer.utils.StringUtils;
import com.synerex.mdplayer.utils.Toast;
import com.msp.mplayer.gp.R;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class SdcardActivity extends BaseActivity implements AdapterView.OnItemClickListener {
    AdapterSdcard adapterSdcard;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sdcard);
        initNavigationAndToolbar();
        // initUI must run before updateUI, because updateUI fills adapterSdcard, which is created
        // there.
        initUI();
        updateUI();
    }

    private void initNavigationAndToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        this.setSupportActionBar(toolbar);
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SdcardActivity.this.finish();
            }
        });
    }

    private void updateUI() {
        HashSet<String> setSdcard = SdcardUtils.getExternalMounts();

        // When there are no mounts, the screen closes before the arrayStorage paths are checked.
        if (setSdcard == null || setSdcard.isEmpty()) {
            Toast.show(getApplicationContext(), "No Sdcard", 0);
            finish();
            return;
        }

        ArrayList<SdcardItem> _listSdcard = new ArrayList<>();
        for (String s : setSdcard) {
            double dSize = SdcardUtils.getEntireCapabilitySdcard(s);
            // Volumes reporting zero or negative capacity are left out; the double is truncated to
            // long bytes before formatting.
            if (dSize > 0) {
                _listSdcard.add(new SdcardItem(s, StringUtils.byteToSizeStr((long) dSize)));
            }
        }

        String[] arrayStorage = SdcardUtils.arrayStorage;
        for (String sPath : arrayStorage) {
            File fDic = new File(sPath);
            if (fDic.exists() && fDic.isDirectory() && !fDic.isHidden()) {
                _listSdcard.add(new SdcardItem(sPath, "Unknow"));
            }
        }

        adapterSdcard.clear();
        adapterSdcard.addAll(_listSdcard);
        adapterSdcard.notifyDataSetChanged();
    }

    private void initUI() {
        adapterSdcard = new AdapterSdcard(this, new ArrayList<SdcardItem>());
        ((ListView) findViewById(R.id.lv_sdcard)).setAdapter(adapterSdcard);
        ((ListView) findViewById(R.id.lv_sdcard)).setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // The item is read from the row's tag, which getView sets, rather than looked up by
        // position.
        ActivityController.getInstant().openFileActivity(this, new File(((SdcardItem) view.getTag()).name));
    }

    /**
     * Uses resource id 0 because getView inflates row_sdcard itself and reuses convertView when it
     * is given one.
     */
    private class AdapterSdcard extends ArrayAdapter {

        public AdapterSdcard(Context context, List objects) {
            super(context, 0, objects);
        }

        @Override
        public int getCount() {
            return super.getCount();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = View.inflate(getContext(), R.layout.row_sdcard, null);
            }

            SdcardItem item = (SdcardItem) getItem(position);
            // Setting the tag here is what lets onItemClick recover the item from the tapped row.
            convertView.setTag(item);
            ((TextView) convertView.findViewById(R.id.tv_sdcard_name)).setText(item.name);
            ((TextView) convertView.findViewById(R.id.tv_size)).setText(item.size);

            return convertView;
        }
    }

    /**
     * name holds the storage path that is opened on tap; size is an already formatted display
     * string.
     */
    public static class SdcardItem implements Serializable {
        public String name;
        public String size;

        public SdcardItem(String name, String size) {
            super();
            this.name = name;
            this.size = size;
        }
    }
}
