package jp.co.quabelix.pina;

import java.lang.reflect.Field;

import jp.co.quabelix.pina.ui.FragmentMap;
import jp.nortetro.acp_map.ST_MapView2;
import jp.nortetro.alertlibrary.ST_FragmentDialog;

import org.robolectric.RuntimeEnvironment;

/**
 * A new app process for a test. Robolectric gives each test a new Application and empty
 * preferences, but the app's static state (the map fragment and map view, the open dialog, the
 * stored id and flags read from preferences, the help's "done" flag...) lives on from the test
 * before. {@link #start()} puts the statics of the start-up path back to their declared initial
 * values and runs ApplicationMain.onCreate again, as a new process on a device would; preferences
 * stay as they are, so calling it in the middle of a test is the app's next start.
 */
public final class AppProcess {
	private AppProcess() {}

	public static void start() throws Exception {
		set(ApplicationMain.class, "id", null);
		set(ApplicationMain.class, "accessReloadTime", 10000L);
		set(ApplicationMain.class, "displayReloadTime", 5000L);
		set(ApplicationMain.class, "gpsEnabled", false);
		set(ApplicationMain.class, "msgId", 0L);
		set(ApplicationMain.class, "isTellDeniedMessagePermissionLocation", false);
		set(ApplicationMain.class, "enabledStation", true);
		set(ApplicationMain.class, "enabledAirplane", false);
		set(ApplicationMain.class, "enabledNotifyAd", true);
		set(ApplicationMain.class, "enabledNotifyFacility", true);
		set(ApplicationMain.class, "enabledNotifyInfo", true);
		set(ApplicationMain.class, "enabledNotifyRoute", true);
		set(ApplicationMain.class, "enabledNotifyStation", true);
		set(ApplicationMain.class, "fcmToken", null);

		set(ActivityMain.class, "isActiveApp", false);
		set(ActivityMain.class, "lastUri", null);
		set(FragmentMap.class, "INSTANCE", null);
		set(ST_FragmentDialog.class, "INSTANCE", null);
		set(NotifiyCtrl.class, "isOpenDialog", false);
		set(NotifiyCtrl.class, "notifyStationList", null);
		set(HelpCtrl.class, "mode", -1);
		set(HelpCtrl.class, "completedIconHelp", false);
		set(HelpCtrl.class, "completedFavoHelp", false);
		set(HelpCtrl.class, "helpView", null);

		set(MapCtrl.class, "map", null);
		set(MapCtrl.class, "lat", 0d);
		set(MapCtrl.class, "lon", 0d);
		set(MapCtrl.class, "enabledPermissionLocation", false);
		set(MapCtrl.class, "isRequestedPermissionLocation", false);
		set(MapCtrl.class, "isNeverAskAgainPermissionLocation", false);
		set(ST_MapView2.class, "isGrantedPermission", false);
		set(ST_MapView2.class, "isBootEnabled", false);
		set(ST_MapView2.class, "dialog", null);

		set(CompanyCtrl.class, "enabledPriority", false);
		set(CompanyCtrl.class, "enabledFilter", false);
		set(CompanyCtrl.class, "priorityId", null);
		set(CompanyCtrl.class, "priorityMode", false);

		RuntimeEnvironment.getApplication().onCreate();
	}

	private static void set(Class<?> type, String name, Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}
}
