/*
 * Posts one status-bar notification with the given title and body on a separate thread. Tapping it
 * opens ActivityMain with the "notify_params" extra, which NotifiyCtrl.checkNotifyIntent looks
 * for. If the app is active and the map fragment and its FragmentManager exist, it also shows an
 * in-app dialog with the soon-arrive message.
 */
package jp.co.quabelix.pina;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;

import jp.co.quabelix.pina.ui.FragmentMap;
import jp.nortetro.alertlibrary.ST_FragmentDialog;

public class NotificationThread extends Thread {
	/** 通知ID **/
	private static final int NOTIFICATION_ID = 10081;
	
	private Context ctx;
	private String title;
	private String body;
	
	
	public NotificationThread(Context ctx, String title, String body) {
		this.ctx   = ctx;
		this.title = title;
		this.body  = body;
	}
	

	@Override
	public void run() {
		// 通知
		Intent notificationIntent = new Intent(ctx, ActivityMain.class); 
		notificationIntent.putExtra("notify_params", "OK");
		// Request code 0 with the same target activity each time; the extra marks the launch as
		// coming from this notification.
		PendingIntent contentIntent = PendingIntent.getActivity(ctx, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
		
		final Notification.Builder notifyBrd = new Notification.Builder(ctx);
		//大きいアイコン
		notifyBrd.setLargeIcon(BitmapFactory.decodeResource(ctx.getResources(), R.drawable.ic_launcher));
		//ボタンを押した時の動作について設定。今回の場合は直接アプリを起動。
		notifyBrd.setContentIntent(contentIntent);
		notifyBrd.setSmallIcon(R.drawable.ic_launcher_small);
		//タイトル
		notifyBrd.setContentTitle(title);
		//コンテント
		notifyBrd.setContentText(body);
		//通知された時間
		notifyBrd.setWhen(System.currentTimeMillis() + 1000);
		//サウンドやバイブレーションの設定
		notifyBrd.setDefaults(Notification.DEFAULT_ALL);
		// 通知をタップしても消えないように
		notifyBrd.setAutoCancel(false);
		
		final Notification notification = notifyBrd.build();
		NotificationManager notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.notify(NOTIFICATION_ID, notification);
		
		// Each of the three checks guards a null or inactive case, so the dialog is skipped when
		// no visible map fragment can host it.
		if (ActivityMain.isActiveApp() && FragmentMap.getInstance() != null && FragmentMap.getInstance().getFragmentManager() != null) {
			ST_FragmentDialog.showMsg(FragmentMap.getInstance().getFragmentManager(), -1, -1, R.string.dialog_msg_notify_soon_arrive, true, null);
		}
	}
}
