/*
 * Popup that lists the visible BarItems as clickable rows. It is either centered with an optional
 * title and icon, or a dropdown pinned to the top right. Callers set the content and title first
 * and then call show, because the title views are filled only after the dialog is shown.
 * setContent also sizes the list from the measured rows and the screen size.
 */
package ds.framework.dsabar;

import android.app.Dialog;
import android.content.Context;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import ds.framework.Global;

import java.util.ArrayList;

/**
 * Menu dialog replacing OptionsMenu
 *
 */
class DSABarMenuDialog extends Dialog
{
	private LinearLayout mMenuContainer;
	private String mTitle;
	private Integer mTitleIconRes;
	private int mDialogY;
	private final Context mContext;
	private boolean mDropdown;

	public DSABarMenuDialog(final Context context, final boolean dropdown)
	{
		super(context, R.style.DSABarDialog);

		mDropdown = dropdown;
		setContentView(mDropdown ? R.layout.dsabar_menu_dropdown : R.layout.dsabar_menu_dialog);
		setCancelable(true);
		setCanceledOnTouchOutside(true);

		mContext = context;

		final int gravity = mDropdown ? Gravity.TOP | Gravity.RIGHT : Gravity.CENTER;
		final WindowManager.LayoutParams lp = getWindow().getAttributes();
		// Only the dropdown is offset, by 40 dips from the top; with a multiplier of 2 that is 80
		// pixels, while the centered dialog keeps 0.
		mDialogY = mDropdown ? (int)(40 * Global.getDipMultiplier()) : 0;
		lp.y = mDialogY;
		lp.gravity = gravity;
	}

	public void setTitle(String text, Integer iconRes)
	{
		mTitle = text;
		mTitleIconRes = iconRes;
	}

	@Override
	public void show()
	{
		super.show();

		// Only the centered dialog gets its title views filled here.
		if (!mDropdown)
		{
			final View titleContainer = findViewById(R.id.dsabar_dialog_container_title);
			titleContainer.setVisibility(mTitle == null ? View.GONE : View.VISIBLE);
			if (mTitle != null)
			{
				final TextView titleView = (TextView) findViewById(R.id.dsabar_dialog_title);
				titleView.setText(mTitle);
			}

			final View titleIcon = findViewById(R.id.dsabar_dialog_icon);
			titleIcon.setVisibility(mTitleIconRes == null ? View.GONE : View.VISIBLE);
			if (mTitleIconRes != null)
				titleIcon.setBackgroundResource(mTitleIconRes);
		}
	}

	void setContent(ArrayList<AbsDSABar.BarItem> items, boolean showIcons)
	{
		mMenuContainer = (LinearLayout) findViewById(R.id.dsabar_container_menu);
		mMenuContainer.removeAllViews();

		int width = 0;

		for (int at = 0; at < items.size(); at++)
		{
			final AbsDSABar.BarItem item = items.get(at);
			if(item.isVisible())
			{
				final View row = View.inflate(mContext, R.layout.dsabar_menu_item, null);
				row.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				row.setTag(item);
				row.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						try
						{
							// Enabled is checked at click time; a failing handler is logged with
							// the item title instead of propagating.
							if (item.isEnabled())
								item.onClick();
						}
						catch (Throwable t)
						{
							Log.e("DSABarMenuDialog", "Menu item failed: " + item.title, t);
						}
					}
				});

				((TextView) row.findViewById(R.id.dsabar_row_text)).setText(item.title);
				((TextView) row.findViewById(R.id.dsabar_row_text)).setEnabled(item.enabled);

				final View iconView = row.findViewById(R.id.dsabar_row_icon);

				// Icon space is kept for items without icon so the texts stay aligned
				if (!showIcons)
					iconView.setVisibility(View.GONE);
				else if (item.iconRes == 0)
					iconView.setVisibility(View.INVISIBLE);
				else
				{
					iconView.setVisibility(View.VISIBLE);
					iconView.setBackgroundResource(item.iconRes);
				}

				iconView.setEnabled(item.isEnabled());

				// Each row is measured unconstrained, so the widest row sets the container width.
				row.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
				final int rw = row.getMeasuredWidth();
				if (rw > width)
					width = rw;

				mMenuContainer.addView(row);
			}
		}

		// Restrict popup width to leave 24dp at each screen border and its height to the screen minus the dialog offset
		final float mult = Global.getDipMultiplier();
		// For a 1080 pixel screen at multiplier 3, the cap is 1080 - 144 = 936 pixels.
		if (width > (int) (Global.getScreenWidth() - (48 * mult)))
			width = (int) (Global.getScreenWidth() - (48 * mult));

		// The estimate counts every item, hidden ones too, at 48 dips each. With multiplier 2,
		// offset 80 and 10 items it is 160 + 960 = 1120; on a 1000 pixel screen the scroll view
		// gets 1000 - 160 = 840 pixels.
		if (mDialogY * 2 + items.size() * AbsDSABar.DSABAR_HEIGHT * mult > Global.getScreenHeight())
			findViewById(R.id.dsabar_scrollview_menu).getLayoutParams().height = (int)(Global.getScreenHeight() - mDialogY * 2);

		mMenuContainer.getLayoutParams().width = width;
	}
}
