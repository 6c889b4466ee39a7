/*
 * Checks ST_ArrayAdapter's rows when items are laid out several to a row: the cell on the last row
 * gets the bottom margin set through setCellMargin.
 */
package jp.nortetro.assault_cording_package;

import static org.junit.Assert.assertEquals;

import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ST_ArrayAdapterTest {

	@Test
	public void lastRowOfSeveralColumnsGetsBottomMargin() {
		ST_ResManager.context = RuntimeEnvironment.getApplication();
		ST_ArrayAdapter adapter = new ST_ArrayAdapter(jp.co.quabelix.pina.R.layout.list_cell_text,
				new ArrayList<Object>(Arrays.asList("a", "b", "c", "d", "e")));
		adapter.setColumnCount(2);
		adapter.setCellMargin(1, 2, 3, 4);

		// Five items in two columns make three rows, 0 to 2, so position 2 is the last row.
		LinearLayout lastRow = (LinearLayout) adapter.getView(2, null, null);
		assertEquals(4, ((LinearLayout.LayoutParams) lastRow.getChildAt(0).getLayoutParams()).bottomMargin);
	}
}
