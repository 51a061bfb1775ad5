package com.fentavik.grocery.models;

import android.database.MatrixCursor;

import com.fentavik.grocery.BuildConfig;
import com.fentavik.grocery.db.DataSet;
import com.fentavik.grocery.db.DatabaseHelper;
import com.fentavik.grocery.lib.R;

import java.util.Arrays;

/**
 * The list types (lists.listtype): rows _id 1.., code and name from the list_type_codes and
 * list_type_names arrays, in that order.
 */
public class ListTypeModel {

	private static String[] codes() {
		return DatabaseHelper.getContext().getResources().getStringArray(R.array.list_type_codes);
	}

	private static String[] names() {
		return DatabaseHelper.getContext().getResources().getStringArray(R.array.list_type_names);
	}

	/** The supported types only, each keeping its id (its place in list_type_codes). */
	public static DataSet openAll() {
		MatrixCursor c = new MatrixCursor(new String[] { DataSet._ID, DataSet._CODE, DataSet._NAME });
		for (long id = 1; id <= codes().length; id++) {
			if (isSupported(getCode(id))) {
				c.addRow(new Object[] { id, getCode(id), getName(id) });
			}
		}
		return new DataSet() {
			@Override
			public String getTableName() {
				return "dual";
			}
		}.attachTo(c);
	}

	/** "anylist" (list 1) is offered only in debug builds. */
	public static boolean isSupported(String code) {
		return Arrays.asList(codes()).contains(code) && (BuildConfig.DEBUG || !"anylist".equals(code));
	}

	/** 0 for an unknown code. */
	public static long getId(String code) {
		return Arrays.asList(codes()).indexOf(code) + 1;
	}

	/** "" for an unknown id. */
	public static String getCode(long id) {
		String[] codes = codes();
		return id >= 1 && id <= codes.length ? codes[(int) id - 1] : "";
	}

	public static String getName(long id) {
		String[] names = names();
		return id >= 1 && id <= names.length ? names[(int) id - 1] : "";
	}

	/** The type's name; an unknown code is shown as it is. */
	public static String getNameByCode(String code) {
		long id = getId(code);
		return id > 0 ? getName(id) : code;
	}
}
