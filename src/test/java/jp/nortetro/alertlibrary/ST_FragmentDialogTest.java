/*
 * Shows dialogs through ST_FragmentDialog's static helpers on a Robolectric activity's
 * FragmentManager and checks them through ShadowDialog.getLatestDialog and the layout's view ids.
 * Each show is followed by idling the main looper, since fragment transactions are carried out
 * there. The tests cover a message dialog's layout and button, shows made while the screen is
 * stopped or after it is destroyed, and a list dialog surviving activity recreation.
 */
package jp.nortetro.alertlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import jp.co.quabelix.pina.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ST_FragmentDialogTest {

	@Test
	public void showMsgOpensLayoutWithMessageAndButtonCallsListener() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// One-element array so the anonymous listener can write the result; a cancel stores the
		// negated id, so 42 can only come from a click.
		final int[] clicked = {0};
		ST_FragmentDialog.showMsg(activity.getFragmentManager(), 42, "サーバーに接続できません", false,
				new ST_FragmentDialog.ST_OnFragmentDialogListener() {
					@Override public void onDialogClicked(int reqCode) { clicked[0] = reqCode; }
					@Override public void onDialogCanceled(int reqCode) { clicked[0] = -reqCode; }
				});
		shadowOf(Looper.getMainLooper()).idle();

		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("サーバーに接続できません", ((TextView) dialog.findViewById(R.id.dialog_msg)).getText().toString());
		assertEquals(View.GONE, dialog.findViewById(R.id.dialog_negative).getVisibility());
		assertEquals(View.GONE, dialog.findViewById(R.id.dialog_title).getVisibility());

		dialog.findViewById(R.id.dialog_positive).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(42, clicked[0]);
		// The positive button both calls the listener and dismisses the dialog.
		assertFalse(dialog.isShowing());
	}

	@Test
	public void showWhileTheScreenIsHiddenOrAfterItFinishedDoesNotCrash() {
		ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).setup();
		ST_FragmentDialog.showMsg(first.get().getFragmentManager(), 1, "first", true, null);
		shadowOf(Looper.getMainLooper()).idle();
		// After saveInstanceState a plain fragment commit throws IllegalStateException; the test
		// passes only if the show below raises nothing.
		first.pause().saveInstanceState(new Bundle()).stop();
		ST_FragmentDialog.showMsg(first.get().getFragmentManager(), 3, "hidden", true, null);
		first.destroy();

		Activity second = Robolectric.buildActivity(Activity.class).setup().get();
		ST_FragmentDialog.showMsg(second.getFragmentManager(), 2, "second", true, null);
		shadowOf(Looper.getMainLooper()).idle();
		// Only the dialog from the live activity is checked, as the latest one shown.
		assertEquals("second", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_msg)).getText().toString());
	}

	@Test
	public void listDialogKeepsItsRowsAndListenerAcrossRecreation() {
		ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
		final int[] canceled = {0};
		ST_FragmentDialog.showList(controller.get().getFragmentManager(), 5, R.string.app_name,
				new ArrayAdapter<String>(controller.get(), android.R.layout.simple_list_item_1, new String[] {"A", "B"}),
				-1, -1, -1, true, true, new ST_FragmentDialog.ST_OnFragmentDialogListener() {
					@Override public void onDialogClicked(int reqCode) { }
					@Override public void onDialogCanceled(int reqCode) { canceled[0] = reqCode; }
				}, null);
		shadowOf(Looper.getMainLooper()).idle();
		// Recreation destroys and rebuilds the activity; the restored dialog must still hold the
		// two-row adapter and the listener.
		controller.recreate();
		shadowOf(Looper.getMainLooper()).idle();

		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(2, ((ListView) dialog.findViewById(R.id.dialog_list)).getAdapter().getCount());
		dialog.findViewById(R.id.dialog_negative).performClick();
		// The negative button goes to onDialogCanceled with the request code the list was shown
		// with.
		assertEquals(5, canceled[0]);
	}
}
