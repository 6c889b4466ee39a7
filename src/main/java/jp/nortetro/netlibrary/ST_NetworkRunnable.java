/*
 * Empty run and onLoading hooks plus public fields for one request: its id, file path, status
 * code, body bytes, result text and error.
 */
package jp.nortetro.netlibrary;

public class ST_NetworkRunnable implements Runnable{
    public long accessId = -1;
    public String filePath;
    public int responseCode = 0;
    public byte[] buff = null;
    public String result;
    public String error;

    public void onLoading(String urlStr, long progress, long total){}
    public void run(){}
}
