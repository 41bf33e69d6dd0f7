/*
 * Search screen that lists categories and, once text is typed, the POIs matching that text. The
 * category adapter is filled once, on first opening, with an all-places row plus the container's
 * categories. Picking a row hands the name to the container through
 * SearchContainerScreenInterface. Typing is debounced: each change posts a check 500 ms later that
 * refreshes only if the field still holds the same text, and the refresh reloads POIs through
 * loadList. Opening and closing show and hide the parent view, and transports to a POI entry are
 * routed through the container's parent group.
 */
package com.mivevel.ilandguide_kohphangan_v2.screen;

import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import mivevel.ds.mobessence.GATracker;
import mivevel.ds.mobessence.Settings;

import com.mivevel.ilandguide_kohphangan_v2.Main;
import com.mivevel.ilandguide_kohphangan_v2.R;
import com.mivevel.ilandguide_kohphangan_v2.data.PoiListLoader;
import com.mivevel.ilandguide_kohphangan_v2.template.Template;

import ds.framework.Global;
import ds.framework.app.InterfaceScreenActivity;
import ds.framework.common.Common;
import ds.framework.data.CursorEntryList;
import ds.framework.datatypes.Transport;
import ds.framework.datatypes.WString;
import ds.framework.screen.AbsScreen;
import ds.framework.screen.FramedScreen;
import ds.framework.screen.ScreenGroup;
import ds.framework.screen.SubScreenGroup;
import ds.framework.widget.TemplateListAdapter;

import java.util.ArrayList;

public class SearchCategoryScreen extends AbsPoiListScreen implements SearchScreenInterface{
    /**
     * Search text bound to et_search. While it is non-empty the POI list is shown and the category
     * list hidden, and loadList filters by it.
     */
    private final WString mSearch = new WString("");
    /**
     * Watcher added by the latest fill, kept so the next fill can remove it before adding its own.
     */
    private TextWatcher mSearchWatcher;

    /**
     * Rows of plain category names. A click on any row passes that name to selectCategory.
     */
    class CategoryListAdapter extends TemplateListAdapter<String> {

        public CategoryListAdapter(AbsScreen in) {
            super(in, R.layout.search_category_row);
        }

