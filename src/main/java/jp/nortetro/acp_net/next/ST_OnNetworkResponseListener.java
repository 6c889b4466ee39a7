package jp.nortetro.acp_net.next;

import org.apache.http.Header;

/**
 * 通信結果のコールバックインタフェース
 */
public interface ST_OnNetworkResponseListener{
	/**
	 * Negative values are failures; 0 and 1 mirror the older interface so existing checks still
	 * hold.
	 */
	public static final int RESPONCE_TIME_OUT = -1;
	public static final int RESPONCE_ERROR = -2;
	public static final int RESPONCE_200 = 0;
	public static final int RESPONCE_404 = 1;
	/**
	 * Beyond the older set, 10 reports an already loaded resource, and -3 and -4 report file
	 * failures after a 200 response.
	 */
	public static final int RESPONCE_ALREADY_LOADED = 10;
	public static final int RESPONCE_200_FILE_LOAD_ERROR = -3;
	public static final int RESPONCE_200_FILE_STACK_OVER_FLLOW_ERROR = -4;
	
	/**
	 * 通信結果の通知
	 * @param accessId アクセス毎の連番
	 * @param responseCode 成功・失敗判定
	 * @param result 結果テキスト
	 */
	public void onGetResponse(long accessId, int responseCode, String result);

	/**
	 * 通信結果の通知(バックグラウンドスレッド)
	 * @param accessId アクセス毎の連番
	 * @param connectionErrorCode ResponseCode200,500....<br>
	 * 異常系:RESPONCE_TIME_OUT=-1:タイムアウト<br>
	 * 異常系:RESPONCE_ERROR=-2:通信エラー
	 * @param result 結果テキスト
	 */
	public void onGetResponseInBackgroundThread(long accessId, int connectionErrorCode, String result);

	/**
	 * ダウンロードの進捗通知
	 * @param accessId アクセス毎の連番
	 * @param url
	 * @param nowByte
	 * @param allByte
	 */
	public void onUpdateDownloadState(long accessId, final String url, long nowByte, long allByte);

	/**
	 * ダウンロードファイルの詳細通知
	 * @param accessId アクセス毎の連番
	 * @param url
	 * @param size_byte
	 * @param contentType
	 */
	public void onGetDownloadFileDetail(long accessId,
			final String url, long size_byte, Header contentType);

	/**
	 * アップロードの進捗通知
	 * @param accessId アクセス毎の連番
	 * @param url
	 * @param nowByte
	 * @param allByte
	 */
	public void onUpdateUploadState(long accessId, final String url, long nowByte, long allByte);
}
