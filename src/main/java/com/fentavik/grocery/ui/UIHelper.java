/*
 * bindView sends every field through one dispatcher whose branch order decides how a value shows:
 * the field name is tested first, then the view class, with CompoundButton tested before TextView
 * because a check box is itself a TextView. The other bindView overloads only find the view and
 * pass it on. The show and set helpers do nothing when the id finds no view or a view of the wrong
 * class.
 */
package com.fentavik.grocery.ui;

import android.app.Activity;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.fentavik.grocery.db.DataSet;
import com.fentavik.grocery.lib.R;

/**
 * Puts field values into views. How a value shows depends on the view and the field:
 * "_id" tags the view with the record id (row controls find their record by it), a
 * "calc_strikeout" field strikes the text through, an ImageView shows the drawable whose
 * resource id is the value, a check box is checked for a non-zero value, any other TextView
 * shows the formatted value.
 */
public class UIHelper
{
	public interface OnItemRowLongClickListener
	{
		public void onCheckButtonLongClick(View view);
		public void onExpandButtonLongClick(View view);
	}

	public static void bindView(DataSet dataset, String fieldName, View view)
	{
		if (view == null)
		{
			return;
		}
		// fieldName must be non-null, since a name that is not _ID reaches startsWith below.
		if (DataSet._ID.equals(fieldName))
		{
			Long id = Long.valueOf(dataset.getId());
			view.setTag(id);
			// The id is stored both as the plain tag and under the listview_row_id key, so code
			// that reads either tag finds it.
			view.setTag(R.string.listview_row_id, id);
		}
		else if (fieldName.startsWith("calc_strikeout"))
		{
			if (view instanceof TextView)
			{
				TextView text = (TextView) view;
				// Only the display value "1" strikes; otherwise the flag is cleared, so a view
				// bound earlier with "1" loses its line.
				boolean strike = "1".equals(dataset.getFieldDisplayValue(fieldName));
				int flags = text.getPaintFlags();
				text.setPaintFlags(strike ? flags | Paint.STRIKE_THRU_TEXT_FLAG : flags & ~Paint.STRIKE_THRU_TEXT_FLAG);
			}
		}
		else if (view instanceof ImageView)
		{
			// Zero or a negative value clears the image rather than leaving an earlier one
			// showing.
			int resId = (int) FormatHelper.parseLong(dataset.getFieldDisplayValue(fieldName));
			if (resId > 0)
			{
				((ImageView) view).setImageResource(resId);
			}
			else
			{
				((ImageView) view).setImageDrawable(null);
			}
		}
		else if (view instanceof CompoundButton)
		{
			((CompoundButton) view).setChecked(FormatHelper.parseLong(dataset.getFieldDisplayValue(fieldName)) != 0);
		}
		else if (view instanceof TextView)
		{
			((TextView) view).setText(dataset.getFieldDisplayValue(fieldName));
		}
	}

	public static void bindView(DataSet dataset, String fieldName, View parent, int viewId)
	{
		// A null parent becomes a null view, which the first overload ignores.
		bindView(dataset, fieldName, parent == null ? null : parent.findViewById(viewId));
	}

	public static void bindView(DataSet dataset, String fieldName, Activity activity, int viewId)
	{
		bindView(dataset, fieldName, activity.findViewById(viewId));
	}

	public static void bindView(CharSequence text, Activity activity, int viewId)
	{
		View view = activity.findViewById(viewId);
		if (view instanceof TextView)
		{
			((TextView) view).setText(text);
		}
	}

	public static void bindView(int stringResId, Activity activity, int viewId)
	{
		bindView(activity.getText(stringResId), activity, viewId);
	}

	/**
	 * A long press on the child view runs the action.
	 */
	public static void registerLongClickListener(View parent, int viewId, final Runnable action)
	{
		View view = parent.findViewById(viewId);
		if (view != null)
		{
			view.setOnLongClickListener(new View.OnLongClickListener()
			{
				public boolean onLongClick(View v)
				{
					action.run();
					// Returning true consumes the long press, so no ordinary click follows it.
					return true;
				}
			});
		}
	}

	public static void setBold(View parent, int viewId, boolean bold)
	{
		View view = parent.findViewById(viewId);
		// With a null typeface the default family is used in the chosen style, so any custom
		// typeface set earlier is replaced.
		if (view instanceof TextView)
		{
			((TextView) view).setTypeface(null, bold ? Typeface.BOLD : Typeface.NORMAL);
		}
	}

	public static void setClickable(View parent, int viewId, boolean clickable)
	{
		View view = parent.findViewById(viewId);
		if (view != null)
		{
			view.setClickable(clickable);
		}
	}

	public static void setImageResource(View parent, int viewId, int resId)
	{
		View view = parent.findViewById(viewId);
		if (view instanceof ImageView)
		{
			// A resId of 0 clears the image.
			if (resId != 0)
			{
				((ImageView) view).setImageResource(resId);
			}
			else
			{
				((ImageView) view).setImageDrawable(null);
			}
		}
	}

	public static void showView(View parent, int viewId, boolean show)
	{
		// Only this overload accepts a null parent; GONE also frees the view's space in the
		// layout.
		View view = parent == null ? null : parent.findViewById(viewId);
		if (view != null)
		{
			view.setVisibility(show ? View.VISIBLE : View.GONE);
		}
	}

	public static void showView(Activity activity, int viewId, boolean show)
	{
		View view = activity.findViewById(viewId);
		if (view != null)
		{
			view.setVisibility(show ? View.VISIBLE : View.GONE);
		}
	}

	public static void showViewOrInvisible(View parent, int viewId, boolean show)
	{
		View view = parent.findViewById(viewId);
		if (view != null)
		{
			// INVISIBLE keeps the view's space, so neighbouring views don't shift when it hides.
			view.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
		}
	}
}
