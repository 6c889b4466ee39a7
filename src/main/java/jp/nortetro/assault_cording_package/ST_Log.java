/*
 * Static logging helper over Android's Log that prints nothing until start() sets DEBUG. Once
 * enabled, it prefixes each message with the caller's file, method and line, read from the current
 * thread's stack, or with the file and line of a Throwable the caller passes in. It also keeps one
 * shared start time, so elapsed milliseconds can be measured from startCheckTime to stopCheckTime.
 * A shared StringBuilder is filled by addMessage, addValue and addData, and commit writes it out
 * as one info line and then empties it.
 */
package jp.nortetro.assault_cording_package;

import android.database.Cursor;
import android.util.Log;

public class ST_Log {
    /**
     * Every output method and the timer return at once while this is false, which is the initial
     * value, so nothing is logged before start() is called.
     */
    protected static boolean DEBUG = false;
    /**
     * Used as the tag of every Log call; setTag stores the tag's toString() result.
     */
    private static String TAG = "ST-Log";
    /**
     * The one start time shared by all callers, so nested or overlapping measurements overwrite
     * each other's starting point.
     */
    private static long time = 0;
    /**
     * Accumulates text from addMessage, addValue and addData until commit writes and clears it; it
     * fills even while DEBUG is false.
     */
    private static StringBuilder log = new StringBuilder();

    /**
     * ログ出力を有効にする.<br>
     * DEBUGがtrueの時のみログを出力します.
     */
    public static void start() {
        DEBUG = true;
    }

    /**
     * DEBUGをfalseにし不要なログを出力しないようにします.
     */
    public static void stop() {
        DEBUG = false;
    }

    /**
     * 現在のログ出力状態を取得する
     *
     * @return DEBUG変数のステータス
     */
    public static boolean isDebug() {
        return DEBUG;
    }

    /**
     * ログ出力時に付与されるTAG名を設定する.<br>
     *
     * @param tag 設定するTAG名
     */
    public static void setTag(CharSequence tag) {
        TAG = tag.toString();
    }

    /**
     * Index 3 skips the frames of the stack-trace call and of the logging method itself, so the
     * entry read is the code that called e, i, d or w. Routing these calls through another helper
     * method would shift the reported location by one frame.
     */
    private static final int STACK_ELEMENT_INDEX = 3;

    /**
     * エラーログを出力する.
     *
     * @param msg エラーログに出力する文字列
     */
    public static void e(CharSequence msg) {
        if (!DEBUG) return;
        // Reports the caller's file name, method name and line, separated by colons, before the
        // message.
        StackTraceElement ste = Thread.currentThread().getStackTrace()[STACK_ELEMENT_INDEX];
        Log.e(TAG, ste.getFileName() + ":" + ste.getMethodName() + ":" + ste.getLineNumber() + " -> " + msg);
    }

    /**
     * エラーログを出力する.
     *
     * @param msg エラーログに出力する文字列
     * @param tr  出力元の呼び出し状況の参照用
     */
    public static void e(CharSequence msg, Throwable tr) {
        if (!DEBUG) return;
        // Element 0 is where the Throwable was created, so a caller passing a new Throwable() gets
        // its own file and line logged; the method name is not included in this form.
        StackTraceElement ste = tr.getStackTrace()[0];
        Log.e(TAG, ste.getFileName() + ":" + ste.getLineNumber() + " -> " + msg);
    }

    /**
     * info出力を行う.<br>
     * 引数の値を呼び出し元の情報と連結して出力します.
     *
     * @param msg info出力したい任意の文字列
     */
    public static void i(CharSequence msg) {
        if (!DEBUG) return;
        StackTraceElement ste = Thread.currentThread().getStackTrace()[STACK_ELEMENT_INDEX];
        Log.i(TAG, ste.getFileName() + ":" + ste.getMethodName() + ":" + ste.getLineNumber() + " -> " + msg);
    }

