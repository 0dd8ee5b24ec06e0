package stub.device;

import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.SystemClock;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the phone's media player (over Robolectric's): a source that exists (a file, a raw resource, a content
 * or web address that answers) prepares with its own length, read from it (WAV and MP4 give theirs); a local file that
 * is missing is refused as it is given, and any other source that cannot be read fails to prepare, as on a phone. A
 * looping sound plays on from its start at each end, once per length, so time passes while it plays. The media
 * framework reads files as a phone's does: a picture file decodes with its type ({@link Pictures}), and the metadata
 * retriever gives a source's duration from the same header ({@link Metadata}), the extractor an MP4's tracks ({@link Tracks}).
 */
@Implements(MediaPlayer.class)
public class DeviceMedia extends ShadowMediaPlayer {
    /** The file descriptors given as sources, by the name the player knows them by. */
    private static final Map<String, FileDescriptor> descriptors = new ConcurrentHashMap<>();

    static void install() {
        DataSource.setFileDescriptorTransform((fd, offset) -> {
            String name = "fd " + System.identityHashCode(fd) + " " + offset;
            descriptors.put(name, fd);
            return name;
        });
        setMediaInfoProvider(source -> {
            int length = -1; // a source that cannot be read fails to prepare
            try {
                length = length(source);
            } catch (IOException | RuntimeException unreadable) {
                // as on a phone: it is the prepare that fails
            }
            MediaInfo info = new MediaInfo(length, 0);
            info.events.clear();
            info.scheduleEventAtOffset(length, (player, shadow) -> {
                if (!player.isLooping()) {
                    shadow.doStop();
                    shadow.invokeCompletionListener();
                } else { // from the start again; the player schedules the next end itself, once
                    shadow.setCurrentPosition(0);
                    ReflectionHelpers.setField(ShadowMediaPlayer.class, shadow, "startTime", SystemClock.uptimeMillis());
                }
            });
            return info;
        });
    }

    @Override
    public void setDataSource(DataSource source) throws IOException {
        String name = ReflectionHelpers.getField(source, "dataSource");
        String path = name.startsWith("file:") ? Uri.parse(name).getPath() : name;
        if (path.startsWith("/") && !new File(path).isFile()) {
            throw new FileNotFoundException(path + ": open failed: ENOENT (No such file or directory)");
        }
        super.setDataSource(source);
    }

    @Implementation
    @Override
    protected void setDataSource(AssetFileDescriptor afd) throws IOException {
        setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
    }

    @Implementation
    @Override
    protected void prepare() {
        if (!unreadable()) {
            super.prepare();
            return;
        }
        setState(State.ERROR);
        DeviceMedia.<RuntimeException>raise(new IOException("Prepare failed.: status=0x1"));
    }

