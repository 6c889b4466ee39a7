/*
 * Shows the bus map screen. It places the map from MapCtrl in a container, shows an ad banner and
 * a side menu, and opens a slide-up detail panel that holds either a list (favorites, history,
 * search results or bus companies) or a station or bus menu. Map taps, marker taps, button clicks
 * and list clicks all come back to this one fragment and switch the panel's content. Two flags,
 * detailOpen and detailAnimating, decide when the panel may move, and onAnimationEnd clears the
 * second one and sets the map's bottom padding. The static INSTANCE lets static methods reach the
 * live fragment, and a new fragment reuses the views its predecessor inflated. onResume checks the
 * location permission before starting the map, and onPause stops the buses, the ads and the map
 * and detaches the map view.
 */
package jp.co.quabelix.pina.ui;

import android.Manifest;
import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Fragment;
import android.app.FragmentManager;
import android.graphics.Color;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;

import jp.co.quabelix.pina.ActivityMain;
import jp.co.quabelix.pina.ApplicationMain;
import jp.co.quabelix.pina.BusCtrl;
import jp.co.quabelix.pina.CompanyCtrl;
import jp.co.quabelix.pina.FavoriteCtrl;
import jp.co.quabelix.pina.HelpCtrl;
import jp.co.quabelix.pina.LogCtrl;
import jp.co.quabelix.pina.MapCtrl;
import jp.co.quabelix.pina.NotifiyCtrl;
import jp.co.quabelix.pina.R;
import jp.co.quabelix.pina.RouteCtrl;
import jp.co.quabelix.pina.ST_Permission;
import jp.co.quabelix.pina.ST_BusLocationView;
import jp.co.quabelix.pina.StationCtrl;
import jp.co.quabelix.pina.network.Network;
import jp.co.quabelix.pina.network.ST_AdNetwork;
import jp.nortetro.acp_map.ST_MapDummyDialog;
import jp.nortetro.acp_map.ST_MapListener;
import jp.nortetro.adlibrary.ST_AdView2;
import jp.nortetro.adlibrary.ST_OnAdViewListener;
import jp.nortetro.alertlibrary.ST_FragmentDialog;
import jp.nortetro.assault_cording_package.ST_Info;
import jp.nortetro.assault_cording_package.ST_Log;
import jp.nortetro.assault_cording_package.ST_MenuAnimator;
import jp.nortetro.assault_cording_package.ST_ResManager;

import org.json.JSONArray;
import org.json.JSONObject;

public class FragmentMap extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener, ST_MapListener, ST_OnAdViewListener, Animator.AnimatorListener,ST_FragmentDialog.ST_OnFragmentDialogListener {
    /**
     * Ad banner height as a fraction of the display width: onResume sets the height to
     * DISPLAY_WIDTH * 0.25, so a 1080 px wide display gives a 270 px banner.
     */
    private static final float AD_ASPECT = 0.25f;
    /**
     * Detail panel height as a fraction of the display height. It is also the translation that
     * hides the panel just below its own top, so a 2000 px display gives an 800 px panel pushed
     * down by 800 px.
     */
    private static final float DETAIL_HEIGHT_RATE = 0.4f;

    private View base;
    private ST_AdView2 ad;
    private FrameLayout mapContainer;
    private View detailContainer;
    private TextView detailTitle;
    private ListView list;
    private View detailTitleContainer;
    /**
     * Menu items slide in from the right; onCreateView clears it and registers the items again
     * each time a view is created.
     */
    private ST_MenuAnimator menuAnimator = new ST_MenuAnimator(ST_MenuAnimator.MODE_FROM_RIGHT);
    private EditText keywordText;
    private TextView trafficText;
    /**
     * Merged ad list from setAdData, kept so onResume can give it back to the ad view after a
     * pause or a view re-creation.
     */
    private String lastAdData;
    /**
     * Bus picked by the last marker tap. updateBusLocation follows it, and a station tap sets it
     * back to null.
     */
    private BusCtrl.BusData lastBus = null;
    /**
     * Route picked in the search or favorite list by selectRoute. The station notify request uses
     * it, and if it is still null it is taken from RouteCtrl.getLastRouteItem.
     */
    private RouteCtrl.RouteItem lastRoute = null;
    private ViewGroup.LayoutParams BusMenuLocationParams;
    /**
     * Last fragment whose view was created. Nothing in this class sets it back to null, so it
     * still points at a paused fragment.
     */
    private static FragmentMap INSTANCE;
    /**
     * Station from the last marker tap; null after a bus tap. The station menu buttons do nothing
     * while it is null.
     */
    private RouteCtrl.StationData lastStation = null;
    /**
     * Tells onItemClick which adapter the list shows, so a row index is read against the right
     * data; starts as LIST_MODE_FAVORITE.
     */
    private int listMode = 0;
    private View stationMenuContainer;
    private View busMenuContainer;
    private ImageView wheelChair;
    private ImageView nonStepBus;
    private ImageView lowStepBus;
    private ImageView kagodenBus;

    private ST_BusLocationView busMenuLocationView;
    /**
     * True only while the panel shows a bus whose route is known. Other marker taps, list clicks
     * and closedDetail turn it off, and updateBusLocation checks it before it moves the camera.
     */
    private boolean isEnabledBusTracking = false;
    /**
     * True from the moment an open animation starts until closedDetail starts closing;
     * onAnimationEnd reads it to choose the map padding.
     */
    private boolean detailOpen = false;
    /**
     * Set before any panel animation starts and cleared in onAnimationEnd. While it is set, marker
     * taps, map taps, closedDetail and the list openers do not start a new move.
     */
    private boolean detailAnimating = false;
    /**
     * Current panel animator. onPause cancels it, the open methods cancel it before replacing it,
     * and onAnimationEnd sets it to null.
     */
    private ObjectAnimator detailAnim;
    /**
     * Slide animators for the search and menu buttons, which move out of the way while the panel
     * is open; kept so onPause can cancel them.
     */
    private ObjectAnimator detailSearchBtnAnim;
    private ObjectAnimator detailMenuBtnAnim;
    /**
     * Values for listMode; onItemClick handles only the log, search, favorite and company modes.
     */
    private static final int LIST_MODE_FAVORITE = 0;
    private static final int LIST_MODE_LOG = 1;
    private static final int LIST_MODE_SEARCH = 2;
    private static final int LIST_MODE_STATION = 3;
    private static final int LIST_MODE_BUS_COMPANY = 4;
    private static final int LIST_MODE_BUS_ROUTE = 5;
    /**
     * Passed to setAutoPaging on each resume.
     */
    private static final int AD_PAGING_TIME = 6000;
    /**
     * Upper zoom limit passed to MapCtrl in initMapCtrl; a station marker tap zooms to 17, just
     * below it.
     */
    private static final float MAP_MAXIMUM_ZOOM = 18f;
    private View menuBtn;
    private View searchBtn;

