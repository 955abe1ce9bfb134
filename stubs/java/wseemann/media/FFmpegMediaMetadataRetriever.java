// Stand-in for the native FFmpeg metadata/frame reader (outside code that can't be had here).
// It reads MP4/MOV/3GP files for real with jcodec: tags, duration, codecs and sizes come from
// the file, and frames are decoded by jcodec. Other containers are refused.
package wseemann.media;

import android.graphics.Bitmap;

import org.jcodec.api.FrameGrab;
import org.jcodec.api.PictureWithMetadata;
import org.jcodec.common.AudioCodecMeta;
import org.jcodec.common.Codec;
import org.jcodec.common.DemuxerTrack;
import org.jcodec.common.DemuxerTrackMeta;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.common.model.Size;
import org.jcodec.containers.mp4.boxes.Box;
import org.jcodec.containers.mp4.boxes.MetaBox;
import org.jcodec.containers.mp4.boxes.MetaValue;
import org.jcodec.containers.mp4.boxes.MovieBox;
import org.jcodec.containers.mp4.boxes.MovieHeaderBox;
import org.jcodec.containers.mp4.boxes.NodeBox;
import org.jcodec.containers.mp4.boxes.UdtaBox;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;
import org.jcodec.scale.ColorUtil;
import org.jcodec.scale.Transform;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class FFmpegMediaMetadataRetriever {

    public static final String METADATA_KEY_ALBUM = "album";
    public static final String METADATA_KEY_ARTIST = "artist";
    public static final String METADATA_KEY_DURATION = "duration";
    public static final String METADATA_KEY_AUDIO_CODEC = "audio_codec";
    public static final String METADATA_KEY_COMPOSER = "composer";
    public static final String METADATA_KEY_COPYRIGHT = "copyright";
    public static final String METADATA_KEY_CREATION_TIME = "creation_time";
    public static final String METADATA_KEY_FILENAME = "filename";
    public static final String METADATA_KEY_FRAMERATE = "framerate";
    public static final String METADATA_KEY_GENRE = "genre";
    public static final String METADATA_KEY_FILESIZE = "filesize";
    public static final String METADATA_KEY_TITLE = "title";
    public static final String METADATA_KEY_VIDEO_CODEC = "video_codec";

    // Seconds from 1904-01-01 (the MP4 epoch) to 1970-01-01.
    private static final long MP4_EPOCH_OFFSET = 2082844800L;
    private static final Charset LATIN1 = Charset.forName("ISO-8859-1");
    private static final Charset UTF8 = Charset.forName("UTF-8");

    private File file;
    private SeekableByteChannel channel;
    private final Map<String, String> metadata = new HashMap<String, String>();

    public FFmpegMediaMetadataRetriever() {
    }

    public void setDataSource(String path) throws IllegalArgumentException {
        release();
        File f = new File(path);
        if (!f.isFile()) {
            throw new IllegalArgumentException("No such file: " + path);
        }
        try {
            channel = NIOUtils.readableChannel(f);
            MP4Demuxer demuxer = MP4Demuxer.createMP4Demuxer(channel);
            List<DemuxerTrack> videoTracks = demuxer.getVideoTracks();
            if (videoTracks.isEmpty()) {
                throw new IllegalArgumentException("No video track in " + path);
            }
            readMetadata(f, demuxer, videoTracks.get(0).getMeta());
            file = f;
        } catch (Exception e) {
            release();
            if (e instanceof IllegalArgumentException) {
                throw (IllegalArgumentException) e;
            }
            throw new IllegalArgumentException("Not a readable video: " + path + " (" + e.getMessage() + ")", e);
        }
    }

    public String extractMetadata(String key) {
        return metadata.get(key);
    }

    public Bitmap getScaledFrameAtTime(long timeUs, int width, int height) {
        if (file == null) {
            return null;
        }
        double t = timeUs / 1000000.0;
        SeekableByteChannel ch = null;
        try {
            ch = NIOUtils.readableChannel(file);
            FrameGrab grab = FrameGrab.createFrameGrab(ch);
            grab.seekToSecondSloppy(t);
            // Frames come in decode order (a B-frame comes after the later frame it refers to),
            // so look a few frames past t for the latest one at or before t. Decoders reuse
            // their buffers, so kept frames are copied.
            Picture best = null;
            Picture firstAfter = null;
            double bestTs = Double.NEGATIVE_INFINITY;
            int after = 0;
            PictureWithMetadata frame;
            while (after < 4 && (frame = grab.getNativeFrameWithMetadata()) != null) {
                Picture p = frame.getPicture();
                if (p == null) {
                    continue;
                }
                double ts = frame.getTimestamp();
                if (ts <= t && ts > bestTs) {
                    best = p.cloneCropped();
                    bestTs = ts;
                } else if (ts > t) {
                    after++;
                    if (firstAfter == null) {
                        firstAfter = p.cloneCropped();
                    }
                }
            }
            Picture kept = best != null ? best : firstAfter;
            if (kept == null) {
                return null;
            }
            Picture rgb = Picture.create(kept.getWidth(), kept.getHeight(), ColorSpace.RGB);
            Transform transform = ColorUtil.getTransform(kept.getColor(), ColorSpace.RGB);
            transform.transform(kept, rgb);
            int w = width > 0 ? width : rgb.getWidth();
            int h = height > 0 ? height : rgb.getHeight();
            return Bitmap.createBitmap(scale(rgb, w, h), w, h, Bitmap.Config.ARGB_8888);
        } catch (Exception e) {
            return null;
        } finally {
            NIOUtils.closeQuietly(ch);
        }
    }

    public void release() {
        NIOUtils.closeQuietly(channel);
        channel = null;
        file = null;
        metadata.clear();
    }

    private void readMetadata(File f, MP4Demuxer demuxer, DemuxerTrackMeta video) {
        metadata.put(METADATA_KEY_FILENAME, f.getName());
        metadata.put(METADATA_KEY_FILESIZE, String.valueOf(f.length()));

        MovieBox movie = demuxer.getMovie();
        if (movie.getTimescale() > 0) {
            metadata.put(METADATA_KEY_DURATION, String.valueOf(movie.getDuration() * 1000 / movie.getTimescale()));
        }
        MovieHeaderBox header = NodeBox.findFirst(movie, MovieHeaderBox.class, "mvhd");
        if (header != null) {
            putCreationTime(header.getCreated());
        }

        putCodec(METADATA_KEY_VIDEO_CODEC, video.getCodec());
        if (video.getTotalDuration() > 0 && video.getTotalFrames() > 0) {
            double fps = video.getTotalFrames() / video.getTotalDuration();
            metadata.put(METADATA_KEY_FRAMERATE, fps == Math.rint(fps)
                    ? String.valueOf((long) fps) : String.format(Locale.US, "%.2f", fps));
        }
        if (video.getVideoCodecMeta() != null && video.getVideoCodecMeta().getSize() != null) {
            Size size = video.getVideoCodecMeta().getSize();
            // Not among the public keys; the stand-in player engine reads these.
            metadata.put("video_width", String.valueOf(size.getWidth()));
            metadata.put("video_height", String.valueOf(size.getHeight()));
        }

        List<DemuxerTrack> audioTracks = demuxer.getAudioTracks();
        if (!audioTracks.isEmpty()) {
            DemuxerTrackMeta audio = audioTracks.get(0).getMeta();
            putCodec(METADATA_KEY_AUDIO_CODEC, audio.getCodec());
            AudioCodecMeta am = audio.getAudioCodecMeta();
            if (am != null) {
                // Not among the public keys; the stand-in player engine reads these.
                metadata.put("audio_channels", String.valueOf(audioChannels(audio, am)));
                metadata.put("audio_sample_rate", String.valueOf(am.getSampleRate()));
            }
        }

        UdtaBox udta = NodeBox.findFirst(movie, UdtaBox.class, "udta");
        if (udta != null) {
            readTags(udta);
        }
    }

    private void readTags(UdtaBox udta) {
        String[][] tags = {
                { "\u00a9nam", METADATA_KEY_TITLE }, { "\u00a9ART", METADATA_KEY_ARTIST },
                { "\u00a9alb", METADATA_KEY_ALBUM }, { "\u00a9wrt", METADATA_KEY_COMPOSER },
                { "\u00a9gen", METADATA_KEY_GENRE }, { "cprt", METADATA_KEY_COPYRIGHT } };
        // iTunes style: udta/meta/ilst
        MetaBox meta = udta.meta();
        Map<Integer, MetaValue> itunes = meta != null ? meta.getItunesMeta() : null;
        for (String[] tag : tags) {
            MetaValue value = itunes != null ? itunes.get(fourcc(tag[0])) : null;
            if (value != null && value.isString()) {
                metadata.put(tag[1], value.getString());
            }
        }
        // QuickTime style (.mov): udta/(c)nam etc., each a 16-bit length, a 16-bit language, text
        for (Box box : udta.getBoxes()) {
            if (!(box instanceof Box.LeafBox)) {
                continue;
            }
            for (String[] tag : tags) {
                if (tag[0].equals(box.getFourcc()) && !metadata.containsKey(tag[1])) {
                    ByteBuffer data = ((Box.LeafBox) box).getData().duplicate();
                    if (data.remaining() >= 4) {
                        int len = Math.min(data.getShort() & 0xffff, data.remaining() - 2);
                        data.getShort();
                        byte[] text = new byte[len];
                        data.get(text);
                        metadata.put(tag[1], new String(text, UTF8));
                    }
                }
            }
        }
    }

    private void putCodec(String key, Codec codec) {
        if (codec != null) {
            metadata.put(key, codec.name().toLowerCase(Locale.US));
        }
    }

    private void putCreationTime(long createdMs) {
        // jcodec reads the 32-bit seconds-since-1904 value as signed; undo that wrap.
        long secs1904 = createdMs / 1000 + MP4_EPOCH_OFFSET;
        if (secs1904 < 0) {
            secs1904 += 1L << 32;
        }
        if (secs1904 <= 0) {
            return;
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.000000'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        metadata.put(METADATA_KEY_CREATION_TIME, format.format(new Date((secs1904 - MP4_EPOCH_OFFSET) * 1000)));
    }

    // The sample entry of AAC tracks often says 2 channels; the AAC config holds the real count.
    private static int audioChannels(DemuxerTrackMeta audio, AudioCodecMeta am) {
        ByteBuffer config = audio.getCodecPrivate();
        if (audio.getCodec() == Codec.AAC && config != null && config.remaining() >= 2) {
            int b0 = config.get(config.position()) & 0xff;
            int b1 = config.get(config.position() + 1) & 0xff;
            int objectType = b0 >> 3;
            int freqIndex = ((b0 & 7) << 1) | (b1 >> 7);
            int channelConfig = (b1 >> 3) & 0xf;
            if (objectType != 31 && freqIndex != 15 && channelConfig >= 1 && channelConfig <= 6) {
                return channelConfig;
            }
        }
        return am.getChannelCount();
    }

    private static int fourcc(String s) {
        byte[] b = s.getBytes(LATIN1);
        return ((b[0] & 0xff) << 24) | ((b[1] & 0xff) << 16) | ((b[2] & 0xff) << 8) | (b[3] & 0xff);
    }

    // Nearest-neighbour scale of an RGB picture to ARGB pixels. jcodec stores each byte as value-128.
    private static int[] scale(Picture rgb, int w, int h) {
        byte[] src = rgb.getPlaneData(0);
        int sw = rgb.getWidth();
        int sh = rgb.getHeight();
        int[] argb = new int[w * h];
        for (int y = 0; y < h; y++) {
            int sy = y * sh / h;
            for (int x = 0; x < w; x++) {
                int i = (sy * sw + x * sw / w) * 3;
                int r = src[i] + 128;
                int g = src[i + 1] + 128;
                int b = src[i + 2] + 128;
                argb[y * w + x] = 0xff000000 | (r << 16) | (g << 8) | b;
            }
        }
        return argb;
    }
}
