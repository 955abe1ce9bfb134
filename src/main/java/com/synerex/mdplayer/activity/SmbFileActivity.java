package com.synerex.mdplayer.activity;

import jcifs.smb.SmbFile;

public class SmbFileActivity extends BaseActivity {
    public static SmbFile rootSmbFile;
}
