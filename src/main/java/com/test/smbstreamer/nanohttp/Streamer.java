/*
 * Serves one SMB file over local HTTP so that a player can read it by URL. setStreamFile records
 * the file, starts the server on first use and returns a URL built from the bound port and the
 * encoded file name. serve reads that field on each request and ignores the request path, so a
 * later setStreamFile changes what every new request gets. A single byte range is answered with
 * 206 or 416, and anything else gets the whole file with 200.
 */
package com.test.smbstreamer.nanohttp;

import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import fi.iki.elonen.NanoHTTPD;
import jcifs.smb.SmbFile;

/**
 * A local HTTP server on 127.0.0.1 (a free port) that streams the SMB file set last, with Range requests.
 */
public class Streamer extends NanoHTTPD {
    /**
     * Only one range of the form "a-b", "a-" or "-n" matches; a list of ranges fails the match and
     * gets the full file.
     */
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d*)-(\\d*)");
    private static Streamer instance;
    /**
     * Written by setStreamFile on the caller's thread and read by serve on the server's request
     * threads, hence volatile.
     */
    private volatile SmbFile streamFile;

    private Streamer() {
        // Port 0 lets the system pick a free port, which getListeningPort then reports.
        super("127.0.0.1", 0);
    }

    public static Streamer getInstance() {
        // Created on first call and kept for the rest of the process.
        if (instance == null) {
            instance = new Streamer();
        }
        return instance;
    }

    /**
     * Serves file from now on, starting the server if needed; the URL to play it from.
     */
    public String setStreamFile(SmbFile file) throws IOException {
        streamFile = file;
        if (!isAlive()) {
            start();
        }
        // The name is only for the player's benefit: serve always sends streamFile, whatever path
        // is asked for.
        return "http://127.0.0.1:" + getListeningPort() + "/" + Uri.encode(file.getName());
    }

    @Override
    public Response serve(IHTTPSession session) {
        // Read once so that a single request uses one file, even if setStreamFile runs meanwhile.
        SmbFile file = streamFile;
        try {
            long length = file.length();
            long start = 0;
            long end = length - 1;
            // A missing header becomes the text "null", which doesn't match, so the whole file is
            // sent.
            Matcher m = RANGE.matcher(String.valueOf(session.getHeaders().get("range")));
            boolean bRange = m.matches();
            if (bRange) {
                if (m.group(1).isEmpty()) {
                    // "bytes=-n": the last n bytes
                    start = Math.max(0, length - Long.parseLong(m.group(2)));
                } else {
                    start = Long.parseLong(m.group(1));
                    if (!m.group(2).isEmpty()) {
                        // The end is clamped to the last byte: on a 1000-byte file,
                        // "bytes=900-5000" gives 900-999.
                        end = Math.min(end, Long.parseLong(m.group(2)));
                    }
                }
                // For example, "bytes=1000-" on a 1000-byte file gives start 1000 and end 999.
                if (start > end) {
                    Response r = newFixedLengthResponse(Response.Status.RANGE_NOT_SATISFIABLE, MIME_PLAINTEXT, "");
                    r.addHeader("Content-Range", "bytes */" + length);
                    return r;
                }
            }
            InputStream in = file.getInputStream();
            in.skip(start);
            Response r = newFixedLengthResponse(bRange ? Response.Status.PARTIAL_CONTENT : Response.Status.OK,
                    getMimeTypeForFile(file.getName()), in, end - start + 1);
            r.addHeader("Accept-Ranges", "bytes");
            if (bRange) {
                r.addHeader("Content-Range", "bytes " + start + "-" + end + "/" + length);
            }
            return r;
        } catch (IOException e) {
            // SMB errors become a 500 reply whose body is the exception text.
            return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, e.toString());
        }
    }
}
