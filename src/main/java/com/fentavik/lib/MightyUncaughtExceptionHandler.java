/*
 * Keeps a crash's stack trace across a restart. registerUncaughtExceptionHandler installs one
 * instance as the process-wide default handler and chains to the handler that was there before.
 * When a thread dies, uncaughtException writes the trace as UTF-8 to a file in the app's private
 * files directory, then passes the crash on to that earlier handler. Later, checkForErrorReports,
 * called from an Activity, reads the file, deletes it before showing its text in an alert dialog,
 * and so shows a stored report once. The file name is the only state the two halves share.
 */
package com.fentavik.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;

import com.fentavik.grocery.db.DatabaseHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Writes the stack trace of a crash to a file; the next screen that resumes shows it once.
 */
public class MightyUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler
{
	protected static final String REPORT_FILE = "error_report.txt";

	/**
	 * The handler that was the default before this one, or null when there was none; in that case
	 * only the report is written.
	 */
	private Thread.UncaughtExceptionHandler _previous;

	protected MightyUncaughtExceptionHandler(Thread.UncaughtExceptionHandler previous)
	{
		_previous = previous;
	}

	public static void registerUncaughtExceptionHandler()
	{
		Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
		// The instanceof check keeps repeated calls from stacking instances, which would write the
		// report twice and chain one instance to another.
		if (!(current instanceof MightyUncaughtExceptionHandler))
		{
			Thread.setDefaultUncaughtExceptionHandler(new MightyUncaughtExceptionHandler(current));
		}
	}

	protected static File getReportFile(Context context)
	{
		return new File(context.getFilesDir(), REPORT_FILE);
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex)
	{
		try
		{
			StringWriter text = new StringWriter();
			ex.printStackTrace(new PrintWriter(text));
			// The Context comes from DatabaseHelper because no Activity is at hand here; if that
			// call or the write throws, the catch below drops the report.
			FileOutputStream out = new FileOutputStream(getReportFile(DatabaseHelper.getContext()));
			out.write(text.toString().getBytes("UTF-8"));
			out.close();
		}
		catch (Exception e)
		{
			// the report is lost, the crash goes on
		}
		// The crash is handed on whether or not the report was written, so the earlier handler
		// still acts on it as it would without this one.
		if (_previous != null)
		{
			_previous.uncaughtException(thread, ex);
		}
	}

	public static void checkForErrorReports(Activity activity)
	{
		File file = getReportFile(activity);
		if (file.exists())
		{
			String report = "";
			try
			{
				FileInputStream in = new FileInputStream(file);
				// The buffer is sized from the file's length and one read is taken as the whole
				// file; read gives -1 at end of stream, hence the Math.max before building the
				// String.
				byte[] data = new byte[(int) file.length()];
				int len = in.read(data);
				in.close();
				report = new String(data, 0, Math.max(len, 0), "UTF-8");
			}
			catch (Exception e)
			{
				// A read failure becomes the report itself, so the file is still deleted below and
				// the dialog still appears.
				report = e.toString();
			}
			file.delete();
			new AlertDialog.Builder(activity).setTitle(android.R.string.dialog_alert_title)
					.setMessage(report).setPositiveButton(android.R.string.ok, null).show();
		}
	}
}
