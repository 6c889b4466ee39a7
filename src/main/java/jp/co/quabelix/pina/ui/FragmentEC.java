/*
 * Shows a web page inside this screen, with the page address and the device's position built in by
 * makeInstance and kept in the fragment's arguments. onCreateView sets up a WebView whose client
 * opens a progress dialog when each page starts loading and closes it when the page finishes. The
 * URL is loaded only when arguments are present. doBackUrl lets the owner step back through the
 * WebView's own history before leaving the screen.
 */
package jp.co.quabelix.pina.ui;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import jp.co.quabelix.pina.ActivityMain;
import jp.co.quabelix.pina.R;
import jp.nortetro.alertlibrary.ST_AleartProgress;
import jp.nortetro.alertlibrary.ST_FragmentDialog;
import jp.nortetro.assault_cording_package.ST_Log;
import jp.nortetro.assault_cording_package.ST_ResManager;

/**
 * フラグメント：EC画面
 *
 */
public class FragmentEC extends Fragment {

    // - URL
    protected static final String URL_COUPON =
            "https://shop-app.example/app/coupon/";
    /**
     * Both base URLs end with a slash, so the query string that makeInstance appends follows the
     * path directly.
     */
    protected static final String URL_SHOP =
            "https://shop-app.example/app/market/";

    // ############################################################
    // ############################################################
    // // MEMO: 生成メソッド
    public static FragmentEC makeInstance(String url, double lat, double lon) {
        FragmentEC fragment = new FragmentEC();
        Bundle bundle = new Bundle();
        // The query is built by plain string concatenation, with no URL encoding. For example, url
        // ".../app/market/", lat 35.5 and lon 139.25 give
        // ".../app/market/?lat=35.5&lon=139.25&country=" followed by the country_code string. A
        // url that already has a query would get a second '?'.
        bundle.putString("url", url + "?lat=" + lat + "&lon=" + lon + "&country=" + ST_ResManager.res.getString(R.string.country_code));
        fragment.setArguments(bundle);
        return fragment;
    }

    // ############################################################
    // ############################################################
    // // MEMO: フィールド変数

    private View base;

    /**
     * This field is null until onCreateView runs, and doBackUrl checks for that.
     */
    private WebView web;

    // ############################################################
    // ############################################################
    // // MEMO: ライフサイクル
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        base = inflater.inflate(R.layout.fragment_ec, container, false);
        base.setOnTouchListener(ActivityMain.baseTouchListener);

        web = (WebView) base.findViewById(R.id.ec_web);
        web.setWebChromeClient(new WebChromeClient(){
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
            }
        });

        web.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                ST_Log.i("EC LOAD >> "+url);
                // プログレスダイアログオープン

                try {
                    // The progress dialog is shown through FragmentMap's fragment manager, not
                    // this fragment's. A NullPointerException anywhere in this chain is caught and
                    // printed, and the super call is then skipped.
                    ST_FragmentDialog.showProgress(FragmentMap.getInstance().getFragmentManager(), -1, -1, ST_ResManager.res.getColor(R.color.base_color_1), ST_AleartProgress.DRAW_MODE_ORIGINAL, true, null);
                    super.onPageStarted(view, url, favicon);
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // プログレスダイアログクローズ
                ST_FragmentDialog.close();
                super.onPageFinished(view, url);
            }
        });

        if (getArguments() != null) {
            // JavaScript is turned on only when a URL will be loaded. Without arguments the
            // WebView stays empty.
            web.getSettings().setJavaScriptEnabled(true);
            web.loadUrl(getArguments().getString("url"));
        }

        return base;
    }

    /**
     * 戻る操作
     * @return 戻る操作をしたらtrue
     */
    public boolean doBackUrl() {
        // The result is true when a step back was taken, so the caller can treat the back press as
        // handled. It is false before the view exists or when there is no history.
        if(web != null && web.canGoBack()) {
            web.goBack();
            return true;
        }
        return false;
    }
}
