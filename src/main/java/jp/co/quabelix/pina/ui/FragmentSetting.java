/*
 * Shows the settings menu. It puts the version name with an "/A" suffix on screen and routes the
 * taps on seven rows to onClick by view id. Back returns to the main screen and restarts the map's
 * auto paging. Other rows open the operator site in a browser, show a "to be continued" message,
 * show license or privacy pages in a web dialog after a network check, or push the priority
 * company or push notification sub-screens. The dialog listener callbacks do nothing.
 */
package jp.co.quabelix.pina.ui;

import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import jp.co.quabelix.pina.ActivityMain;
import jp.co.quabelix.pina.ApplicationMain;
import jp.co.quabelix.pina.CompanyCtrl;
import jp.co.quabelix.pina.NotifiyCtrl;
import jp.co.quabelix.pina.R;
import jp.nortetro.alertlibrary.ST_FragmentDialog;
import jp.nortetro.assault_cording_package.ST_Info;
import jp.nortetro.assault_cording_package.ST_ResManager;

/**
 * フラグメント：設定画面
 *
 */
public class FragmentSetting extends Fragment implements View.OnClickListener, ST_FragmentDialog.ST_OnFragmentDialogListener {

    private View base;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        base = inflater.inflate(R.layout.fragment_setting, container, false);
        base.setOnTouchListener(ActivityMain.baseTouchListener);

        ((TextView)base.findViewById(R.id.setting_ver))
                .setText(ST_Info.getVersionName() + "/A");

        // Each id wired here needs a matching case in onClick. A view whose id has no case is
        // ignored by the switch.
        base.findViewById(R.id.setting_license).setOnClickListener(this);
        base.findViewById(R.id.setting_function).setOnClickListener(this);
        base.findViewById(R.id.setting_priority_company).setOnClickListener(this);
        base.findViewById(R.id.setting_push_notify).setOnClickListener(this);
        base.findViewById(R.id.setting_company).setOnClickListener(this);
        base.findViewById(R.id.setting_privacy).setOnClickListener(this);
        base.findViewById(R.id.setting_back).setOnClickListener(this);

        // The inner view with id "base" is passed to ApplicationMain for touch handling, separate
        // from the root touch listener set above.
        ApplicationMain.setHandlingTouch(base.findViewById(R.id.base));

        return base;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.setting_back:
                ((ActivityMain)getActivity()).showFragment(null, true, false);
                // Auto paging restarts only after the main screen has been asked to show.
                FragmentMap.startAutoPaging();
                break;

            case R.id.setting_company:
                // An ACTION_VIEW intent hands the site to whichever app on the device resolves the
                // URL.
                getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.bus-company.example/")));
                break;

            case R.id.setting_function:
                ST_FragmentDialog.showMsg(getFragmentManager(), -1, null, ST_ResManager.res.getString(R.string.dialog_msg_to_be_continued), true, null);
                break;

            case R.id.setting_license:
                // The web dialog opens only when checkNetwork returns true. Otherwise the tap
                // shows no dialog from here.
                if(NotifiyCtrl.checkNetwork(getFragmentManager()))
                    ST_FragmentDialog.showWeb(getFragmentManager(), -1, R.string.setting_license,
                            "https://api.bus-company.example/app/sena/api_v1.5/license.php?operation=get_pina_license",
                            R.dimen.dialog_width, R.dimen.dialog_height, true, null);
                break;

            case R.id.setting_priority_company:
                // Priority mode is disabled before the priority settings screen opens.
                CompanyCtrl.disablePriorityMode();
                ((ActivityMain)getActivity()).showFragment(new FragmentSettingPriorityCompany(), false, true);
                break;

            case R.id.setting_push_notify:
                ((ActivityMain)getActivity()).showFragment(FragmentSettingPushNotify.makeInstance(), false, true);
                break;

            case R.id.setting_privacy:
                if(NotifiyCtrl.checkNetwork(getFragmentManager()))
                    ST_FragmentDialog.showWeb(getFragmentManager(), -1,R.string.setting_privacy,
                            "https://api.bus-company.example/app/sena/link/pina-privacy.html",
                            R.dimen.dialog_width, R.dimen.dialog_height, true, null);
                break;
        }
    }

    @Override
    public void onDialogClicked(int dialogId) {
        // EMPTY
    }

    @Override
    public void onDialogCanceled(int dialogId) {
        // EMPTY
    }
}
