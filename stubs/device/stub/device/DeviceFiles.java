/*
 * Offers each picked file under a new numeric id. Every open is read-only, and query ignores the
 * selection, its arguments and the sort order.
 */
package stub.device;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URLConnection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The phone's documents provider behind the system pickers: a file the user picks on the device is offered to the
 * app as content://stub.device.files/N/name, readable with its display name, size and type, as a phone's picker
 * hands out its documents.
 */
public final class DeviceFiles extends ContentProvider {
    static final String AUTHORITY = "stub.device.files";
    private static final Map<String, File> FILES = new ConcurrentHashMap<>();

    /** The content URI a picked local file is handed to the app under. */
    static Uri offer(File file) throws FileNotFoundException {
        if (!file.isFile()) throw new FileNotFoundException(file.getPath());
        String id = String.valueOf(FILES.size() + 1);
        FILES.put(id, file.getAbsoluteFile());
        return new Uri.Builder().scheme("content").authority(AUTHORITY).appendPath(id).appendPath(file.getName()).build();
    }

    private static File file(Uri uri) throws FileNotFoundException {
        List<String> path = uri.getPathSegments();
        File file = path.isEmpty() ? null : FILES.get(path.get(0));
        if (file == null) throw new FileNotFoundException(uri.toString());
        return file;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        File file;
        try {
            file = file(uri);
        } catch (FileNotFoundException e) {
            return null;
        }
        String[] columns = projection != null ? projection : new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
        Object[] row = new Object[columns.length];
        for (int i = 0; i < columns.length; i++) {
            if (OpenableColumns.DISPLAY_NAME.equals(columns[i])) row[i] = file.getName();
            else if (OpenableColumns.SIZE.equals(columns[i])) row[i] = file.length();
            else if ("mime_type".equals(columns[i])) row[i] = getType(uri);
            else if ("_data".equals(columns[i])) row[i] = null;
            else if ("last_modified".equals(columns[i])) row[i] = file.lastModified();
        }
        MatrixCursor cursor = new MatrixCursor(columns);
        cursor.addRow(row);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        String type = URLConnection.guessContentTypeFromName(uri.getLastPathSegment());
        return type != null ? type : "application/octet-stream";
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The mode argument is ignored, so the file opens read-only even when "w" or "rw" is
        // asked.
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("read only");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read only");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read only");
    }
}
