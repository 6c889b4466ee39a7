/*
 * Callbacks reporting when an ad view is shown, with its index, and when it is clicked.
 */
package jp.nortetro.adlibrary;

public interface ST_OnAdViewListener {
	public void onShowAdView(int viewIndex, ST_AdView2.Data adData);
	
	public void onClickAdView(ST_AdView2.Data adData);
}