        @Override
        protected Template.TItem[] defineRowTemplate(final String row, int position) {
            return new Template.TItem[] {
                    new Template.TItem(R.id.tv_name, true, Template.FONT_TYPEWRITER_MEDIUM),
                    new Template.TItem(R.id.tv_name, row),
                    new Template.TItem(0, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            SearchCategoryScreen.this.selectCategory(row);
                        }
                    }),
            };
        }

        @Override
        public View getView(int position, View convertView, ViewGroup viewParent) {
            // The template fills the row first, and the typeface and colour set below then
            // override it. Position 0 is the all-places row because beforeOpen adds it before the
            // container's categories.
            View ret = super.getView(position, convertView, viewParent);
            TextView cat = (TextView) ret.findViewById(R.id.tv_name);
            // Main's typewriter medium font is used for every category row.
            Typeface tWriter = ((Main)SearchCategoryScreen.this.getContext()).getFont(Main.FONT_TYPEWRITER_MEDIUM);
            // the first row is shown bold and white
            if (position == 0) {
                try {
                    cat.setTypeface(tWriter, Typeface.BOLD);
                    cat.setTextColor(Color.WHITE);
                } catch (Exception e) {
                }
            } else {
                cat.setTypeface(tWriter, Typeface.NORMAL);
                // Both branches set weight and colour, since convertView may be a recycled row
                // that still carries the other style.
                cat.setTextColor(Color.parseColor("#E0E0E0"));
            }
            return ret;
        }
    };

    private CategoryListAdapter mCategoryAdapter;

    /**
     * Both constructors end in init, so the adapter and the shared all-places label exist before
     * defineTemplate uses the adapter.
     */
    public SearchCategoryScreen(InterfaceScreenActivity in) {
        super(in, R.layout.search_category);
        init();
    }

    public SearchCategoryScreen(FramedScreen container, int containerFrameLayoutResId) {
        super(container, R.layout.search_category, containerFrameLayoutResId);
        init();
    }

    public void init() {
        mCategoryAdapter = new CategoryListAdapter(this);
        // sAllPlaces is static and shared, so this localized label is what other screens compare
        // against to recognise the all-places choice.
        AbsSubScreenWList.sAllPlaces = getContext().getString(R.string.s_All_Places);
    }

    @Override
    protected Template.TItem[] defineTemplate() {
        return new Template.TItem[] {
                new Template.TItem(R.id.lv_options, mCategoryAdapter),
                new Template.TItem(R.id.et_search, Boolean.TRUE, Template.FONT_TYPEWRITER_MEDIUM),

                new Template.TItem(R.id.et_search, mSearch, Template.FORM_TEXT),
                new Template.TItem(R.id.lv_list, mSearch, Template.VISIBLE_IF),
                new Template.TItem(R.id.lv_options, mSearch, Template.GONE_IF)
        };
    }

    /**
     * Runs again on each refresh, so the listeners are attached to the current et_search every
     * time.
     */
    @Override
    public void fill() {
        super.fill();

        ((EditText) findViewById(R.id.et_search)).setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean ret = false;
                // Only the keyboard's search key is consumed, and it just hides the keyboard,
                // because results already update while typing.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    Common.hideKeyboard(getContainerScreen(), v);
                    ret = true;
                }
                return ret;
            }
        });

        // refresh the list with a delay, only when the search value has not changed in the meantime;
        // fill runs again on every refresh, so the watcher of the last fill is removed first
        ((EditText) findViewById(R.id.et_search)).removeTextChangedListener(mSearchWatcher);
        ((EditText) findViewById(R.id.et_search)).addTextChangedListener(mSearchWatcher = new TextWatcher() {
            @Override
            public void afterTextChanged(Editable e) {
                // Only a real change of text schedules a refresh, so setting the same text again
                // does nothing; the typed text is captured now to compare after the delay.
                if (!mSearch.equals(e.toString())) {
                    // Example: typing "b", "ba", "bar" within half a second posts three checks.
                    // The first two find "bar" in the field and do nothing; only the last saves
                    // and refreshes.
                    final String searchText = e.toString();
                    if (mRoot != null) {
                        mRoot.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // mRoot is checked again because the screen may have lost its
                                // views during the delay.
                                if ((mRoot != null) && (mSearch != null) && (searchText.equals(((EditText) SearchCategoryScreen.this.findViewById(R.id.et_search)).getText().toString()))) {
                                    // saveForm runs before refresh so the typed value reaches
                                    // mSearch, which loadList reads.
                                    saveForm();
                                    refresh();
                                    ((EditText) SearchCategoryScreen.this.findViewById(R.id.et_search)).setSelection(mSearch.length());
                                }
                            }
                        },500);
                    }
                }

            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });




    }

    @Override
    public void leave() {
        // The keyboard is closed while the root view still exists, before the framework's leave
        // runs.
        if (mRoot != null) {
            Common.closeKeyboard(getContext(), mRoot);
        }
        super.leave();
    }

    @Override
    public void onClosed() {
        // The parent of the root is hidden, not the root itself, and beforeOpen makes it visible
        // again.
        if (hasRoot()) {
            // hide the parent view of this screen
            View myRoot = (View) (getRoot().getParent());
            myRoot.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void beforeOpen() {
        if (hasRoot()) {
            // show the parent view of this screen again
            View myRoot = (View) (getRoot().getParent());
            myRoot.setVisibility(View.VISIBLE);
        }
        // Filled only on the first open; later opens keep the rows. Example: a container with one
        // category gives just the all-places row, while three categories give four rows.
        if (mCategoryAdapter.getCount() == 0) {
            mCategoryAdapter.addItem(AbsSubScreenWList.sAllPlaces);
            ArrayList<String> categories  = ((SearchContainerScreenInterface) getContainerScreen()).getCategories();
            if (categories.size() > 1) {
                mCategoryAdapter.addItems(categories);
            }
        }
        // Each opening is reported to analytics under a fixed path with the configured tracking
        // id.
        GATracker.track(getContext(), "android/search/category", ((Settings)Global.settings).GAId);
    }

    /**
     * SearchPoiCategoryScreen overrides this to act before, or instead of, closing through the
     * container.
     */
    public void selectCategory(String category) {
        ((SearchContainerScreenInterface)getContainerScreen()).selectCategoryAndClose(category);
    }

    @Override
    protected boolean loadList(CursorEntryList list) {
        PoiListLoader loader =  new PoiListLoader();
        boolean ret = false;

        // An empty search returns false and leaves the list untouched, so the loader created above
        // goes unused in that case.
        if (mSearch.isEmpty()) {
            // nothing to load for an empty search
        } else {
            loader.setTextFilter(mSearch.get());
            loader.loadList(list);
            ret = true;
        }
        return ret;

    }

    @Override
    protected TemplateListAdapter<PoiWrapper> getPoiListAdapter() {
        return new CategoryPoiAdapter(this);
    }

    @Override
    public void useTransport(AbsScreen from, Transport transport) {
        // Every target other than poi_entry takes the normal route.
        if (!"poi_entry".equals(transport.to)){
            super.useTransport(from, transport);
        } else {

            // transport to a poi through the parent group of the container screen
            ScreenGroup saved = getParentGroup();
            // The parent group is swapped to the container's parent group only for this call and
            // restored afterwards, so later transports still use this screen's own group. With no
            // parent group, the transport runs unchanged.
            if (saved!=null) {
                setParentGroup(((SubScreenGroup) saved).getContainerScreen().getParentGroup());
            }
            super.useTransport(from, transport);
            setParentGroup(saved);
        }
    }

    /**
     * POI rows: the category header is visible only on rows flagged isHeader, above the name and
     * subcategory.
     */
    class CategoryPoiAdapter extends TemplateListAdapter<PoiWrapper> {

        public CategoryPoiAdapter(AbsScreen in) {
            super(in, R.layout.search_poi_row);
        }

        @Override
        protected Template.TItem[] defineRowTemplate(PoiWrapper row, int position) {
            return new Template.TItem[] {
                    new Template.TItem(R.id.tv_header, row.isHeader, Template.VISIBLE_IF),
                    new Template.TItem(R.id.tv_header, row.poi.category),

                    new Template.TItem(R.id.tv_header, true, Template.FONT_TYPEWRITER_MEDIUM),
                    new Template.TItem(R.id.tv_name, row.poi.name),
                    new Template.TItem(R.id.tv_name, true, Template.FONT_TYPEWRITER_MEDIUM),
                    new Template.TItem(R.id.tv_subcategory, row.poi.subCategory),
                    new Template.TItem(R.id.tv_subcategory, true, Template.FONT_TYPEWRITER_MEDIUM)
            };
        }

    }

}
