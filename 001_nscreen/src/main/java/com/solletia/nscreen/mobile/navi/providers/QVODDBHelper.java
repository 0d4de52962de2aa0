/*
 * Opens the shared SQLite database "default.db" and builds its schema. On first creation it makes
 * the fastlink table and the search table, then runs every numbered .sql asset script. On a
 * version upgrade it empties fastlink and runs only the scripts numbered above the old version.
 * The file name's number decides which scripts run, and each line of a script is executed as its
 * own statement.
 */
package com.solletia.nscreen.mobile.navi.providers;

import android.content.Context;
import android.content.res.AssetManager;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class QVODDBHelper extends SQLiteOpenHelper {
	private static final String TAG = "QvodFastLinkContentProvider";
	private static final String DATABASE_NAME = "default.db";
	private static final int DATABASE_VERSION = 2;
	/**
	 * Single helper returned by getInstance, kept for the life of the process.
	 */
	private static SQLiteOpenHelper mSQLiteOpenHelper;

	// asset folder holding the database scripts
	public static String DBSCRIPT_FOLDER = "initialize";

	private Context mContext;

	/**
	 * Creates the helper lazily on the first call, keeping that call's context; later calls return
	 * the same object regardless of the context passed.
	 */
	public static SQLiteOpenHelper getInstance(Context context) {
		if (mSQLiteOpenHelper == null) {
			mSQLiteOpenHelper = new QVODDBHelper(context, DATABASE_NAME, null,
					DATABASE_VERSION);
		}
		return mSQLiteOpenHelper;
	}

	public QVODDBHelper(Context context, String name,
			SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
		this.mContext = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE fastlink (_id INTEGER PRIMARY KEY AUTOINCREMENT, parent_id INTEGER,"
				+ "title TEXT, url TEXT, folder INTEGER, order_index INTEGER, deleted INTEGER, modified INTEGER, is_initiallize INTEGER,"
				+ "touch_icon BLOB DEFAULT NULL,touch_icon_path TEXT" + ");");
		// 创建搜索表create search table
		db.execSQL(NaviSearchProvider.SEARCH_TABLE_CREATE);
		// 创建表后，即初始化数据库
		execDbScript(db, 0);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.v(TAG, "oldVersion:::=" + oldVersion + ";newVersion:::="
				+ newVersion);

		// Clears fastlink before the scripts run. With oldVersion 1, only scripts numbered 2 and
		// up are executed.
		db.execSQL("DELETE FROM fastlink");
		execDbScript(db, oldVersion);

	}

	// runs every numbered .sql script in the asset folder that is newer than oldVersion
	private void execDbScript(SQLiteDatabase db, int oldVersion) {
		try {

			Log.v("DbScriptTrace",
					"#######################################execDbScript");
			// Asset scripts run in the order this list returns them, and any failure is rethrown
			// wrapped in a RuntimeException.
			String[] dbscripts = mContext.getAssets().list(DBSCRIPT_FOLDER);
			if ((dbscripts != null) && (dbscripts.length > 0)) {
				AssetManager am = mContext.getAssets();
				BufferedReader br = null;

				for (String dbscript : dbscripts) {
					Log.d(TAG, "exec database scriprt[" + dbscript + "]");

					// Any name containing ".sql" is treated as a script, and its number must then
					// parse or an exception is thrown.
					if (dbscript.lastIndexOf(".sql") != -1) {

						int num = getNumberFromFileName(dbscript);

						if (num > oldVersion) {
							try {
								br = new BufferedReader(new InputStreamReader(
										am.open(DBSCRIPT_FOLDER + "/"
												+ dbscript)));

								// Joins the lines with "&" and splits on it again, so each
								// non-empty line is executed as one separate SQL statement.
								StringBuffer sbSql = new StringBuffer();
								String line = br.readLine();
								while (line != null) {
									sbSql.append("&").append(line);
									line = br.readLine();
								}
								Log.d(TAG, "exec sbSql:" + sbSql.toString());
								if (sbSql.length() > 0) {
									String[] sqls = sbSql.toString()
											.split("&");
									for (String sql : sqls) {
										if (!"".equals(sql)) {
											Log.d(TAG, "exec sql:" + sql);
											db.execSQL(sql);
										}
									}
								}

							} catch (Exception e) {
								throw e;
							} finally {
								if (br != null) {
									br.close();
									br = null;
								}
							}

						}
					}
				} // end for
			} // end if (dbscripts != null)

		} catch (Exception e) {

			throw new RuntimeException(e);
		}

	}

	/**
	 * Reads the version from a script name with at least one leading zero. For example,
	 * "002_init.sql" gives 2 and "010_x.sql" gives 10, while "2_x.sql" has no leading zero and
	 * throws.
	 */
	private static int getNumberFromFileName(String filename) {
		int num = 0;
		Pattern ptn = Pattern.compile("0+([1-9][0-9]*)[A-Za-z_]*\\.sql");
		Matcher mt = ptn.matcher(filename);
		if (mt.find()) {
			num = Integer.parseInt(mt.group(1));
		} else {
			throw new IllegalArgumentException(
					"can't find number,dbscript filename must be like [002_xxx.sql],filename:"
							+ filename);
		}
		return num;
	}
}
