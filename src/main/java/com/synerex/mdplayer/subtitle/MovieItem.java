package com.synerex.mdplayer.subtitle;

import java.io.Serializable;

/**
 * A movie found by the subtitle search.
 */
public class MovieItem implements Serializable {
    public String sMediaType;
    public String sName;
    public String sUrl;
}
