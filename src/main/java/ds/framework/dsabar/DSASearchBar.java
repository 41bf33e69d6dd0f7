/*
 * Search bar holding one text field: showing it clears the text and attaches focus, editor and
 * text listeners, and hiding it detaches them again. Typing schedules startSearch half a second
 * after the first change, and mHasPendingSearch keeps this to one pending run. While the bar is
 * visible, startSearch records the current text in mOldSearch.
 */
package ds.framework.dsabar;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import ds.framework.Global;
import ds.framework.common.Common;

public class DSASearchBar extends AbsDSABar
{
	/**
	 * Set while a delayed search is posted; startSearch clears it.
	 */
	private boolean mHasPendingSearch;
	private String mOldSearch;
	private TextWatcher mTextChangedListener;

	public DSASearchBar(Context context, DSABar owner, ViewGroup barView)
	{
		super(context, owner, barView);
		// Only the flag starts false here; the widget's own visibility changes at the next
		// fillBarView or show.
		mVisible = false;
		
		final float originalHeight =  AbsDSABar.DSABAR_HEIGHT * Global.getDipMultiplier();
		
		// Inflate bar over default content view
		final View searchbar = View.inflate(mContext, R.layout.dsabar_searchbar, null);
		// Inserted at index 0, ahead of the widget's existing children, at the standard bar height
		// of 48 dips.
		mBarView.addView(searchbar, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) originalHeight));
		
		// back button ends the search
		mBarView.findViewById(R.id.dsabar_searchbar_btn_back).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				stopSearch();
			}
		});
		
		mBarView.findViewById(R.id.dsabar_searchbar_btn_reset).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				clear();
				startSearch();
			}
		});
	}
	
	@Override
	public void show(boolean animated)
	{
		super.show(animated);
		
		// The text is cleared before the watcher is attached, so this reset does not schedule a
		// search.
		clear();
		
		final TextView dst = (TextView)mBarView.findViewById(R.id.dsabar_searchbar_text);
		// hook onto events
		dst.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				if (hasFocus)
				{
					Common.openKeyboard(v.getContext(), v);
				}
				else
					Common.closeKeyboard(v.getContext(), v);
			}
		});
		
		dst.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(final TextView v, int actionId, final KeyEvent event)
			{
				try
				{
					// Only an Enter key event starts the search; returning false leaves default
					// handling in place, and any exception is ignored.
					if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
					{
						Common.closeKeyboard(v.getContext(), v);
						startSearch();
					}
				}
				catch (Exception e)
				{
				}
				return false;
			}
		});
	
		mTextChangedListener = new TextWatcher()
		{
			public void afterTextChanged(Editable e)
			{
				// Typing "abc" within half a second posts one run, which then reads "abc"; later
				// changes post again only after startSearch resets the flag.
				if (!mHasPendingSearch)
				{
					final Runnable searchInvoker = new Runnable()
					{
						public void run()
						{
							startSearch();
						}
					};

					dst.postDelayed(searchInvoker, 500);
					mHasPendingSearch = true;
				}
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
			}
		};
		
		dst.addTextChangedListener(mTextChangedListener);
		// Clearing and then requesting focus makes the focus listener fire and open the keyboard.
		dst.clearFocus();
		dst.requestFocus();
	}
	
	@Override
	public void hide(boolean animated)
	{
		// Focus is cleared while the focus listener is still set, so the keyboard closes before
		// the listener is removed.
		mBarView.findViewById(R.id.dsabar_searchbar_text).clearFocus();
		super.hide(animated);
		
		final TextView dst = (TextView)mBarView.findViewById(R.id.dsabar_searchbar_text);
		dst.setOnFocusChangeListener(null);
		dst.setOnEditorActionListener(null);
		dst.setOnKeyListener(null);
		
		// show adds a new watcher each time, so removing it here keeps watchers from piling up
		// across show and hide.
		if(mTextChangedListener != null)
			dst.removeTextChangedListener(mTextChangedListener);
	}
	
	public void setHint(int stringRes)
	{
		((EditText)mBarView.findViewById(R.id.dsabar_searchbar_text)).setHint(stringRes);
	}
	
	public void setHint(String hint)
	{
		((EditText)mBarView.findViewById(R.id.dsabar_searchbar_text)).setHint(hint);
	}
	
	@Override
	public BarItem addBarItem(int id, String title, int iconRes, int requestedIndex)
	{
		return null;
	}

	@Override
	BarItem findItem(int id)
	{
		return null;
	}

	@Override
	public void clear()
	{
		((TextView) mBarView.findViewById(R.id.dsabar_searchbar_text)).setText("");
	}
	
	public void stopSearch()
	{
		clear();
		// The search runs while the bar is still visible, so mOldSearch becomes empty. A search
		// posted by clearing the text later finds the bar hidden and only resets the flag.
		startSearch();
		hide(true);
	}
	
	private void startSearch()
	{
		// The flag is reset before the visibility check, so later typing can schedule a new search
		// even when no text was read.
		mHasPendingSearch = false;
		if (isVisible())
		{
			String newSearch = ((TextView) mBarView.findViewById(R.id.dsabar_searchbar_text)).getText().toString();
			if (!newSearch.equals(mOldSearch))
			{
				mOldSearch = newSearch;
			}
		}
	}
}
