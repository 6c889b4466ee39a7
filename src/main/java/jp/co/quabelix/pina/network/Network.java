/*
 * Static gateway that turns each server operation into a list of form parameters and posts it
 * asynchronously through one shared ST_NetworkManager. Every URL is built once when the class
 * loads, from a base domain read from the pina.domain system property. Each post carries an
 * integer request code so that the response listener can tell the replies apart. init must run
 * first: it creates the manager and hands it, with the ad endpoint, to ST_AdNetwork, and
 * setListener and every request method use nw. Most requests attach the app code and the
 * country_code string resource, and the four route-loading calls open a progress dialog over the
 * map fragment before posting.
 */
package jp.co.quabelix.pina.network;

import android.os.Build;

import java.util.ArrayList;

import jp.co.quabelix.pina.ApplicationMain;
import jp.co.quabelix.pina.LogCtrl;
import jp.co.quabelix.pina.MapCtrl;
import jp.co.quabelix.pina.R;
import jp.co.quabelix.pina.ui.FragmentMap;
import jp.nortetro.acp_net.next.ST_NetworkManager;
import jp.nortetro.acp_net.next.ST_OnNetworkResponseListener;
import jp.nortetro.alertlibrary.ST_AleartProgress;
import jp.nortetro.alertlibrary.ST_FragmentDialog;
import jp.nortetro.assault_cording_package.ST_Info;
import jp.nortetro.assault_cording_package.ST_Log;
import jp.nortetro.assault_cording_package.ST_ResManager;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class Network
{
	/** --------------------------------- API ENV CODE --------------------------------- **/
	//--------------------------------- 路線関連 ---------------------------------//
	public final static int GET_ROUTES				= 300;
	/**
	 * Request codes passed to asyncPostData so that the response listener can identify the call;
	 * GET_ROUTES is shared by getRouteFromIds and getTransformFriendryAppData, so those two
	 * replies cannot be told apart by code.
	 */
	public final static int GET_ROUTES_IN_COMPANY	= 301;
	public final static int SEARCH_ROUTE_BY_KEYWORD	= 302;
	public final static int SEARCH_ROUTE_BY_LOCATION= 303;
	public final static int GET_BUS_LOCATION		= 200;

	//--------------------------------- おすすめ施設関連 ---------------------------------//
	public final static int GET_FACILITY			= 400;
	public final static int GET_FACILITY_IMAGE		= 401;
	public final static int ADD_FACILITY_VISIT		= 402;

	//--------------------------------- Sena 広告情報　関連 ---------------------------------//
	public final static int GET_ADS					= 500;
	public final static int GET_AD_IMAGE			= 501;
	public final static int ADD_AD_VISIT			= 502;

	//--------------------------------- 停留所関連 ---------------------------------//
	public final static int GET_STATION				= 600;

	//--------------------------------- 会社関連 ---------------------------------//
	public final static int GET_COMPANY				= 700;

	//--------------------------------- SENA 関連 ---------------------------------//
	public final static int SENA_USER_LOGIN			= 1000;
	public final static int SENA_USER_UPDATE		= 1001;
	public final static int POST_REGIST_ID			= 1002;

	//----------------------------- Push 通知　関連 ------------------------------//
	public final static int REQUEST_PUSH_NOTIFY		= 2000;
	public final static int CANCEL_PUSH_NOTIFY		= 2001;

	/** --------------------------------- URL 本番用  --------------------------------- **/

	private final static boolean SSL_MODE	= true;
	private final static String SUB_URL = "";

	/**
	 * Read once at class load, so changing pina.domain has effect only if the property is set
	 * before Network is first used; every URL below is derived from this value.
	 */
	private static final String DOMAIN_HTTPS = System.getProperty("pina.domain", "https://api.example");
	private static final String API_VER = "_v1.5";
	/**
	 * Base path for the endpoints: the domain, then /app/sena/api, then API_VER, then a slash, so
	 * it ends in api_v1.5/ and each script name is appended to that.
	 */
	private static final String URL_HTTPS = DOMAIN_HTTPS + "/app/sena/api" + API_VER + "/";
	private static final String URL_HTTPS_V4 = DOMAIN_HTTPS + "/app/sena/api" + API_VER + "/";
	private static final String URL_HTTPS_V2 = DOMAIN_HTTPS + "/app/sena/api" + API_VER + "/";
	public static final String URL_WEB = "https://www.company.example/";
	public static final String URL_PRIVACY = DOMAIN_HTTPS + "/app/sena/link/pina-privacy.html";

	public static final String URL_SENA_REGIST = URL_HTTPS + "sena_regist.php";
	public static final String URL_SENA_CODE_TRANSFORM = URL_HTTPS + "sena_code_transform.php";
	public static final String URL_SENA_USER = URL_HTTPS + "sena_user.php";
	private static final String URL_SEARCH = URL_HTTPS + "pina_search.php";
	private static final String URL_COMPANY = URL_HTTPS + "pina_search.php";
	private static final String URL_FACILITY = URL_HTTPS + "facility.php";
	private static final String URL_STATION = URL_HTTPS + "station.php";
	private static final String URL_FCM_REGIST = URL_HTTPS + "push-msg.php";
	private static final String URL_BASE	= URL_HTTPS + "pina_base_api.php";
	public static final String URL_LICENSE	= URL_HTTPS + "license.php?operation=get_pina_license";
	public static final String URL_AGREEMENT	= URL_HTTPS + "license.php?operation=get_pina_agreement";
	public static final String URL_AD	= URL_HTTPS + "sena_ad.php";

	private static final String URL_ROOT 		= URL_HTTPS + "root.php";
	private static final String URL_BUS 		= URL_HTTPS + "bus.php";
	private static final String URL_STATION_TIME = URL_HTTPS + "sena_station.php";

	/**
	 * Single manager, also used by ST_AdNetwork; it stays null until init, so any request or
	 * setListener call made before init throws a NullPointerException.
	 */
	private static ST_NetworkManager nw;
	/**
	 * Holds the listener that setListener installed on nw.
	 */
	private static ST_OnNetworkResponseListener listener;


	/**
	 *
	 * ◆関数名	: init ◆機能		: Network 機能の初期化処理を行う ◆処理		: <br>
	 * ◆引数<br>
	 *
	 */
	public static void init()
	{
		// The null check makes init idempotent: a later call keeps the existing manager and does
		// not re-initialise ST_AdNetwork.
		if (nw == null)
		{
			nw = new ST_NetworkManager(null);
			// The ad module posts through this same manager, and the ad URL is passed as both its
			// request URL and its HTTP URL.
			ST_AdNetwork.init(nw, URL_AD, URL_AD);
		}
	}


	protected static ST_NetworkManager getNetwork()
	{
		// Protected, so ST_AdNetwork in this package can load ad images through the shared
		// manager; returns null before init.
		return nw;
	}


	/**
	 *
	 * ◆関数名	: getStationTimeUrl ◆機能		: 時刻表のURLを取得する ◆処理		: <br>
	 * ◆引数<br>
	 *
	 *
	 *
	 * @return
	 */
	public static String getStationTimeUrl(String routeId, String stationId)
	{
		// Builds a GET URL instead of posting, with the values appended as given: routeId 12 and
		// stationId 34 give sena_station.php?operation=get_time_html&route=12&id=34&country=
		// followed by the country_code resource.
		String url = URL_STATION_TIME + "?operation=get_time_html&route=" + routeId + "&id=" + stationId + "&country=" + ST_ResManager.res.getString(R.string.country_code);
		ST_Log.i("URL " + url);

		return url;
	}


	/**
	 *
	 * ◆関数名	: setListener ◆機能		: Networkからのレスポンスを受け取るリスナーをセットする ◆処理		: <br>
	 * ◆引数<br>
	 *
	 * @param l
	 */
	public static void setListener(ST_OnNetworkResponseListener l)
	{
		listener = l;
		// Needs init to have run; the new listener replaces any earlier one on nw, and because
		// every request here posts through nw, this one listener receives their replies and tells
		// them apart by request code.
		nw.setOnNetworkResponseListener(listener);
	}


	/**
	 *
	 * ◆関数名	: setFCMRegistId ◆機能		: FCMの登録IDをセットする
	 * ：AndroidのID（ApplicationMain.getId()）をidとして送る ◆処理		: <br>
	 * ◆引数<br>
	 *
	 *
	 */
	public static void setFCMRegistId(String fcmId)
	{
		//【引数】operation, id, fcm_id
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		// Links the device's FCM id to the app id from ApplicationMain.getId(); posted to
		// sena_user.php under POST_REGIST_ID, with no app code or country.
		params.add(new BasicNameValuePair("operation", "set_fcm_regist_id"));
		params.add(new BasicNameValuePair("id", ApplicationMain.getId()));
		params.add(new BasicNameValuePair("fcm_id", fcmId));

		ST_Log.i("ACCESS set_fcm_regist_id " + URL_SENA_USER);
		nw.asyncPostData(POST_REGIST_ID, URL_SENA_USER, params, false);
	}


	/**
	 *
	 * ◆関数名	: requestPushNotify ◆機能		:
	 *プッシュ通知を受け取る設定をする
	 * ◆処理		: <br>
	 * ◆引数<br>
	 *
	 *
	 *
	 * @param routeId
	 * @param stationId
	 */
	public static void requestPushNotify(String routeId, String stationId)
	{
		//【引数】operation, id, route_id, station_id, country, os, app, token

		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		// Subscribes this device to pushes for one route and station; the FCM token is read from
		// ApplicationMain at call time, so it reflects whatever token is stored when this runs.
		params.add(new BasicNameValuePair("operation", "fcm_regist"));
		params.add(new BasicNameValuePair("id", ApplicationMain.getId()));
		params.add(new BasicNameValuePair("route_id", routeId));
		params.add(new BasicNameValuePair("station_id", stationId));
		params.add(new BasicNameValuePair("country", ST_ResManager.res.getString(R.string.country_code)));
		params.add(new BasicNameValuePair("os", "android"));
		params.add(new BasicNameValuePair("app", "PINA"));
		params.add(new BasicNameValuePair("token", ApplicationMain.getFcmToken()));

		ST_Log.i("URL >> " + URL_FCM_REGIST);
		ST_Log.i("ACCESS request_push_notify " + URL_FCM_REGIST + " : " + params);
		nw.asyncPostData(REQUEST_PUSH_NOTIFY, URL_FCM_REGIST, params, false);

	}


	/**
	 * Posts the location operation for the given ids and company ids to pina_base_api.php with
	 * count fixed at 1; the reply arrives under GET_BUS_LOCATION.
	 */
	public static void getBusLocation(String id, String companyId)
	{
		//【引数】operation, ids, company_ids, count, app_code, country
		// operation=location&ids=id&company_ids=company&count=1

		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("operation", "location"));
		params.add(new BasicNameValuePair("ids", id));
		params.add(new BasicNameValuePair("company_ids", companyId));
		params.add(new BasicNameValuePair("count", "1"));
		params.add(new BasicNameValuePair("app_code", ApplicationMain.APP_CODE));
		params.add(new BasicNameValuePair("country", ST_ResManager.res.getString(R.string.country_code)));

		ST_Log.i("URL >> " + URL_BASE);
		nw.asyncPostData(GET_BUS_LOCATION, URL_BASE, params, false);
	}


	/**
	 *
	 * ◆関数名	: searchRoute ◆機能		: Search バスの検索
	 *
	 * ① 位置情報 ②キーワード ◆処理		: <br>
	 * ◆引数<br>
	 *
	 * @param keywords
	 * @param lat
	 * @param lon
	 * @param isFromUI
	 */
	public static void searchRoute(String keywords, double lat, double lon, boolean isFromUI)
	{
		// The dialog needs the FragmentMap instance to exist and is shown before any parameter is
		// built; this method opens it but does not close it.
		ST_FragmentDialog.showProgress(FragmentMap.getInstance().getFragmentManager(), -1, -1, ST_ResManager.res.getColor(R.color.base_color_1), ST_AleartProgress.DRAW_MODE_ORIGINAL, true, null);

		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		// Identity, position and locale fields common to both search modes; operation is added
		// below once the mode is known.
		params.add(new BasicNameValuePair("id", ApplicationMain.getId()));
		params.add(new BasicNameValuePair("uuid", ST_Info.getUUID(ST_ResManager.context)));
		params.add(new BasicNameValuePair("lat", Double.toString(lat)));
		params.add(new BasicNameValuePair("lon", Double.toString(lon)));
		params.add(new BasicNameValuePair("app_code", ApplicationMain.APP_CODE));
		params.add(new BasicNameValuePair("country", ST_ResManager.res.getString(R.string.country_code)));
		
		// Non-empty keywords select route_from_keywords; null or empty keywords fall back to a GPS
		// search. For example, searchRoute(null, 35.0, 139.0, true) posts route_from_gps with lat
		// 35.0 and lon 139.0 under SEARCH_ROUTE_BY_LOCATION.
		if (keywords != null && !keywords.isEmpty()) {

			params.add(new BasicNameValuePair("operation", "route_from_keywords"));
			params.add(new BasicNameValuePair("keywords", keywords));
			ST_Log.i("URL >> " + SEARCH_ROUTE_BY_KEYWORD);
			nw.asyncPostData(SEARCH_ROUTE_BY_KEYWORD, URL_SEARCH, params, true);
			// Records the keyword only for searches made from the UI; any other keyword search
			// sets the last keyword to null.
			LogCtrl.setLastKeywrod(isFromUI ? keywords : null);
			ST_Log.i("Search by keywords >> " + keywords);
		}else {
			params.add(new BasicNameValuePair("operation", "route_from_gps"));
			ST_Log.i("URL >> " + SEARCH_ROUTE_BY_LOCATION);
			nw.asyncPostData(SEARCH_ROUTE_BY_LOCATION, URL_SEARCH, params, true);
			// The log prints MapCtrl's stored position, which can differ from the lat and lon
			// arguments that were actually sent.
			ST_Log.i("Search by location >> " + MapCtrl.getLat() + ":" + MapCtrl.getLon());
		}
	}


	/**
	 *
	 * ◆関数名	: getRouteFromIds ◆機能		: idsから路線情報を取得する ◆処理		: <br>
	 * ◆引数<br>
	 *
	 * @param id
	 *
	 */
	public static void getRouteFromIds(String id)
	{
		// Empty or null ids return before the dialog opens, so neither a progress dialog nor a
		// request is produced.
		if (id == null || id.isEmpty())
		{
			ST_Log.w("RootId is Empty");
			return;
		}
		ST_FragmentDialog.showProgress(FragmentMap.getInstance().getFragmentManager(), -1, -1, ST_ResManager.res.getColor(R.color.base_color_1), ST_AleartProgress.DRAW_MODE_ORIGINAL, true, null);

		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("operation", "route_from_ids"));
		params.add(new BasicNameValuePair("ids", id));
		params.add(new BasicNameValuePair("app_code", ApplicationMain.APP_CODE));
		params.add(new BasicNameValuePair("country", ST_ResManager.res.getString(R.string.country_code)));

		ST_Log.i("URL >> " + URL_SEARCH);
		// The reply arrives under GET_ROUTES, the same code the transform request uses.
		nw.asyncPostData(GET_ROUTES, URL_SEARCH, params, true);
	}


	/**
	 *
	 * ◆関数名	: getRouteInCompany ◆機能		: 会社IDから路線IDを受け取る ◆処理		: <br>
	 * ◆引数<br>
	 *
	 *
	 * @param id
	 */
	public static void getRouteInCompany(String id)
	{
		if (id == null || id.length() == 0)
		{
			ST_Log.w("RootId is Empty");
			return;
		}

		ST_FragmentDialog.showProgress(FragmentMap.getInstance().getFragmentManager(), -1, -1, ST_ResManager.res.getColor(R.color.base_color_1), ST_AleartProgress.DRAW_MODE_ORIGINAL, true, null);

		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("operation", "get_route"));
		params.add(new BasicNameValuePair("company_id", id));
		params.add(new BasicNameValuePair("app_code", ApplicationMain.APP_CODE));
		params.add(new BasicNameValuePair("country", ST_ResManager.res.getString(R.string.country_code)));

		ST_Log.i("URL >> " + URL_BUS);
		// Posted to pina_search.php with the get_route operation, so the reply arrives under
		// GET_ROUTES_IN_COMPANY.
		nw.asyncPostData(GET_ROUTES_IN_COMPANY, URL_SEARCH, params, true);
	}


	/**
	 *
	 * ◆関数名	: getCompanies ◆機能		: 会社IDの一覧を受け取る ◆処理		: <br>
	 * ◆引数<br>
	 *
	 *
	 */
	public static void getCompanies()
	{
		// Opens no progress dialog; sends the device UUID and version name along with the
		// get_company operation, and the reply comes under GET_COMPANY.
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("app_code", ApplicationMain.APP_CODE));
		params.add(new BasicNameValuePair("country", ST_ResManager.res.getString(R.string.country_code)));

		params.add(new BasicNameValuePair("operation", "get_company"));
		params.add(new BasicNameValuePair("uuid", ST_Info.getUUID(ST_ResManager.context)));
		params.add(new BasicNameValuePair("ver", ST_Info.getVersionName()));

		ST_Log.i("URL >> " + URL_SEARCH);
		nw.asyncPostData(GET_COMPANY, URL_SEARCH, params, true);
	}


	/**
	 *
	 * ◆関数名	: getFacility ◆機能		: おすすめ施設情報を取得し、Responseを発行する ◆処理		: <br>
	 * ◆引数<br>
	 *
	 * @param id
	 */
	public static void getFacility(String id)
	{
		//【引数】operation, id, app_code, country
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		// facility.php also serves addFacilityVisit; the operation value, get or add_visit,
		// selects the action.
		params.add(new BasicNameValuePair("operation", "get"));
		params.add(new BasicNameValuePair("id", id));
		params.add(new BasicNameValuePair("app_code", ApplicationMain.APP_CODE));
		params.add(new BasicNameValuePair("country", ST_ResManager.res.getString(R.string.country_code)));

		ST_Log.i("URL >> " + URL_FACILITY);
		nw.asyncPostData(GET_FACILITY, URL_FACILITY, params, true);
	}


	/**
	 *
	 * ◆関数名	: getFacilityImage ◆機能		: 施設IDから画像のファイルを取得する ◆処理		: <br>
	 * ◆引数<br>
	 *
	 * @param id
	 */
	public static void getFacilityImage(String id)
	{
		//【引数】operation, id, app_code, country
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("operation", "get_file"));
		params.add(new BasicNameValuePair("id", id));
		params.add(new BasicNameValuePair("app_code", ApplicationMain.APP_CODE));
		params.add(new BasicNameValuePair("country", ST_ResManager.res.getString(R.string.country_code)));

		// パラメータを用意するのみで、リクエストは送信しない
	}


	/**
	 *
	 * ◆関数名	: addFacilityVisit ◆機能		: 施設への訪問を表すインクリメントをする ◆処理		: <br>
	 * ◆引数<br>
	 *
	 *
	 * @param id
	 */
	public static void addFacilityVisit(String id)
	{
		//【引数】operation, id, app_code, country
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("operation", "add_visit"));
		params.add(new BasicNameValuePair("id", id));
		params.add(new BasicNameValuePair("app_code", ApplicationMain.APP_CODE));
		params.add(new BasicNameValuePair("country", ST_ResManager.res.getString(R.string.country_code)));

		ST_Log.i("URL >> " + URL_FACILITY);
		nw.asyncPostData(ADD_FACILITY_VISIT, URL_FACILITY, params, true);
	}


	/**
	 *
	 * ◆関数名	: getStations ◆機能		: ステーションIDからステーション情報を取得する station.php ◆処理		: <br>
	 * ◆引数<br>
	 *
	 * @param stationId
	 */
	public static void getStations(String stationId)
	{
		/**
		operation=get
		ids=StationIDs
		app_code=****
		country="JP"
		 */
		if (stationId == null || stationId.length() == 0)
		{
			// A null or empty stationId is logged and dropped, so no GET_STATION reply follows.
			ST_Log.w("PARAMETER IS EMPTY");
			return;
		}

		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("operation", "get"));
		params.add(new BasicNameValuePair("ids", stationId));
		params.add(new BasicNameValuePair("app_code", ApplicationMain.APP_CODE));
		params.add(new BasicNameValuePair("country", ST_ResManager.res.getString(R.string.country_code)));

		ST_Log.i("URL >> " + URL_STATION);
		nw.asyncPostData(GET_STATION, URL_STATION, params, true);
	}


	/**
	 *
	 * ◆関数名	: getTransformFriendryAppData ◆機能		: Friendryアプリ向けルート情報を取得する。 ◆処理		: <br>
	 * ◆引数<br>
	 *
	 *
	 * @param appTransCode	アプリ変換コード
	 * @param companyCode	会社コード
	 * @param routeCode		路線コード
	 * @param routeName		説明
	 * @param type			タイプ
	 */
	public static void getTransformFriendryAppData(String appTransCode, String companyCode, String routeCode, String routeName, String type)
	{
		// Opens the same progress dialog as the route searches, then posts the transform operation
		// to bus.php; it shares GET_ROUTES with getRouteFromIds.
		ST_FragmentDialog.showProgress(FragmentMap.getInstance().getFragmentManager(), -1, -1, ST_ResManager.res.getColor(R.color.base_color_1), ST_AleartProgress.DRAW_MODE_ORIGINAL, true, null);

		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("company_code", companyCode));
		params.add(new BasicNameValuePair("route_code", routeCode));
		params.add(new BasicNameValuePair("route_name", routeName));
		params.add(new BasicNameValuePair("type", type));

		params.add(new BasicNameValuePair("operation", "transform"));
		params.add(new BasicNameValuePair("app_code", ApplicationMain.APP_CODE));
		params.add(new BasicNameValuePair("app_trans_code", appTransCode));
		params.add(new BasicNameValuePair("country", ST_ResManager.res.getString(R.string.country_code)));

		ST_Log.i("URL >> " + URL_BUS);
		nw.asyncPostData(GET_ROUTES, URL_BUS, params, true);
	}


	/**
	 *
	 * ◆関数名	: login ◆機能		: ログインを行う（IDと設定を全て送る） ◆処理		: <br>
	 * ◆引数<br>
	 *
	 *
	 */
	public static void login()
	{
		/*
		 * operation=login
		 * id="ID"
		 * uuid="Android ID"
		 * ver="アプリのバージョン"
		 * app_code="アプリコード"
		 * country="カントリーコード JPは日本"
		 * os="osバージョン"
		 * model="機種"
		 * lat=
		 * lon=
		 * notify_ad, notify_facility, notify_info, notify_route, notify_station
		 */

		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		// The position is MapCtrl's stored lat and lon at call time, and os is Android followed
		// directly by the release, for example Android13.
		params.add(new BasicNameValuePair("app_code", ApplicationMain.APP_CODE));
		params.add(new BasicNameValuePair("ver", ST_Info.getVersionName()));
		params.add(new BasicNameValuePair("id", ApplicationMain.getId()));
		params.add(new BasicNameValuePair("uuid", ST_Info.getUUID(ST_ResManager.context)));
		params.add(new BasicNameValuePair("country", ST_ResManager.res.getString(R.string.country_code)));
		params.add(new BasicNameValuePair("lat", Double.toString(MapCtrl.getLat())));
		params.add(new BasicNameValuePair("lon", Double.toString(MapCtrl.getLon())));
		params.add(new BasicNameValuePair("os", "Android" + Build.VERSION.RELEASE));
		params.add(new BasicNameValuePair("model", Build.MODEL));

		params.add(new BasicNameValuePair("operation", "login"));
		// Each notify flag is sent as the string true or false through Boolean.toString and
		// reflects ApplicationMain's settings at call time.
		params.add(new BasicNameValuePair("notify_ad", Boolean.toString(ApplicationMain.isEnabledNotifyAd())));
		params.add(new BasicNameValuePair("notify_facility", Boolean.toString(ApplicationMain.isEnabledNotifyFacility())));
		params.add(new BasicNameValuePair("notify_info", Boolean.toString(ApplicationMain.isEnabledNotifyInfo())));
		params.add(new BasicNameValuePair("notify_route", Boolean.toString(ApplicationMain.isEnabledNotifyRoute())));
		params.add(new BasicNameValuePair("notify_station", Boolean.toString(ApplicationMain.isEnabledNotifyStation())));

		ST_Log.i("URL >> " + URL_SENA_USER);
		nw.asyncPostData(SENA_USER_LOGIN, URL_SENA_USER, params, true);
	}


	/**
	 *
	 * ◆関数名	: updateSettingParams ◆機能		: 保持している設定項目のパラメーターをアップデートする ◆処理		: <br>
	 * ◆引数<br>
	 *
	 *
	 */
	public static void updateSettingParams()
	{
		/*
		 * operation=update
		 * id="ID"
		 * uuid="Android ID"
		 * ver="アプリのバージョン"
		 * app_code="アプリコード"
		 * country="カントリーコード JPは日本"
		 * 設定項目のURLパラメータ
		 * notify_route：路線に関するプッシュ通知
		 * notify_info：情報に関するプッシュ通知
		 * notify_station：停留所に関するプッシュ通知
		 * notify_ad：広告に関するプッシュ通知
		 * notify_facility：施設に関するプッシュ通知
		 */

		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		// The same identity fields as login, but without position, os or model.
		params.add(new BasicNameValuePair("app_code", ApplicationMain.APP_CODE));
		params.add(new BasicNameValuePair("ver", ST_Info.getVersionName()));
		params.add(new BasicNameValuePair("id", ApplicationMain.getId()));
		params.add(new BasicNameValuePair("uuid", ST_Info.getUUID(ST_ResManager.context)));
		params.add(new BasicNameValuePair("country", ST_ResManager.res.getString(R.string.country_code)));

		// Uses the update operation instead of login with the same five flags; the reply arrives
		// under SENA_USER_UPDATE.
		params.add(new BasicNameValuePair("operation", "update"));
		params.add(new BasicNameValuePair("notify_ad", Boolean.toString(ApplicationMain.isEnabledNotifyAd())));
		params.add(new BasicNameValuePair("notify_facility", Boolean.toString(ApplicationMain.isEnabledNotifyFacility())));
		params.add(new BasicNameValuePair("notify_info", Boolean.toString(ApplicationMain.isEnabledNotifyInfo())));
		params.add(new BasicNameValuePair("notify_route", Boolean.toString(ApplicationMain.isEnabledNotifyRoute())));
		params.add(new BasicNameValuePair("notify_station", Boolean.toString(ApplicationMain.isEnabledNotifyStation())));

		ST_Log.i("URL >> " + URL_SENA_USER);
		nw.asyncPostData(SENA_USER_UPDATE, URL_SENA_USER, params, true);
	}
}