    /**
     * Returns null until the first onCreateView, then the most recently created fragment.
     */
    public static FragmentMap getInstance(){
        return INSTANCE;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A new fragment takes over the views, the ad view and the menu animator of the previous
        // instance. Inflation, the ad loader setup and the panel's first placement therefore
        // happen only once. The bus icons and the traffic text are not copied; they are looked up
        // again below.
        if(INSTANCE != null){
            this.base = INSTANCE.base;
            this.ad = INSTANCE.ad;
            this.mapContainer = INSTANCE.mapContainer;
            this.detailContainer = INSTANCE.detailContainer;
            this.detailTitle = INSTANCE.detailTitle;
            this.list = INSTANCE.list;
            this.stationMenuContainer = INSTANCE.stationMenuContainer;
            this.busMenuContainer = INSTANCE.busMenuContainer;
            this.busMenuLocationView = INSTANCE.busMenuLocationView;
            this.menuAnimator = INSTANCE.menuAnimator;
            this.menuBtn = INSTANCE.menuBtn;
            this.searchBtn = INSTANCE.searchBtn;
        }
        // Assigned only after the copy above, because the copy reads from the old instance.
        INSTANCE = this;

        // A reused root view is still attached to the old container. It is detached first, because
        // a View may have only one parent and the framework adds the returned view again.
        if(this.base != null){
            if(this.base.getParent() != null){
                ((ViewGroup)this.base.getParent()).removeView(this.base);
            }
        }else {
            // Not attached here; the fragment framework adds the returned view to the container.
            this.base = inflater.inflate(R.layout.fragment_map, container, false);

            this.ad = (ST_AdView2) this.base.findViewById(R.id.map_ad);
            this.ad.setLineColorId(R.color.base_color_1);
            this.ad.setImageScaleType(ImageView.ScaleType.CENTER_CROP);
            this.ad.setVisibleSideBtns(false);
            this.ad.setLoadingMode(0);
            this.ad.setLoadingImage(R.drawable.eyecatch);
            // The ad view is wired to the shared ad network only on the first inflation; later
            // fragments reuse the loaded view.
            this.ad.initLoader(ST_AdNetwork.getInstance());

            this.mapContainer = (FrameLayout) this.base.findViewById(R.id.map_container);

            this.detailContainer = this.base.findViewById(R.id.map_detail_container);
            // Starts hidden; the first onResume sizes it, moves it below the screen and makes it
            // visible.
            this.detailContainer.setVisibility(View.GONE);
            // Uses the activity's shared touch listener for the panel.
            this.detailContainer.setOnTouchListener(ActivityMain.baseTouchListener);
            this.detailTitleContainer = this.base.findViewById(R.id.map_detail_title_container);
            this.detailTitle = (TextView) this.base.findViewById(R.id.map_detail_title);
            this.stationMenuContainer = this.base.findViewById(R.id.map_station_menu_container);
            this.list = (ListView) this.base.findViewById(R.id.map_list);
            this.busMenuContainer = this.base.findViewById(R.id.map_bus_menu_container);
            this.busMenuLocationView = (ST_BusLocationView) this.base.findViewById(R.id.map_bus_menu_location_view);
            this.searchBtn = this.base.findViewById(R.id.menu_search);
            this.menuBtn = this.base.findViewById(R.id.menu_menu);
        }

        // clear() comes first, so re-registering on a reused layout does not add the items twice.
        ViewGroup itemContainer = (ViewGroup) this.base.findViewById(R.id.menu_item_container);
        this.menuAnimator.clear();
        this.menuAnimator.addView(itemContainer, R.id.menu_favorites).setOnClickListener(this);
        this.menuAnimator.addView(itemContainer, R.id.menu_log).setOnClickListener(this);
        this.menuAnimator.addView(itemContainer, R.id.menu_setting).setOnClickListener(this);

        // Listeners are set again on every creation, even on reused views, so clicks reach this
        // fragment and not the previous instance.
        this.base.findViewById(R.id.map_self_location).setOnClickListener(this);
        this.base.findViewById(R.id.map_satellite).setOnClickListener(this);
        this.base.findViewById(R.id.map_mode_change).setOnClickListener(this);
        this.base.findViewById(R.id.map_station).setOnClickListener(this);
        this.base.findViewById(R.id.map_detail_close).setOnClickListener(this);
        this.base.findViewById(R.id.map_station_menu_time).setOnClickListener(this);
        this.base.findViewById(R.id.map_station_menu_shop).setOnClickListener(this);
        this.base.findViewById(R.id.map_station_menu_coupon).setOnClickListener(this);
        this.base.findViewById(R.id.map_station_menu_notify).setOnClickListener(this);
        this.list.setOnItemClickListener(this);

        // Bus badge icons and the traffic text are always looked up again, because the reuse block
        // above does not copy them.
        this.wheelChair = (ImageView) this.base.findViewById(R.id.ic_wheelchair);
        this.nonStepBus = (ImageView) this.base.findViewById(R.id.ic_nonstep);
        this.lowStepBus = (ImageView) this.base.findViewById(R.id.ic_lowstep);
        this.kagodenBus = (ImageView) this.base.findViewById(R.id.ic_kagoden);
        this.trafficText = (TextView) this.base.findViewById(R.id.trafficText);

        this.searchBtn.setOnClickListener(this);
        this.menuBtn.setOnClickListener(this);

        this.ad.setOnAdViewListener(this);
        // Each view creation starts with neither station nor bus menu shown and with the bus
        // location view empty.
        this.stationMenuContainer.setVisibility(View.GONE);
        this.busMenuContainer.setVisibility(View.GONE);
        this.busMenuLocationView.clear();

        return this.base;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Restores the station button's selected state from the stored setting, so it agrees with
        // the visible station markers.
        this.base.findViewById(R.id.map_station).setSelected(ApplicationMain.isEnabledStation());
        LogCtrl.loadLog();
        // Without a network the "cannot reach server" dialog is up and the agreement check below
        // is skipped, as it would only show that same dialog a second time.
        boolean isConnected = NotifiyCtrl.checkNetwork(this.getFragmentManager());
        boolean isOpenDialog = false;


        // Three paths: with permission the map starts at once. Without it, and while the system
        // may still ask, an explanation dialog is shown and the map is not started here. After a
        // permanent refusal, a one-time notice is shown and the map starts anyway.
        if(MapCtrl.checkPermission(this.getActivity())){
            initMapCtrl();
        }else{
            if(MapCtrl.isNeverAskAgainPermissionLocation() == false){
                isOpenDialog = true;
                // The message id is also the dialog id, which onDialogClicked uses to ask for the
                // permission once the user confirms.
                ST_FragmentDialog.showMsg(this.getFragmentManager(), R.string.dialog_msg_permission_location_description, -1, R.string.dialog_msg_permission_location_description, false, this);
            }else{

                if(!ApplicationMain.isTellDeniedMessagePermissionLocation()){
                    ST_Log.i("位置情報アクセス拒否時メッセージ表示");
                    ST_FragmentDialog.showMsg(this.getFragmentManager(), R.string.dialog_msg_permission_location_denied_description, -1, R.string.dialog_msg_permission_location_denied_description, false, this);
                    // Stored, so the refusal notice appears only on the first resume after the
                    // permanent refusal.
                    ApplicationMain.setTellDeniedMessagePermissionLocation(true);
                    isOpenDialog = true;
                }else {
                    ST_Log.i("位置情報アクセス拒否時メッセージ非表示");
                }

                initMapCtrl();
            }
        }

        // The side menu is closed without animation on each resume, whatever state it was in
        // before the pause.
        this.menuAnimator.forceClose();
        this.isClosedMenu(false);
        // A GONE panel means the first resume after inflation. It gets 40% of the display height
        // and is moved down by the same amount, e.g. 800 px tall and shifted 800 px on a 2000 px
        // display. A reused panel is instead marked closed and pushed down by the full display
        // height.
        if(this.detailContainer.getVisibility() == View.GONE) {
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) this.detailContainer.getLayoutParams();
            lp.height = (int) (ST_Info.DISPLAY_HEIGHT * DETAIL_HEIGHT_RATE);
            this.detailContainer.setLayoutParams(lp);
            this.detailContainer.setTranslationY(ST_Info.DISPLAY_HEIGHT * DETAIL_HEIGHT_RATE);
            this.detailContainer.setVisibility(View.VISIBLE);
        }else{
            this.detailOpen = false;
            this.detailContainer.setTranslationY(ST_Info.DISPLAY_HEIGHT);
        }

