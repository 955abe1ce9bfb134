// Stand-in for the LiveStream engine's stream description (outside code that can't be had here):
// what the stand-in engine learned when it opened a source.
package com.livestream.engine;

import java.io.Serializable;

public class StreamInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    public int widthVideo;
    public int heightVideo;
    public int channels;
    public int bit_rate;
    public int samplerate;
    /** Length in milliseconds; 0 when unknown (e.g. a network stream). */
    public int duration;
    public String videoCodec;
    public String audioCodec;
}
