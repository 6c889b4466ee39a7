/*
 * Plain holder of one response code and its result string.
 */
package jp.nortetro.acp_net.next;

public class ST_NetworkSyncResult {
	public int responseCode;
	public String result;
}