        // onPause cancelled any running animators, so the flag is cleared here to let the panel
        // open again after the resume.
        this.detailAnimating = false;

        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) this.ad.getLayoutParams();
        // Recomputed on each resume from the display width, e.g. 1080 * 0.25 = 270 px.
        lp.height = (int) (ST_Info.DISPLAY_WIDTH * AD_ASPECT);
        this.ad.setLayoutParams(lp);

        this.ad.resumeCheck();
        // After view re-creation the ad view may be empty, so the last merged list is set again
        // before auto paging restarts.
        if(this.lastAdData != null){
            this.ad.setAdData(this.lastAdData, false);
        }
        this.ad.setAutoPaging(AD_PAGING_TIME, true);

        // The agreement check runs only when no permission dialog was opened above and the network
        // check passed, so two dialogs never stack.
        if(!isOpenDialog && isConnected){//ダイアログを開いていない場合
            NotifiyCtrl.checkAcceptedAgreement((ActivityMain) getActivity());
        }

        // Shown only when the notify dialog controller reports no dialog open.
        if (!NotifiyCtrl.isOpenDialog())
            ST_MapDummyDialog.show(getFragmentManager(), 200);

    }

    @Override
    public void onPause() {
        // All three animators are cancelled before the views are moved directly to their rest
        // positions. Otherwise a running animation could overwrite those positions after the
        // pause.
        if(this.detailAnim != null){
            this.detailAnim.cancel();
        }
        if(this.detailSearchBtnAnim != null){
            this.detailSearchBtnAnim.cancel();
        }
        if(this.detailMenuBtnAnim != null){
            this.detailMenuBtnAnim.cancel();
        }
        // Rest layout: the panel below its own height, both buttons back at x 0, the menu shut and
        // the map padding removed, so a resume starts from a closed state.
        this.detailContainer.setTranslationY(ST_Info.DISPLAY_HEIGHT * DETAIL_HEIGHT_RATE);
        this.searchBtn.setTranslationX(0);
        this.menuBtn.setTranslationX(0);
        this.menuAnimator.closeWithNotAnim();
        this.busMenuLocationView.clear();
        MapCtrl.setPadding(0, 0, 0, 0);

        // Pairs with BusCtrl.start in initMapCtrl.
        BusCtrl.stop();
        this.ad.stopAutoPaging();
        // Detaches the map view; initMapCtrl puts it back through setMapInLayout on the next
        // resume with permission.
        this.mapContainer.removeAllViews();

        MapCtrl.onPause();
        super.onPause();
    }

    @Override
    public void onClick(View v) {
        // Every click first takes away the bus badges and the traffic text, so nothing from an
        // earlier bus stays on screen whatever button is pressed.
        resetDetailWindowSize();
        FragmentManager fm = this.getFragmentManager();
        // Read before the switch. The settings button uses it to avoid adding a second
        // FragmentSetting on top of one already shown.
        Fragment oldSettingFragment = fm.findFragmentById(R.id.main_map_container);
        trafficText.setText("");
        switch(v.getId()){
            case R.id.menu_search:
                this.isClosedMenu(true);

                // The search dialog's buttons send their clicks back to this same onClick, and the
                // keyword field is kept for the dialog_search_btn case.
                ST_FragmentDialog.showLayout(this.getFragmentManager(), -1, R.layout.dialog_search, true, true, true, null, new ST_FragmentDialog.ST_OnFragmentDialogMakeListener() {
                    @Override
                    public void onCreateLayoutView(int layoutId, View view) {
                        view.findViewById(R.id.dialog_search_btn).setOnClickListener(FragmentMap.this);
                        view.findViewById(R.id.dialog_search_map).setOnClickListener(FragmentMap.this);
                        view.findViewById(R.id.dialog_search_bus).setOnClickListener(FragmentMap.this);
                        view.findViewById(R.id.dialog_search_cancel).setOnClickListener(FragmentMap.this);
                        FragmentMap.this.keywordText = (EditText) view.findViewById(R.id.dialog_search_keyword);
                    }
                });
                break;

            case R.id.menu_menu:
                // Toggles the side menu; opening it also starts closing the detail panel, so the
                // two never show together.
                if(this.menuAnimator.isOpen()){
                    this.menuAnimator.close(ApplicationMain.getHandler());
                }else{
                    this.menuAnimator.open(ApplicationMain.getHandler());
                    this.closedDetail();
                }
                break;

            case R.id.menu_favorites:
                this.isClosedMenu(true);
                this.openFavoriteList();
                // The return value is ignored; the call is made for the no-network dialog it
                // shows.
                NotifiyCtrl.checkNetwork(this.getFragmentManager());
                break;

            case R.id.menu_log:
                this.isClosedMenu(true);
                this.openLogList();
                break;

            case R.id.menu_setting:
                this.isClosedMenu(true);
                // Does nothing if a FragmentSetting is already in the main container; otherwise ad
                // paging stops before the settings screen covers the map.
                if(oldSettingFragment != null && oldSettingFragment.isAdded() && oldSettingFragment instanceof FragmentSetting){
                    ST_Log.i("Already added SettingFragment");
                }else{
                    this.ad.stopAutoPaging();
                    ((ActivityMain)this.getActivity()).showFragment(new FragmentSetting(), false, false);
                }
                break;

            // An empty keyword, or a dialog whose field was already released, leaves the search
            // dialog open. The field is set to null before the dialog closes, so a later click
            // cannot read a closed dialog's text.
            case R.id.dialog_search_btn:
                if(this.keywordText != null) {
                    String keyword = this.keywordText.getText().toString();
                    if (keyword.length() != 0) {
                        this.keywordText = null;
                        ST_FragmentDialog.close();
                        if(NotifiyCtrl.checkNetwork(this.getFragmentManager())) {
                            // Searches around the map's current centre as given by MapCtrl.
                            Network.searchRoute(keyword, MapCtrl.getLat(), MapCtrl.getLon(), true);
                        }
                        break;
                    }
                }
                break;
            case R.id.dialog_search_map:
                this.keywordText = null;
                ST_FragmentDialog.close();
                if(NotifiyCtrl.checkNetwork(this.getFragmentManager())) {
                    // Closes the search dialog and, with a network, shows the message about
                    // searching from the current position.
                    ST_FragmentDialog.showMsg(this.getFragmentManager(), -1, ST_ResManager.res.getString(R.string.dialog_msg_search_from_gps_description), true, null);
                }
                break;
            case R.id.dialog_search_bus:
                ST_FragmentDialog.close();
                if(NotifiyCtrl.checkNetwork(this.getFragmentManager())) {
                    // Priority mode is switched on before the company list is requested.
                    CompanyCtrl.enablePriorityMode();
                    Network.getCompanies();
                }
                break;
            case R.id.dialog_search_cancel:
                this.keywordText = null;
                ST_FragmentDialog.close();
                break;
            case R.id.map_mode_change:
                RouteCtrl.changeMode();
                break;
            case R.id.map_satellite:
                // Flips the stored flag, then applies the same type value that initMapCtrl chooses
                // from it: satellite when enabled, normal otherwise.
                ApplicationMain.setEnabledAirplane(!ApplicationMain.isEnabledAirplane());
                if(ApplicationMain.isEnabledAirplane()){
                    MapCtrl.setType(GoogleMap.MAP_TYPE_SATELLITE);
                }else{
                    MapCtrl.setType(GoogleMap.MAP_TYPE_NORMAL);
                }
                break;
            case R.id.map_station:
                // The button's selected state drives both the stored setting and the visibility of
                // all station markers.
                v.setSelected(!v.isSelected());
                ApplicationMain.setEnabledStation(v.isSelected());
                RouteCtrl.setVisibleAllStation(v.isSelected());
                break;
            case R.id.map_self_location:
                MapCtrl.moveSelfLocation();
                break;
            case R.id.map_detail_close:
                this.closedDetail();
                break;
            case R.id.map_station_menu_shop://店舗
            {
                // Shop and coupon pages need a tapped station and a network. Ad paging stops
                // before the page fragment opens, located at the station's coordinates.
                if(this.lastStation != null && NotifiyCtrl.checkNetwork(this.getFragmentManager())) {
                    this.ad.stopAutoPaging();
                    ((ActivityMain)this.getActivity()).showFragment(FragmentEC.makeInstance(FragmentEC.URL_SHOP, this.lastStation.lat, this.lastStation.lon), false, false);
                }
            }
            break;
            case R.id.map_station_menu_coupon://クーポン
            {
                if(this.lastStation != null && NotifiyCtrl.checkNetwork(this.getFragmentManager())) {
                    this.ad.stopAutoPaging();
                    ((ActivityMain)this.getActivity()).showFragment(FragmentEC.makeInstance(FragmentEC.URL_COUPON, this.lastStation.lat, this.lastStation.lon), false, false);
                }
            }
            break;
            case R.id.map_station_menu_time://時刻表
                if(this.lastStation != null && NotifiyCtrl.checkNetwork(this.getFragmentManager())) {
                    // The timetable URL is built from the routes currently selected in BusCtrl
                    // plus the tapped station's id, and opens in a web dialog.
                    ST_FragmentDialog.showWeb(this.getFragmentManager(), -1, R.string.map_detail_station_time, Network.getStationTimeUrl(BusCtrl.getSelectedRouteIds(), this.lastStation.id), R.dimen.dialog_width, R.dimen.dialog_height, true, null);
                }
                break;

            case R.id.map_station_menu_notify:
                // Needs a tapped station and the activity's notification permission. The confirm
                // dialog that follows comes back through onDialogClicked with
                // dialog_msg_notify_station.
                if(this.lastStation != null) {
                    ST_Log.i("SET NOTIFY : "+this.lastStation.name);
                    if(((ActivityMain)this.getActivity()).checkNotificationPermission()) {
                        this.openNotifyStation(fm);
                    }
                }
                break;
        }
    }

    @Override
    public void onStMapLoaded() {}

    @Override
    public void onStMapLocationChanged(Location location) {}

    @Override
    public void onStMapClick(LatLng latLng) {
        // A tap always searches around the tapped point. The near-route panel opens only when
        // closedDetail did not start a close: with the panel open and idle, closedDetail sets
        // detailAnimating, so the tap just closes it. With the panel already closed, the flag
        // stays false and the panel opens.
        resetDetailWindowSize();
        this.isClosedMenu(true);
        this.closedDetail();
        Network.searchRoute(null, latLng.latitude, latLng.longitude,false);
        trafficText.setText("");

        if(this.detailAnimating == false){
            this.detailAnimating = true;
            this.detailOpen = false;
            // detailAnimating was set just above, but openNearRouteDetail does not check it, so
            // the panel still opens.
            this.openNearRouteDetail();
        }
    }

    @Override
    public void onStMapLongClick(LatLng latLng) {

    }

    @Override
    public void onStCameraChange(CameraPosition cameraPosition) {

    }

    @Override
    public boolean onStMarkerClick(Marker marker) {

        // Taps are ignored while the panel is moving, and the method then returns false.
        ST_Log.i("CLICK MARKER >> "+marker.getTitle()+"/"+marker.getClass());
        if(this.detailAnimating == false){
            // A marker with no station record is treated as a bus marker.
            RouteCtrl.StationData station = RouteCtrl.getStation(marker);
            this.lastBus = null;
            this.isEnabledBusTracking = false;
            this.lastStation = station;

            RouteCtrl.RouteData route = null;
            resetDetailWindowSize();
            if(station == null) {
                //バスの場合
                this.lastBus = BusCtrl.selectBus(marker);
                route = RouteCtrl.getRoute(this.lastBus);
                if (route != null) {
                    this.detailTitle.setText(route.name);
                    trafficText.setTextColor(Color.BLACK);
                    // Traffic codes 1 to 3 show the bus's traffic text and make room for it; 0 and
                    // any other value clear the text.
                    switch (lastBus.traffic){
                        case 0:
                            trafficText.setText("");
                            break;
                        case 1:
                        case 2:
                        case 3:
                            trafficText.setText(lastBus.trafficText);
                            resizeDetailWindowSize();
                            break;
                        default:
                            trafficText.setText("");
                            break;
                    }

                    // Reads single characters of the type code, so a non-empty code must have at
                    // least three characters. Position 1 picks one badge: '1' non-step, '4'
                    // low-step, '5' the third kind. Position 2 equal to '1' adds the wheelchair
                    // badge, e.g. "041" shows low-step and wheelchair. All badges start hidden
                    // from resetDetailWindowSize.
                    String type = this.lastBus.type;
                    if(type != null && !type.equals("")){
                        String wheelChairAllowStr = type.substring(0,1);
                        String busTypeStr = type.substring(1,2);
                        String floorStr = type.substring(2,3);

                        if(busTypeStr.equals("1")){
                            resizeDetailWindowSize();
                            nonStepBus.setVisibility(View.VISIBLE);
                        }else if (busTypeStr.equals("4")){
                            resizeDetailWindowSize();
                            lowStepBus.setVisibility(View.VISIBLE);
                        }else if (busTypeStr.equals("5")){
                            resizeDetailWindowSize();
                            kagodenBus.setVisibility(View.VISIBLE);
                        }

                        if(floorStr.equals("1")){
                            resizeDetailWindowSize();
                            wheelChair.setVisibility(View.VISIBLE);
                        }

                    }

                    // Centres the camera on the bus and turns on tracking, so later
                    // updateBusLocation calls keep it centred.
                    MapCtrl.moveLocation(CameraUpdateFactory.newLatLng(new LatLng(marker.getPosition().latitude,  marker.getPosition().longitude)), true);
                    this.busMenuLocationView.setParams(route.id, this.lastBus.id, lastBus.type);
                    this.busMenuLocationView.setVisibility(View.VISIBLE);
                    this.isEnabledBusTracking = true;


                }else{
                    // With no known route there is nothing to track: the location view is hidden
                    // and emptied, and tracking stays off.
                    this.detailTitle.setText(R.string.map_detail_title_unknown_route);
                    this.busMenuLocationView.setVisibility(View.GONE);
                    this.busMenuLocationView.clear();
                }
                // The bus path returns false and the station path returns true.
                this.openBusDetail();
                this.isClosedMenu(true);
                return false;
            }else{
                //駅の場合
                MapCtrl.moveLocation(station.lat, station.lon, 17F);
                this.openStationDetail();
                this.detailTitle.setText(station.name);
                this.isClosedMenu(true);
            }
            return true;
        }


        return false;
    }

    @Override
    public void onStMarkerDrag(Marker marker) {

    }

    @Override
    public void onStMarkerDragEnd(Marker marker) {

    }

    @Override
    public void onStMarkerDragStart(Marker marker) {

    }

    @Override
    public void onStInfoWindowClick(Marker marker) {

    }

    /**
     * Order matters: the map view goes into the container before the listener, the bus updates and
     * location tracking are set. GPS is stored as enabled first, so MapCtrl.onResume always
     * receives true here. Called from onResume with permission or after a permanent refusal.
     */
    public void initMapCtrl(){
        MapCtrl.setMapInLayout(this.mapContainer);
        MapCtrl.setOnMapListener(this);
        BusCtrl.start();
        ApplicationMain.setGpsEnabled(true);
        MapCtrl.onResume(this.getActivity(), ApplicationMain.isGpsEnabled());
        MapCtrl.setMyLocationEnabled(true);
        MapCtrl.setLocationUpdate(true);
        MapCtrl.setMaximumZoom(MAP_MAXIMUM_ZOOM);
        MapCtrl.moveLastKnwonLocation();

        // Uses the same flag-to-type rule as the satellite button.
        MapCtrl.setType(ApplicationMain.isEnabledAirplane() ? GoogleMap.MAP_TYPE_SATELLITE : GoogleMap.MAP_TYPE_NORMAL);
    }

    /**
     * Moves the camera to the followed bus's latest coordinates, but only while that bus is
     * visible and tracking is on.
     */
    public void updateBusLocation(){
        if(this.lastBus != null){
            if(this.lastBus.isVisible && this.isEnabledBusTracking){
                MapCtrl.moveLocation(CameraUpdateFactory.newLatLng(new LatLng(this.lastBus.lastLat1, this.lastBus.lastLon1)), true);
            }
        }
    }


    /**
     * Finishes the ad load after a short delay on the application handler; any exception is
     * printed and not passed to the caller.
     */
    public void completedLoadAd(){
        ApplicationMain.postDelayed(new Runnable() {
            @Override
            public void run() {
                try{
                    FragmentMap.this.ad.completedLoad();
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }, 100);
    }

    /**
     * Builds one ad list from "special" followed by "default". Entries with "spot" true are
     * written by index to the leading slots counted by spotCount, and the others are appended
     * after them through others. Any parse error, including a missing key, leaves the previous
     * list in place.
     */
    public void setAdData(String data){
        try{
            JSONObject adObjData = new JSONObject(data);
            JSONArray specialArray = adObjData.getJSONArray("special");
            JSONArray defaultArray = adObjData.getJSONArray("default");
            JSONArray views = new JSONArray();
            JSONArray others = new JSONArray();
            int spotCount = 0;
            // Example: special [A spot, B] and default [C spot, D] give views [A, C, B, D].
            // spotCount always equals the current length of views, so each indexed put appends.
            int len = specialArray.length();
            for(int i=0;i<len;i++){
                JSONObject obj = specialArray.getJSONObject(i);
                if(obj.getBoolean("spot")) {
                    views.put(spotCount, obj);
                    spotCount++;
                }else{
                    others.put(obj);
                }
            }

            len = defaultArray.length();
            for(int i=0;i<len;i++){
                JSONObject obj = defaultArray.getJSONObject(i);
                if(obj.getBoolean("spot")) {
                    views.put(spotCount, obj);
                    spotCount++;
                }else{
                    others.put(obj);
                }
            }
            for(int i=0;i<others.length();i++){
                views.put(others.get(i));
            }

            // Stored even when the ad view is missing, so onResume can apply it later.
            this.lastAdData = views.toString();
            if(this.ad != null) {
                this.ad.setAdData(this.lastAdData, false);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Static entry point; does nothing before any view has been created, and any failure is
     * printed, not thrown.
     */
    public static void startAutoPaging(){
        try {
            if (FragmentMap.INSTANCE != null) {
                FragmentMap.INSTANCE.ad.startAutoPaging();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public void setAdImageData(String jsonData){
        ST_Log.i("LOADED: "+jsonData);
        // Passes the loaded image data to the ad view for checking.
        this.ad.checkLoadedData(jsonData);
    }

    @Override
    public void onClickAdView(ST_AdView2.Data data) {
        // Ads with a null or empty URL do nothing. Otherwise the URL opens in a web fragment and
        // an access is reported for that ad's id.
        if(data != null && data.getUrl() != null){
            ST_Log.i("AD URL : "+data.getUrl());
            if(data.getUrl().length() != 0) {
                ((ActivityMain)this.getActivity()).showFragment(FragmentWeb.makeInstance(data.getUrl()), false, false);
                ST_AdNetwork.updateAccess(data.getId());
            }
        }
    }

    @Override
    public void onShowAdView(int position, ST_AdView2.Data data) {
        if(data != null){
            // Reports a view for each ad the banner shows.
            ST_AdNetwork.updateView(data.getId());
        }
    }

    @Override
    public void onDialogClicked(int msgId) {
        // Confirmed station notification: the notify list for the tapped station is fetched, and
        // lastRoute falls back to the last route item. A push request goes out only when the list
        // is non-empty and both route and station are known. If anything throws, a delayed retry
        // sets the notification locally, and a failure there shows an error message.
        if(msgId == R.string.dialog_msg_notify_station){
            try {
                ArrayList<RouteCtrl.StationData> routeNotifyList = RouteCtrl.getNotifyStation(lastStation);
                    if (lastRoute == null) {
                        ST_Log.i("last Route is Null set on Selected");
                        lastRoute = RouteCtrl.getLastRouteItem();
                    }
                    if (routeNotifyList.size() > 0 && lastRoute != null && lastStation != null) {
                            Network.requestPushNotify(lastRoute.id, lastStation.id);
                    } else {
                            ST_Log.i("Request Notify No Send Reason to Argument Empty");
                    }

            }catch (Exception e){
                e.printStackTrace();
                ApplicationMain.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try{
                            NotifiyCtrl.setStationNotify(RouteCtrl.getNotifyStation(lastStation));
                        }catch (Exception e){
                            ST_FragmentDialog.showMsg(FragmentMap.this.getFragmentManager(), -1, -1, R.string.dialog_msg_failed_notify_setting, true, null);
                        }
                    }
                }, 1*1000);
            }

        }else if(msgId == R.string.dialog_msg_permission_location_description){
            // The location request code comes back with the answer in the activity's permission
            // result. Fine and coarse are asked together: ST_MapView2.checkPermission wants both,
            // and from Android 12 a request for fine location alone is ignored.
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, ST_Permission.REQUEST_CODE_PERMISSION_LOCATION);


        }else if(msgId == R.string.dialog_msg_permission_location_denied_description){
            // After the one-time refusal notice is dismissed, the agreement check that onResume
            // skipped because of that dialog runs now.
            NotifiyCtrl.checkAcceptedAgreement((ActivityMain) getActivity());
        }
    }

    @Override
    public void onDialogCanceled(int msgId) {

    }

    /**
     * Panel and button animators are linear and last 240 ms. Each reports to this fragment, so
     * onAnimationEnd runs once for each of the three animators started per move.
     */
    private ObjectAnimator makeAnim(View v, float from, float to, boolean isX){
        ObjectAnimator anim = ObjectAnimator.ofFloat(v, isX ? "translationX" : "translationY", from, to);
        anim.setInterpolator(new LinearInterpolator());
        anim.setDuration(240);
        anim.addListener(this);
        return anim;
    }

    /**
     * Returns true when the menu was already closed. Otherwise it starts closing the menu and
     * returns false.
     */
    public boolean isClosedMenu(boolean useAnim){
        if(this.menuAnimator.isOpen()){
            this.menuAnimator.close(ApplicationMain.getHandler());
            return false;
        }
        return true;
    }

    /**
     * When the panel is already open or moving, only the list content and title change. Otherwise
     * the panel slides up to translation 0 and both buttons slide right by the horizontal margin
     * plus their own width, out of the panel's way.
     */
    public void openFavoriteList(){
        this.list.setVisibility(View.VISIBLE);
        this.stationMenuContainer.setVisibility(View.GONE);
        this.busMenuContainer.setVisibility(View.GONE);
        this.listMode = LIST_MODE_FAVORITE;
        this.list.setAdapter(FavoriteCtrl.getAdapter());
        // Favorites use the 40% height; the company list is the only one that takes the full
        // display.
        this.setViewSize(this.detailContainer, false);
        this.detailTitle.setText(R.string.map_detail_title_favorite);

        if(this.detailOpen == false && this.detailAnimating == false){
            this.detailAnimating = true;
            this.detailOpen = true;
            this.detailAnim = this.makeAnim(this.detailContainer, this.detailContainer.getTranslationY(), 0, false);
            this.detailAnim.start();
            this.detailSearchBtnAnim = this.makeAnim(this.searchBtn, this.searchBtn.getTranslationX(), ST_ResManager.res.getDimensionPixelSize(R.dimen.activity_horizontal_margin) + this.searchBtn.getWidth(), true);
            this.detailSearchBtnAnim.start();
            this.detailMenuBtnAnim = this.makeAnim(this.menuBtn, this.menuBtn.getTranslationX(), ST_ResManager.res.getDimensionPixelSize(R.dimen.activity_horizontal_margin) + this.menuBtn.getWidth(), true);
            this.detailMenuBtnAnim.start();
        }
    }

    /**
     * Same open logic as the favorites, but the panel takes the full display height, e.g. 2000 px.
     */
    public void openBusCompanyList(){
        this.list.setVisibility(View.VISIBLE);
        this.stationMenuContainer.setVisibility(View.GONE);
        this.busMenuContainer.setVisibility(View.GONE);
        this.listMode = LIST_MODE_BUS_COMPANY;
        this.list.setAdapter(CompanyCtrl.getAdapter());
        this.setViewSize(this.detailContainer, true);

        this.detailTitle.setText(R.string.map_detail_title_bus_company);

        if(this.detailOpen == false && this.detailAnimating == false){
            this.detailAnimating = true;
            this.detailOpen = true;
            if(this.detailAnim != null){
                this.detailAnim.cancel();
            }
            this.detailAnim = this.makeAnim(this.detailContainer, this.detailContainer.getTranslationY(), 0, false);
            this.detailAnim.start();
            this.detailSearchBtnAnim = this.makeAnim(this.searchBtn, this.searchBtn.getTranslationX(), ST_ResManager.res.getDimensionPixelSize(R.dimen.activity_horizontal_margin) + this.searchBtn.getWidth(), true);
            this.detailSearchBtnAnim.start();
            this.detailMenuBtnAnim = this.makeAnim(this.menuBtn, this.menuBtn.getTranslationX(), ST_ResManager.res.getDimensionPixelSize(R.dimen.activity_horizontal_margin) + this.menuBtn.getWidth(), true);
            this.detailMenuBtnAnim.start();
        }
    }

    /**
     * Same flow as the favorites, but with the history adapter and the traffic text cleared.
     */
    public void openLogList(){
        this.list.setVisibility(View.VISIBLE);
        this.stationMenuContainer.setVisibility(View.GONE);
        this.busMenuContainer.setVisibility(View.GONE);
        this.listMode = LIST_MODE_LOG;
        this.list.setAdapter(LogCtrl.getAdapter());
        trafficText.setText("");
        this.setViewSize(this.detailContainer, false);

        this.detailTitle.setText(R.string.map_detail_title_log);

        if(this.detailOpen == false && this.detailAnimating == false){
            this.detailAnimating = true;
            this.detailOpen = true;
            if(this.detailAnim != null){
                this.detailAnim.cancel();
            }
            this.detailAnim = this.makeAnim(this.detailContainer, this.detailContainer.getTranslationY(), 0, false);
            this.detailAnim.start();
            this.detailSearchBtnAnim = this.makeAnim(this.searchBtn, this.searchBtn.getTranslationX(), ST_ResManager.res.getDimensionPixelSize(R.dimen.activity_horizontal_margin) + this.searchBtn.getWidth(), true);
            this.detailSearchBtnAnim.start();
            this.detailMenuBtnAnim = this.makeAnim(this.menuBtn, this.menuBtn.getTranslationX(), ST_ResManager.res.getDimensionPixelSize(R.dimen.activity_horizontal_margin) + this.menuBtn.getWidth(), true);
            this.detailMenuBtnAnim.start();
        }
    }

    /**
     * Called once search results are ready. It closes any dialog, such as the search dialog,
     * before the result list is shown.
     */
    public void openSearchList(){
        // 検索結果の星でお気に入りに登録できることを初回だけ説明する
        HelpCtrl.checkFavoHelp((ActivityMain) getActivity());
        ST_FragmentDialog.close();

        this.list.setVisibility(View.VISIBLE);
        this.stationMenuContainer.setVisibility(View.GONE);
        this.busMenuContainer.setVisibility(View.GONE);
        this.listMode = LIST_MODE_SEARCH;
        this.list.setAdapter(RouteCtrl.getSearchAdapter());
        trafficText.setText("");

        this.setViewSize(this.detailContainer, false);
        this.detailTitle.setText(R.string.map_detail_title_search);

        if(this.detailOpen == false && this.detailAnimating == false){
            this.detailAnimating = true;
            this.detailOpen = true;
            if(this.detailAnim != null){
                this.detailAnim.cancel();
            }
            this.detailAnim = this.makeAnim(this.detailContainer, this.detailContainer.getTranslationY(), 0, false);
            this.detailAnim.start();

            this.detailSearchBtnAnim = this.makeAnim(this.searchBtn, this.searchBtn.getTranslationX(), ST_ResManager.res.getDimensionPixelSize(R.dimen.activity_horizontal_margin) + this.searchBtn.getWidth(), true);
            this.detailSearchBtnAnim.start();
            this.detailMenuBtnAnim = this.makeAnim(this.menuBtn, this.menuBtn.getTranslationX(), ST_ResManager.res.getDimensionPixelSize(R.dimen.activity_horizontal_margin) + this.menuBtn.getWidth(), true);
            this.detailMenuBtnAnim.start();
        }
    }

    /**
     * Opens even if the panel is already open, and ends with only the title row and the bus menu
     * row above the bottom. The target is height minus those two heights, e.g. 800 - 100 - 150 =
     * 550 px, leaving 250 px visible.
     */
    private void openBusDetail(){
        this.list.setVisibility(View.GONE);
        this.stationMenuContainer.setVisibility(View.GONE);
        this.busMenuContainer.setVisibility(View.VISIBLE);
        this.setViewSize(this.detailContainer, false);
        this.detailAnimating = true;
        this.detailOpen = true;
        if(this.detailAnim != null){
            this.detailAnim.cancel();
        }
        this.detailAnim = this.makeAnim(this.detailContainer, this.detailContainer.getTranslationY(), this.detailContainer.getHeight() - ST_ResManager.res.getDimensionPixelSize(R.dimen.map_detail_title_height) - ST_ResManager.res.getDimensionPixelSize(R.dimen.map_bus_menu_height), false);
        this.detailAnim.start();

        this.detailSearchBtnAnim = this.makeAnim(this.searchBtn, this.searchBtn.getTranslationX(), ST_ResManager.res.getDimensionPixelSize(R.dimen.activity_horizontal_margin) + this.searchBtn.getWidth(), true);
        this.detailSearchBtnAnim.start();
        this.detailMenuBtnAnim = this.makeAnim(this.menuBtn, this.menuBtn.getTranslationX(), ST_ResManager.res.getDimensionPixelSize(R.dimen.activity_horizontal_margin) + this.menuBtn.getWidth(), true);
        this.detailMenuBtnAnim.start();
    }

    /**
     * Shows the bus menu area at the full 40% panel height, moving to translation 0; opens
     * whatever the current state.
     */
    private void openNearRouteDetail(){
        this.list.setVisibility(View.GONE);
        this.stationMenuContainer.setVisibility(View.GONE);
        this.busMenuContainer.setVisibility(View.VISIBLE);
        this.setViewSize(this.detailContainer, false);
        this.detailAnimating = true;
        this.detailOpen = true;
        if(this.detailAnim != null){
            this.detailAnim.cancel();
        }
        this.detailAnim = this.makeAnim(this.detailContainer, this.detailContainer.getTranslationY(), 0, false);
        this.detailAnim.start();

        this.detailSearchBtnAnim = this.makeAnim(this.searchBtn, this.searchBtn.getTranslationX(), ST_ResManager.res.getDimensionPixelSize(R.dimen.activity_horizontal_margin) + this.searchBtn.getWidth(), true);
        this.detailSearchBtnAnim.start();
        this.detailMenuBtnAnim = this.makeAnim(this.menuBtn, this.menuBtn.getTranslationX(), ST_ResManager.res.getDimensionPixelSize(R.dimen.activity_horizontal_margin) + this.menuBtn.getWidth(), true);
        this.detailMenuBtnAnim.start();
    }

    /**
     * Also swaps the list adapter to the station data and sets listMode. The list itself stays
     * hidden; only the title and the station menu row are left visible.
     */
    private void openStationDetail(){
        this.list.setVisibility(View.GONE);
        this.stationMenuContainer.setVisibility(View.VISIBLE);
        this.busMenuContainer.setVisibility(View.GONE);
        ST_Log.i("OPEN STATION LIST");
        this.listMode = LIST_MODE_STATION;
        this.list.setAdapter(null);
        this.list.setAdapter(StationCtrl.getAdapter());
        trafficText.setText("");

        this.setViewSize(this.detailContainer, false);
        StationCtrl.getAdapter().notifyDataSetChanged();
        this.detailAnimating = true;
        this.detailOpen = true;
        if(this.detailAnim != null){
            this.detailAnim.cancel();
        }
        // Target translation is the panel height minus the title and station menu heights, e.g.
        // 800 - 100 - 120 = 580 px.
        this.detailAnim = this.makeAnim(this.detailContainer, this.detailContainer.getTranslationY(), this.detailContainer.getHeight() - ST_ResManager.res.getDimensionPixelSize(R.dimen.map_detail_title_height) - ST_ResManager.res.getDimensionPixelSize(R.dimen.map_station_menu_height), false);
        this.detailAnim.start();

        this.detailSearchBtnAnim = this.makeAnim(this.searchBtn, this.searchBtn.getTranslationX(), ST_ResManager.res.getDimensionPixelSize(R.dimen.activity_horizontal_margin) + this.searchBtn.getWidth(), true);
        this.detailSearchBtnAnim.start();
        this.detailMenuBtnAnim = this.makeAnim(this.menuBtn, this.menuBtn.getTranslationX(), ST_ResManager.res.getDimensionPixelSize(R.dimen.activity_horizontal_margin) + this.menuBtn.getWidth(), true);
        this.detailMenuBtnAnim.start();
    }

    /**
     * Returns true when nothing was done (already closed, or moving). Returns false when it
     * started sliding the panel below the screen, moving both buttons back to x 0 and stopping bus
     * tracking.
     */
    public boolean closedDetail(){
        if(!this.detailOpen){
            return true;
        }
        if(this.detailAnimating){
            return true;
        }
        this.isEnabledBusTracking = false;
        this.detailAnimating = true;
        this.detailOpen = false;
        this.detailAnim = this.makeAnim(this.detailContainer, this.detailContainer.getTranslationY(), ST_Info.DISPLAY_HEIGHT , false);
        this.detailAnim.start();

        this.detailSearchBtnAnim = this.makeAnim(this.searchBtn, this.searchBtn.getTranslationX(), 0, true);
        this.detailSearchBtnAnim.start();
        this.detailMenuBtnAnim = this.makeAnim(this.menuBtn, this.menuBtn.getTranslationX(), 0, true);
        this.detailMenuBtnAnim.start();
        this.busMenuLocationView.clear();

        return false;
    }

    /**
     * Android versions from Jelly Bean on get a confirm dialog whose id leads to onDialogClicked;
     * older versions get only a caution message.
     */
    public void openNotifyStation(FragmentManager fm){
        if(ST_Info.API_LEVEL >= Build.VERSION_CODES.JELLY_BEAN){
            ST_FragmentDialog.showConfirm(fm, R.string.dialog_msg_notify_station, -1, R.string.dialog_msg_notify_station, false, this);
        }else{
            ST_FragmentDialog.showMsg(fm, -1, -1, R.string.dialog_msg_notify_low_sdk_caution, true, null);
        }
    }

    @Override
    public void onAnimationStart(Animator animation) {

    }

    /**
     * The bottom map padding equals the visible part of the panel: 40% of the display minus its
     * translation. Example on a 2000 px display: fully open gives 800, the bus detail at 550 gives
     * 250, and closed gives 0.
     */
    @Override
    public void onAnimationEnd(Animator animation) {
        this.detailAnimating = false;
        this.detailAnim = null;
        if(this.detailOpen){
            MapCtrl.setPadding(0, 0, 0, (int) (ST_Info.DISPLAY_HEIGHT * DETAIL_HEIGHT_RATE - this.detailContainer.getTranslationY()));
        }else{
            MapCtrl.setPadding(0, 0, 0, 0);
        }
    }

    @Override
    public void onAnimationCancel(Animator animation) {

    }

    @Override
    public void onAnimationRepeat(Animator animation) {

    }

    /**
     * Any list click stops bus tracking. The index is read against the adapter listMode names;
     * clicks in station mode do nothing.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
        this.isEnabledBusTracking = false;
        switch(this.listMode){
            case LIST_MODE_LOG:
                LogCtrl.LogData data = LogCtrl.getLogs().get(index);
                if(NotifiyCtrl.checkNetwork(this.getFragmentManager())) {
                    // Runs the stored keyword or name again as a search around the map centre.
                    Network.searchRoute(data.nameOrKeyword, MapCtrl.getLat(), MapCtrl.getLon(), false);
                }
                break;

            case LIST_MODE_SEARCH:
                RouteCtrl.RouteItem routeItemSearch = RouteCtrl.getSearchAdapter().getItem(index);
                // Facility and station rows, and rows without an id, are not selected as routes.
                if(!routeItemSearch.isFacility() && !routeItemSearch.isStation()){
                    NotifiyCtrl.checkNetwork(this.getFragmentManager());
                    if(routeItemSearch.id != null){
                        selectRoute(routeItemSearch);
                    }
                }
                break;

            case LIST_MODE_FAVORITE:
                RouteCtrl.RouteItem routeItemFavorite = FavoriteCtrl.getActiveAdapter().getItem(index);
                if(!routeItemFavorite.isFacility() && !routeItemFavorite.isStation()){
                    NotifiyCtrl.checkNetwork(this.getFragmentManager());
                    if(routeItemFavorite.id != null){
                        selectRoute(routeItemFavorite);
                    }
                }
                break;

            case LIST_MODE_BUS_COMPANY:
                // The company is stored as selected before its routes are requested, and it stays
                // selected even when there is no network.
                CompanyCtrl.CompanyItem companyItem = CompanyCtrl.getAdapter().getItem(index);
                CompanyCtrl.setSelectedCompany(companyItem);
                if(NotifiyCtrl.checkNetwork(this.getFragmentManager())){
                    Network.getRouteInCompany(companyItem.companyId);
                }
                break;
        }
    }


    /**
     * Static, and acts only through a fragment that is currently added. It resets the bus data and
     * asks for ads for the route's company before requesting the route shapes.
     */
    private static void selectRoute(RouteCtrl.RouteItem routeItem){
        if (FragmentMap.INSTANCE!=null && FragmentMap.INSTANCE.isAdded()) {
            FragmentMap.INSTANCE.lastRoute = routeItem;
            BusCtrl.clear();//前のデータをクリア
            ST_AdNetwork.getAds(routeItem.id, routeItem.companyId, false);
            ArrayList<RouteCtrl.RouteItem> routes = RouteCtrl.getSearchDataGroup(routeItem);
            if (routes != null) {
                // Builds a comma-separated id list and then drops the trailing comma, e.g. ids 12
                // and 34 give "12,34,", then "12,34". An empty group sends an empty string.
                StringBuilder ids = new StringBuilder();
                for (RouteCtrl.RouteItem item : routes) {
                    ids.append(item.id).append(",");
                }
                int l = ids.length();
                if (l > 0) {
                    ids.delete(l - 1, l);
                }

                ST_Log.i("ROUTE : " + ids.toString());
                Network.getRouteFromIds(ids.toString());
            } else {
                ST_Log.i("ROUTE : " + routeItem.id);
                Network.getRouteFromIds(routeItem.id);
            }
        }
    }

    /**
     * Writes the height into the view's existing layout params: the full display height, or 40% of
     * it, e.g. 800 px on a 2000 px display.
     */
    private void setViewSize(View v, boolean isFull){
        if(isFull) {
            v.getLayoutParams().height = ST_Info.DISPLAY_HEIGHT;
        }else{
            v.getLayoutParams().height = (int)(ST_Info.DISPLAY_HEIGHT * DETAIL_HEIGHT_RATE);
        }
    }

    private void setViewSize(View v, int height){
        v.getLayoutParams().height = height;
    }

    /**
     * Layout for a panel without bus details: the title is vertically centred, the bus menu row
     * has its standard height, and every badge is INVISIBLE. INVISIBLE keeps its space, so the row
     * keeps its layout.
     */
    private void resetDetailWindowSize() {
        int itemSize = ST_ResManager.res.getDimensionPixelSize(R.dimen.map_bus_menu_height);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) detailTitle.getLayoutParams();
        lp.addRule(RelativeLayout.CENTER_VERTICAL,RelativeLayout.TRUE);
        detailTitle.setLayoutParams(lp);

        ViewGroup.LayoutParams lp2 = busMenuContainer.getLayoutParams();
        lp2.height = itemSize;
        busMenuContainer.setLayoutParams(lp2);

        nonStepBus.setVisibility(View.INVISIBLE);
        wheelChair.setVisibility(View.INVISIBLE);
        lowStepBus.setVisibility(View.INVISIBLE);
        kagodenBus.setVisibility(View.INVISIBLE);
    }

    /**
     * Makes room for badges or traffic text by removing the title's vertical centring and
     * shrinking the bus menu row by 40 px, e.g. 150 to 110. The height comes from the dimension
     * each time, so repeated calls give the same result.
     */
    private void resizeDetailWindowSize() {
        int itemSize = ST_ResManager.res.getDimensionPixelSize(R.dimen.map_bus_menu_height);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) detailTitle.getLayoutParams();
        lp.removeRule(RelativeLayout.CENTER_VERTICAL);
        detailTitle.setLayoutParams(lp);

        ViewGroup.LayoutParams lp2 = busMenuContainer.getLayoutParams();
        lp2.height = itemSize - 40;
        busMenuContainer.setLayoutParams(lp2);
    }
}
