/*
 * Tracks Android runtime permission state for the camera, storage and notifications.
 * checkPermission tests the current grant for one request code and can start the system request
 * dialog. updateCheckPermission takes one permission name and grant result, as delivered to an
 * activity's result callback. It stores in a private SharedPreferences file that the permission
 * was asked and, on denial, whether the system will no longer show the dialog. The getters read
 * those flags back from the file and refresh the static fields that mirror them. Every preference
 * access uses ST_ResManager.context, so that context must be set first.
 */
package jp.co.quabelix.pina;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;

import jp.nortetro.assault_cording_package.ST_Log;
import jp.nortetro.assault_cording_package.ST_ResManager;

/**
 * パーミッション状態管理
 */
public class ST_Permission {
    /**
     * Name of the private preferences file that holds all six flags, each under its own key.
     */
    private static final String PREFS_NAME = "st_permission_setting";


    /**
     * In-memory copies of the stored flags. Each getter overwrites its field from the file on
     * every call, so the file decides the result.
     */
    private static boolean isRequestedPermissionCamera = false;
    private static boolean isNeverAskAgainPermissionCamera = false;
    private static boolean isRequestedPermissionStorage = false;
    private static boolean isNeverAskAgainPermissionStorage = false;
    private static boolean isRequestedPermissionNotification = false;
    private static boolean isNeverAskAgainPermissionNotification = false;

    // パーミッションリクエストコード
    public static final int REQUEST_CODE_PERMISSION_LOCATION = 90001;
    /**
     * These codes go to requestPermissions and return in the result callback. checkPermission has
     * no branch for the location code, so passing that code returns true without any check.
     */
    public static final int REQUEST_CODE_PERMISSION_CAMERA = 90002;
    public static final int REQUEST_CODE_PERMISSION_STORAGE = 90003;
    public static final int REQUEST_CODE_PERMISSION_NOTIFYCATION = 90004;

    public static boolean isRequestedPermissionCamera() {
        SharedPreferences prefs =
            ST_ResManager.context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Returns false when the key has never been written, which means no request result has
        // been recorded yet.
        isRequestedPermissionCamera = prefs.getBoolean("is_requested_permission_camera", false);
        return isRequestedPermissionCamera;
    }

    public static boolean isNeverAskAgainPermissionCamera() {
        SharedPreferences prefs =
            ST_ResManager.context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        isNeverAskAgainPermissionCamera = prefs.getBoolean("is_never_ask_again_permission_camera", false);
        return isNeverAskAgainPermissionCamera;
    }

    public static boolean isRequestedPermissionStorage() {
        SharedPreferences prefs =
            ST_ResManager.context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        isRequestedPermissionStorage = prefs.getBoolean("is_requested_permission_storage", false);
        return isRequestedPermissionStorage;
    }

    public static boolean isNeverAskAgainPermissionStorage() {
        SharedPreferences prefs =
            ST_ResManager.context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        isNeverAskAgainPermissionStorage = prefs.getBoolean("is_never_ask_again_permission_storage", false);
        return isNeverAskAgainPermissionStorage;
    }

    public static boolean isRequestedPermissionNotification() {
        SharedPreferences prefs =
            ST_ResManager.context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        isRequestedPermissionNotification = prefs.getBoolean("is_requested_permission_notification", false);
        return isRequestedPermissionNotification;
    }

    public static boolean isNeverAskAgainPermissionNotification() {
        SharedPreferences prefs =
            ST_ResManager.context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        isNeverAskAgainPermissionNotification = prefs.getBoolean("is_never_ask_again_permission_notification", false);
        return isNeverAskAgainPermissionNotification;
    }

    /**
     * パーミッションチェック
     * @param activity
     * @param isUpdateRequest 未許可の場合に許可を要求するか
     * @param requestCode
     * @return 許可済みなら true
     */
    public static boolean checkPermission(Activity activity, boolean isUpdateRequest,  int requestCode) {
        // A request code other than camera, storage or notification skips all branches and returns
        // true.
        if (requestCode == REQUEST_CODE_PERMISSION_CAMERA) {
            if (ActivityCompat.checkSelfPermission(activity,
                    Manifest.permission.CAMERA) !=
                PackageManager.PERMISSION_GRANTED) {
                // With isUpdateRequest false the method only queries. When it does request, the
                // dialog runs asynchronously, so false is returned even if the user grants
                // afterwards; the outcome arrives through the result callback.
                if (isUpdateRequest) {
                    ActivityCompat.requestPermissions(activity, new String[]{
                        Manifest.permission.CAMERA}, requestCode);
                }
                return false;
            }
        } else if (requestCode == REQUEST_CODE_PERMISSION_STORAGE) {
            // Below SDK 31 (S) both read and write storage must be granted. From S upward this
            // branch checks nothing and the method returns true.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                // Read is checked first and, if missing, only read is requested before returning,
                // so write is asked on a later call. Example: read granted and write denied
                // requests write only.
                if (ActivityCompat.checkSelfPermission(activity,
                        Manifest.permission.READ_EXTERNAL_STORAGE) !=
                    PackageManager.PERMISSION_GRANTED) {
                    if (isUpdateRequest) {
                        ActivityCompat.requestPermissions(activity, new String[]{
                            Manifest.permission.READ_EXTERNAL_STORAGE}, requestCode);
                    }
                    return false;
                } else if (ActivityCompat.checkSelfPermission(activity,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                    PackageManager.PERMISSION_GRANTED) {
                    if (isUpdateRequest) {
                        ActivityCompat.requestPermissions(activity, new String[]{
                            Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
                    }
                    return false;
                }
            }
        } else if (requestCode == REQUEST_CODE_PERMISSION_NOTIFYCATION) {
            // Posting notifications is a runtime permission only from SDK 33 upward; below it this
            // branch returns true.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ActivityCompat.checkSelfPermission(activity,
                Manifest.permission.POST_NOTIFICATIONS) !=
                PackageManager.PERMISSION_GRANTED) {
                if (isUpdateRequest) {
                    ActivityCompat.requestPermissions(activity, new String[]{
                        Manifest.permission.POST_NOTIFICATIONS}, requestCode);
                }
                return false;
            }
        }
        return true;
    }

