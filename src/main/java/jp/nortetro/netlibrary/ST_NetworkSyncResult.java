/*
 * Pairs an int status code with a String body; unset fields stay zero and null.
 */
package jp.nortetro.netlibrary;

//レスポンスを保持するだけのシンプルなクラス
public class ST_NetworkSyncResult {
    public int responseCode;
    public String result;
}
