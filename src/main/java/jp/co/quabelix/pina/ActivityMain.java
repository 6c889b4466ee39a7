/*
 * Hosts the map fragment in its own container, swaps web, EC and setting screens into a main
 * container above it, and adds a splash to an overlay on a fresh start. Controllers are set up in
 * onCreate, the activity registers itself as the network listener on each resume, and each
 * response code it handles is dispatched to the controller or fragment that parses it, with status
 * 0 taken as success. The back key first lets the shown screen step back, then returns to the map,
 * then closes the map's menu or detail, and finishes last. Permissions form a chain: the login
 * message dialog leads to the storage check, storage and location results lead to map setup and
 * icon help, and each handled result also asks for notification permission.
 */
package jp.co.quabelix.pina;

import android.Manifest;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import jp.co.quabelix.pina.network.Network;
import jp.co.quabelix.pina.network.ST_AdNetwork;
import jp.co.quabelix.pina.ui.FragmentEC;
import jp.co.quabelix.pina.ui.FragmentMap;
import jp.co.quabelix.pina.ui.FragmentSetting;
import jp.co.quabelix.pina.ui.FragmentSplash;
import jp.co.quabelix.pina.ui.FragmentWeb;
import jp.nortetro.acp_net.next.ST_OnNetworkResponseListener;
import jp.nortetro.alertlibrary.ST_FragmentDialog;
import jp.nortetro.assault_cording_package.ST_Log;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityMain extends AppCompatActivity implements ST_OnNetworkResponseListener,
        ActivityCompat.OnRequestPermissionsResultCallback, ST_FragmentDialog.ST_OnFragmentDialogListener{

    public static int DISPLAY_ORIENTATION = 1;
    /**
     * Back-stack name that showFragment pops inclusively when isMapBack is set, so the named entry
     * and every entry above it are dropped.
     */
    public static final String BACK_STACK_MAP = "map";

    /**
     * Dialog request id for the login message; clicking or cancelling that dialog both lead to
     * checkStoragePermission.
     */
    protected static int ST_DIALOG_ID_LOGIN_MSG = 10;

    /**
     * True from onResume until onPause; static so other classes can read it through isActiveApp()
     * without holding the activity.
     */
    private static boolean isActiveApp;
    /**
     * Holds the last URL-scheme URI as a string; it is written before the network check, so it is
     * kept even when no request is sent.
     */
    private static String lastUri;

    // Consumes every touch event
    public static final View.OnTouchListener baseTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            return true;
        }
    };

    public static boolean isActiveApp(){ return isActiveApp; }

    @Override
        protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before content is set, so this has to stay ahead of
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_main);

        // The map controller gets the saved state and the GPS flag before any fragment is added,
        // and the bus and network controllers are set up in the same pass.
        MapCtrl.init(this,savedInstanceState, ApplicationMain.isGpsEnabled());
        BusCtrl.init();
        Network.init();

        // A recreated activity gets its fragments back from the saved state, so the splash is
        // added on a fresh start only.
        if (savedInstanceState == null) {
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.replace(R.id.main_overlay_container, new FragmentSplash());
            transaction.commit();
        }
    }

    /**
     * An intent delivered to the running instance goes straight to RouteCtrl; unlike initAppData,
     * no notify or network check is made first.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        ST_Log.i("NEW INTENT");

        RouteCtrl.openFromIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Registering on every resume points network callbacks at the current instance, including
        // after a recreate.
        Network.setListener(this);

        BusCtrl.init();

        NotifiyCtrl.resetNotify();

        isActiveApp = true;
    }

    /**
     * Sends the login request, then looks at the launching intent. Only VIEW intents that
     * checkNotifyIntent rejects go further: with no data URI the intent goes to RouteCtrl, and
     * with one the query parameters become a data request, each step only when checkNetwork
     * passes.
     */
    protected void initAppData(){
        //ログインリクエスト
        Network.login();

        //URLスキーマ対応
        Intent intent = getIntent();
        if(intent != null){
            if(!NotifiyCtrl.checkNotifyIntent(intent) && Intent.ACTION_VIEW.equals(intent.getAction())){
                Uri uri = intent.getData();
                if(uri == null){
                    if(NotifiyCtrl.checkNetwork(getFragmentManager())) {
                        RouteCtrl.openFromIntent(intent);
                    }
                }else{ //{scheme}://{host}?app={app}&company={company}&route={route}&type={type}
                    ST_Log.i("URLSCHEME >> " + uri.toString());

                    lastUri = uri.toString();

                    // Uri.getQueryParameter returns null for an absent key, so a URI such as
                    // ?app=a&company=12 sends route, route_name and type as null.
                    if(uri != null && NotifiyCtrl.checkNetwork(getFragmentManager())) {
                        String app = uri.getQueryParameter("app");
                        String company = uri.getQueryParameter("company");   //社コード
                        String route = uri.getQueryParameter("route");   //路線コード
                        String route_name = uri.getQueryParameter("route_name");   //路線名
                        String type = uri.getQueryParameter("type");        //路線 or 駅
                        ST_Log.i("URI >>" + uri + "\n  APP:" + app +
                                "\n  company:" + company +
                                "\n  route:" + route +
                                "\n  type:" + type);

                        Network.getTransformFriendryAppData(app, company, route, route_name, type);
                    }

                }
            }
        }
    }

    /**
     * Clears the active flag before anything else, pauses the map ahead of super.onPause, and
     * saves favorites so they are written each time the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        isActiveApp = false;

        MapCtrl.onPause();

        super.onPause();

        FavoriteCtrl.saveData();

    }

    /**
     * Returns true whenever the back key is consumed here. A shown main-container fragment other
     * than EC, web or setting falls through to super. With no shown screen, the map's menu is
     * closed first, then its detail, and only when both report closed does the activity finish.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {

        if(keyCode == KeyEvent.KEYCODE_BACK){
            FragmentManager fragmentManager = getFragmentManager();
            Fragment fragment = fragmentManager.findFragmentById(R.id.main_container);
            // A screen that showMap removed is still found through its back-stack entry, so only
            // one that is added counts as shown.
            if(fragment != null && fragment.isAdded()){
                // With at most one back-stack entry left, leaving this screen returns to the map,
                // so auto paging is restarted first.
                if(fragmentManager.getBackStackEntryCount() <= 1)
                    FragmentMap.startAutoPaging();

                if(fragment instanceof FragmentEC) {
                    if(((FragmentEC)fragment).doBackUrl()) return true;
                    else{
                        showMap();

                        return true;
                    }


                } else if(fragment instanceof FragmentWeb) {
                    if(((FragmentWeb)fragment).doBackUrl()) return true;
                    else{
                        showMap();

                        return true;
                    }
                }else if(fragment instanceof FragmentSetting){
                    showMap();

                    return true;
                }
            }else{
                Fragment mapFragment = fragmentManager.findFragmentById(R.id.main_map_container);
                if(mapFragment instanceof FragmentMap){
                    FragmentMap fragmentMap = (FragmentMap) mapFragment;
                    // A false result means something was open and has just been closed, so that
                    // press goes no further.
                    if(!fragmentMap.isClosedMenu(true)) return true;
                    if(!fragmentMap.closedDetail()) return true;

                    ST_Log.i("FINISH");
                    finish();
                }
            }
        }

        return super.onKeyUp(keyCode, event);
    }

    /**
     * A null fragment means "go back to the map". When the map is present the transaction is
     * always put on the back stack, even with isBackStack false, so popping it removes the new
     * screen and restores the map.
     */
    public void showFragment(Fragment fragment, boolean isMapBack, boolean isBackStack){
        if(fragment == null){
            showMap();
        }else {
            if(isMapBack) {
                getFragmentManager().popBackStack(BACK_STACK_MAP, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }

            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            if(isBackStack)
                transaction.addToBackStack(null);

            Fragment fragmentMap = getFragmentManager().findFragmentById(R.id.main_map_container);
            if(fragmentMap != null) {
                transaction.addToBackStack(null);
                transaction.remove(fragmentMap);
            }

            transaction.replace(R.id.main_container, fragment);
            transaction.commit();
        }
    }

    /**
     * Removes the main-container fragment and re-adds the map, reusing the existing FragmentMap
     * instance when there is one and adding it only if it is not already attached. The change is
     * not put on the back stack.
     */
    private  void showMap(){

        FragmentTransaction transaction = getFragmentManager().beginTransaction();

        Fragment fragment = getFragmentManager().findFragmentById(R.id.main_container);
        if(fragment != null){

            if(fragment instanceof FragmentWeb){
                FragmentMap.startAutoPaging();
            }

            transaction.remove(fragment);
        }
        if(FragmentMap.getInstance() == null){
            transaction.add(R.id.main_map_container, new FragmentMap());
        }else{
            if(!FragmentMap.getInstance().isAdded())
                transaction.add(R.id.main_map_container, FragmentMap.getInstance());
        }

        // commit throws IllegalStateException once the activity state has been saved; the
        // exception is only printed, and that switch to the map does not happen.
        try {
            transaction.commit();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * Download and upload progress callbacks are part of the listener interface; this activity
     * does nothing with them.
     */
    @Override
    public void onGetDownloadFileDetail(long requestCode, String path, long total, Header responseHeader) {

    }

    @Override
    public void onUpdateDownloadState(long requestCode, String path, long progressCount, long totalCount) {

    }

    @Override
    public void onUpdateUploadState(long requestCode, String path, long progressCount, long totalCount) {

    }

    /**
     * Dispatches main-thread responses by request code. For the search and route codes, a nonzero
     * status or a body that checkJSError flags leads to the generic "no data" dialog. The facility
     * codes only log failures, and station and company-route data are passed on whenever the
     * status is 0.
     */
    @Override
    public void onGetResponse(long requestCode, int statusCode, String resText) {
        ST_Log.i("NETWORK IN HANDLE MAIN THREAD >> " + requestCode);
        if(requestCode == Network.SEARCH_ROUTE_BY_KEYWORD) {
            if (statusCode != 0 || !checkJSError(resText)) {
                ST_Log.w("路線検索結果受信エラー >> " + resText);

                ST_FragmentDialog.showMsg(getFragmentManager(), -1, -1, R.string.dialog_msg_not_get_data, true, null);
            } else {
                // The same response text is parsed twice, once under each key, so route hits and
                // station hits both get filled.
                RouteCtrl.setSearchResultListData(resText, "from_route");
                RouteCtrl.setSearchResultListData(resText, "from_station");
            }

        }else if(requestCode == Network.SEARCH_ROUTE_BY_LOCATION) {
            // Closes the open dialog before the result is handled, on both the success and the
            // error path.
            ST_FragmentDialog.close();

            if (statusCode != 0 || !checkJSError(resText)) {
                ST_Log.w("路線検索結果受信エラー >> " + resText);

                ST_FragmentDialog.showMsg(getFragmentManager(), -1, -1, R.string.dialog_msg_not_get_data, true, null);
            } else {
                // A true result makes the code show a notice that the results include routes from
                // bus companies other than those chosen in settings.
                if(RouteCtrl.setSearchResultListData(resText, "from_station")){
                    ST_FragmentDialog.showMsg(
                            getFragmentManager(),
                            -1,
                            "今回の検索結果は設定で指定したバス会社以外の路線も含まれます。",
                            true,
                            null
                    );
                }

            }

        }else if(requestCode == Network.GET_ROUTES) {
            ST_FragmentDialog.close();

            if(statusCode == 0 && checkJSError(resText)){
                RouteCtrl.setRouteData(resText);
            }else{
                ST_Log.w("路線検索結果受信エラー >> " + resText);

                ST_FragmentDialog.showMsg(getFragmentManager(), -1, -1, R.string.dialog_msg_not_get_data, true, null);
            }

        }else if(requestCode == Network.GET_FACILITY){
            if(statusCode != 0){
                ST_Log.w("Failed to get AdImage >> " + statusCode + "/" + resText);
            }

        }else if(requestCode == Network.GET_FACILITY_IMAGE){
            if(statusCode != 0){
                ST_Log.w("Failed to get AdImage >> " + statusCode + "/" + resText);
            }
        }else if(requestCode == Network.GET_STATION){
            if(statusCode == 0){
                RouteCtrl.setStationData(resText);
            }else{
                ST_Log.w("Failed to get StationData >> " + statusCode + "/" + resText);
            }
        }else if(requestCode == Network.GET_ROUTES_IN_COMPANY){
            if(statusCode == 0){
                ST_Log.i("Successful to get routes in company >> " + statusCode + "/" + resText);
                RouteCtrl.setSearchResultListDataForParse(resText, "from_route");
                RouteCtrl.setSearchResultListDataForParse(resText, "from_station");

            }else{
                ST_Log.w("Failed to get routes in company >> " + statusCode + "/" + resText);
            }

        }
    }

    /**
     * Returns false only for a JSON object that has errorCode, after showing its msg (empty when
     * msg is absent). Text that does not parse counts as no error:
     * "{\"errorCode\":1,\"msg\":\"x\"}" shows "x" and gives false, while "abc" gives true.
     */
    private boolean checkJSError(String resText){
        try{
            JSONObject jo = new JSONObject(resText);
            if(jo.has("errorCode")){

                String message =jo.optString("msg");
                ST_FragmentDialog.showMsg(getFragmentManager(), -1, null, message, true, null);

                return false;

            }else{
                return true;
            }

        } catch (JSONException e){

        }

        return true;
    }

    /**
     * Handles the responses delivered through the background callback: bus locations, login, ads,
     * view and access updates, and the company list. Ad data is passed only while a FragmentMap
     * instance exists and is otherwise dropped.
     */
    @Override
    public void onGetResponseInBackgroundThread(long requestCode, int statusCode, String resText) {
        ST_Log.d(requestCode + " / " + statusCode);
        ST_Log.d(resText);
        if(requestCode == Network.GET_BUS_LOCATION) {
            if (statusCode == 0) {
                BusCtrl.setData(resText);
            }
        } else if(requestCode == Network.SENA_USER_LOGIN){
            if(statusCode == 0) {
                ApplicationMain.setLoginData(this, resText);
            }else{
                ST_FragmentDialog.showMsg(getFragmentManager(), -1, -1, R.string.dialog_msg_not_get_data, true, null);
            }
        }else if(requestCode == ST_AdNetwork.GET_ADS){
            ST_Log.i("広告取得");
            if(statusCode == 0) {
                if(FragmentMap.getInstance() != null)
                    FragmentMap.getInstance().setAdData(resText);
            }else{
                ST_Log.w(resText);

            }
        }else if(requestCode == ST_AdNetwork.GET_AD_IMAGE){
            if(statusCode == 0) {
                if(FragmentMap.getInstance() != null)
                    FragmentMap.getInstance().setAdImageData(resText);
            }else{
                ST_Log.w("Failed to get AdImage >> " + statusCode + "/" + resText);
            }
        }else if(requestCode == ST_AdNetwork.UPDATE_VIEW){
            if(statusCode == 0) {
                ST_Log.i("Successful to update view >> " + statusCode + "/" + resText);

            }else{
                ST_Log.w("Failed to update view >> " + statusCode + "/" + resText);
            }
        }else if(requestCode == ST_AdNetwork.UPDATE_ACCESS){
            if(statusCode == 0) {
                ST_Log.i("Successful to update access >> " + statusCode + "/" + resText);

            }else{
                ST_Log.w("Failed to update access >> " + statusCode + "/" + resText);
            }
        }else if(requestCode == Network.GET_COMPANY) {
            if (statusCode == 0) {
                ST_Log.i("Successful to get company >> " + statusCode + "/" + resText);

                CompanyCtrl.setCompanyListData(resText);
            } else {
                ST_Log.w("Failed to get company >> " + statusCode + "/" + resText);

            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        ST_Log.i("REQUEST PERMISSION RESULT");

        // The location, storage and notification codes are the ones this activity uses. Each of
        // these results also triggers the POST_NOTIFICATIONS request.
        if(requestCode == ST_Permission.REQUEST_CODE_PERMISSION_LOCATION
                || requestCode == ST_Permission.REQUEST_CODE_PERMISSION_STORAGE
                || requestCode == ST_Permission.REQUEST_CODE_PERMISSION_NOTIFYCATION){
            askNotificationPermission();

            // Each answer is acted on once per result, not once per permission in it: location
            // asks for fine and coarse together, storage for read and write.
            boolean locationGranted = false;
            boolean storageGranted = false;
            boolean notificationGranted = false;
            int count = 0;
            for (String permission : permissions) {
                // grantResults is read with the same index as permissions; a permission that
                // MapCtrl recognises is not passed on to ST_Permission.
                if(MapCtrl.updateCheckPermission(this, permission,grantResults[count])) {
                    locationGranted = true;
                }else{
                    int res = ST_Permission.updateCheckPermission(this, permission, grantResults[count]);
                    if(res == ST_Permission.REQUEST_CODE_PERMISSION_STORAGE){
                        storageGranted = true;
                    }else if(res == ST_Permission.REQUEST_CODE_PERMISSION_NOTIFYCATION){
                        notificationGranted = true;
                    }
                }

                count++;
            }

            // The map controller is set up again and the agreement check runs, now that location
            // is allowed.
            if(locationGranted){
                FragmentMap fragment = FragmentMap.getInstance();
                if(fragment != null) fragment.initMapCtrl();
                NotifiyCtrl.checkAcceptedAgreement(this);
            }
            if(storageGranted){
                HelpCtrl.checkIconHelp(this);
            }
            if(notificationGranted){
                FragmentMap.getInstance().openNotifyStation(getFragmentManager());
            }
        }
    }

    /**
     * Both buttons of these dialogs take the same path, so cancelling still leads to the system
     * request. The ids of the "denied" dialogs match no branch, so neither callback acts on them.
     */
    @Override
    public void onDialogClicked(int requestCode) {
        if(requestCode == ST_DIALOG_ID_LOGIN_MSG){
            checkStoragePermission();
        }else if(requestCode == R.string.dialog_msg_permission_storage_description) {
            // ST_Permission.checkPermission wants read and write, so both are asked.
            ActivityCompat.requestPermissions(
                    this,
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    ST_Permission.REQUEST_CODE_PERMISSION_STORAGE
            );
        }else if(requestCode == R.string.dialog_msg_permission_notification_description) {
            ActivityCompat.requestPermissions(
                    this,
                    new String[]{Manifest.permission.POST_NOTIFICATIONS},
                    ST_Permission.REQUEST_CODE_PERMISSION_NOTIFYCATION
            );
        }
    }

    @Override
    public void onDialogCanceled(int requestCode) {
        if(requestCode == ST_DIALOG_ID_LOGIN_MSG){
            checkStoragePermission();
        }else if(requestCode == R.string.dialog_msg_permission_storage_description){
            ActivityCompat.requestPermissions(
                    this,
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    ST_Permission.REQUEST_CODE_PERMISSION_STORAGE
            );
        }else if(requestCode == R.string.dialog_msg_permission_notification_description) {
            ActivityCompat.requestPermissions(
                    this,
                    new String[]{Manifest.permission.POST_NOTIFICATIONS},
                    ST_Permission.REQUEST_CODE_PERMISSION_NOTIFYCATION
            );
        }
    }

    /**
     * When storage permission is held, it goes straight to icon help. Otherwise it shows either the
     * "denied" dialog or the rationale dialog; the dialog's request id is the same string resource
     * as its message, which is how onDialogClicked and onDialogCanceled recognise it.
     */
    protected void checkStoragePermission(){
        boolean isChecked = ST_Permission.checkPermission(this, false, ST_Permission.REQUEST_CODE_PERMISSION_STORAGE);
        if(isChecked){
            HelpCtrl.checkIconHelp(this);
        }else{
            if(ST_Permission.isNeverAskAgainPermissionStorage()){
                ST_FragmentDialog.showMsg(getFragmentManager(),
                        R.string.dialog_msg_permission_storage_denied_description, -1,
                        R.string.dialog_msg_permission_storage_denied_description, false, this);
            }else{
                ST_FragmentDialog.showMsg(getFragmentManager(),
                        R.string.dialog_msg_permission_storage_description, -1,
                        R.string.dialog_msg_permission_storage_description, false, this);
            }
        }
    }

    /**
     * Returns true only when notification permission is already granted. Otherwise it shows a
     * dialog and returns false, and the outcome later arrives through onDialogClicked or
     * onDialogCanceled.
     */
    public boolean checkNotificationPermission(){
        boolean isChecked = ST_Permission.checkPermission(this, false, ST_Permission.REQUEST_CODE_PERMISSION_NOTIFYCATION);
        if(isChecked){
            return true;
        }else{
            if(ST_Permission.isNeverAskAgainPermissionNotification()){
                ST_FragmentDialog.showMsg(getFragmentManager(),
                        R.string.dialog_msg_permission_notification_denied_description, -1,
                        R.string.dialog_msg_permission_notification_denied_description, false, this);
            }else{
                ST_FragmentDialog.showMsg(getFragmentManager(),
                        R.string.dialog_msg_permission_notification_description, -1,
                        R.string.dialog_msg_permission_notification_description, false, this);
            }
            return false;
        }
    }

    // The result of the notification permission request is not used
    private final ActivityResultLauncher<String> requestPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
    });

    /**
     * Called for each handled permission result. It requests POST_NOTIFICATIONS only on API 33 and
     * later, where it is a runtime permission, and only when it is neither granted nor due a
     * rationale. The answer comes back to the launcher, whose result is ignored, not to
     * onRequestPermissionsResult. The launcher is registered as a field so that it exists before
     * the activity starts, as registerForActivityResult requires.
     */
    private void askNotificationPermission() {
      // This is only necessary for API level >= 33 (TIRAMISU)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // When a rationale is due, nothing is requested here; checkNotificationPermission
            // shows the rationale dialog and makes its own request.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) ==
                  PackageManager.PERMISSION_GRANTED)
            {
                    // Already granted
            } else if (shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) {
                // No request while a rationale should be shown
            } else {
                // Directly ask for the permission
                requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
            }
        }
    }

}
