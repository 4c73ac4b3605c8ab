/*
 * The list is built once in onCreate: files of the record folder ending in .jpg or .mp4, in any
 * case, are sorted and shown by name in a plain ListView whose positions index the same files
 * list. A tap asks SaveFileProvider for the file's URI and MIME type and grants the viewer read
 * access.
 */
package telvezo.app.usbcamera;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * Lists the pictures (.jpg) and videos (.mp4) of the record folder, newest first. A row opens
 * its file with an ACTION_VIEW intent, as a content URI of SaveFileProvider that the viewer may read.
 */
public class SaveFileListActivity extends Activity implements AdapterView.OnItemClickListener {
	private final List<File> files = new ArrayList<File>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		File dir = new File(UsbCameraManager.getInstance().getRecordDir());
		File[] all = dir.listFiles();
		// listFiles returns null when the folder is missing or unreadable, which leaves the list
		// empty.
		if (all != null) {
			for (File f : all) {
				String name = f.getName().toLowerCase(Locale.US);
				if (f.isFile() && (name.endsWith(".jpg") || name.endsWith(".mp4"))) {
					files.add(f);
				}
			}
		}
		Collections.sort(files, new Comparator<File>() {
			@Override
			public int compare(File a, File b) {
				// Newest modification time first; equal times fall back to reverse name order, so
				// the order is fixed.
				int c = Long.compare(b.lastModified(), a.lastModified());
				return (c != 0) ? c : b.getName().compareTo(a.getName());
			}
		});
		List<String> names = new ArrayList<String>();
		for (File f : files) {
			names.add(f.getName());
		}
		ListView list = new ListView(this);
		list.setAdapter(new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1, names));
		list.setOnItemClickListener(this);
		setContentView(list);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		File f = files.get(position);
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setDataAndType(SaveFileProvider.uriFor(f), SaveFileProvider.typeOf(f.getName()));
		i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		try {
			startActivity(i);
		} catch (ActivityNotFoundException e) {
			UsbCameraManager.logInfo("no viewer for " + f.getName());
		}
	}
}
