package com.test.smbstreamer.nanohttp;

public class Streamer {
    private static Streamer instance;

    public static Streamer getInstance() {
        if (instance == null) {
            instance = new Streamer();
        }
        return instance;
    }

    public void stop() {
    }
}
