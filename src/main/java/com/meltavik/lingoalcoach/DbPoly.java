/*
 * Opens an SQLite database packaged as an app asset through SQLiteAssetHelper and keeps one
 * writable handle for the object's lifetime. The constructor takes its context from the current
 * activity, so that activity must be set before construction. query returns every row as a JSON
 * string, queryToArray returns the first column, and execSQL runs statements with optional bound
 * arguments.
 */
package com.meltavik.lingoalcoach;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.readystatesoftware.sqliteasset.SQLiteAssetHelper;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DbPoly extends SQLiteAssetHelper {
	public SQLiteDatabase db;

	public DbPoly(String dbFileName) {
		super(PolyApplication.currentActivity.getApplicationContext(), dbFileName, null, 1);
		db = getWritableDatabase();
	}

	/**
	 * Each row becomes an object mapping column names to string values, with NULL turned into "";
	 * for example a row (id=1, name=NULL) gives {"id":"1","name":""}. A result with no rows
	 * returns "" rather than "[]".
	 */
	public String query(String query, String[] args) {
		JSONArray response = new JSONArray();
		Cursor cursor = db.rawQuery(query, args);
		if (cursor != null) {
			String[] colNames = cursor.getColumnNames();
			int colNamesLen = colNames.length;
			int[] colIndexes = new int[colNamesLen];

			for (int i = 0; i < colNamesLen; i++) {
				// Column indexes are looked up once and reused for every row.
				colIndexes[i] = cursor.getColumnIndex(colNames[i]);
			}

			if (cursor.moveToFirst()) {
				int row = 0;
				do {
					JSONObject obj = new JSONObject();
					for (int i = 0; i < colNamesLen; i++) {
						String value = cursor.getString(colIndexes[i]);
						if (value == null) value = "";
						try {
							obj.put(colNames[i], value);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					try {
						response.put(row++, obj);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} while (cursor.moveToNext());
			}
			cursor.close();
		}

		String result = response.length() == 0 ? "" : response.toString();
    Log.d("poly db", String.format("query: %s args: %s result: %s", query, Arrays.toString(args), result));
		return result;
	}

	/**
	 * Only column 0 of each row is read, with NULL returned as "", and rows keep their result
	 * order.
	 */
	public String[] queryToArray(String query, String[] args) {
		ArrayList<String> response = new ArrayList<>();
		Cursor cursor = db.rawQuery(query, args);
		if (cursor == null) return new String[]{};
		if (cursor.moveToFirst()) {
			do {
				String s = cursor.getString(0);
				if (s == null) s = "";
				response.add(s);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return response.toArray(new String[response.size()]);
	}

	public void execSQL(String query, String[] args) {
    Log.d("poly db", String.format("execSQL: %s args: %s", query, Arrays.toString(args)));
		db.execSQL(query, args);
	}

	public void execSQL(String query) {
    Log.d("poly db", String.format("execSQL: %s", query));
		db.execSQL(query);
	}
}
