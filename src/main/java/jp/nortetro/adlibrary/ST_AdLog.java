/*
 * Debug logging helpers that write to the Android log under one tag, and only when DEBUG is set.
 * Each line is prefixed with a source location. That location comes from the current stack, or, in
 * the Throwable variants, from the passed Throwable's first frame. A static timer measures
 * milliseconds between startCheckTime and stopCheckTime. A static buffer collects addMessage,
 * addValue and addData text until commit logs it as one line and empties it.
 */
package jp.nortetro.adlibrary;

import android.database.Cursor;
import android.util.Log;

public class ST_AdLog {
	protected static boolean DEBUG;
	private static String TAG = "ST-Log";
	
	public static void setEnabled(boolean enabled) {
		DEBUG = enabled;
	}
	
	protected static boolean isDebug() {
		return DEBUG;
	}
	
	protected static void setTag(CharSequence tag) {
		TAG = tag.toString();
	}
	
	protected static void e(CharSequence s) {
		if(!DEBUG)
			return;
		
		// On Android frames 0 and 1 are the stack-walk calls and frame 2 is this method, so frame
		// 3 is the caller; going through another wrapper would report the wrapper instead.
		StackTraceElement f = Thread.currentThread().getStackTrace()[3];
		Log.e(TAG, f.getFileName() + ":" + f.getMethodName() + ":"  +f.getLineNumber() + " -> " + s);
	}
	
	protected static void e(CharSequence s, Throwable th) {
		if(!DEBUG)
			return;
		
		// Element 0 is the line where the Throwable was created, so one made at the call site
		// marks that call's location; no method name is added in these variants.
		StackTraceElement f = th.getStackTrace()[0];
		Log.e(TAG, f.getFileName() + ":" + f.getLineNumber() + " -> " + s);
	}
	
	protected static void i(CharSequence s) {
		if(!DEBUG) 
			return;
		
		StackTraceElement f = Thread.currentThread().getStackTrace()[3];
		Log.i(TAG, f.getFileName() + ":" + f.getMethodName() + ":"  +f.getLineNumber() + " -> " + s);
	}
	
	protected static void i(CharSequence... condition) {
		if(!DEBUG)
			return;
		
		StackTraceElement f = Thread.currentThread().getStackTrace()[3];
		
		// condition is null only when a null array is passed explicitly; each element is followed
		// by ", ", so a and b log as "a, b, ".
		if (condition == null) {
			Log.i(TAG, f.getFileName() + ":" + f.getMethodName() + ":"  +f.getLineNumber() + " -> Null");
			return;
		}
		
		StringBuilder data = new StringBuilder();

		for(CharSequence i : condition)
			data.append((i)).append(", ");
		
		Log.i(TAG, f.getFileName() + ":" + f.getMethodName() + ":"  +f.getLineNumber() + " -> " + data);
	}
	
	protected static void i(CharSequence s, CharSequence... condition) {
		if(!DEBUG)
			return;
		
		StackTraceElement f = Thread.currentThread().getStackTrace()[3];
		
		StringBuilder data = new StringBuilder(s);
		data.append(" : ");

		for(CharSequence i : condition)
			data.append((i)).append(", ");
		
		Log.i(TAG, f.getFileName() + ":" + f.getMethodName() + ":"  +f.getLineNumber() + " -> " + data);
	}
	
	protected static void i(int s) {
		if(!DEBUG) 
			return;
		
		StackTraceElement f = Thread.currentThread().getStackTrace()[3];
		Log.i(TAG, f.getFileName() + ":" + f.getMethodName() + ":"  +f.getLineNumber() + " -> " + s);
	}
	
	protected static void i(float s) {
		if(!DEBUG)
			return;
		
		StackTraceElement f = Thread.currentThread().getStackTrace()[3];
		Log.i(TAG, f.getFileName() + ":" + f.getMethodName() + ":"  +f.getLineNumber() + " -> " + s);
	}
	
	
	protected static void i(CharSequence s, Throwable th) {
		if(!DEBUG)
			return;
		
		StackTraceElement f = th.getStackTrace()[0];
		Log.i(TAG, f.getFileName() + ":" + f.getLineNumber() + " -> " + s);
	}

	
	protected static void i(int s, Throwable th) {
		if(!DEBUG)
			return;
		
		// Delegates with the same Throwable, so the logged location stays the caller's rather than
		// this wrapper's.
		i(Integer.toString(s), th);
	}
	
