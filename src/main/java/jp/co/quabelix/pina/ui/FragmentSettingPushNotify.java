/*
 * Lets the user turn five push notification categories on or off: ad, facility, info, route and
 * station. The flags live in ApplicationMain. onCreateView draws each check image from its stored
 * flag and wires the five rows and a back button to onClick. A tap on a row inverts its flag,
 * redraws its image from the value read back, and then calls Network.updateSettingParams. Back
 * only pops the fragment back stack and returns early, so it never triggers that call.
 */
package jp.co.quabelix.pina.ui;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import jp.co.quabelix.pina.ActivityMain;
import jp.co.quabelix.pina.ApplicationMain;
import jp.co.quabelix.pina.R;
import jp.co.quabelix.pina.network.Network;

/**
 * フラグメント：Pushnotify画面
 *
 */
public class FragmentSettingPushNotify extends Fragment implements View.OnClickListener {

    private View base;
    private ImageView facilityCheck;
    private ImageView infoCheck;
    private ImageView adCheck;
    private ImageView routeCheck;
    private ImageView stationCheck;

    /**
     * Returns an instance of this class with an empty argument bundle.
     */
    public static FragmentSettingPushNotify makeInstance() {
        // The argument bundle is empty, and nothing in this class reads arguments.
        FragmentSettingPushNotify fragment = new FragmentSettingPushNotify();
        Bundle arguments = new Bundle();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        base = inflater.inflate(R.layout.fragment_setting_push_notify, container, false);
        base.setOnTouchListener(ActivityMain.baseTouchListener);

        // The image views are looked up before being drawn. The row views wired below are separate
        // views that receive the taps.
        adCheck = (ImageView) base.findViewById(R.id.setting_push_notify_ad_img);
        facilityCheck = (ImageView) base.findViewById(R.id.setting_push_notify_facility_img);
        infoCheck = (ImageView) base.findViewById(R.id.setting_push_notify_info_img);
        routeCheck = (ImageView) base.findViewById(R.id.setting_push_notify_route_img);
        stationCheck = (ImageView) base.findViewById(R.id.setting_push_notify_station_img);

        // The images show the stored flags as they are when the view is created.
        adCheck.setImageResource(getCheckDrawable(ApplicationMain.isEnabledNotifyAd()));
        facilityCheck.setImageResource(getCheckDrawable(ApplicationMain.isEnabledNotifyFacility()));
        infoCheck.setImageResource(getCheckDrawable(ApplicationMain.isEnabledNotifyInfo()));
        routeCheck.setImageResource(getCheckDrawable(ApplicationMain.isEnabledNotifyRoute()));
        stationCheck.setImageResource(getCheckDrawable(ApplicationMain.isEnabledNotifyStation()));

        // Only these five rows and the back button get this fragment as their click listener, so
        // onClick receives no other views.
        base.findViewById(R.id.setting_push_notify_ad).setOnClickListener(this);
        base.findViewById(R.id.setting_push_notify_facility).setOnClickListener(this);
        base.findViewById(R.id.setting_push_notify_info).setOnClickListener(this);
        base.findViewById(R.id.setting_push_notify_route).setOnClickListener(this);
        base.findViewById(R.id.setting_push_notify_station).setOnClickListener(this);

        base.findViewById(R.id.setting_back).setOnClickListener(this);

        return base;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        if (id == R.id.setting_push_notify_ad) {
            // Each branch follows the same pattern: invert the stored flag, then redraw the image
            // from the value read back. For example, if ads are on, one tap stores false and shows
            // ic_check_off.
            ApplicationMain.setEnabledNotifyAd(!ApplicationMain.isEnabledNotifyAd());
            adCheck.setImageResource(getCheckDrawable(ApplicationMain.isEnabledNotifyAd()));

        } else if (id == R.id.setting_push_notify_facility) {
            ApplicationMain.setEnabledNotifyFacility(!ApplicationMain.isEnabledNotifyFacility());
            facilityCheck.setImageResource(getCheckDrawable(ApplicationMain.isEnabledNotifyFacility()));

        } else if (id == R.id.setting_push_notify_info) {
            ApplicationMain.setEnabledNotifyInfo(!ApplicationMain.isEnabledNotifyInfo());
            infoCheck.setImageResource(getCheckDrawable(ApplicationMain.isEnabledNotifyInfo()));

        } else if (id == R.id.setting_push_notify_route) {
            ApplicationMain.setEnabledNotifyRoute(!ApplicationMain.isEnabledNotifyRoute());
            routeCheck.setImageResource(getCheckDrawable(ApplicationMain.isEnabledNotifyRoute()));

        } else if (id == R.id.setting_push_notify_station) {
            ApplicationMain.setEnabledNotifyStation(!ApplicationMain.isEnabledNotifyStation());
            stationCheck.setImageResource(getCheckDrawable(ApplicationMain.isEnabledNotifyStation()));

        } else if (id == R.id.setting_back) {
            getFragmentManager().popBackStack();
            // The early return keeps the back button from sending settings.
            return;
        }

        // This is reached once after each of the five toggles, so every single change results in
        // an updateSettingParams call.
        Network.updateSettingParams();
    }

    /**
     * Maps a flag to the on or off check drawable, the same way FragmentSettingPriorityCompany
     * does.
     */
    private int getCheckDrawable(boolean isChecked) {
        return isChecked ? R.drawable.ic_check_on : R.drawable.ic_check_off;
    }
}
