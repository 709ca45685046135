/*
 * Lists the gestures stored under the "activity" entry of the bundled gesture library, with typing
 * used to filter the list. If the library fails to load, no adapter is set and the list stays
 * empty.
 */
package org.miririo.reeldroid;

import android.app.ListActivity;
import android.gesture.Gesture;
import android.gesture.GestureLibraries;
import android.gesture.GestureLibrary;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

public class ZapperGestures extends ListActivity {

	private GestureLibrary gLibrary;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		gLibrary = GestureLibraries.fromRawResource(this, R.raw.gestures);
		if (gLibrary.load()) {
			setListAdapter(new ArrayAdapter<Gesture>(this, R.layout.list_item,
					gLibrary.getGestures("activity")));

			ListView listView = getListView();
			listView.setTextFilterEnabled(true);
		}
	}
}
