/*
 * Edits the company priority settings held in CompanyCtrl. Two rows toggle the "priority" and
 * "filter" flags, and each check image is redrawn from the stored value after every change. The
 * list shows the shared CompanyCtrl adapter. Tapping a row makes that company the priority one, or
 * clears the priority if it already was. When the network check passes, a company fetch is started
 * as the view is created.
 */
package jp.co.quabelix.pina.ui;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import jp.co.quabelix.pina.ActivityMain;
import jp.co.quabelix.pina.CompanyCtrl;
import jp.co.quabelix.pina.NotifiyCtrl;
import jp.co.quabelix.pina.R;
import jp.co.quabelix.pina.network.Network;

/**
 * フラグメント：設定画面
 *
 */
public class FragmentSettingPriorityCompany extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener {

    private View base;
    private ListView list;
    private ImageView enabledCheck;
    private ImageView filterCheck;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        base = inflater.inflate(R.layout.fragment_setting_priority_company, container, false);
        base.setOnTouchListener(ActivityMain.baseTouchListener);

        // =============== 企業優先表示設定 ===============
        enabledCheck = (ImageView) base.findViewById(R.id.setting_priority_company_enabled_img);
        filterCheck = (ImageView) base.findViewById(R.id.setting_priority_company_enabled_filter_img);
        // Both images start from CompanyCtrl's current values, so the screen matches state changed
        // elsewhere.
        enabledCheck.setImageResource(getCheckDrawable(CompanyCtrl.enabledPriority()));
        filterCheck.setImageResource(getCheckDrawable(CompanyCtrl.enabledFilter()));

        list = (ListView) base.findViewById(R.id.setting_priority_company_list);
        list.setAdapter(CompanyCtrl.getAdapter());

        base.findViewById(R.id.setting_priority_company_enabled).setOnClickListener(this);
        base.findViewById(R.id.setting_priority_company_enabled_filter).setOnClickListener(this);
        base.findViewById(R.id.setting_back).setOnClickListener(this);

        list.setOnItemClickListener(this);

        // The fetch runs only when the network check passes. notifyDataSetChanged then redraws the
        // list with whatever the adapter holds at this moment.
        if (NotifiyCtrl.checkNetwork(getFragmentManager())) {
            Network.getCompanies();
            CompanyCtrl.getAdapter().notifyDataSetChanged();
        }

        return base;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        if (id == R.id.setting_priority_company_enabled) {
            // The flag is read, inverted and written, then read again for the image, so the image
            // shows what CompanyCtrl actually stored.
            CompanyCtrl.setEnabledPriority(!CompanyCtrl.enabledPriority());
            enabledCheck.setImageResource(getCheckDrawable(CompanyCtrl.enabledPriority()));

        } else if (id == R.id.setting_priority_company_enabled_filter) {
            CompanyCtrl.setEnabledFilter(!CompanyCtrl.enabledFilter());
            filterCheck.setImageResource(getCheckDrawable(CompanyCtrl.enabledFilter()));

        } else if (id == R.id.setting_back) {
            // Back pops the fragment back stack instead of replacing the screen.
            getFragmentManager().popBackStack();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        CompanyCtrl.CompanyItem item = CompanyCtrl.getItem(i);
        // A position with no item is ignored.
        if (item == null)
            return;

        // Only one priority id is kept. If "A" is the priority, tapping A clears it to null, and
        // tapping B sets it to "B". item.id must not be null for this equals call.
        if (item.id.equals(CompanyCtrl.getPriorityId()))
            CompanyCtrl.setPriorityId(null);
        else
            CompanyCtrl.setPriorityId(item.id);

        // This redraws the rows so the changed priority shows at once.
        CompanyCtrl.getAdapter().notifyDataSetChanged();
    }

    private int getCheckDrawable(boolean isChecked) {
        return isChecked ? R.drawable.ic_check_on : R.drawable.ic_check_off;
    }
}