	/**
	 * Logs the column count, then one line per column of the cursor's current row, each read with
	 * getString.
	 */
	protected static void i(Cursor cursor, Throwable th) {
		if(!DEBUG)
			return;
		
		int columnCount = cursor.getColumnCount();
		i("CursorData  Size:" + columnCount, th);
		
		for(int i=0; i<columnCount; i++)
			i("    " + cursor.getColumnName(i) + ":" + cursor.getString(i), th);
	}

	protected static void d(CharSequence s) {
		if(!DEBUG) 
			return;
		
		StackTraceElement f = Thread.currentThread().getStackTrace()[3];
		Log.d(TAG, f.getFileName() + ":" + f.getMethodName() + ":"  +f.getLineNumber() + " -> " + s);
	}
	
	protected static void d(CharSequence s, Throwable th) {
		if(!DEBUG)
			return;
		
		StackTraceElement f = th.getStackTrace()[0];
		Log.d(TAG, f.getFileName() + ":" + f.getLineNumber() + " -> " + s);
	}

	protected static void w(CharSequence s) {
		if(!DEBUG) 
			return;
		
		StackTraceElement f = Thread.currentThread().getStackTrace()[3];
		Log.w(TAG, f.getFileName() + ":" + f.getMethodName() + ":"  +f.getLineNumber() + " -> " + s);
	}
	
	protected static void w(CharSequence s, Throwable th) {
		if(!DEBUG)
			return;
		
		StackTraceElement f = th.getStackTrace()[0];
		Log.w(TAG, f.getFileName() + ":" + f.getLineNumber() + " -> " + s);
	}

	private static long time;
	
	protected static void startCheckTime() {
		if(!DEBUG)
			return;
		
		time = System.currentTimeMillis();
	}
	
	/**
	 * Both timers read the one static start time, so overlapping measurements overwrite each
	 * other; with DEBUG off nothing is measured and an empty string is returned.
	 */
	protected static CharSequence stopCheckTime(Throwable th) {
		if(!DEBUG) 
			return "";
		
		StringBuilder v = new StringBuilder("ProcessingTime >> ").append(System.currentTimeMillis() - time).append("ms");
		i(v.toString(), th);
		
		return v;
	}

	protected static CharSequence stopCheckTime() {
		if(!DEBUG) 
			return "";
		
		return new StringBuilder().append(System.currentTimeMillis() - time).append("ms");
	}

	private static StringBuilder log = new StringBuilder();
	
	/**
	 * The buffer methods do not check DEBUG, so text accumulates even with logging off until
	 * commit empties it.
	 */
	protected static void addMessage(CharSequence msg) {
		log.append(msg);
	}
	
	/**
	 * Boxed numbers and booleans are turned into text, anything else through toString, each
	 * followed by a space; addData("w", 3) appends "w:3 ".
	 */
	protected static void addValue(Object msg) {
		CharSequence m;
		if(msg instanceof Boolean)
			m = Boolean.toString(((Boolean)msg).booleanValue());
		else if(msg instanceof Integer)
			m = Integer.toString(((Integer)msg).intValue());
		else if(msg instanceof Float)
			m = Float.toString(((Float)msg).floatValue());
		else if(msg instanceof Byte)
			m = Byte.toString(((Byte)msg).byteValue());
		else if(msg instanceof Double)
			m = Double.toString(((Double)msg).doubleValue());
		else if(msg instanceof Long)
			m = Long.toString(((Long)msg).longValue());
		else
			m = msg.toString();
		
		
		log.append(m).append(" ");
	}
	
	protected static void addData(CharSequence msg, Object value) {
		log.append(msg).append(":");
		addValue(value);
	}
	
	/**
	 * Logs through i(CharSequence, Throwable), which returns early when DEBUG is off, then clears
	 * the buffer either way.
	 */
	protected static void commit(Throwable th) {
		i(log, th);
		log.delete(0, log.length());
	}
}
