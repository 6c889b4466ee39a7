/*
 * Shows one-time help pages over the main activity in a single shared overlay view. checkIconHelp
 * and checkFavoHelp each read a saved flag, mark it done before showing anything, set the starting
 * page, and attach the overlay after 300 ms, so each help appears at most once while the
 * preferences last. The done button steps the static mode through the map, station, plane and
 * self-location pages, or closes the single favorite page. updateMode then redraws the image and
 * message, or detaches the view when mode is -1.
 */
package jp.co.quabelix.pina;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import jp.nortetro.assault_cording_package.ST_ResManager;

public class HelpCtrl {

	private static final String PREF_NAME = "help_ctrl";

	private static final int MODE_MAP = 1;
	private static final int MODE_STATION = 2;
	private static final int MODE_PLANE = 3;
	private static final int MODE_SELF_LOCATION = 4;
	private static final int MODE_FAVO = 10;

	/**
	 * -1 means no page. Any value outside the five modes makes updateMode remove the overlay.
	 */
	private static int mode = -1;

	/**
	 * Cached flags, so once a flag is true its preference is no longer read.
	 */
	private static boolean completedIconHelp;
	private static boolean completedFavoHelp;

    /**
     * Inflated once and reused. When help closes it is detached rather than discarded.
     */
    private static View helpView;

	/**
	 * Detaches the overlay from whatever container holds it. helpView must already exist.
	 */
	private static void invisible() {
        ViewParent parent = helpView.getParent();
        if (parent != null) {
            ((ViewGroup) parent).removeView(helpView);
        }
	}

	private static void updateMode() {
        switch (mode) {
            case MODE_MAP:
                helpView.findViewById(R.id.dialog_help_img).setVisibility(View.GONE);
                ((TextView) helpView.findViewById(R.id.dialog_help_msg)).setText(R.string.dialog_help_msg_map);
                break;
            case MODE_STATION:
                helpView.findViewById(R.id.dialog_help_img).setVisibility(View.VISIBLE);
                ((ImageView) helpView.findViewById(R.id.dialog_help_img)).setImageResource(R.drawable.ic_station);
                ((TextView) helpView.findViewById(R.id.dialog_help_msg)).setText(R.string.dialog_help_msg_station);
                break;
            case MODE_PLANE:
                helpView.findViewById(R.id.dialog_help_img).setVisibility(View.VISIBLE);
                ((ImageView) helpView.findViewById(R.id.dialog_help_img)).setImageResource(R.drawable.ic_airplane_photo);
                ((TextView) helpView.findViewById(R.id.dialog_help_msg)).setText(R.string.dialog_help_msg_plane);
                break;
            case MODE_SELF_LOCATION:
                helpView.findViewById(R.id.dialog_help_img).setVisibility(View.VISIBLE);
                ((ImageView) helpView.findViewById(R.id.dialog_help_img)).setImageResource(R.drawable.ic_self_location);
                ((TextView) helpView.findViewById(R.id.dialog_help_msg)).setText(R.string.dialog_help_msg_self_location);
                break;
            case MODE_FAVO:
                helpView.findViewById(R.id.dialog_help_img).setVisibility(View.VISIBLE);
                ((ImageView) helpView.findViewById(R.id.dialog_help_img)).setImageResource(R.drawable.ic_star_disabled);
                ((TextView) helpView.findViewById(R.id.dialog_help_msg)).setText(R.string.dialog_help_msg_favo);
                break;
            default:
                invisible();
                break;
        }
	}

	private static void makeHelpView(final ActivityMain activity) {
        // A reused view is detached first, because adding a view that still has a parent throws
        // IllegalStateException.
        if (helpView != null) {
            invisible();
        } else {
			helpView = View.inflate(ST_ResManager.context, R.layout.dialog_help, null);
			helpView.setOnTouchListener(ActivityMain.baseTouchListener);
			helpView.findViewById(R.id.dialog_help_done).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View view) {
					// Advance through the help pages; -1 closes the help
					switch (mode) {
						case MODE_MAP:
							mode = MODE_STATION;
							break;
						case MODE_STATION:
							mode = MODE_PLANE;
							break;
						case MODE_PLANE:
							mode = MODE_SELF_LOCATION;
							break;
						case MODE_SELF_LOCATION:
							mode = -1;
							break;
						case MODE_FAVO:
							mode = -1;
							break;
					}
					// Draws the next page, or removes the overlay after the last page.
					updateMode();
				}
			});
        }
        // The page is drawn before the overlay is added to the activity's container.
        updateMode();
		// The activity's layout must hold main_overlay_container as a RelativeLayout, or the cast
		// fails.
		RelativeLayout container = (RelativeLayout) activity.findViewById(R.id.main_overlay_container);
		container.addView(helpView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT));
	}

    public static void checkIconHelp(final ActivityMain activity) {
		if (completedIconHelp == false) {
			completedIconHelp = ST_ResManager.context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getBoolean(
					"completed_help", false);
		}
		if (completedIconHelp) {
			return;
		}
		// The flag is saved before the help is shown, so a help interrupted partway is not shown
		// again.
		completedIconHelp = true;
		ST_ResManager.context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit().putBoolean("completed_help", true).commit();

		mode = MODE_MAP;
        // The activity is captured, and the overlay is built 300 ms later on the application's
        // handler.
        ApplicationMain.postDelayed(new Runnable() {
            @Override
            public void run() {
                makeHelpView(activity);
            }
        }, 300);
	}

    public static void checkFavoHelp(final ActivityMain activity) {
        if (completedFavoHelp == false) {
            completedFavoHelp = ST_ResManager.context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getBoolean("completed_favo", false);
        }
        if (completedFavoHelp) {
            return;
        }
        completedFavoHelp = true;
        ST_ResManager.context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit().putBoolean("completed_favo", true).commit();

        // Favorite help is a single page that the done button closes.
        mode = MODE_FAVO;
        ApplicationMain.postDelayed(new Runnable() {
            @Override
            public void run() {
                makeHelpView(activity);
            }
        }, 300);
    }

}
