/*
 * Serves saved APK files read-only through content URIs, so other apps such as the package
 * installer can open them. uri and updateUri build the two URI shapes. resolve maps a URI back to
 * an existing file, either in the "apks" store directory or through AppUpdate.cachedFile for
 * "update/<name>" URIs. openFile and query both depend on resolve, and every write operation
 * throws.
 */
package de.cydedex.atvlauncher;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

public final class ApkProvider extends ContentProvider {
    /**
     * Only the file name goes into the URI. resolve later looks that name up in the "apks"
     * directory, so this fits files stored there.
     */
    static Uri uri(File file) {
        return Uri.parse("content://de.cydedex.atvlauncher.apks/" + file.getName());
    }

    static Uri updateUri(File file) {
        return Uri.parse("content://de.cydedex.atvlauncher.apks/update/"
                + file.getName());
    }

    private File resolve(Uri uri) throws FileNotFoundException {
        if (!"de.cydedex.atvlauncher.apks".equals(uri.getAuthority())) {
            throw new FileNotFoundException("Invalid APK URI");
        }
        File file;
        // Exactly two segments, starting with "update", go to the update cache. An
        // IllegalArgumentException from AppUpdate.cachedFile is reported as not found.
        if (uri.getPathSegments().size() == 2
                && "update".equals(uri.getPathSegments().get(0))) {
            try {
                file = AppUpdate.cachedFile(getContext(), uri.getLastPathSegment());
            } catch (IllegalArgumentException e) {
                throw new FileNotFoundException("Invalid update APK URI");
            }
        } else if (uri.getPathSegments().size() == 1
                && uri.getLastPathSegment().matches("[a-zA-Z0-9_-]+\\.apk")) {
            file = new File(Store.directory(getContext(), "apks"), uri.getLastPathSegment());
        } else {
            throw new FileNotFoundException("Invalid APK URI");
        }
        // A well-formed URI still fails once its file has been deleted.
        if (!file.isFile()) throw new FileNotFoundException("APK no longer exists");
        return file;
    }

    @Override public boolean onCreate() { return true; }

    @Override public String getType(Uri uri) {
        return "application/vnd.android.package-archive";
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode)
            throws FileNotFoundException {
        // Any mode other than exactly "r" is refused, even "rw".
        if (!"r".equals(mode)) throw new FileNotFoundException("Read only");
        return ParcelFileDescriptor.open(resolve(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        try {
            File file = resolve(uri);
            // A null projection gets the two standard openable columns, name and size. Unknown
            // requested columns get null values.
            if (projection == null) projection = new String[]{OpenableColumns.DISPLAY_NAME,
                    OpenableColumns.SIZE};
            MatrixCursor cursor = new MatrixCursor(projection);
            MatrixCursor.RowBuilder row = cursor.newRow();
            for (String column : projection) {
                if (OpenableColumns.DISPLAY_NAME.equals(column)) row.add(file.getName());
                else if (OpenableColumns.SIZE.equals(column)) row.add(file.length());
                else row.add(null);
            }
            return cursor;
        } catch (FileNotFoundException e) {
            // An unresolvable URI yields a null cursor rather than an exception.
            return null;
        }
    }

    @Override public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("Read only");
    }

    @Override public int update(Uri uri, ContentValues values, String where, String[] args) {
        throw new UnsupportedOperationException("Read only");
    }

    @Override public int delete(Uri uri, String where, String[] args) {
        throw new UnsupportedOperationException("Read only");
    }
}
