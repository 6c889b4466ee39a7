/*
 * Sends ad requests and view and access counters through the manager that Network.init passes in,
 * and serves as the ad image loader's callback. getAds skips a request whose route and company ids
 * match the last ones sent unless isFirst is true. The counters and image loads go to URL_HTTP,
 * getAds to URL. All request state is static and shared, and it stays null until init runs.
 */
package jp.co.quabelix.pina.network;

import java.util.ArrayList;

import jp.co.quabelix.pina.ApplicationMain;
import jp.co.quabelix.pina.MapCtrl;
import jp.co.quabelix.pina.ui.FragmentMap;
import jp.nortetro.acp_net.next.ST_NetworkManager;
import jp.nortetro.adlibrary.ST_AdNetworkStackLoader;
import jp.nortetro.adlibrary.ST_AdView2;
import jp.nortetro.assault_cording_package.ST_Info;
import jp.nortetro.assault_cording_package.ST_Log;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * The instance methods are the loader callbacks; because every field is static, the instance
 * returned by getInstance holds no state of its own.
 */
public class ST_AdNetwork implements ST_AdNetworkStackLoader.ST_OnAdNetworkStackListener
{
	/** ----------------------------- FIELD DECLARATION ------------------------------- **/
	/** --------------------------------------------------------------------------------**/
	private static ST_AdNetwork INSTANCE;

	/**
	 * Target of getAds; setUrl can change it without touching URL_HTTP.
	 */
	private static String URL;
	/**
	 * Target of the view and access counters and of image loads; Network.init sets it to the same
	 * ad URL as URL.
	 */
	private static String URL_HTTP;
	private static ST_NetworkManager nw;

	/**
	 * Ids of the last getAds call, recorded before the post is sent, so even a failed request
	 * suppresses an identical later call unless isFirst is true.
	 */
	private static String lastRouteIds;
	private static String lastCompanyIds;

	/** ---------------------------------LISTENER CODE----------------------------------**/
	public final static int GET_ADS = 50001;
	/**
	 * Codes in the 50000 range keep ad replies distinct from Network's request codes on the shared
	 * manager.
	 */
	public final static int GET_AD_IMAGE = 50002;
	public final static int UPDATE_VIEW = 50003;
	public final static int UPDATE_ACCESS = 50004;


	/** ---------------------------------- METHODS -------------------------------------**/
	public static void init(ST_NetworkManager network, String url, String httpUrl)
	{
		// The singleton is created only once, but nw and both URLs are overwritten on every call.
		if (INSTANCE == null)
		{
			INSTANCE = new ST_AdNetwork();
		}
		nw = network;
		URL = url;
		URL_HTTP = httpUrl;
	}


	public static void setUrl(String url)
	{
		URL = url;
	}


	public static ST_AdNetwork getInstance()
	{
		if (INSTANCE == null)
		{
			INSTANCE = new ST_AdNetwork();
		}
		return INSTANCE;
	}


	public static void getAds(String routeIds, String companyIds, boolean isFirst)
	{
		// Example: after getAds("1,2", "5", false), a second identical call returns at once, while
		// a changed company id, a null earlier value or isFirst true sends the request again.
		if (!isFirst)
		{
			if (lastRouteIds != null && lastRouteIds.equals(routeIds))
			{
				if (lastCompanyIds != null && lastCompanyIds.equals(companyIds))
				{
					ST_Log.i("Already loaded ads data");
					return;
				}
			}
		}
		lastRouteIds = routeIds;
		lastCompanyIds = companyIds;
		/*
		 * operation						: get_ads
		 * lat								: _lat
		 * lon								: _lon
		 * route_ids						: 現在ロードされているルート
		 * company_ids						: 現在ロードされているルートの会社ID
		 * app_code
		 * ver
		 */
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("operation", "get_ads"));
		// The position comes from MapCtrl at call time, not from a parameter.
		params.add(new BasicNameValuePair("lat", Double.toString(MapCtrl.getLat())));
		params.add(new BasicNameValuePair("lon", Double.toString(MapCtrl.getLon())));
		params.add(new BasicNameValuePair("route_ids", routeIds));
		params.add(new BasicNameValuePair("company_ids", companyIds));
		params.add(new BasicNameValuePair("app_code", ApplicationMain.APP_CODE));
		params.add(new BasicNameValuePair("ver", ST_Info.getVersionName()));

		nw.asyncPostData(GET_ADS, URL, params, true);

		ST_Log.i("POST " + URL);
	}


	public static void updateView(String id)
	{
		/*
				operation
				id
		*/
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("operation", "update_view"));
		params.add(new BasicNameValuePair("id", id));

		nw.asyncPostData(UPDATE_VIEW, URL_HTTP, params, false);
	}


	public static void updateAccess(String id)
	{
		/*
				operation
				id
				lat
				lon
		*/
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("operation", "update_access"));
		params.add(new BasicNameValuePair("id", id));
		params.add(new BasicNameValuePair("lat", Double.toString(MapCtrl.getLat())));
		params.add(new BasicNameValuePair("lon", Double.toString(MapCtrl.getLon())));

		nw.asyncPostData(UPDATE_ACCESS, URL_HTTP, params, false);
	}


	//--------------------------------- Listener Stack Load Implements ---------------------------------//
	@Override
	public void onStartLoading(String imgUrl, Object data, ArrayList<NameValuePair> extend)
	{
		// Uses Network.getNetwork(), the same manager as nw once Network.init has run; the
		// loader's extend pairs become the post parameters and the reply comes under GET_AD_IMAGE.
		Network.getNetwork().asyncPostAndLoadFile(GET_AD_IMAGE, URL_HTTP, imgUrl, extend, 30000, false);
		ST_Log.i("Start Load AdImage");
	}


	@Override
	public void onCompletedLoading(String url, ST_AdView2.Data data, boolean load1, boolean load2)
	{
		// load1 and load2 tell whether the loader's two queues still hold files; the map is told
		// only once both are empty.
		if (!load1 && !load2)
		{
			ST_Log.e("ロード完了 ad.completedLoadが必要かも");
			// Reached only when both queues are empty, so the map is told when a load drains
			// rather than after every file.
			FragmentMap.getInstance().completedLoadAd();
		}
	}
}
