/*
 * Defines result codes and the callbacks an implementer gets for each access id: the final code
 * and text, progress counts for downloads and uploads, and a downloaded file's length together
 * with an Apache HttpClient header.
 */
package jp.nortetro.netlibrary;

import org.apache.http.Header;

//通信結果と進捗を受け取るインターフェース
public interface ST_OnNetworkResponseListener {
    /**
     * These codes are the library's own values, not HTTP statuses, so success is 0 and a 404 is 1.
     */
    public static final int RESPONCE_200 = 0;//成功
    public static final int RESPONCE_404 = 1; //404エラー
    public static final int RESPONCE_ERROR = -2; //その他エラー
    public static final int RESPONCE_TIME_OUT = -1; //タイムアウトエラー
    public static final int RESPONCE_200_FILE_LOAD_ERROR = -3; // ファイルのロード失敗エラー
    public static final int RESPONCE_200_FILE_STACK_OVER_FLLOW_ERROR = -4; // download処理スタック
    public static final int RESPONCE_ALREADY_LOADED = 10;//既に読み込み済み

    abstract void onGetResponse(long accessId, int responseCode, String result);
    abstract void onGetResponseInBackgroundThread(long accessId, int responseCode, String result);
    abstract void onUpdateDownloadState(long accessID, String urlStr, long progress, long total);
    void onUpdateUploadState(long accessID, String url, long progress, long total);
    void onGetDownloadFileDetail(long accessID, String urlStr, long file_length, Header header);
}