    /**
     * info出力を行う.<br>
     * 引数の値を呼び出し元の情報と連結して出力します.
     *
     * @param msgs info出力したい任意の文字列
     */
    public static void i(CharSequence... msgs) {
        if (!DEBUG) return;
        StackTraceElement ste = Thread.currentThread().getStackTrace()[STACK_ELEMENT_INDEX];

        // A null array logs the text Null in place of values.
        if (msgs == null) {
            Log.i(TAG, ste.getFileName() + ":" + ste.getMethodName() + ":" + ste.getLineNumber() + " -> Null");
            return;
        }

        StringBuilder msg = new StringBuilder();
        // Each value is followed by a comma and a space, so ("a", "b") logs "a, b, ".
        for (CharSequence s : msgs) msg.append(s).append(", ");

        Log.i(TAG, ste.getFileName() + ":" + ste.getMethodName() + ":" + ste.getLineNumber() + " -> " + msg);
    }

    /**
     * info出力を行う.<br>
     * 引数の値を呼び出し元の情報と連結して出力します.
     *
     * @param prefix 出力文字列
     * @param msgs   連結する文字列
     */
    public static void i(CharSequence prefix, CharSequence... msgs) {
        if (!DEBUG) return;
        StackTraceElement ste = Thread.currentThread().getStackTrace()[STACK_ELEMENT_INDEX];

        // The prefix is separated from the values by " : ", so ("hp", "3", "5") logs "hp : 3, 5,
        // ".
        StringBuilder msg = new StringBuilder(prefix);
        msg.append(" : ");

        for (CharSequence s : msgs) msg.append(s).append(", ");
        Log.i(TAG, ste.getFileName() + ":" + ste.getMethodName() + ":" + ste.getLineNumber() + " -> " + msg);
    }

    /**
     * infoを出力する.
     *
     * @param value info出力する値
     */
    public static void i(int value) {
        if (!DEBUG) return;
        StackTraceElement ste = Thread.currentThread().getStackTrace()[STACK_ELEMENT_INDEX];
        Log.i(TAG, ste.getFileName() + ":" + ste.getMethodName() + ":" + ste.getLineNumber() + " -> " + value);

    }

    /**
     * infoを出力する.
     *
     * @param value info出力する値
     */
    public static void i(float value) {
        if (!DEBUG) return;
        StackTraceElement ste = Thread.currentThread().getStackTrace()[STACK_ELEMENT_INDEX];
        Log.i(TAG, ste.getFileName() + ":" + ste.getMethodName() + ":" + ste.getLineNumber() + " -> " + value);
    }

    /**
     * 呼び出し状況に関するデバッグ情報をinfoに出力する。
     *
     * @param msg info出力文字列
     * @param tr  出力元の呼び出し状況の参照用
     */
    public static void i(CharSequence msg, Throwable tr) {
        if (!DEBUG) return;
        StackTraceElement ste = tr.getStackTrace()[0];
        Log.i(TAG, ste.getFileName() + ":" + ste.getLineNumber() + " -> " + msg);
    }

    /**
     * 呼び出し状況に関するデバッグ情報をinfoに出力する。
     *
     * @param msg info出力文字列
     * @param tr  出力元の呼び出し状況の参照用
     */
    public static void i(int msg, Throwable tr) {
        if (!DEBUG) return;
        // Converts the number to text and reuses the Throwable-based overload, so the same file
        // and line prefix applies.
        i(Integer.toString(msg), tr);
    }


    /**
     * カーソルのデータをデバッグ出力する。<br>
     *
     * @param cursor 出力するカーソル
     * @param tr     出力元の呼び出し状況の参照用
     */
    public static void i(Cursor cursor, Throwable tr) {
        if (!DEBUG) return;

        // Logs the column count first, then one indented name:value line per column of the
        // cursor's current row, so the cursor must already be positioned on a row.
        final int SIZE = cursor.getColumnCount();
        i("CursorData  Size:" + SIZE, tr);

        for (int i = 0; i < SIZE; i++)
            i("    " + cursor.getColumnName(i) + ":" + cursor.getString(i), tr);
    }

    /**
     * Debugログを出力する。<br>
     *
     * @param msg ログ文字列
     */
    public static void d(CharSequence msg) {
        if (!DEBUG) return;
        StackTraceElement ste = Thread.currentThread().getStackTrace()[STACK_ELEMENT_INDEX];
        Log.d(TAG, ste.getFileName() + ":" + ste.getMethodName() + ":" + ste.getLineNumber() + " -> " + msg);
    }

