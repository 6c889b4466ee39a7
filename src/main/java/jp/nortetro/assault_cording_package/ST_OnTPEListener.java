package jp.nortetro.assault_cording_package;

/**
 * クラス間でプロセス処理を通知しあうためのインターフェース
 *
 */
public interface ST_OnTPEListener {
	/**
	 * 設定されたハンドルオーダーを処理したのを通知する.
	 * @param order 処理したハンドルオーダー
	 */
	public void onHandledMessage(int order);
}