    @Implementation
    @Override
    protected void prepareAsync() {
        if (!unreadable()) {
            super.prepareAsync();
            return;
        }
        setState(State.PREPARING);
        postEvent((player, shadow) -> shadow.invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO));
    }

    /** A source was given whose media could not be read: preparing it fails. */
    private boolean unreadable() {
        return getState() == State.INITIALIZED && getMediaInfo().duration < 0;
    }

    /** MediaPlayer.prepare() throws IOException, which the shadow's signature leaves out. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> void raise(Throwable e) throws T {
        throw (T) e;
    }

    /** The bytes of a source: a file, a file descriptor from its offset, a content or resource URI, a web address. */
    private static byte[] read(String name) throws IOException {
        FileDescriptor fd = descriptors.get(name);
        if (fd != null) {
            FileChannel channel = new FileInputStream(fd).getChannel(); // not closed: the descriptor is the app's
            long offset = Long.parseLong(name.substring(name.lastIndexOf(' ') + 1));
            ByteBuffer bytes = ByteBuffer.allocate((int) Math.max(0, channel.size() - offset));
            while (bytes.hasRemaining() && channel.read(bytes, offset + bytes.position()) > 0) { }
            return bytes.array();
        }
        Uri uri = Uri.parse(name);
        String scheme = String.valueOf(uri.getScheme());
        try (InputStream in = scheme.equals("http") || scheme.equals("https") ? new URL(name).openStream()
                : scheme.equals("content") || scheme.equals("android.resource")
                ? RuntimeEnvironment.getApplication().getContentResolver().openInputStream(uri)
                : new FileInputStream(uri.getPath())) {
            return in.readAllBytes();
        }
    }

    private static final int MOOV = 0x6d6f6f76, TRAK = 0x7472616b;

    /** Where the first box of that type starts among the boxes from one offset to another, or -1. */
    static int child(ByteBuffer media, int from, int to, int type) {
        for (int box = from; box + 8 <= to; box = end(media, box)) {
            if (media.getInt(box + 4) == type) return box;
            if (end(media, box) <= box) break;
        }
        return -1;
    }

    /** Where the first box of that type starts inside a box, or -1. */
    static int inside(ByteBuffer media, int box, int type) {
        return child(media, box + 8, end(media, box), type);
    }

    /** Where a box ends (its size is 32-bit, or 1 and 64-bit after its type, or 0 up to the end). */
    static int end(ByteBuffer media, int box) {
        long size = media.getInt(box) == 1 ? media.getLong(box + 8) : media.getInt(box) & 0xffffffffL;
        return size == 0 ? media.limit() : (int) Math.min(media.limit(), box + size);
    }

    /** The duration that a movie or media header (mvhd, mdhd: version 0 or 1, times, timescale, duration) gives. */
    static long micros(ByteBuffer media, int box) {
        boolean wide = media.get(box + 8) == 1;
        long timescale = media.getInt(box + (wide ? 28 : 20)) & 0xffffffffL;
        long duration = wide ? media.getLong(box + 32) : media.getInt(box + 24) & 0xffffffffL;
        return timescale > 0 ? duration * 1_000_000 / timescale : 0;
    }

    /** The length in milliseconds of a source as the player or the retriever is given it. */
    private static int length(DataSource source) throws IOException {
        return length(ByteBuffer.wrap(read(ReflectionHelpers.getField(source, "dataSource"))));
    }

    /** The length in milliseconds that the media's header gives (WAV: data size by byte rate; MP4: the movie header). */
    static int length(ByteBuffer media) throws IOException {
        long length = 0;
        if (media.remaining() >= 12 && media.getInt(0) == 0x52494646 && media.getInt(8) == 0x57415645) { // RIFF....WAVE
            media.order(ByteOrder.LITTLE_ENDIAN);
            long byteRate = 0;
            for (long at = 12, size; at + 8 <= media.limit() && length == 0; at += 8 + size + (size & 1)) {
                size = media.getInt((int) at + 4) & 0xffffffffL;
                if (media.getInt((int) at) == 0x20746d66) byteRate = media.getInt((int) at + 16) & 0xffffffffL; // "fmt "
                if (media.getInt((int) at) == 0x61746164 && byteRate > 0) length = size * 1000 / byteRate; // "data"
            }
        } else { // MP4: the movie header
            int moov = child(media, 0, media.limit(), MOOV);
            int mvhd = moov < 0 ? -1 : inside(media, moov, 0x6d766864); // "mvhd"
            if (mvhd >= 0) length = micros(media, mvhd) / 1000;
        }
        if (length <= 0 || length > Integer.MAX_VALUE) throw new IOException("no length in the media's header");
        return (int) length;
    }

    /** A picture file is decoded as the stream it holds, so its size and type are given (Robolectric's gives no type). */
    @Implements(BitmapFactory.class)
    public static class Pictures extends ShadowBitmapFactory {
        @Implementation
        protected static Bitmap decodeFile(String path, BitmapFactory.Options options) {
            try (FileInputStream in = new FileInputStream(path)) {
                return BitmapFactory.decodeStream(in, null, options);
            } catch (IOException e) {
                return null;
            }
        }
    }

    /** The metadata retriever gives the duration that the source's header holds; a source with none gives none. */
    @Implements(MediaMetadataRetriever.class)
    public static class Metadata extends ShadowMediaMetadataRetriever {
        @Override
        public void setDataSource(DataSource source) {
            super.setDataSource(source);
            try {
                addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(length(source)));
            } catch (IOException | RuntimeException unreadable) {
                // no duration, as a phone gives none for it
            }
        }
    }

    /**
     * The media extractor gives an MP4's tracks as its header describes them: each track's type (from its handler
     * and codec) and duration; their samples are the file's media data. A file it cannot read has no tracks.
     */
    @Implements(MediaExtractor.class)
    public static class Tracks extends ShadowMediaExtractor {
        @Implementation
        @Override
        protected void setDataSource(String path) {
            DataSource source = DataSource.toDataSource(path);
            Map<DataSource, ?> known = ReflectionHelpers.getStaticField(ShadowMediaExtractor.class, "tracksMap");
            if (!known.containsKey(source)) {
                try {
                    ByteBuffer media = ByteBuffer.wrap(read(path));
                    int moov = child(media, 0, media.limit(), MOOV), mdat = child(media, 0, media.limit(), 0x6d646174);
                    byte[] samples = mdat < 0 ? new byte[0] : Arrays.copyOfRange(media.array(), mdat + 8, end(media, mdat));
                    for (int trak = inside(media, moov, TRAK); trak >= 0;
                         trak = child(media, end(media, trak), end(media, moov), TRAK)) {
                        // mdia: its handler (hdlr), its sample descriptions (minf, stbl, stsd) and its header (mdhd)
                        int mdia = inside(media, trak, 0x6d646961), hdlr = inside(media, mdia, 0x68646c72);
                        int stsd = inside(media, inside(media, inside(media, mdia, 0x6d696e66), 0x7374626c), 0x73747364);
                        String codec = new String(media.array(), stsd + 20, 4, StandardCharsets.ISO_8859_1);
                        String handler = new String(media.array(), hdlr + 16, 4, StandardCharsets.ISO_8859_1);
                        MediaFormat format = new MediaFormat();
                        format.setString(MediaFormat.KEY_MIME, codec.startsWith("avc") ? "video/avc"
                                : codec.equals("hvc1") || codec.equals("hev1") ? "video/hevc"
                                : codec.equals("mp4a") ? "audio/mp4a-latm"
                                : (handler.equals("vide") ? "video/" : handler.equals("soun") ? "audio/" : "application/") + codec);
                        format.setLong(MediaFormat.KEY_DURATION, micros(media, inside(media, mdia, 0x6d646864)));
                        addTrack(source, format, samples);
                    }
                } catch (IOException | RuntimeException unreadable) {
                    // no tracks, as for a file that a phone cannot read
                }
            }
            super.setDataSource(path);
        }
    }
}
