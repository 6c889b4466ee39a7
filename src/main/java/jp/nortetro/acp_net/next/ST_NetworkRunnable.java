/*
 * Holds one access's id (-1 until set), code, text, error, file path and bytes; run and onLoading
 * do nothing here.
 */
package jp.nortetro.acp_net.next;

public class ST_NetworkRunnable implements Runnable {
	public long accessId = -1;
	
	//実行結果
	public int responseCode = 0;
	public String result;
	/**
	 * エラー内容
	 */
	public String error;
	
	public String filePath;
	public byte[] buff = null;
	

	/**
	 * 読み込み進捗の通知
	 */
	public void onLoading(String path, long now, long total){}
	
	@Override
	public void run() {
		
	}
}
