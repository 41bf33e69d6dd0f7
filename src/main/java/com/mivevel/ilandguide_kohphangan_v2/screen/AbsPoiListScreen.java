/*
 * Base for screens that list points of interest grouped by category. setData asks the subclass's
 * loadList to fill mPoiList, then wraps each entry with its icon and header flag and groups the
 * entries by category. The groups go to the adapter in sorted category order. The same pass
 * rebuilds mMapPoiList and the category list in mCategories. Rows are drawn by
 * defineRowTemplateForAdapter, and tapping a row hands it to the "poi_entry" target.
 */
package com.mivevel.ilandguide_kohphangan_v2.screen;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import com.mivevel.ilandguide_kohphangan_v2.R;
import com.mivevel.ilandguide_kohphangan_v2.data.PoiListLoader;
import com.mivevel.ilandguide_kohphangan_v2.template.Template;
import com.mivevel.ilandguide_kohphangan_v2.widget.PoiMapView;

import ds.framework.Global;
import ds.framework.app.InterfaceScreenActivity;
import ds.framework.data.CursorEntry;
import ds.framework.data.CursorEntryList;
import ds.framework.datatypes.Transport;
import ds.framework.screen.AbsScreen;
import ds.framework.screen.FramedScreen;
import ds.framework.widget.TemplateListAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public abstract class AbsPoiListScreen extends AbsSubScreenWList {
	protected boolean mOrderingByLocation = false;
	/**
	 * One adapter row: the entry, its resolved icon, whether it opens a category group, and
	 * whether a separator line follows it.
	 */
	class PoiWrapper {
		PoiListLoader.CursorPoiEntry poi;
		BitmapDrawable icon;
		boolean isHeader;
		/**
		 * Starts true; setData clears it only on the last row of each category.
		 */
		boolean hasSeparator = true;
	}
	
	/**
	 * Forwards row building to the outer screen, so subclasses override
	 * defineRowTemplateForAdapter rather than the adapter.
	 */
	class PoiListAdapter extends TemplateListAdapter<PoiWrapper> {
		public PoiListAdapter(AbsScreen in) {
			super(in, R.layout.poi_list_row);
		}

		@Override
		protected Template.TItem[] defineRowTemplate(PoiWrapper row, int position) {
			return defineRowTemplateForAdapter(row, position);
		}
	};
	
	protected Template.TItem[] defineRowTemplateForAdapter(PoiWrapper row, int position) {
		return new Template.TItem[] {
    		new Template.TItem(R.id.iv_icon, row.icon,Template.IMAGE_DRAWABLE),
    		new Template.TItem(R.id.above_first_header, position == 0,Template.VISIBLE_IF),
			new Template.TItem(R.id.container_row_header,row.isHeader,Template.VISIBLE_IF),
			new Template.TItem(R.id.instead_of_row_header,row.isHeader,Template.GONE_IF),
			new Template.TItem(R.id.tv_header,true,Template.BACKGROUND_REPEAT),
    		new Template.TItem(R.id.tv_header, row.poi.category),
			new Template.TItem(R.id.tv_header,true,Template.FONT_TYPEWRITER_MEDIUM),
			new Template.TItem(R.id.tv_name,row.poi.name),
			new Template.TItem(R.id.tv_name,true,Template.FONT_TYPEWRITER_MEDIUM),
			new Template.TItem(R.id.tv_subcategory,row.poi.subCategory),
			new Template.TItem(R.id.tv_subcategory,true,Template.FONT_TYPEWRITER_MEDIUM),
			new Template.TItem(R.id.separator,true,Template.BACKGROUND_REPEAT),
			new Template.TItem(R.id.separator,row.hasSeparator,Template.VISIBLE_IF),
    	};
	}
	
	protected CursorEntryList mPoiList = new CursorEntryList();
	protected CursorEntryList mMapPoiList = new CursorEntryList();
	/**
	 * Caches drawables by icon file name, so rows that share an icon reuse one drawable; the
	 * bundled fallback is never stored here.
	 */
	private final HashMap<String, BitmapDrawable> mIconMap = new HashMap<String, BitmapDrawable>();
	protected final TemplateListAdapter<PoiWrapper> mAdapter;
	
	public AbsPoiListScreen(InterfaceScreenActivity in,int resId) {
		super(in, resId);
		mAdapter = getPoiListAdapter();
		mForcedClearOnLeave = true;
	}

	public AbsPoiListScreen(FramedScreen container, int resId, int resIdFrame) {
		super(container, resId, resIdFrame);
		mAdapter = getPoiListAdapter();
		mForcedClearOnLeave = true;
	}
	
	/**
	 * Hook for subclasses to supply another adapter. It runs from the constructor, before any
	 * subclass field initialisers have run.
	 */
	protected TemplateListAdapter<PoiWrapper> getPoiListAdapter() {
		return new PoiListAdapter(this);
	}
	
	@Override
	protected void addToTemplate() {
		addTemplateItem(new Template.TItem(R.id.lv_list, mAdapter));
		// LIST_TRANSPORT sends the tapped row to the "poi_entry" target through the adapter.
		addTemplateItem(new Template.TItem(R.id.lv_list, new Transport("poi_entry", mAdapter), Template.LIST_TRANSPORT));
	}
	
	@Override
    public void setData() {
		HashMap<String, ArrayList<PoiWrapper>> poiMap = new HashMap<String, ArrayList<PoiWrapper>>();
		ArrayList<String> poiNames = new ArrayList<String>();
		
		loadList(mPoiList);
		// Both lists and the adapter are emptied first, so repeated setData calls don't duplicate
		// rows.
		mMapPoiList.clear();
		mAdapter.reset();
		PoiWrapper lastWrapper = null;
		for (CursorEntry e : mPoiList) {
			final PoiListLoader.CursorPoiEntry entry = (PoiListLoader.CursorPoiEntry)e;
			String category = entry.category.get();
			PoiWrapper wrapper = new PoiWrapper();
			ArrayList<PoiWrapper> wrapperList;
			// The header flag goes to the first entry of each category in the order loadList
			// returned them.
			if (poiMap.containsKey(category)) {					
				wrapperList = poiMap.get(category);
			} else {
				wrapperList = new ArrayList<PoiWrapper>();
				poiMap.put(category, wrapperList);
				wrapper.isHeader = true;
			}
			wrapper.poi = entry;
			
			mMapPoiList.add(new PoiMapView.POI(entry));
			
			wrapperList.add(wrapper);
			lastWrapper = wrapper;
			
			// Falls back from the entry's own icon to its type icon, then its category icon; with
			// none of them set, getIcon(null) gives the bundled drawable.
			String icon = wrapper.poi.icon.get();
			if (icon == null || icon.length() == 0) {
				icon = wrapper.poi.typeIcon.get();
			}
			if (icon == null || icon.length() == 0) {
				icon = wrapper.poi.catIcon.get();
			}
			if (icon != null && icon.length() != 0) {
				wrapper.icon = getIcon(icon);
			} else {
				wrapper.icon = getIcon(null);
			}
		}
        
        mCategories.clear();
        mCategories.addAll(poiMap.keySet());
        // Uses plain String.compareTo, so the order is case-sensitive and uppercase names sort
        // before lowercase ones.
        Collections.sort(mCategories, new Comparator<String>() {
			@Override
			public int compare(String f1, String f2) {
				return f1.compareTo(f2);
			}
		});

        boolean separator = false;
        for (String category : mCategories) {
        	// Example: loader order Bar A, Cafe B, Bar C gives the groups Bar [A header, C] and
        	// Cafe [B header]. The adapter receives A, C, B, and both C and B lose their
        	// separator.
        	for (PoiWrapper wrapper : poiMap.get(category)) {
        		lastWrapper = wrapper;
        		if (!separator) {
        			separator = poiNames.contains(wrapper.poi.name.get());
        		}
        		poiNames.add(wrapper.poi.name.get());
        		mAdapter.addItem(wrapper);
        	}
        	// the last row of each category has no separator
    		lastWrapper.hasSeparator = false;
        }
        
        super.setData();
	}
	
	/**
	 * A null name gives the bundled icon_accomodation, and a cached name returns its stored
	 * drawable. Otherwise the image loader is asked for imagesUrl + name. A null bitmap returns
	 * the bundled icon without caching it, so a later call asks the loader again.
	 */
	private BitmapDrawable getIcon(String search) {
		BitmapDrawable bd;
		if (search == null) {
			bd =  (BitmapDrawable)getContext().getResources().getDrawable(R.drawable.icon_accomodation);
		} else if (mIconMap.containsKey(search)) {
			bd = mIconMap.get(search);
		} else {
			Bitmap bmp = getImageLoaderInstance().getItem(Global.settings.imagesUrl + search);
			if (bmp == null) {
				return (BitmapDrawable)getContext().getResources().getDrawable(R.drawable.icon_accomodation);
			} else {
				bd = new BitmapDrawable(bmp);
				mIconMap.put(search, bd);
			}
		}
		return bd;
	}
	
	@Override
	public CursorEntryList getMapPoiList() {
		return mMapPoiList;
	}
	
	/**
	 * Subclasses fill the given list with PoiListLoader.CursorPoiEntry items, since setData casts
	 * each one; the boolean result is not read here.
	 */
	abstract protected boolean loadList(CursorEntryList list);
}
