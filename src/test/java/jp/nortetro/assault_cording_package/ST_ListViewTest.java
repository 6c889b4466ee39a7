/*
 * Checks that ST_ListView's adapter fills the text view both in a newly made row and in a row
 * handed back for reuse.
 */
package jp.nortetro.assault_cording_package;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.Adapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ST_ListViewTest {

	@Test
	public void newAndRecycledRowsShowTheirItems() {
		ST_ListView list = new ST_ListView(RuntimeEnvironment.getApplication(), null);
		// R here is this package's own R class, which needs no import.
		list.setData(new ArrayList<Object>(Arrays.asList("Kita", "Minami")), R.id.text);
		Adapter adapter = list.getAdapter();

		View row = adapter.getView(0, null, list);
		assertEquals("Kita", ((TextView) row.findViewById(R.id.text)).getText().toString());
		// Passing the first row back as convertView shows that a reused row must take the new
		// item's text.
		row = adapter.getView(1, row, list);
		assertEquals("Minami", ((TextView) row.findViewById(R.id.text)).getText().toString());
	}
}
