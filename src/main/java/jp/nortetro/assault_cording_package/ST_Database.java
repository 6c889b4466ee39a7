/*
 * Base for SQLite stores. init builds a SQLiteOpenHelper from the given create SQL, drop-table
 * name and version, and opens the database readable. Subclasses call read() or write() before each
 * operation, so db holds a readable or writable handle and dbMode records which. The helper runs
 * the create SQL when the database is first created and, on a version change, drops DROP_TABLE and
 * runs it again, each time inside a transaction.
 */
package jp.nortetro.assault_cording_package;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * <pre>
 * 機能: dbのCRUDインタフェース
 * 
 * 使い方
 * init(ctx, DATABASE_NAME, 作成用SQL, DROP_TABLE, DATABASE_VERSION)で初期化し、
 * それぞれのメソッドの最初にread()かwrite()を書く
 * </pre>
 */
@SuppressWarnings("unused")
public class ST_Database {
	/** モード定義 */
	public static final boolean DB_MODE_READ = true;
	/**
	 * Because the modes are booleans, setMode tests the value directly: true opens a readable
	 * handle and false a writable one.
	 */
	public static final boolean DB_MODE_WRITE = false;

	/** カラム名定義 */
	public static String COLUMN_ID = "_id";

	protected SQLiteDatabase db = null;
	protected SQLiteOpenHelper helper = null;

	/** アップグレード時に削除するテーブル名 */
	private String DROP_TABLE = null;
	/** その時のモード */
	public boolean dbMode = DB_MODE_READ;
	/** テーブル作成用SQL */
	private StringBuilder createQuery = null;

	// --------------------------------------------

	protected void init(Context ctx, String dbName, StringBuilder createSQL, String dropTable, int version) {
		DROP_TABLE = dropTable;
		createQuery = createSQL;
		// The SQL and table name are stored before the database is opened, because the helper's
		// onCreate and onUpgrade read them during getReadableDatabase.
		this.helper = this.new DBHelper(ctx, dbName, version);

		try {
			// ここで開いとくか
			if (this.db != null) {
				this.db.close();
			}
			this.db = this.helper.getReadableDatabase();
			dbMode = DB_MODE_READ;
		} catch (SQLiteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 作成用SQLを指定して再作成する。その時にテーブル名もつけんとあかんでゴメン。
	 */
	protected void recreate(Context ctx, String tableName, StringBuilder sb) {
		// The drop and the create run in one transaction. If either fails, the transaction ends
		// without commit and the method returns before reopening.
		db.beginTransaction();
		try {
			StringBuilder sb2 = new StringBuilder();
			sb2.append("drop table ");
			sb2.append(tableName);
			db.execSQL(sb2.toString());

			db.execSQL(sb.toString());
			db.setTransactionSuccessful();
		} catch (SQLException e) {
			e.printStackTrace();
			return;
		} finally {
			db.endTransaction();
		}

		// ここで開いとくか
		try {
			this.db = this.helper.getReadableDatabase();
			dbMode = DB_MODE_READ;
		} catch (SQLiteException e) {
			e.printStackTrace();
		}
	}

	// -----------------------------------------------

	/**
	 * CRUD変更の時に切り替えに必要ね too
	 */
	private void setMode(boolean mode) {
		try {
			// The handle is reopened only when the mode changes, so calling write() twice opens
			// the writable handle once.
			if (mode != dbMode) {
				if (mode) {
					this.db = this.helper.getReadableDatabase();
				} else {
					this.db = this.helper.getWritableDatabase();
				}
				dbMode = mode;
			}
		} catch (SQLiteException e) {
			e.printStackTrace();
		}
	}

	// ----------------

	/**
	 * データベースを閉じるで
	 */
	public void close() {
		if (this.db != null && this.db.isOpen()) {
			this.db.close();
		}
	}

	/**
	 * モード変更関数1年生
	 */
	public void read() {
		this.setMode(DB_MODE_READ);
	}

	/**
	 * モード変更関数2年生
	 */
	public void write() {
		this.setMode(DB_MODE_WRITE);
	}

	/**
	 * モード変更関数3年生。もちろん。書き込みモード(柔らかめ)。
	 */
	public void delete() {
		this.setMode(DB_MODE_WRITE);
	}

	// =================================================
	// 以下3メソッド。最低限の分岐だけを行い、初期化の間だけアクセスを許可。
	// =================================================

	private class DBHelper extends SQLiteOpenHelper {

		public DBHelper(Context context, String name, int version) {
			super(context, name, null, version);
		}

		@Override
		public void onCreate(SQLiteDatabase db2) {
			db2.beginTransaction();
			try {
				db2.execSQL(createQuery.toString());
				db2.setTransactionSuccessful();

				// 解放
				createQuery = null;
			} catch (SQLException e) {
				e.printStackTrace();
			} finally {
				db2.endTransaction();
			}
		}

		@Override
		public void onUpgrade(SQLiteDatabase db2, int oldVersion, int newVersion) {
			// Uses "if exists" so that a missing table does not abort the upgrade before the
			// create SQL runs.
			if (oldVersion != newVersion) {
				db2.beginTransaction();
				try {
					StringBuilder sb2 = new StringBuilder();
					sb2.append("drop table if exists ");
					sb2.append(DROP_TABLE);
					db2.execSQL(sb2.toString());

					db2.execSQL(createQuery.toString());
					db2.setTransactionSuccessful();

					// 解放
					createQuery = null;
					DROP_TABLE = null;
				} catch (SQLException e) {
					e.printStackTrace();
				} finally {
					db2.endTransaction();
				}
			}
		}
	}
}
