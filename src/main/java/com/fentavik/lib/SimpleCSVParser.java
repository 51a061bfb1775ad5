package com.fentavik.lib;

import android.content.res.Resources;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Comma separated values: one record a line, fields in double quotes may hold commas, line breaks
 * and doubled quotes (""). Each parse adds its records to lines.
 */
public class SimpleCSVParser {

	public ArrayList<String[]> lines = new ArrayList<String[]>();

	public void parse(Resources resources, int resId) {
		InputStream in = resources.openRawResource(resId);
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			parse(out.toString("UTF-8"));
		} catch (IOException e) {
			MightyLog.d("debug", "CSV read failed: " + e);
		} finally {
			try { in.close(); } catch (IOException e) { }
		}
	}

	public void parse(String text) {
		ArrayList<String> fields = new ArrayList<String>();
		StringBuilder field = new StringBuilder();
		boolean quoted = false;
		int len = text.length();
		for (int i = 0; i < len; i++) {
			char c = text.charAt(i);
			if (quoted) {
				if (c == '"' && i + 1 < len && text.charAt(i + 1) == '"') {
					field.append('"');
					i++;
				} else if (c == '"') {
					quoted = false;
				} else {
					field.append(c);
				}
			} else if (c == '"') {
				quoted = true;
			} else if (c == ',') {
				fields.add(field.toString());
				field.setLength(0);
			} else if (c == '\n' || c == '\r') {
				if (c == '\r' && i + 1 < len && text.charAt(i + 1) == '\n') i++;
				endLine(fields, field);
			} else {
				field.append(c);
			}
		}
		endLine(fields, field);
	}

	private void endLine(ArrayList<String> fields, StringBuilder field) {
		fields.add(field.toString());
		field.setLength(0);
		// a blank line is no record
		if (fields.size() > 1 || fields.get(0).trim().length() > 0) {
			lines.add(fields.toArray(new String[fields.size()]));
		}
		fields.clear();
	}

	/**
	 * The trimmed field, or null when the line has no such column.
	 */
	public String getColumn(String[] cols, int index) {
		return index < cols.length ? cols[index].trim() : null;
	}
}
