/*
 * Loads images into an ImageView through Picasso, using the application instance as its context.
 * The type argument picks whether the string is read as a local file path or as a network URL. A
 * null string clears the view instead. Callers share one lazily created instance.
 */
package com.synerex.mdplayer.utils;

import android.widget.ImageView;

import com.synerex.mdplayer.activity.MainApplication;
import com.squareup.picasso.Picasso;

import java.io.File;

/**
 * Helper class to set image to ImageView
 */
public class ImageUtil {

    private static ImageUtil instant = null;
    public static final int TYPE_FILE = 0;
    public static final int TYPE_NETWORK = 1;

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static ImageUtil getInstant(){
        if(instant == null){
            instant = new ImageUtil();
        }
        return instant;
    }

    /**
     * Set image (poster) for an ImageView element
     */
    public void loadImage(String url, ImageView imageView, int type){
        // With a null url, a non-null view is set to transparent, so a reused view does not keep
        // an image from an earlier load.
        if(url != null && imageView != null) {
            // A type other than TYPE_FILE or TYPE_NETWORK does nothing, and the view keeps
            // whatever it showed.
            if(type == TYPE_FILE) {
                Picasso.with(MainApplication.getInstant()).load(new File(url)).into(imageView);
            }
            else if(type == TYPE_NETWORK) {
                Picasso.with(MainApplication.getInstant()).load(url).into(imageView);
            }
        }
        else if (imageView != null){
            imageView.setImageResource(android.R.color.transparent);
        }
    }
}
