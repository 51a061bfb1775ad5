package com.fentavik.grocery.ui;

import android.app.Activity;
import android.widget.Toast;

import com.fentavik.grocery.BuildConfig;
import com.fentavik.grocery.lib.R;

/**
 * What this edition of the app offers. BuildConfig.FLAVOR names the edition ("full" here).
 */
public class Features
{
	public static class Feature
	{
		protected boolean _enabled;

		public Feature(boolean enabled)
		{
			_enabled = enabled;
		}

		public boolean enabled()
		{
			return _enabled;
		}

		/**
		 * False, with a message to the user, when the feature is off.
		 */
		public boolean checkWithMessage(Activity activity)
		{
			if (!enabled())
			{
				Toast.makeText(activity, R.string.msg_feature_not_available, Toast.LENGTH_LONG).show();
			}
			return enabled();
		}
	}

	public static boolean isFullVersion()
	{
		return "full".equals(BuildConfig.FLAVOR);
	}

	public static Feature backup()
	{
		return new Feature(isFullVersion());
	}

	public static Feature sync()
	{
		return new Feature(isFullVersion());
	}

	public static Feature tabConfigure()
	{
		return new Feature(true);
	}

	/**
	 * On in the edition that offers no upgrade (the special edition); the full edition offers it.
	 */
	public static Feature noUpgrage()
	{
		return new Feature(isSpecialEdition());
	}

	public static boolean isSpecialEdition()
	{
		return "special".equals(BuildConfig.FLAVOR);
	}

	public static int getAppVersionName()
	{
		return R.string.app_version_name;
	}
}
