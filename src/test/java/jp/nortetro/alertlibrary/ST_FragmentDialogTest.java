package jp.nortetro.alertlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import jp.co.quabelix.pina.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ST_FragmentDialogTest {

	@Test
	public void showMsgOpensLayoutWithMessageAndButtonCallsListener() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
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
		assertFalse(dialog.isShowing());
	}
}
