/*
 * Lists promotions grouped by category, with a header row at the start of each group. setData
 * loads promotions through a PromotionListLoader using the current category filter, buckets them
 * by category, sorts the category names and refills the adapter group by group. fill adds a
 * decorative header to the list view once, then chooses between the list and an empty-state image,
 * which depends on whether a category filter is set.
 */
package com.mivevel.ilandguide_kohphangan_v2.screen;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.mivevel.ilandguide_kohphangan_v2.R;
import com.mivevel.ilandguide_kohphangan_v2.data.AbsEventOrPromotionListLoader;
import com.mivevel.ilandguide_kohphangan_v2.data.PromotionListLoader;
import com.mivevel.ilandguide_kohphangan_v2.template.Template;

import ds.framework.Global;
import ds.framework.data.CursorEntry;
import ds.framework.data.CursorEntryList;
import ds.framework.datatypes.Transport;
import ds.framework.screen.AbsScreen;
import ds.framework.screen.FramedScreen;
import ds.framework.widget.LaizyImage;
import ds.framework.widget.TemplateListAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class PromotionListScreen extends AbsSubScreenWList { 
	
	/**
	 * One adapter row: isHeader marks the first row of its category, and hasSeparator is cleared
	 * on the last row of each category.
	 */
	class PromotionWrapper {
		boolean isHeader;
		boolean hasSeparator = true;
		AbsEventOrPromotionListLoader.CursorEventOrPromotionEntry promotion;
	}
	
	class PromotionListAdapter extends TemplateListAdapter<PromotionWrapper> {

		public PromotionListAdapter(AbsScreen in) {
			super(in, R.layout.event_list_row);
		}

		@Override
		protected Template.TItem[] defineRowTemplate(PromotionWrapper row, int position) {
			return new Template.TItem[] {
                    new Template.TItem(R.id.iv_image, new LaizyImage(Global.settings.imagesUrl + row.promotion.picture.get(), R.drawable.default_promotion), Template.IMAGE_LAZY),
					new Template.TItem(R.id.container_row_header, row.isHeader, Template.VISIBLE_IF),
                    new Template.TItem(R.id.instead_of_row_header, row.isHeader, Template.GONE_IF),
					new Template.TItem(R.id.tv_header, true, Template.BACKGROUND_REPEAT),
					new Template.TItem(R.id.tv_header, row.promotion.category),
					new Template.TItem(R.id.tv_header, true, Template.FONT_TYPEWRITER_MEDIUM),
					new Template.TItem(R.id.tv_name, row.promotion.name),
					new Template.TItem(R.id.tv_name, true, Template.FONT_TYPEWRITER_MEDIUM),
					new Template.TItem(R.id.tv_date, row.promotion.poiName),
					new Template.TItem(R.id.tv_date, true, Template.FONT_TYPEWRITER_MEDIUM),
			};
		}	
	}
	
	/**
	 * Refilled by the loader on each setData and then regrouped into adapter rows.
	 */
	private CursorEntryList mPromotionList = new CursorEntryList();
	
	private final PromotionListAdapter mAdapter = new PromotionListAdapter(this);
	
	public PromotionListScreen(FramedScreen container, int containerFrameLayoutResId) {
		super(container, R.layout.event_list, containerFrameLayoutResId);
		mForcedClearOnLeave = true;
        mGAName = "android/promotion/list";
	}
	
	@Override
	protected Template.TItem[] defineTemplate() {
		return new Template.TItem[] {
				new Template.TItem(R.id.lv_list, mAdapter),
				new Template.TItem(R.id.lv_list, new Transport("promotion_entry", mAdapter), Template.LIST_TRANSPORT),
				new Template.TItem(R.id.tv_title, true, Template.FONT_TYPEWRITER_MEDIUM),
				new Template.TItem(R.id.tv_subtitle, true, Template.FONT_TYPEWRITER_MEDIUM),
				new Template.TItem(R.id.tv_title, R.string.s_promotions_on, Template.TEXT_RES),
				new Template.TItem(R.id.tv_subtitle, R.string.s_on_place, Template.TEXT_RES),
		};
	}
	
	@Override
	public void setData() {
		HashMap<String, ArrayList<PromotionWrapper>> map = new HashMap<String, ArrayList<PromotionWrapper>>();
		
		PromotionListLoader loader = new PromotionListLoader();
		loader.setCategoryFilter(mFilteredCategory);
		loader.loadList(mPromotionList);
        PromotionWrapper pw = null;
		// Every entry is cast to CursorPromotionEntry; the first entry seen for a category creates
		// that category's list and becomes its header row.
		for (CursorEntry entry : mPromotionList) {
			PromotionListLoader.CursorPromotionEntry promotion = (PromotionListLoader.CursorPromotionEntry)entry;
			String category = promotion.category.get();
			ArrayList<PromotionWrapper> l;
			PromotionWrapper w = new PromotionWrapper();
			if (map.containsKey(category)) {
				l = map.get(category);
			} else {
				l = new ArrayList<PromotionWrapper>();
				map.put(category, l);
				w.isHeader = true;
			}
			w.promotion = promotion;
			l.add(w);
            pw = w;
		}
		
		// Category names are sorted in ascending String.compareTo order, which is case-sensitive.
		// For Food, Bar, Food the rows become Bar (header, last), Food (header), Food (last).
		mCategories.clear();
		mCategories.addAll(map.keySet());
		Collections.sort(mCategories, new Comparator<String>() {
			@Override
			public int compare(String f1, String f2) {
				return f1.compareTo(f2);
			}
		});
		
		// Every list in the map holds at least one row, so pw is set before the separator is
		// cleared after each category.
		mAdapter.reset();
		for (String s : mCategories) {
			for (PromotionWrapper w : map.get(s)) {
                pw = w;
				mAdapter.addItem(w);
			}
            // last row of each category has no separator
            pw.hasSeparator = false;
		}
		
		super.setData();
	}
	
	@Override
	public void fill() {
		ListView lv = (ListView) findViewById(R.id.lv_list);
		if (lv != null) {
			// The header is added only when the list has none, so repeated fills do not stack
			// decor headers.
			if (lv.getHeaderViewsCount() == 0) {
				ViewGroup header = (ViewGroup) inflate(R.layout.decor_image_and_title, lv);
				lv.addHeaderView(header);
				Template t = new Template(this, -1, header);
				t.setItems(new Template.TItem[] {
                    new Template.TItem(R.id.decor_image, R.drawable.decor_promotions, Template.IMAGE_RES)
                });
				t.fill();
			}
			super.fill();
			
			// The empty image appears only when one is set and the adapter has no rows; it shows
			// no_result when a category filter is active and the configured empty image otherwise.
			findViewById(R.id.iv_no_favorite).setVisibility(mEmptyBgRes != 0 && mAdapter.isEmpty() ? View.VISIBLE : View.GONE);
			if (mEmptyBgRes > 0)
				
				if(mFilteredCategory == null || "".equals(mFilteredCategory))
                    ((ImageView)findViewById(R.id.iv_no_favorite)).setImageResource(mEmptyBgRes);
				else
					((ImageView)findViewById(R.id.iv_no_favorite)).setImageResource(R.drawable.no_result);

            ((PromotionListContainerScreen)mContainerScreen).setHeader(getContext().getString(R.string.menu_promotions));
		}
	}
	
	@Override
	public CursorEntryList getMapPoiList() {
		return null;
	}
}