    /**
     * 呼び出し状況に関するデバッグ情報をDebugログに出力する。
     *
     * @param msg Debug出力文字列
     * @param tr  出力元の呼び出し状況の参照用
     */
    public static void d(CharSequence msg, Throwable tr) {
        if (!DEBUG) return;
        StackTraceElement ste = tr.getStackTrace()[0];
        Log.d(TAG, ste.getFileName() + ":" + ste.getLineNumber() + " -> " + msg);
    }

    /**
     * 警告ログを出力する。<br>
     *
     * @param msg デバッグ情報に加える文字列を指定する
     */
    public static void w(CharSequence msg) {
        if (!DEBUG) return;
        StackTraceElement ste = Thread.currentThread().getStackTrace()[STACK_ELEMENT_INDEX];
        Log.w(TAG, ste.getFileName() + ":" + ste.getMethodName() + ":" + ste.getLineNumber() + " -> " + msg);
    }

    /**
     * 呼び出し状況に関するデバッグ情報を警告ログに出力する。
     *
     * @param msg 警告文字列
     * @param tr  出力元の呼び出し状況の参照用
     */
    public static void w(CharSequence msg, Throwable tr) {
        if (!DEBUG) return;
        StackTraceElement ste = tr.getStackTrace()[0];
        Log.w(TAG, ste.getFileName() + ":" + ste.getLineNumber() + " -> " + msg);
    }

    /**
     * コード実行時間の測定を開始する。
     */
    public static void startCheckTime() {
        if (!DEBUG) return;
        // Nothing is recorded while DEBUG is false, so a start made while logging is off leaves
        // the previous time in place.
        time = System.currentTimeMillis();
    }

    /**
     * ここまでのコード実行時間を測定</br>
     * startCheckTime() と stopCheckTime() 間にかかった時間を出力する.
     * @return 経過時間(ミリ秒)
     */
    public static CharSequence stopCheckTime(Throwable tr) {
        if (!DEBUG) return "";
        // Elapsed time is now minus the stored start, so a start at 1000 ms and a stop at 1250 ms
        // gives "ProcessingTime >> 250ms", which is both logged and returned.
        StringBuilder sb = new StringBuilder("ProcessingTime >> ").append(System.currentTimeMillis() - time).append("ms");
        i(sb.toString(), tr);
        return sb;
    }

    /**
     * ここまでのコード実行時間を測定</br>
     * startCheckTime() と stopCheckTime() 間にかかった時間を返す.
     * @return 経過時間(ミリ秒)
     */
    public static CharSequence stopCheckTime() {
        if (!DEBUG) return "";
        // Returns the same difference without logging it, for example "250ms"; while DEBUG is
        // false it returns an empty string instead.
        return new StringBuilder().append(System.currentTimeMillis() - time).append("ms");
    }

    public static void addMessage(CharSequence msg) {
        log.append(msg);
    }

    public static void addValue(Object obj) {
        String msg;
        // Boxed primitives are formatted with their own toString methods; anything else uses
        // obj.toString(), so a null value throws a NullPointerException there.
        if (obj instanceof Boolean) {
            msg = Boolean.toString((Boolean) obj);
        } else if (obj instanceof Integer) {
            msg = Integer.toString((Integer) obj);
        } else if (obj instanceof Float) {
            msg = Float.toString((Float) obj);
        } else if (obj instanceof Byte) {
            msg = Byte.toString((Byte) obj);
        } else if (obj instanceof Double) {
            msg = Double.toString((Double) obj);
        } else if (obj instanceof Long) {
            msg = Long.toString((Long) obj);
        } else {
            msg = obj.toString();
        }
        // A trailing space separates successive values in the buffer.
        log.append(msg).append(" ");
    }

    public static void addData(CharSequence keyname, Object value) {
        // Key and value are joined by a colon, so addData("hp", 5) appends "hp:5 ".
        log.append(keyname).append(":");
        addValue(value);
    }

    public static void commit(Throwable tr) {
        // The buffer is logged only when DEBUG is true, but it is cleared in every case, so text
        // collected while logging is off is dropped here.
        i(log, tr);
        log.delete(0, log.length());
    }

}
