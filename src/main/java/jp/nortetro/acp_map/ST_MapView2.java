/*
 * Wraps a Google Maps MapView so callers can configure the map and move its camera before the map
 * has finished loading. Each public map operation either acts on the GoogleMap at once or, while
 * isInitialized is false, queues a Runnable in mapExecuter that calls the same method again once
 * the ready callback has set up the map. Static flags shared by every instance record whether Play
 * services started (isBootEnabled) and whether location permission was granted
 * (isGrantedPermission), so mapInit or checkBootEnabled and checkPermission should run first.
 * After the map is ready, fused location results move a private my-location marker, and map events
 * are forwarded to the listeners the caller sets. onLocationChanged stores the latest coordinates
 * in shared preferences, which getCacheLocation and getLastKnownLocation read back when no
 * provider has a fix.
 */
package jp.nortetro.acp_map;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.LocationSource;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;

import jp.co.quabelix.pina.R;
import jp.nortetro.assault_cording_package.ST_Log;
import jp.nortetro.assault_cording_package.ST_ResManager;

/**
 * One instance serves as the Play services connection callback, every map listener, the platform
 * LocationListener and the map's LocationSource, so init can register this for all of them. The
 * connection callbacks and the LocationSource methods have empty bodies.
 */
public class ST_MapView2 extends MapView
        implements
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
        GoogleMap.OnMapClickListener,
        GoogleMap.OnMapLongClickListener,
        GoogleMap.OnMapLoadedCallback,
        GoogleMap.OnCameraChangeListener,
        GoogleMap.OnInfoWindowClickListener,
        GoogleMap.OnMarkerClickListener,
        GoogleMap.OnMarkerDragListener,
        LocationListener, LocationSource {

    // 最大ズーム値制限がデフォルト時の値
    public static final int MAXIMUM_ZOOM_DEFAULT  = -1;

    // 位置情報許可リクエスト用コード
    public final static int REQUEST_CODE_PERMISSION_LOCATION = 90001;   // 許可リクエストコード

    /**
     * Preferences file holding the last position written by onLocationChanged. Latitude and
     * longitude are stored as strings made with Double.toString and parsed back with
     * Double.parseDouble in getCacheLocation.
     */
    private static final String PREFS_NAME = "st_map_setting";
    private static final String PREFS_KEY_LAT = "lat";
    private static final String PREFS_KEY_LON = "lon";

    // 位置情報が許可済みかどうか
    private static boolean isGrantedPermission = false;                 // 位置情報使用許可済みかどうか

    /**
     * This flag is static, so it is shared by all instances. It is set to true only when mapInit
     * finds the Play services package and gets a SUCCESS status. It gates createBitmapDescriptor,
     * both setLocationUpdates variants and removeLocationUpdates.
     */
    private static boolean isBootEnabled = false;       // ブート可否

    /**
     * Null until onMapReady assigns it. Methods that touch it check isInitialized first.
     */
    private GoogleMap map;
    /**
     * Assigned twice in onMapReady. The second request, using 1000 ms intervals, is the one passed
     * to the fused location client.
     */
    private LocationRequest locationRequest;
    /**
     * Built and connected in onMapReady, and disconnected in onPauseCustom if it is still
     * connected.
     */
    private GoogleApiClient client;
    /**
     * Set only by the Bundle constructor, and null for the others. onResumeCustom passes it to
     * MapView.onCreate.
     */
    private Bundle savedInstanceState;

    /**
     * Upper zoom bound that onCameraChange enforces. While it equals MAXIMUM_ZOOM_DEFAULT, no
     * upper bound applies.
     */
    private float maximumZoom = MAXIMUM_ZOOM_DEFAULT;
    private ST_MapListener listener = null;
    private ST_MapLocationListener locationListener = null;
    /**
     * Static fallback zoom that loadInstanceState uses when the bundle has no "map_zoom" entry. It
     * is changed through setInitializeZoomRate.
     */
    public static float initZoom = 7f;

    /**
     * Becomes true only at the end of map setup in onMapReady. onPauseCustom clears it so the next
     * init call requests the map again.
     */
    private boolean isInitialized = false;
    /**
     * This is set while this view waits for its ready callback, so that a second init() call does
     * not request another one.
     */
    private boolean isInitializing = false;
    /**
     * Static and created lazily by the first init call, so it binds to the looper of the thread
     * that made that call.
     */
    private static Handler handler;

    /**
     * Deferred calls, each of which re-invokes the public method that queued it with the captured
     * arguments. onMapReady runs them in the order they were added and then empties the list.
     */
    private ArrayList<Runnable> mapExecuter = new ArrayList<>();

    @Deprecated
    public ST_MapView2(Context context){
        super(context);
        // Every constructor starts init at once, so commands issued right after construction are
        // queued until the map is ready.
        init();
    }

    public ST_MapView2(Context context, Bundle savedInstanceState){
        super(context);
        // The bundle is stored before init runs so that onResumeCustom can later pass it to
        // onCreate.
        this.savedInstanceState = savedInstanceState;
        init();
    }

    public ST_MapView2(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ST_MapView2(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }


    public GoogleMap getMap(){
        // Returns null until the ready callback has run.
        return map;
    }

    public static void setInitializeZoomRate(float rate){
        // Static, so the value applies to every instance and is read later by loadInstanceState.
        ST_MapView2.initZoom = rate;
    }

    public static void mapInit(final Activity activity, boolean isAlertEnabled) {
        try {
            // getPackageInfo throws NameNotFoundException when the Play services package is not
            // installed, and that exception is handled the same way as an unavailable status.
            activity.getApplicationContext().getPackageManager().getPackageInfo("com.google.android.gms", PackageManager.GET_ACTIVITIES);
            int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity.getApplicationContext());
            // Any result other than SUCCESS, such as one requiring an update, leaves the flag
            // false and shows the install alert if alerts are enabled.
            if (status == ConnectionResult.SUCCESS) {
                // Done before any BitmapDescriptorFactory call, since createBitmapDescriptor only
                // reaches the factory after this branch has set isBootEnabled.
                MapsInitializer.initialize(activity.getApplicationContext());
                System.gc();
                isBootEnabled = true;
            } else {
                if (isAlertEnabled) {
                    showAlert(activity, null);
                }
                isBootEnabled = false;
            }
        } catch (PackageManager.NameNotFoundException e) {
            if(isAlertEnabled){
                showAlert(activity, null);
            }
            isBootEnabled = false;
        } catch (Exception e) {
            if(isAlertEnabled){
                showAlert(activity, null);
            }
            isBootEnabled = false;
        }
    }

    public static boolean checkBootEnabled(Activity activity, boolean isInit, boolean isAlertEnabled){
        // Once the flag is true, this method returns it with no further work. A null activity also
        // returns the current flag, with no init and no alert.
        if(isBootEnabled==false && activity != null) {
            if(isInit){
                // With isInit true, the full check runs again and can flip the flag to true. With
                // isInit false, the method only optionally alerts and returns false.
                mapInit(activity, isAlertEnabled);
            } else {
                if(isAlertEnabled==true){
                    showAlert(activity, null);
                }
            }

        }
        return isBootEnabled;
    }

    public void onResumeCustom(){
        // The order matters: the MapView lifecycle is restored through onCreate and onResume
        // before init asks for the map again. init returns early while a ready callback is pending
        // or the map is still initialized.
        onCreate(savedInstanceState);
        super.onResume();
        init();

    }

    // ポーズ処理
    public void onPauseCustom() {
        super.onPause();
        // The client is null if the map never became ready, so both checks are needed before
        // disconnecting.
        if (client != null  && client.isConnected()) {
            client.disconnect();
        }

        // locationClient is created only in onMapReady, so it is null when pausing before the map
        // was ready.
        if (locationClient != null) {
            locationClient.removeLocationUpdates(locationCallback);
        }

        // The marker is taken off the map, and the flag is reset so the first location result
        // after resuming adds the marker again.
        myLocationMarker.removeFromMap();
        isAddMyLocationMarker = false;

        // Clearing this flag lets the init call in onResumeCustom rebuild the client, listeners
        // and location updates.
        isInitialized = false;
    }

    /**
     * Static so that only one install alert is shown at a time across activities. Both button
     * handlers reset it to null.
     */
    private static AlertDialog dialog;
    private static void showAlert(final Activity activity, Bitmap img) {
        // Any bitmap passed in is recycled before the alert is built. Every caller in this class
        // passes null.
        if (img != null) {
            img.recycle();
            System.gc();
        }

        // A second call while the dialog is open does nothing, so repeated failed checks do not
        // stack dialogs.
        if(dialog!=null && dialog.isShowing()){
            return;
        }

        AlertDialog.Builder alert = new AlertDialog.Builder(activity);
        alert.setTitle("");
        alert.setMessage(R.string.st_map_error_msg);
        alert.setPositiveButton(R.string.st_map_install, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dlg, int which) {
                Uri uri = Uri.parse("market://details?id=com.google.android.gms");
                Intent market = new Intent(Intent.ACTION_VIEW, uri);
                activity.startActivity(market);

                // The activity finishes 100 ms later, through a Handler on the thread that handles
                // the click, after the store activity has been started.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        activity.finish();
                    }
                }, 100);

                dialog = null;
            }
        });

        // Closing also finishes the activity, so either choice ends the current screen.
        alert.setNegativeButton(R.string.st_map_close, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dlg, int which) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        activity.finish();
                    }
                }, 100);

                dialog = null;
            }
        });

        // With cancelling disabled, back or an outside tap cannot dismiss the alert, and one of
        // the two buttons must be pressed.
        alert.setCancelable(false);

        dialog = alert.show();

    }

    // 初期化
    public void init() {
        Log.i("ST-Log", "MAP INIT");
        // Returns early if the map is ready or if a ready callback is still pending.
        // isInitializing is set before getMapAsync, so a second call cannot request a second
        // callback.
        if (isInitialized) {
            Log.i("ST-Log", "MAP AUREADY INITIALIZED");
            return;
        } else if(isInitializing){
            Log.i("ST-Log", "MAP AUREADY INITIALIZING");
            return;
        }

        if(handler==null){
            handler = new Handler();
        }

        isInitializing = true;

        Log.i("ST-Log", "MAP START INITIALIZE");

        // The Maps SDK delivers onMapReady on the main thread. Everything from map assignment to
        // starting location updates happens inside this callback.
        getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(final GoogleMap googleMap) {
                // [マップ設定] ===========================================================================================================================================================


                if (googleMap == null) {
                    // With a null map, the callback returns without changing any field.
                    Log.i("ST-Log", "MAP IS NULL");
                    return;
                } else if(isInitialized){
                    Log.i("ST-Log", "MAP AUREADY INITIALIZED");
                    return;
                } else if(Looper.myLooper().equals(Looper.getMainLooper())) {
                    Log.i("ST-Log", "MAIN LOOPER");
                }

                Log.i("ST-Log", "MAP READY");

                // Initializes
                map = googleMap;
                MapsInitializer.initialize(getContext().getApplicationContext());
                // First request, with a 5000 ms interval and a 1000 ms fastest interval. It is
                // replaced further down before updates are requested.
                locationRequest = LocationRequest.create()
                        .setInterval(5000)
                        .setFastestInterval(1000)
                        .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                ;

                // クライアント生成
                client = new GoogleApiClient.Builder(ST_ResManager.context)
                          .addApi(LocationServices.API)
                          .addConnectionCallbacks(ST_MapView2.this)
                          .addOnConnectionFailedListener(ST_MapView2.this)
                          .build();

                client.connect();



                // ベーシック設定
                googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

                // * 座標系コントロール
                googleMap.setOnMapClickListener(ST_MapView2.this);
                googleMap.setOnMapLongClickListener(ST_MapView2.this);
                googleMap.setOnMapLoadedCallback(ST_MapView2.this);
                googleMap.setOnCameraChangeListener(ST_MapView2.this);
                googleMap.setOnInfoWindowClickListener(ST_MapView2.this);
                googleMap.setOnMarkerClickListener(ST_MapView2.this);
                googleMap.setOnMarkerDragListener(ST_MapView2.this);
                // The map hands its change listener to activate, which has an empty body, so that
                // listener is not kept.
                googleMap.setLocationSource(ST_MapView2.this);

                 UiSettings settings = googleMap.getUiSettings();
                 settings.setZoomControlsEnabled(false);     // ズームコントロールUIを表示するか
                 settings.setZoomGesturesEnabled(true);      // ズームコントロールか
                 settings.setTiltGesturesEnabled(true);      // チルトコントロールか
                 settings.setScrollGesturesEnabled(true);    // スクロール操作
                 settings.setRotateGesturesEnabled(true);    // 画面回転
                 settings.setCompassEnabled(false);           // コンパスを表示するか
                 settings.setMapToolbarEnabled(false);   // Google Map Appを表示するか

                // Both flags change before the queue is drained, so the queued re-calls act
                // directly on the map. Without this, each re-call would queue itself again into
                // the list being iterated.
                isInitialized = true;
                isInitializing = false;

                // 残処理の実行
                for(Runnable executer : mapExecuter){
                    executer.run();
                }

                // Clearing the list prevents the deferred calls from running again after a pause
                // and resume.
                mapExecuter.clear();

                // The request actually used: 1000 ms interval and 1000 ms fastest interval, at
                // high accuracy.
                locationRequest = new LocationRequest();
                locationRequest.setInterval(1000);
                locationRequest.setFastestInterval(1000);
                locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

                // 自分の位置にマーカーを設定するオプション
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = false;
                // A sample size of 4 decodes at a quarter of the width and height, so a 192x192
                // drawable becomes 48x48, which is 1/16 of the pixels.
                options.inSampleSize = 4;
                Bitmap bmp = BitmapFactory.decodeResource(ST_ResManager.res, R.drawable.ic_my_location_marker, options);
                // Returns null when isBootEnabled is false, and in that case setIcon receives
                // null.
                BitmapDescriptor icon = ST_MapView2.createBitmapDescriptor(bmp);
                bmp.recycle();
                // Anchor (0.5, 0.5) puts the centre of the icon on the reported position instead
                // of the bottom-centre.
                myLocationMarker.setIcon(icon, 0.5f, 0.5f);

                // 現在地取得用のクライアント生成
                locationClient = LocationServices.getFusedLocationProviderClient(ST_ResManager.context);

                // Results arrive on the looper of the thread running this callback.
                // locationCallback then moves and, the first time, adds the my-location marker.
                locationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.myLooper());

            }
        });
    }

    /**
     * Reports whether this view is ready. It becomes false again after onPauseCustom.
     */
    public boolean isInitialized(){
        return isInitialized;
    }

    /**
     * 画像から BitmapDescriptor を生成
     * @param bitmap BitmapDescriptor化したい画像の Bitmap
     * @return render_icon 用に変換された BitmapDesctiptor
     */
    public static BitmapDescriptor createBitmapDescriptor(Bitmap bitmap) {
        // Returns null rather than throwing when Play services did not start, so callers must
        // accept a null icon.
        return (isBootEnabled) ? BitmapDescriptorFactory.fromBitmap(bitmap) : null;
    }

    /**
     * 画像から BitmapDescriptor を生成
     * @param id BitmapDescriptor化したい画像の ResID
     * @return render_icon 用に変換された BitmapDesctiptor
     */
    public static BitmapDescriptor createBitmapDescriptor(int id) {
        // Same null rule as the Bitmap overload, with the image resolved from a resource ID.
        return (isBootEnabled) ? BitmapDescriptorFactory.fromResource(id) : null;
    }

    public static BitmapDescriptor createBitmapDescriptor(Resources res, int id, int tintColor) {
        // Returns null when Play services did not start, without decoding the resource.
        if (isBootEnabled){
            // The tint is applied to the drawable, which is drawn into a new bitmap for the
            // descriptor, since the tint shows only when drawing. The source bitmap is then recycled.
            final Bitmap bitmap = BitmapFactory.decodeResource(res, id);
            final BitmapDrawable drawable = new BitmapDrawable(res, bitmap);
            drawable.setTint(tintColor);
            // SRC_IN keeps the source alpha and replaces every colour with tintColor, so a shaped
            // icon becomes a solid silhouette in that colour.
            drawable.setTintMode( PorterDuff.Mode.SRC_IN );
            // The target bitmap matches the source size, for example 64x64 in and 64x64 out, and
            // uses ARGB_8888 to keep transparency.
            final Bitmap tinted = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
            drawable.setBounds(0, 0, tinted.getWidth(), tinted.getHeight());
            drawable.draw(new Canvas(tinted));
            final BitmapDescriptor bitmapDescriptor = BitmapDescriptorFactory.fromBitmap(tinted);
            bitmap.recycle();
            return bitmapDescriptor;
        } else {
            return null;
        }
    }

    // スタンダードマップとしての動作を行えるようにするためのリスナーの設定
    public void setOnStMapListener(ST_MapListener listener){
        // Passing null stops map event forwarding, and each callback checks for null.
        this.listener = listener;
    }

    // スタンダードマップとしての現在地情報例外処理を実装するリスナー設定
    public void setOnStMapLocationListener(ST_MapLocationListener listener){
        // Receives location and provider events from the platform LocationListener callbacks.
        // Passing null turns those events off.
        this.locationListener = listener;
    }

    /**
     * Calls made before the map is ready are replayed in order after it is ready, so if this is
     * called several times early, the last value wins.
     */
    public void setBuildingsEnabled(final boolean enabled) {
        if (isInitialized) {
            map.setBuildingsEnabled(enabled);
        } else {
            Log.i("ST-Log", "PRESERVE SET BUILDINGS ENABLED");
            mapExecuter.add(new Runnable() {
                @Override
                public void run() {
                    Log.i("ST-Log", "SET BUILDINGS ENABLED");
                    setBuildingsEnabled(enabled);
                }
            });
        }
    }

    /**
     * Follows the same pattern: applied at once when the map is ready, otherwise queued and
     * replayed.
     */
    public void setIndoorEnabled(final boolean enabled){
        if (isInitialized) {
            map.setIndoorEnabled(enabled);
        } else {
            Log.i("ST-Log", "PRESERVE SET INDOOR ENABLED");
            mapExecuter.add(new Runnable() {
                @Override
                public void run() {
                    Log.i("ST-Log", "SET INDOOR ENABLED");
                    setIndoorEnabled(enabled);
                }
            });
        }
    }

    /**
     * Changes the rotate gesture set to true in onMapReady, either at once or after the map
     * becomes ready.
     */
    public void setRotateGesturesEnabled(final boolean enabled){
        if (isInitialized) {
            map.getUiSettings().setRotateGesturesEnabled(enabled);
        } else {
            Log.i("ST-Log", "PRESERVE SET ROTATE GESTURE ENABLED");
            mapExecuter.add(new Runnable() {
                @Override
                public void run() {
                    Log.i("ST-Log", "SET ROTATE GESTURE ENABLED");
                    setRotateGesturesEnabled(enabled);
                }
            });
        }
    }

    /**
     * 位置情報取得許可周りの対応
     */
    public static boolean checkPermission(Activity activity, boolean isRequest) {
        // 位置情報が制限されている場合

        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Fine location is checked first. When it is missing, only fine location is requested
            // and coarse is not checked. The static flag changes only here, so after the user
            // grants permission, this method must be called again.
            isGrantedPermission = false;
            if (isRequest) {
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_CODE_PERMISSION_LOCATION);
            }
            return false;
        }

        // Reached only when fine location is granted. Both permissions must be granted for the
        // flag to become true.
        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            isGrantedPermission = false;
            if (isRequest) {
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_CODE_PERMISSION_LOCATION);
            }
            return false;
        }

        isGrantedPermission = true;
        return true;
    }

    public void setLocationUpdates(){
        if(isBootEnabled){
            // Zero time and zero distance, and only when Play services started.
            setLocationUpdates(0,0.0f);
        }
    }

    public boolean setLocationUpdates(String provider, long minTime, float minDistance){
        LocationManager manager = (LocationManager)getContext().getSystemService(Context.LOCATION_SERVICE);
        // Returns true only when the location service exists and the named provider is enabled.
        // The time and distance arguments do not affect the result.
        return (manager != null && manager.isProviderEnabled(provider));
    }

    /**
     * GPSプロバイダの有効状態を確認する（更新の登録は行わない）
     */
    public void setLocationUpdates(long minTime, float minDistance){

        // Does nothing unless Play services started and location permission was recorded as
        // granted.
        if(isBootEnabled && isGrantedPermission){
            LocationManager manager = (LocationManager)getContext().getSystemService(Context.LOCATION_SERVICE);
            if(manager != null){
                manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            }
        }
    }

    public void removeLocationUpdates(){
        if(isBootEnabled){
            LocationManager manager = (LocationManager)getContext().getSystemService(Context.LOCATION_SERVICE);
            if(manager != null){
                // Unregisters this view as a platform LocationListener. Nothing happens when Play
                // services did not start.
                manager.removeUpdates(this);
            }
        }
    }

    public void setMyLocationEnabled(final boolean isMyLocationEnabled, final boolean isBtnEnabled){
        if (isInitialized) {
            // The layer changes only when its state differs from the request and permission was
            // granted. For example, without permission, a request for true leaves the layer off.
            if (map.isMyLocationEnabled() != isMyLocationEnabled) {
                if(isGrantedPermission){
                    map.setMyLocationEnabled(isMyLocationEnabled);
                }
                Log.i("ST-Log","PRESERVE SET MY LOCATION ENABLED " + map.isMyLocationEnabled());
            }


            // The button setting is applied even when the layer itself was not changed.
            map.getUiSettings().setMyLocationButtonEnabled(isBtnEnabled);
        } else {
            Log.i("ST-Log", "PRESERVE SET MY LOCATION ENABLED");
            mapExecuter.add(new Runnable() {
                @Override
                public void run() {
                    Log.i("ST-Log", "SET MY LOCATION ENABLED");
                    setMyLocationEnabled(isMyLocationEnabled, isBtnEnabled);
                }
            });
        }
    }

    public void moveMyLocation(){
        if (isInitialized) {
            if(isGrantedPermission){
                // The map's own my-location fix is used first, then the passive provider's last
                // fix. If both are null, the camera stays put, and the current zoom is always
                // kept.
                Location location = map.getMyLocation();
                if(location==null){
                    LocationManager locationManager = (LocationManager)getContext().getSystemService(Context.LOCATION_SERVICE);
                    location = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
                }

                if(location != null){
                    map.animateCamera(CameraUpdateFactory.newLatLng(new LatLng(location.getLatitude(), location.getLongitude())));
                }
            }
        } else {
            Log.i("ST-Log", "MOVE MY LOCATION");
            mapExecuter.add(new Runnable() {
                @Override
                public void run() {
                    Log.i("ST-Log", "MOVE MY LOCATION");
                    moveMyLocation();
                }
            });
        }
    }

    /**
     * 最後の位置まで移動する。既存のキャッシュから読み出す
     *
     * @param isAnim                    アニメーションを実行するかどうか
     * @param isCachedEnabled           未使用
     * @param notKnownLat               最後の位置情報がとれなかったときの緯度
     * @param notKnownLng               最後の位置情報がとれなかったときの経度
     * @param knownLocationZoom         最後の位置情報がとれたときのZoom値
     * @param notKnownLocationZoom      最後の位置情報がとれなかったときのZoom値
     */
    @Deprecated
    public void moveLastKnownLocation(final boolean isAnim, final boolean isCachedEnabled, final double notKnownLat, final double notKnownLng, final float knownLocationZoom, final float notKnownLocationZoom){
        if (isInitialized) {
            // Goes through provider fallbacks and the preference cache. isCachedEnabled has no
            // effect on this path.
            Location location = getLastKnownLocation(null);
            Log.i("ST-Log", "LAST KNOWN LOCATION : "+notKnownLat+","+notKnownLng+","+notKnownLocationZoom);
            if(location==null){
                location = getCacheLocation();
            }

            // A fix of exactly (0, 0) is treated as unknown. For example, a cached 0.0,0.0 sends
            // the camera to notKnownLat and notKnownLng at notKnownLocationZoom.
            if(location!=null && !(location.getLatitude() == 0 && location.getLongitude() == 0)){
                Log.i("ST-Log", "LAST KNOWN LOCATION : "+location.getLatitude()+","+location.getLongitude()+","+knownLocationZoom);
                if(!isAnim){
                    map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), knownLocationZoom));
                } else {
                    map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), knownLocationZoom));
                }
            } else {
                if(!isAnim){
                    map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(notKnownLat, notKnownLng), notKnownLocationZoom));
                } else {
                    map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(notKnownLat, notKnownLng), notKnownLocationZoom));
                }
            }
        } else {
            Log.i("ST-Log", "PRESERVE LAST KNOWN LOCATION");
            mapExecuter.add(new Runnable() {
                @Override
                public void run() {
                    Log.i("ST-Log", "SET LAST KNOWN LOCATION");
                    moveLastKnownLocation(isAnim, isCachedEnabled, notKnownLat, notKnownLng, knownLocationZoom, notKnownLocationZoom);
                }
            });
        }
    }

    /**
     * 最後の停止位置を取得する。
     *
     *
     * @param provider providerを引数に指定できる。
     *                 指定された場合、引数のproviderが優先される。
     *                 Nullが指定された場合、gpsをはじめとする順でのprovider検索が行われる
     * @return 位置情報。位置情報が取得できない場合はキャッシュを返し、それもない場合はNullが返る
     */
    public Location getLastKnownLocation(String provider){
        // Lookup order: the explicit provider, then with permission GPS, network and passive, and
        // finally the preference cache. For example, with provider "network" disabled and a GPS
        // fix present, the GPS fix is returned.
        LocationManager manager = (LocationManager)getContext().getSystemService(Context.LOCATION_SERVICE);

        Location resLocation = null;
        if(provider != null){
            try {
                // Each lookup is wrapped so that an exception from one provider only prints a
                // stack trace and lets the next fallback run.
                if(manager.isProviderEnabled(provider)){
                    resLocation = manager.getLastKnownLocation(provider);
                }
            } catch (Exception e){
                e.printStackTrace();
            }
        }


        // Without recorded permission, only the explicit provider attempt and the cache are used.
        if(isGrantedPermission){
            try {
                if(resLocation == null && manager.isProviderEnabled(LocationManager.GPS_PROVIDER)){
                    resLocation = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                }
            } catch (Exception e){
                e.printStackTrace();
            }

            try {
                if(resLocation == null && manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)){
                    resLocation = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                }
            } catch (Exception e){
                e.printStackTrace();
            }

            // The passive provider is read without an enabled check, as the last source before the
            // cache.
            if(resLocation == null){
                try {
                    resLocation = manager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
                } catch (Exception e){
                    e.printStackTrace();
                }
            }
        }


        if(resLocation==null){
            return getCacheLocation();
        } else {
            return resLocation;
        }
    }

    /**
     * Returns a location built from the values stored by onLocationChanged, or null.
     */
    public Location getCacheLocation(){
        SharedPreferences preferences = getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String savedLat = preferences.getString(PREFS_KEY_LAT, null);
        String savedLon = preferences.getString(PREFS_KEY_LON, null);

        // Only the longitude key decides the null result. Both keys are written together in
        // onLocationChanged.
        if(savedLon == null){
            return null;
        }

        // The result carries only latitude and longitude, with no time or accuracy, and is tagged
        // with NETWORK_PROVIDER.
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(Double.parseDouble(savedLat));
        location.setLongitude(Double.parseDouble(savedLon));
        return location;
    }

    public void zoom(final float zoom){
        if (isInitialized) {
            // Requires the my-location layer to be on, and otherwise returns silently. The camera
            // centres on the user's position at the given zoom.
            if(!map.isMyLocationEnabled()) {return;}

            Location location = map.getMyLocation();

            if(location==null){
                LocationManager manager = (LocationManager)getContext().getSystemService(Context.LOCATION_SERVICE);
                // Falls back to the passive provider's last fix. If there is none, no camera
                // change happens.
                location = manager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
            }
            if(location==null) {return;}

            map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), zoom));
        } else {
            mapExecuter.add(new Runnable() {
                @Override
                public void run() {
                    zoom(zoom);
                }
            });
        }
    }

    public void setMaximumZoom(float max){
        // Takes effect at the next camera change. Passing MAXIMUM_ZOOM_DEFAULT (-1) removes the
        // limit.
        maximumZoom = max;
    }


    /**
     * 次の座標位置にポインタを移動する
     */
    public void move(final double lat, final double lng, final boolean isAnim){
        // isAnim chooses between an animated move and an immediate jump. The zoom level stays
        // unchanged.
        if (isInitialized) {
            if(isAnim){
                map.animateCamera(CameraUpdateFactory.newLatLng(new LatLng(lat, lng)));
            } else {
                map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(lat, lng)));
            }
        } else {
            Log.i("ST-Log", "PRESERVE MOVE");
            mapExecuter.add(new Runnable() {
                @Override
                public void run() {
                    Log.i("ST-Log", "SET MOVE");
                    move(lat, lng, isAnim);
                }
            });
        }
    }

    /**
     * This overload always animates. The other move overloads take isAnim to choose.
     */
    public void move(final double lat, final double lng){
        if (isInitialized) {
            map.animateCamera(CameraUpdateFactory.newLatLng(new LatLng(lat, lng)));
        } else {
            Log.i("ST-Log", "PRESERVE MOVE");
            mapExecuter.add(new Runnable() {
                @Override
                public void run() {
                    Log.i("ST-Log", "SET MOVE");
                    move(lat, lng);
                }
            });
        }
    }

    /**
     * 次の座標位置にズームレベルをセットしてポインタを移動する
     * @param lat       新しい座標の緯度
     * @param lng       新しい座標の経度
     * @param zoom      新しいズーム位置
     * @param isAnim    アニメーションを行うか
     */
    public void move(final double lat, final double lng, final float zoom, final boolean isAnim){
        // Sets the target and zoom together in one camera update. Calls made before the map is
        // ready are queued like the others.
        if (isInitialized) {
            if(isAnim){
                map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lng), zoom));
            } else {
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lng), zoom));
            }
        } else {
            Log.i("ST-Log", "PRESERVE MOVE");
            mapExecuter.add(new Runnable() {
                @Override
                public void run() {
                    Log.i("ST-Log", "SET MOVE");
                    move(lat, lng, zoom, isAnim);
                }
            });
        }
    }

    /**
     * Always animates to the target at the given zoom.
     */
    public void move(final double lat, final double lng, final float zoom){
        if (isInitialized) {
            map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lng), zoom));
        } else {
            Log.i("ST-Log", "PRESERVE MOVE");
            mapExecuter.add(new Runnable() {
                @Override
                public void run() {
                    Log.i("ST-Log", "SET MOVE");
                    move(lat, lng, zoom);
                }
            });
        }
    }

    /**
     * Accepts any CameraUpdate the caller has built, applied with or without animation.
     */
    public void move(final CameraUpdate camera, final boolean isAnim){
        if (isInitialized) {
            if(isAnim){
                map.animateCamera(camera);
            } else {
                map.moveCamera(camera);
            }
        } else {
            mapExecuter.add(new Runnable() {
                @Override
                public void run() {
                    move(camera, isAnim);
                }
            });
        }
    }

    /**
     * Always animated, with the same queueing rule.
     */
    public void move(final CameraUpdate camera){
        if (isInitialized) {
            map.animateCamera(camera);
        } else {
            mapExecuter.add(new Runnable() {
                @Override
                public void run() {
                    move(camera);
                }
            });
        }
    }

    /**
     * Behaves the same as move(lat, lng, zoom): an animated move to the point at the given zoom.
     */
    public void zoom(final double lat, final double lng, final float zoom){
        if (isInitialized) {
            map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lng), zoom));
        } else {
            mapExecuter.add(new Runnable() {
                @Override
                public void run() {
                    zoom(lat, lng, zoom);
                }
            });
        }
    }

    @Deprecated
    public void loadInstanceState(final Bundle instanceState, final Runnable runnable){
        // A null bundle is ignored even before the map is ready, so nothing is queued. Missing lat
        // and lng keys read as 0.0.
        if(instanceState != null){
            if (isInitialized) {
                map.setMapType(instanceState.getInt("map_type", GoogleMap.MAP_TYPE_NORMAL));
                LatLng latLng = new LatLng(instanceState.getDouble("map_lat"), instanceState.getDouble("map_lng"));
                float zoom = (float) instanceState.getDouble("map_zoom", initZoom);
                map.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, zoom));

                // The runnable runs right after the animation starts, not when it ends.
                if(runnable != null){
                    runnable.run();
                }
            } else {
                mapExecuter.add(new Runnable() {
                    @Override
                    public void run() {
                        loadInstanceState(instanceState, runnable);
                    }
                });

            }
        }

    }

    // 現在の表示を保存
    @Deprecated
    public void saveInstanceState(final Bundle instanceState){
        if (isInitialized) {
            // Writes nothing unless location permission was recorded as granted.
            if(isGrantedPermission && map != null) {
                LatLng latLng = map.getCameraPosition().target;
                float zoom = map.getCameraPosition().zoom;

                instanceState.putInt("map_type", map.getMapType());
                instanceState.putDouble("map_lat", latLng.latitude);
                instanceState.putDouble("map_lng", latLng.longitude);
                // Zoom is stored with putDouble, and loadInstanceState reads it with getDouble.
                instanceState.putDouble("map_zoom", zoom);
            }

        } else {
            Log.i("ST-Log", "MOVE MY LOCATION");
            // Before the map is ready, the bundle is filled only when the queue runs after the map
            // becomes ready.
            mapExecuter.add(new Runnable() {
                @Override
                public void run() {
                    Log.i("ST-Log", "MOVE MY LOCATION");
                    saveInstanceState(instanceState);
                }
            });
        }
    }

    /**
     * Unlike the deprecated overload, this one writes without checking permission. The runnable
     * runs after all four values are stored.
     */
    public void saveInstanceState(final Bundle instanceState, final Runnable runnable){
        if (isInitialized) {
            LatLng latLng = map.getCameraPosition().target;
            float zoom = map.getCameraPosition().zoom;

            instanceState.putInt("map_type", map.getMapType());
            instanceState.putDouble("map_lat", latLng.latitude);
            instanceState.putDouble("map_lng", latLng.longitude);
            instanceState.putDouble("map_zoom", zoom);

            if(runnable != null){
                runnable.run();
            }

        } else {
            mapExecuter.add(new Runnable() {
                @Override
                public void run() {
                    saveInstanceState(instanceState, runnable);
                }
            });


        }
    }



    /**
     * MapViewを親コンテナに付け替える
     */
    public void addToContainer(FrameLayout container){
        // If the view is already in this container, nothing happens. If it is in another parent,
        // it is detached and keeps its layout params.
        if(this.getParent() != null){
            ViewGroup parent = (ViewGroup)this.getParent();
            if(parent == container){
                return ;
            } else {
                parent.removeView(this);
            }
        } else {
            // A view with no parent that already has layout params must have
            // FrameLayout.LayoutParams because of this cast. With none, MATCH_PARENT params are
            // set.
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)getLayoutParams();
            if(params==null){
                setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            }
        }

        container.addView(this);
    }

    /**
     * Owned by this view: moved by locationCallback, removed in onPauseCustom, and excluded from
     * marker click forwarding.
     */
    private ST_MapMaker myLocationMarker = new ST_MapMaker();

    /**
     * A null marker is ignored rather than queued.
     */
    public void addMarker(final ST_MapMarkerAbs marker){
        if (isInitialized) {
            if(marker != null){
                marker.addOnMap(map);
            }
        } else {
            if(marker != null){
                mapExecuter.add(new Runnable() {
                    @Override
                    public void run() {
                        addMarker(marker);
                    }
                });
            }
        }
    }

    /**
     * Removal is queued in order with additions, so an add followed by a remove before the map is
     * ready leaves the marker off the map.
     */
    public void removeMarker(final ST_MapMarkerAbs marker){
        if (isInitialized) {
            marker.removeFromMap();
        } else {
            mapExecuter.add(new Runnable() {
                @Override
                public void run() {
                    removeMarker(marker);
                }
            });
        }
    }


    // **********************************************************************
    // MAP LISTENER
    // **********************************************************************
    @Override
    public void onMapClick(LatLng latLng) {
        if(listener!=null){
            listener.onStMapClick(latLng);
        }
    }

    @Override
    public void onMapLongClick(LatLng latLng) {
        if(listener!=null) {
            listener.onStMapLongClick(latLng);
        }
    }

    @Override
    public void onMapLoaded() {
        if(listener!=null){
            listener.onStMapLoaded();
        }
    }

    @Override
    public void onCameraChange(CameraPosition position) {
        if(listener!=null) {
            listener.onStCameraChange(position);
        }

        // Caps the zoom after the fact. For example, with a maximum of 15, pinching to 17.3
        // animates back to 15, and the change that follows reports 15, which is not above the cap,
        // so it stops.
        if(maximumZoom!=MAXIMUM_ZOOM_DEFAULT && position.zoom > maximumZoom && map != null){
            map.animateCamera(CameraUpdateFactory.zoomTo(maximumZoom));
        }
    }

    @Override
    public boolean onMarkerClick(final Marker marker) {
        // Taps on the own-position marker return false, which keeps the map's default marker
        // behaviour, and they are not passed to the listener.
        if(myLocationMarker.isSameMarker(marker)){
            return false;
        }

        if(listener!=null) {
            // The listener's return value decides whether the default behaviour is consumed.
            return listener.onStMarkerClick(marker);
        }

        return false;
    }

    @Override
    public void onMarkerDrag(Marker marker) {
        if(listener!=null) {
            listener.onStMarkerDrag(marker);
        }
    }

    @Override
    public void onMarkerDragEnd(Marker marker) {
        if(listener!=null) {
            listener.onStMarkerDragEnd(marker);
        }
    }

    @Override
    public void onMarkerDragStart(Marker marker) {
        if(listener!=null) {
            listener.onStMarkerDragStart(marker);
        }
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        if(listener!=null){
            listener.onStInfoWindowClick(marker);
        }
    }

    // **********************************************************************
    // LOCATION LISTENER
    // **********************************************************************
    @Override
    public void onLocationChanged(Location location) {
        // The location must not be null, since its coordinates are read before any other step.
        ST_Log.i(location.getLatitude() + "," + location.getLongitude());

        // locationListener is notified first, then the cache is written, and listener is notified
        // last.
        if(locationListener!=null){
            locationListener.onStLocationChanged(location);
        }

        // commit writes synchronously, so getCacheLocation sees the new coordinates as soon as
        // this returns.
        getContext()
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .putString(PREFS_KEY_LAT, Double.toString(location.getLatitude()))
                .putString(PREFS_KEY_LON, Double.toString(location.getLongitude()))
                .commit()
        ;

        if(listener!=null){
            listener.onStMapLocationChanged(location);
        }
    }

    @Override
    public void onProviderDisabled(String provider) {
        if(locationListener!=null){
            locationListener.onStProviderDisabled(provider);
        }
    }

    @Override
    public void onProviderEnabled(String provider) {
        if(locationListener!=null){
            locationListener.onStProviderEnabled(provider);
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        if(locationListener!=null){
            locationListener.onStStatusChanged(provider, status, extras);
        }
    }

    /**
     * Connect, suspend and failure outcomes are not acted upon; the client is only connected in
     * onMapReady and disconnected in onPauseCustom.
     */
    @Override
    public void onConnected(Bundle bundle) {

    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    /**
     * Created in onMapReady, and null until then.
     */
    private FusedLocationProviderClient locationClient;
    /**
     * Fuseで使うコールバックを定義
     */
    private LocationCallback locationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            ST_Log.i("GET LOCATION");
            // Only the most recent location of each batch is used.
            Location location = locationResult.getLastLocation();
            myLocationMarker.setPosition(location.getLatitude(), location.getLongitude());        // 自分の位置を示すマーカーを動かす

            // The marker is added to the map once per resume. Later results only move it, until
            // onPauseCustom resets the flag.
            if (isAddMyLocationMarker == false) {
                isAddMyLocationMarker = true;
                myLocationMarker.addOnMap(map);
            }
        }
    };


    /**
     * Tracks whether myLocationMarker is on the map. It is set by locationCallback and cleared in
     * onPauseCustom.
     */
    private boolean isAddMyLocationMarker = false;
    @Override
    public void activate(OnLocationChangedListener onLocationChangedListener) {
    }

    @Override
    public void deactivate() {

    }
}
