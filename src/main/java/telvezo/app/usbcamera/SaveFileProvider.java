/*
 * Backs the URIs SaveFileListActivity builds: uriFor puts a file's path under AUTHORITY, and
 * openFile turns the URI path back into a File. Only getType and openFile do anything, while
 * query, insert, delete and update return null or 0.
 */
package telvezo.app.usbcamera;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Locale;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

/**
 * Lends a saved picture or video to the viewer that SaveFileListActivity starts: from Android 7 on
 * a file URI may not leave the app, so the file goes out as content://AUTHORITY/its path, readable
 * only through the permission granted with the intent.
 */
public class SaveFileProvider extends ContentProvider {
	static final String AUTHORITY = "telvezo.app.usbcamera.files";

	static Uri uriFor(File f) {
		return new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority(AUTHORITY)
				.path(f.getPath()).build();
	}

	static String typeOf(String name) {
		// Anything not ending in .mp4, in any case, is reported as JPEG.
		return name.toLowerCase(Locale.US).endsWith(".mp4") ? "video/mp4" : "image/jpeg";
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public String getType(Uri uri) {
		// The URI path is the file path uriFor put in, so the extension check works on it.
		return typeOf(uri.getPath());
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		// The mode argument is ignored; the file is always opened read-only.
		return ParcelFileDescriptor.open(new File(uri.getPath()), ParcelFileDescriptor.MODE_READ_ONLY);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
