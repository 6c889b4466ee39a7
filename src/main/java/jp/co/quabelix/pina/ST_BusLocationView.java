/*
 * Shows a bus-location web page from a fixed server URL and drives it from Java through
 * javascript: URLs. setParams stores the route, bus and type values in fields and starts the page
 * load. When the load finishes, the client resets the page with updateParams and then calls the
 * page's setParams with the stored values plus the country code string resource. The loading flag
 * is set when a load or link navigation starts and cleared in onPageFinished. Links the page opens
 * either stay in this view or go to a web fragment of the main activity, and console output from
 * page scripts goes to the app log.
 */
package jp.co.quabelix.pina;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import jp.co.quabelix.pina.ui.FragmentMap;
import jp.co.quabelix.pina.ui.FragmentWeb;
import jp.nortetro.assault_cording_package.ST_Log;
import jp.nortetro.assault_cording_package.ST_ResManager;

public class ST_BusLocationView extends WebView {
    /**
     * Percentage of elapsed time, from 0 to 100, written only by updateLocation.
     */
    private int distanceRate = 0;
    /**
     * These three values are passed to the page's setParams script after every finished load;
     * until setParams is called they are null, and string concatenation then sends the text
     * "null".
     */
    private String routeId;
    private String busId;
    private String type;
    /**
     * True from the start of a load until onPageFinished runs.
     */
    private boolean loading = false;

    public ST_BusLocationView(Context context) {
        super(context);
        commonInit();
    }

    public ST_BusLocationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        commonInit();
    }

    public ST_BusLocationView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        commonInit();
    }

    public ST_BusLocationView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        commonInit();
    }

    /**
     * Shared by all four constructors so every instance gets the same settings and clients,
     * whichever way it is inflated or built.
     */
    private void commonInit() {
        WebSettings settings = this.getSettings();
        // LOAD_NO_CACHE fetches the page from the network on each load, so the view never shows
        // cached bus positions.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        // Required because the view controls the page by loading javascript: URLs.
        settings.setJavaScriptEnabled(true);

        this.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                ST_Log.i("JSLOG "+consoleMessage.message() + "[" +consoleMessage.lineNumber() +"]");
                // Returning true marks the message as handled.
                return true;
            }
        });
        this.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                loading = false;
                ST_Log.i("Completed loading of BusLocationView");
                // Issued before setParams so the page is reset to zero and empty values before it
                // receives the stored parameters.
                loadUrl("javascript:updateParams('0', '0', '', '', '', '', '', '')");
                // Each value is placed inside single quotes. For example, routeId "12", busId "3"
                // and type "a" give javascript:setParams('12', '3', 'a', '<country code>').
                loadUrl("javascript:setParams('"
                    + routeId + "', '" +
                    busId + "', '" +
                    type + "', '" +
                    ST_ResManager.res.getString(R.string.country_code) + "')");
            }
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                loading = true;
                ST_Log.i("LOAD "+url);
                // URLs under either API prefix stay inside this view; any other link opens in a
                // web fragment instead when the map fragment instance exists, else here.
                if (url.startsWith("https://primary.example/app/sena/api_v1.5/") ||
                    url.startsWith("https://secondary.example/app/sena/api_v1.5/"))
                    return super.shouldOverrideUrlLoading(view, url);
                else {
                    // API 以外のリンクはアプリ内の Web 画面で開く
                    if (FragmentMap.getInstance() != null) {
                        // The cast requires the map fragment's activity to be ActivityMain; any
                        // other activity type throws ClassCastException here.
                        ActivityMain main = (ActivityMain) FragmentMap.getInstance().getActivity();
                        main.showFragment(FragmentWeb.makeInstance(url), false, false);
                        // Returning true cancels the navigation, so this view keeps its current
                        // page while the web fragment shows the link.
                        return true;
                    }
                    return super.shouldOverrideUrlLoading(view, url);
                }
            }
        });
    }

    @Deprecated
    public void commitStations() {
    }

    @Deprecated
    public void updateLocation(float time, float duration, int current) {
        // Example: time 30 and duration 120 give 0.25 * 100 = 25. Time 121 gives 100.83, which
        // ceil raises to 101 and the clamp cuts to 100.
        distanceRate = (int)Math.ceil((time / duration) * 100f);
        if (distanceRate > 100)
            distanceRate = 100;
    }

    public void clear() {
        // Replaces the bus page with an empty HTML document.
        loadData("<html><body></body></html>", "text/html", "UTF-8");
    }

    /**
     * The fields must be set before loadUrl because onPageFinished reads them once the page has
     * loaded.
     */
    public void setParams(String route_id, String bus_id, String type) {
        this.loading = true;
        this.routeId = route_id;
        this.busId = bus_id;
        this.type = type;
        // loadUrl does not pass through shouldOverrideUrlLoading, so the api_v1.5 prefix test
        // there does not apply to this request.
        loadUrl("https://secondary.example/app/sena/api_v1.2/st_buslocation_view.php");
        if (!this.loading) {
            loadUrl("javascript:setParams('" + route_id + "', '" +
                bus_id + "', '" + type + "', '" +
                ST_ResManager.res.getString(R.string.country_code) + "')");
        }
    }

}
