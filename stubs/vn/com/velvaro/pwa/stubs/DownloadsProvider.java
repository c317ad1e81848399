package vn.com.velvaro.pwa.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;

/**
 * Stand-in for the device's MediaStore Downloads provider (authority "media"), which Robolectric
 * lacks. Rows are kept in memory; each row's file is the public Downloads folder's entry under its
 * display name.
 */
public final class DownloadsProvider extends ContentProvider {
    private final Map<Long, ContentValues> rows = new HashMap<>();
    private long next = 1;

    /** Registers the provider for MediaStore's authority in the running Robolectric app. */
    public static DownloadsProvider register() {
        return Robolectric.buildContentProvider(DownloadsProvider.class)
                .create(MediaStore.AUTHORITY).get();
    }

    /** The folder that holds the saved files. */
    public static File folder() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
    }

    @Override public boolean onCreate() { return true; }

    @Override public synchronized Uri insert(Uri uri, ContentValues values) {
        long id = next++;
        rows.put(id, new ContentValues(values));
        return ContentUris.withAppendedId(uri, id);
    }

    @Override public synchronized ParcelFileDescriptor openFile(Uri uri, String mode)
            throws FileNotFoundException {
        File file = file(rows.get(ContentUris.parseId(uri)));
        if (file == null) throw new FileNotFoundException(uri.toString());
        file.getParentFile().mkdirs();
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    /**
     * This stub ignores selection and arguments and changes only the row whose id ends the URI,
     * while MediaStore applies the selection as well.
     */
    @Override public synchronized int update(Uri uri, ContentValues values, String selection,
            String[] arguments) {
        ContentValues row = rows.get(ContentUris.parseId(uri));
        if (row == null) return 0;
        row.putAll(values);
        return 1;
    }

    @Override public synchronized int delete(Uri uri, String selection, String[] arguments) {
        File file = file(rows.remove(ContentUris.parseId(uri)));
        if (file == null) return 0;
        file.delete();
        return 1;
    }

    /**
     * This stub always returns null, while MediaStore returns a Cursor over the matching rows.
     */
    @Override public Cursor query(Uri uri, String[] projection, String selection,
            String[] arguments, String order) { return null; }

    @Override public String getType(Uri uri) { return null; }

    private static File file(ContentValues row) {
        String name = row == null ? null : row.getAsString(MediaStore.Downloads.DISPLAY_NAME);
        // This stub ignores the row's RELATIVE_PATH and puts the file directly in the Downloads
        // folder, while MediaStore places it in that subfolder.
        return name == null ? null : new File(folder(), name);
    }
}