    /**
     * パーミッション要求結果の反映
     * 戻り値：許可された場合は対応するリクエストコード、それ以外は -1
     */
    public static int updateCheckPermission(Activity activity, String permissionName, int permissionCheckResultCode) {
        // Example: a granted camera result returns 90002, a denied one returns -1, and an unknown
        // permission name returns -1 without storing anything.
        if (Manifest.permission.CAMERA.equals(permissionName)) {
            // カメラパーミッション要求を過去にしたかどうかをステータス保存。
            isRequestedPermissionCamera = true;
            SharedPreferences prefs =
                ST_ResManager.context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            // commit writes synchronously, so the flag is on disk before the method returns and
            // the getters read the new value.
            editor.putBoolean("is_requested_permission_camera", isRequestedPermissionCamera)
                .commit();
            if (permissionCheckResultCode == PackageManager.PERMISSION_GRANTED) {
                isRequestedPermissionCamera = true;
                return ST_Permission.REQUEST_CODE_PERMISSION_CAMERA;
            } else {
                // 「今後表示しない」が選択されたかどうかを保存。
                isNeverAskAgainPermissionCamera =
                    !ActivityCompat.shouldShowRequestPermissionRationale(activity, permissionName);
                ST_Log.i("カメラアクセス許可 >> " +
                    ((isNeverAskAgainPermissionCamera) ? "NEVER" : "NOT NEVER"));
                editor.putBoolean("is_never_ask_again_permission_camera", isNeverAskAgainPermissionCamera)
                    .commit();
            }
        } else if (Manifest.permission.READ_EXTERNAL_STORAGE.equals(permissionName) ||
                Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permissionName)) {
            // ストレージアクセス許可要求を過去にしたかどうかをステータス保存。
            isRequestedPermissionStorage = true;
            SharedPreferences prefs =
                ST_ResManager.context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("is_requested_permission_storage", isRequestedPermissionStorage)
                .commit();
            if (permissionCheckResultCode == PackageManager.PERMISSION_GRANTED) {
                isRequestedPermissionStorage = true;
                return ST_Permission.REQUEST_CODE_PERMISSION_STORAGE;
            } else {
                // 「今後表示しない」が選択されたかどうかを保存。
                isNeverAskAgainPermissionStorage =
                    !ActivityCompat.shouldShowRequestPermissionRationale(activity, permissionName);
                ST_Log.i("ストレージアクセス許可 >> " +
                    ((isNeverAskAgainPermissionStorage) ? "NEVER" : "NOT NEVER"));
                editor.putBoolean("is_never_ask_again_permission_storage", isNeverAskAgainPermissionStorage)
                    .commit();
            }
        } else if (Manifest.permission.POST_NOTIFICATIONS.equals(permissionName)) {
            // Notificationアクセス許可要求を過去にしたかどうかをステータス保存。
            isRequestedPermissionNotification = true;
            SharedPreferences prefs =
                ST_ResManager.context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("is_requested_permission_notification", isRequestedPermissionNotification)
                .commit();
            if (permissionCheckResultCode == PackageManager.PERMISSION_GRANTED) {
                isRequestedPermissionNotification = true;
                return ST_Permission.REQUEST_CODE_PERMISSION_NOTIFYCATION;
            } else {
                // 「今後表示しない」が選択されたかどうかを保存。
                isNeverAskAgainPermissionNotification =
                    !ActivityCompat.shouldShowRequestPermissionRationale(activity, permissionName);
                ST_Log.i("カメラアクセス許可 >> " +
                    ((isNeverAskAgainPermissionNotification) ? "NEVER" : "NOT NEVER"));
                editor.putBoolean("is_never_ask_again_permission_notification", isNeverAskAgainPermissionNotification)
                    .commit();
            }
        }
        // Reached on any denial and for any permission name without a branch.
        return -1;
    }

}
