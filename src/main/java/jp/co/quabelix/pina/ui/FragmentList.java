/*
 * Shows one ListView whose content depends on a "mode" argument set by makeInstance. Mode 1 shows
 * FavoriteCtrl's setting adapter. Mode 10 shows the shared CompanyCtrl adapter and starts a
 * company fetch. Mode 11 reuses the same CompanyCtrl adapter for routes. Item clicks reach
 * onItemClick, but only mode 10 acts on them: it records the tapped company and, when the network
 * check passes, requests that company's routes.
 */
package jp.co.quabelix.pina.ui;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import jp.co.quabelix.pina.CompanyCtrl;
import jp.co.quabelix.pina.FavoriteCtrl;
import jp.co.quabelix.pina.NotifiyCtrl;
import jp.co.quabelix.pina.R;
import jp.co.quabelix.pina.network.Network;
import jp.nortetro.assault_cording_package.ST_Log;

/**
 * トップ画面：設定内リスト
 */
public class FragmentList extends Fragment implements AdapterView.OnItemClickListener {

    /**
     * Any value other than these leaves the list with no adapter, and so does the default 0 when
     * the key is missing.
     */
    public static final int MODE_SECURITY_CODE = 1; // 防犯コード設定画面
    public static final int MODE_SEARCH_BUS_COMPANY = 10; // バス会社選択画面
    public static final int MODE_SEARCH_BUS_COMPANY_ROUTE = 11; // バス会社内系統選択画面

    // ############################################################
    // ############################################################
    // // MEMO: 生成メソッド
    protected static FragmentList makeInstance(int mode) {
        // The mode travels in the arguments so that onCreateView can read it back.
        FragmentList fragment = new FragmentList();
        Bundle bundle = new Bundle();
        bundle.putInt("mode", mode);

        fragment.setArguments(bundle);
        return fragment;
    }

    // ############################################################
    // ############################################################
    // // MEMO: フィールド変数
    @SuppressWarnings("FieldCanBeLocal")
    private View.OnClickListener listener;
    private View view;
    /**
     * The mode read in onCreateView is kept so that onItemClick can branch on it. It stays 0 until
     * then.
     */
    private int mode;

    // ############################################################
    // ############################################################
    // // MEMO: ライフサイクル
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ST_Log.i("List Create View");
        // This clears whatever views the container already holds before this layout is inflated.
        // The container must not be null here.
        container.removeAllViews();

        view = inflater.inflate(R.layout.fragment_list, container, false);
        ListView lv = (ListView) view.findViewById(R.id.fragment_list);

        Bundle b = getArguments();
        if (b != null) {
            mode = b.getInt("mode", 0);

            if (mode == MODE_SECURITY_CODE) { // 防犯コードの設定一覧画面
                lv.setAdapter(FavoriteCtrl.getSettingAdapter());
            } else if(mode == MODE_SEARCH_BUS_COMPANY) {
                // The adapter is set and a company fetch is started each time the view is created
                // in this mode.
                lv.setAdapter(CompanyCtrl.getAdapter());
                lv.setOnItemClickListener(this);
                Network.getCompanies();
            }else if(mode == MODE_SEARCH_BUS_COMPANY_ROUTE) {
                lv.setOnItemClickListener(null); // 一旦リスナーをnull
                // Clicks in route mode reach onItemClick, but it only logs them because its branch
                // checks for MODE_SEARCH_BUS_COMPANY.
                lv.setOnItemClickListener(this); // リスナーセット
                lv.setClickable(true);
                lv.setAdapter(CompanyCtrl.getAdapter());
            }
        }

        return view;
    }

    // ############################################################
    // ############################################################
    // // MEMO: リスナー
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        ST_Log.i("On Click Item");
        if(mode == MODE_SEARCH_BUS_COMPANY){
            // Position i indexes the same CompanyCtrl adapter that the list displays.
            CompanyCtrl.CompanyItem company = CompanyCtrl.getAdapter().getItem(i);
            // The selection is stored even when the network check below fails.
            CompanyCtrl.setSelectedCompany(company);
            if(NotifiyCtrl.checkNetwork(getFragmentManager()))
                Network.getRouteInCompany(company.companyId);
        }
    }
}
