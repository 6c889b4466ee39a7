/*
 * Runs startup and notification checks: network availability, acceptance of the terms of use, and
 * the notification posted under the shared ID. isOpenDialog records whether the last network or
 * agreement check left a dialog on screen. checkAcceptedAgreement gates ActivityMain.initAppData.
 * It stops with a message when there is no network, calls initAppData at once when acceptance is
 * stored in the "notify" preferences, and otherwise shows the agreement in a web dialog. That
 * dialog waits for FragmentMap, retrying every 500 ms until an instance exists.
 */
package jp.co.quabelix.pina;

import android.app.FragmentManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.util.ArrayList;

import jp.co.quabelix.pina.ui.FragmentMap;
import jp.nortetro.alertlibrary.ST_FragmentDialog;
import jp.nortetro.assault_cording_package.ST_Info;
import jp.nortetro.assault_cording_package.ST_Log;
import jp.nortetro.assault_cording_package.ST_ResManager;

public class NotifiyCtrl {
	/** 通知ID **/
	private static final int NOTIFICATION_ID = 10081;
	
	/**
	 * Set by checkNetwork and checkAcceptedAgreement; true while one of their dialogs was shown by
	 * the last check.
	 */
	private static boolean isOpenDialog;
	
	private static ArrayList<RouteCtrl.StationData> notifyStationList;
	
	
	public static boolean checkNetwork(FragmentManager fm) {
		if (!ST_Info.isConnectedNetwork()) {
			isOpenDialog = true;
			ST_FragmentDialog.showMsg(fm, -1, -1, R.string.dialog_msg_not_access_server, true, null);
			return false;
			
		} else {
			isOpenDialog = false;
			return true;
		}
	}
	
	public static boolean isOpenDialog() {
		return isOpenDialog;
	}
	
	
	/** 利用規約を承諾しているかどうかのチェック **/
	public static void checkAcceptedAgreement(final ActivityMain activity) {
		final SharedPreferences pref = ST_ResManager.context.getSharedPreferences("notify", Context.MODE_PRIVATE);
		
		if (!ST_Info.isConnectedNetwork()) {
			isOpenDialog = true;
			ST_FragmentDialog.showMsg(activity.getFragmentManager(), -1, -1, R.string.dialog_msg_not_access_server, true, null);
			return;
		}
		
		// Only the agree button writes "accepted", so declining or exiting leads to the agreement
		// being shown again on the next check.
		if (pref.getBoolean("accepted", false)) {
			isOpenDialog = false;
			activity.initAppData();
			return;
		}
		
		// Without a FragmentMap instance the check reschedules itself every 500 ms, with no limit
		// on retries.
		if (FragmentMap.getInstance() != null) {
			// 利用規約をWEBダイアログで表示する
			isOpenDialog = true;
			ST_FragmentDialog.showWeb(activity.getFragmentManager(), -1, R.string.dialog_msg_agreement,
					"https://license.example/app/api_v1.5/license.php?operation=get_pina_agreement",
					R.dimen.dialog_width, R.dimen.dialog_height,
					R.string.btn_agree, R.string.btn_exit, false, new ST_FragmentDialog.ST_OnFragmentDialogListener() {
						@Override
						public void onDialogClicked(int which) {
							// Committed before initAppData so acceptance is stored even if
							// initialisation fails.
							pref.edit().putBoolean("accepted", true).commit();
							activity.initAppData();
						}
						
						@Override
						public void onDialogCanceled(int which) {
							// The exit button closes the activity after a 200 ms delay instead of
							// calling finish directly.
							ApplicationMain.postDelayed(new Runnable() {
								@Override
								public void run() {
									activity.finish();
								}
							}, 200);
						}
					});
			
		} else {
			ApplicationMain.postDelayed(new Runnable() {
				@Override
				public void run() {
					NotifiyCtrl.checkAcceptedAgreement(activity);
				}
			}, 500);
		}
	}
	
	
	/** ルート案内時に通知を登録する **/
	public static void setStationNotify(ArrayList<RouteCtrl.StationData> stationList) {
		// Keeps the caller's list reference as is.
		notifyStationList = stationList;
	}
	
	
	public static void resetNotify() {
		NotificationManager notificationManager = (NotificationManager) ST_ResManager.context.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(NOTIFICATION_ID);
	}
	
	
	public static boolean checkNotifyIntent(Intent intent) {
		// The notification is cancelled on every call, even for intents that carry no extras.
		resetNotify();
		
		Bundle bundle = intent.getExtras();
		if(bundle == null){
			return false;
		}
		String notifyParam = bundle.getString("notify_params");
		ST_Log.i(notifyParam);
		
		// Any non-null value counts; NotificationThread sets "OK".
		if(notifyParam == null){
			return false;
		}
		
		return true;
	}
	
 
	public static void check(double lat, double lon) {}
}
