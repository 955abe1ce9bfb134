/*
 * Sets ll_folder's height to the smaller screen dimension divided by 2.5; for example, a 1080 by
 * 1920 screen gives 432.
 */
package com.synerex.mdplayer.activity;

import com.synerex.mdplayer.utils.ScreenUtils;
import com.msp.mplayer.gp.R;

// Sizes the folder area from the shorter side of the screen
class FolderHeightRunnable implements Runnable {
    final BrowserActivity activity;

    FolderHeightRunnable(BrowserActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        int height = ScreenUtils.heightScreen(activity);
        int width = ScreenUtils.widthScreen(activity);

        if (width > height) {
            width = height;
        }

        activity.findViewById(R.id.ll_folder).getLayoutParams().height = (int) (width / 2.5f);
    }
}
