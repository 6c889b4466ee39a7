/*
 * Runs two independent download queues, slot 0 and slot 1, keyed by a Data item's file path, while
 * a listener performs the actual transfer. addFile queues an item and, if its slot is idle, asks
 * the listener to start it with get_file request parameters. checkFile, given a finished path,
 * removes it and reports which queues still hold work. It then builds the bitmap and starts the
 * next path in that slot, so each slot advances only through checkFile.
 */
package jp.nortetro.adlibrary;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import jp.nortetro.adlibrary.ST_AdView2.Data;

public class ST_AdNetworkStackLoader {

	private boolean isLoading1;
	private boolean isLoading2;
	private ArrayList<String> pathList1;
	private ArrayList<String> pathList2;
	private HashMap<String, Object> stackMap1;
	private HashMap<String, Object> stackMap2;
	private ST_OnAdNetworkStackListener listener;
	
	public ST_AdNetworkStackLoader() {
		isLoading1 = false;
		isLoading2 = false;
		pathList1 = new ArrayList<String>();
		pathList2 = new ArrayList<String>();
		stackMap1 = new HashMap<String, Object>();
		stackMap2 = new HashMap<String, Object>();

	}
	
	public void setOnNetworkStackListener(ST_OnAdNetworkStackListener listener) {
		this.listener = listener;
	}
	
	/**
	 * Only the queues are emptied; the loading flags keep their values.
	 */
	public void clearStack() {
		pathList1.clear();
		pathList2.clear();
		stackMap1.clear();
		stackMap2.clear();

	}
	
	/**
	 * Slot numbers other than 0 and 1 are ignored; a slot's flag is set only when this call
	 * started a download.
	 */
	public void addFile (int adNumber, Data data) {
		if (adNumber == 0) {
			if (addFile(pathList1, stackMap1, data.getFilePath(), data, isLoading1))
				isLoading1 = true;
		}
		else if (adNumber == 1) {
			if (addFile(pathList2, stackMap2, data.getFilePath(), data, isLoading2))
				isLoading2 = true;
		}
	}
	
	private synchronized boolean addFile(ArrayList<String> pathList, HashMap<String, Object> stackMap, String key, Object val, boolean isLoading) {
		Object data = stackMap.get(key);
		
		// The same Data already queued under this path is skipped; a different Data for that path
		// replaces the map entry and the path is added to the list again.
		if(data != null && data.equals(val)) {
			ST_AdLog.i("val is null");
			
			return false;
		}
		
		stackMap.put(key, val);
		pathList.add(key);
		
		// A busy slot leaves the item waiting in the queue for loadNext.
		if(isLoading)
			return false;
		
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("operation", "get_file"));
        params.add(new BasicNameValuePair("id", ((Data)val).getId()));
		if(listener != null) {
			listener.onStartLoading(key, val, params);
		}
		else {
			ST_AdLog.e("Listener is null");
		}
		
		return true;
	}
	
	public synchronized void checkFile(String key) {
		if(key == null) 
			return;
		

		// Slot 0 is searched first, so a path queued in both slots completes in slot 0 first.
		Object data = stackMap1.remove(key);
		
		if(data != null) {
			pathList1.remove(key);
			
			Data val =  (Data)data;
			
			// The flags describe the queues after removal, so two false values mean both slots are
			// empty.
			if(listener != null)
				listener.onCompletedLoading(key, val, (pathList1.size() > 0), (pathList2.size() > 0));
			
			val.createBitmapDrawable();
			
			isLoading1 = loadNext(pathList1, stackMap1);
		}
		else {
			data = stackMap2.remove(key);
			
			if(data != null) {
				pathList2.remove(key);
				
				Data val =  (Data)data;
				
				if(listener != null)
					listener.onCompletedLoading(key, val, (pathList1.size() > 0), (pathList2.size() > 0));
				val.createBitmapDrawable();
				
				isLoading2 = loadNext(pathList2, stackMap2);	
			}
		}
		
	}
	
	/**
	 * Starts the oldest remaining path, index 0, which stays queued until checkFile removes it;
	 * false means the slot is now idle.
	 */
	private synchronized boolean loadNext(ArrayList<String> pathList, HashMap<String, Object> stackMap) {
		String key;
		Data val;

		if(pathList.size() > 0) {
			key = pathList.get(0);
			val = (Data)stackMap.get(key);

			if(val != null) {
				try {

					
					ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
					params.add(new BasicNameValuePair("operation", "get_file"));
					params.add(new BasicNameValuePair("id", val.getId()));
					
					if(listener != null)
						listener.onStartLoading(key, val, params);
					else
						ST_AdLog.e("Listener is null");
					
					return true;
					
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return false;
	}
	
	/**
	 * Returns whether the slot is still loading; unknown slots report false.
	 */
	public synchronized boolean isLoading (int adNumber) {
		if (adNumber == 0)
			return isLoading1;
		if (adNumber == 1)
			return isLoading2;
		
		return false;
	}

	/**
	 * onStartLoading receives the path, the Data and the request parameters; the slot moves on
	 * only when checkFile is later called with that same path.
	 */
	public interface ST_OnAdNetworkStackListener {
		void onStartLoading(String filePath, Object data, ArrayList<NameValuePair> dataList);
		void onCompletedLoading(String filePath, Data data, boolean load1, boolean load2);
	}
}
