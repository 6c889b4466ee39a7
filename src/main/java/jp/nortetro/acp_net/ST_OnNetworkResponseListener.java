package jp.nortetro.acp_net;

import org.apache.http.Header;

/**
 * <p>通信結果のコールバックインタフェース</p>
 */
@Deprecated
public interface ST_OnNetworkResponseListener{
	/**
	 * These codes are this interface's own scale, not HTTP status numbers: 0 means success and 1
	 * means not found.
	 */
	public static final int RESPONCE_TIME_OUT = -1;
	public static final int RESPONCE_ERROR = -2;
	/**
	 * Used with both onGetResponse and the background callback; timeout and error are the negative
	 * values above.
	 */
	public static final int RESPONCE_200 = 0;
	public static final int RESPONCE_404 = 1;
	
	/**
	 * 通信結果の通知
	 * @param accessId アクセス毎の連番
	 * @param responseCode 成功・失敗判定
	 * @param result 結果テキスト
	 */
	public void onGetResponse(int accessId, int responseCode, String result);

	/**
	 * 通信結果の通知(バックグラウンドスレッド)
	 * @param accessId アクセス毎の連番
	 * @param connectionErrorCode ResponseCode200,500....<br>
	 * 異常系:RESPONCE_TIME_OUT=-1:タイムアウト<br>
	 * 異常系:RESPONCE_ERROR=-2:通信エラー
	 * @param result 結果テキスト
	 */
	public void onGetResponseInBackgroundThread(int accessId, int connectionErrorCode, String result);

	/**
	 * ダウンロードの進捗通知
	 * @param accessId アクセス毎の連番
	 * @param url
	 * @param nowByte
	 * @param allByte
	 */
	public void onUpdateDownloadState(int accessId, final String url, long nowByte, long allByte);

	/**
	 * ダウンロードファイルの詳細通知
	 * @param accessId アクセス毎の連番
	 * @param url
	 * @param size_byte
	 * @param contentType
	 */
	public void onGetDownloadFileDetail(int accessId,
			final String url, long size_byte, Header contentType);

	/**
	 * アップロードの進捗通知
	 * @param accessId アクセス毎の連番
	 * @param url
	 * @param nowByte
	 * @param allByte
	 */
	public void onUpdateUploadState(int accessId, final String url, long nowByte, long allByte);
}
