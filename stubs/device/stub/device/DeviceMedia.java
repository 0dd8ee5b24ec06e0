package stub.device;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.SystemClock;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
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
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the phone's media player (over Robolectric's): a source that exists (a file, a raw resource, a content
 * or web address that answers) prepares with its own length, read from it (WAV and MP4 give theirs); a local file that
 * is missing is refused as it is given, and any other source that cannot be read fails to prepare, as on a phone. A
 * looping sound plays on from its start at each end, once per length, so time passes while it plays.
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
                length = length(ByteBuffer.wrap(read(ReflectionHelpers.getField(source, "dataSource"))));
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
        } else {
            for (long at = 0, size; at + 8 <= media.limit() && length == 0; at += size) { // MP4: the movie header
                int box = (int) at;
                size = media.getInt(box) == 1 ? media.getLong(box + 8) : media.getInt(box) & 0xffffffffL; // 1: 64-bit
                if (media.getInt(box + 4) == 0x6d6f6f76) { // "moov": its boxes follow
                    size = 8;
                } else if (media.getInt(box + 4) == 0x6d766864) { // "mvhd": version 0 or 1, times, timescale, duration
                    boolean wide = media.get(box + 8) == 1;
                    long timescale = media.getInt(box + (wide ? 28 : 20)) & 0xffffffffL;
                    long duration = wide ? media.getLong(box + 32) : media.getInt(box + 24) & 0xffffffffL;
                    if (timescale > 0) length = duration * 1000 / timescale;
                }
                if (size < 8) break;
            }
        }
        if (length <= 0 || length > Integer.MAX_VALUE) throw new IOException("no length in the media's header");
        return (int) length;
    }
}
