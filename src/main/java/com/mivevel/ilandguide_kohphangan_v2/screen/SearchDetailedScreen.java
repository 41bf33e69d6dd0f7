/*
 * Detailed filter for one category: distance, quality, price and crowd panels, one with/without
 * row per type, and a text field that searches the category's POIs directly. Each panel keeps a
 * selected value under edit and an approved one. panelSelected approves the selections, sends them
 * to PoiListContainerScreen and closes through the container, and beforeOpen copies approved back
 * to selected so unconfirmed edits are dropped. A transport with a category name clears type
 * panels and selections, setData loads the category and its types, and fill rebuilds the type
 * rows, reusing existing panels by index.
 */
package com.mivevel.ilandguide_kohphangan_v2.screen;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import mivevel.ds.mobessence.screen.SubScreen;

import com.mivevel.ilandguide_kohphangan_v2.Main;
import com.mivevel.ilandguide_kohphangan_v2.R;
import com.mivevel.ilandguide_kohphangan_v2.data.CategoryEntry;
import com.mivevel.ilandguide_kohphangan_v2.data.PoiListLoader;
import com.mivevel.ilandguide_kohphangan_v2.data.TypeListLoader;
import com.mivevel.ilandguide_kohphangan_v2.template.Template;
import com.mivevel.ilandguide_kohphangan_v2.widget.SearchOptionPanel;

import ds.framework.app.InterfaceScreenActivity;
import ds.framework.common.Common;
import ds.framework.data.CursorEntry;
import ds.framework.data.CursorEntryList;
import ds.framework.datatypes.Datatype;
import ds.framework.datatypes.WBoolean;
import ds.framework.datatypes.WString;

import java.util.ArrayList;
import java.util.HashMap;

public class SearchDetailedScreen extends SubScreen implements SearchScreenInterface {

    /**
     * Result of the latest sub-search. Its order matches the rows of lv_sublist, so a clicked
     * position maps straight to an entry.
     */
    private CursorEntryList mEntryList;
    /**
     * Watcher added by the latest fill, removed before the next fill adds its own.
     */
    private TextWatcher mSubsearchWatcher;
    /**
     * Category name shown in the header, used to load the category in setData and to filter the
     * sub-search.
     */
    private final WString mCategory = new WString();
    // types of the selected category
    String[] mTypeList;
    /**
     * These three flags are copied from the loaded category in setData.
     */
    private WBoolean mHasPrice = new WBoolean();
    private WBoolean mHasQuality = new WBoolean();
    private WBoolean mHasCrowd = new WBoolean();

    /**
     * Type picked from a row, or empty for no type filter; mSelectedTypeApproved holds the value
     * sent by the last panelSelected.
     */
    private WString mSelectedType = new WString("");
    private String mSelectedTypeApproved = "";



    /**
     * Row views inflated by fill, one per entry of mTypeList. They are cleared in setData and
     * forcedClearViews because each fill inflates new rows.
     */
    private final ArrayList<ViewGroup> mViewWithWithout = new ArrayList<ViewGroup>();
    /**
     * Option state per type row, matched to rows by index. It is emptied for a new category so
     * that fill creates new panels.
     */
    private final ArrayList<SearchOptionPanel> mPanelWithWithout = new ArrayList<SearchOptionPanel>();
    final CursorEntryList mYesnoList = new CursorEntryList();

    /**
     * Holds the same panel objects as mPanelWithWithout at the last approval, as references, not
     * copies; beforeOpen restores the list from it.
     */
    private final ArrayList<SearchOptionPanel> mPanelApproved  = new ArrayList<SearchOptionPanel>();

    /**
     * True when the category has at least two types besides the all entry.
     */
    private WBoolean mOptionTypeVisible = new WBoolean();

    /**
     * Each panel is created with its option key. Quality, price and crowd also use a second value,
     * while distance uses only one.
     */
    private SearchOptionPanel mDistancePanel = new SearchOptionPanel(this, "distance");
    private SearchOptionPanel mQualityPanel = new SearchOptionPanel(this, "quality");
    private SearchOptionPanel mPricePanel = new SearchOptionPanel(this, "price");
    private SearchOptionPanel mCrowdPanel = new SearchOptionPanel(this, "crowd");

    public SearchDetailedScreen(InterfaceScreenActivity in) {
        super(in,  R.layout.search_detailed);

        // Entering and leaving forward use the slide-left animations, and going back uses the
        // slide-right ones.
        mForcedClearOnLeave = true;
        setTransportAnimation(ANIMATION_TYPE_ENTER, R.anim.slide_left);
        setTransportAnimationOther(ANIMATION_TYPE_LEAVE, R.anim.slide_left_out);
        setTransportAnimation(ANIMATION_TYPE_LEAVE_BACK, R.anim.slide_right_out);
        setTransportAnimationOther(ANIMATION_TYPE_ENTER_BACK, R.anim.slide_right);

        mGAName = "android/search/detailed";
    }

    @Override
    protected Template.TItem[] defineTemplate() {
        return new Template.TItem[] {
                new Template.TItem(R.id.tv_filter_category, mCategory),
                new Template.TItem(R.id.btn_top_back, true, Template.BACK),
                new Template.TItem(R.id.et_subsearch, Boolean.TRUE, Template.FONT_TYPEWRITER_MEDIUM),


                new Template.TItem(R.id.btn_show, new  View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        panelSelected();
                    }
                }),

        };
    }

    public void panelSelected(){
        ArrayList<PoiListLoader.OptionYesno> options = new ArrayList<PoiListLoader.OptionYesno>();

        for (SearchOptionPanel panel: mPanelWithWithout) {
            // Type panels are approved first, and the list is then copied to mPanelApproved so
            // beforeOpen can bring back exactly these panels.
            panel.approved = panel.selected;
        }
        mPanelApproved.clear();
        mPanelApproved.addAll(mPanelWithWithout);
        // Approved values are indices into PoiListLoader tables: distance into DISTANCES, and
        // quality, price and crowd each into QUALITIES. Their second values are sent as they are.
        // Example: a distance selection of 2 sends DISTANCES[2].
        mDistancePanel.approved = mDistancePanel.selected;
        mQualityPanel.approved = mQualityPanel.selected;
        mQualityPanel.approved2 = mQualityPanel.selected2;
        mPricePanel.approved = mPricePanel.selected;
        mPricePanel.approved2 = mPricePanel.selected2;
        mCrowdPanel.approved = mCrowdPanel.selected;
        mCrowdPanel.approved2 = mCrowdPanel.selected2;
        mSelectedTypeApproved = mSelectedType.get();

        ((PoiListContainerScreen)getContainerScreen()).setSearchValues(
            PoiListLoader.DISTANCES[mDistancePanel.approved],
            PoiListLoader.QUALITIES[mQualityPanel.approved], mQualityPanel.approved2,
            PoiListLoader.QUALITIES[mPricePanel.approved], mPricePanel.approved2,
            PoiListLoader.QUALITIES[mCrowdPanel.approved], mCrowdPanel.approved2,
            options, mSelectedTypeApproved
        );

        // Kept so beforeOpen can restore the category; the container then closes with it, and the
        // group is told a search is approved.
        mApprovedCategory = mCategory.get();
        ((SearchContainerScreenInterface) getContainerScreen()).selectCategoryAndClose(mApprovedCategory);
        ((SearchPoiScreenGroup)getParentGroup()).searchApproved(true);
    }

    /**
     * Category of the last approval, restored into mCategory by beforeOpen.
     */
    private String mApprovedCategory;

    @Override
    public boolean onTransport(String from, Object data) {
        // Only a transport with data starts a new category. Without data, the current category and
        // selections stay and the screen just refreshes.
        if (data != null) {

            // Emptied before the reset, so the reset only touches the fixed panels and fill
            // creates fresh type panels for the new category.
            mPanelWithWithout.clear();
            resetCurrentSearch();

            mCategory.set((String) data);

        }
        requestRefresh();
        return super.onTransport(from, data);

    }
    
    /**
     * Resets only the values under edit; approved values stay until the next approval.
     */
    private void resetCurrentSearch(){
        mDistancePanel.resetSelected();
        mQualityPanel.resetSelected();
        mQualityPanel.resetSelected2();
        mPricePanel.resetSelected();
        mPricePanel.resetSelected2();
        mCrowdPanel.resetSelected();
        mCrowdPanel.resetSelected2();
        for (SearchOptionPanel panel: mPanelWithWithout) {
            panel.resetSelected();
        }
        mSelectedType.set("");

    }

    /**
     * Resets selections and makes them the approved values, so reopening shows no filter.
     */
    public void resetPanelValues(){
        // resetCurrentSearch already resets the type panels, and the loop resets each again before
        // approving it, so every value ends at its reset state in both selected and approved.
        resetCurrentSearch();
        mDistancePanel.approved = mDistancePanel.selected;
        mQualityPanel.approved = mQualityPanel.selected;
        mQualityPanel.approved2 = mQualityPanel.selected2;
        mPricePanel.approved = mPricePanel.selected;
        mPricePanel.approved2 = mPricePanel.selected2;
        mCrowdPanel.approved = mCrowdPanel.selected;
        mCrowdPanel.approved2 = mCrowdPanel.selected2;
        for (SearchOptionPanel panel: mPanelWithWithout) {
            panel.resetSelected();
            panel.approved = panel.selected;

        }

    }

    @Override
    public void setData() {
        mDistancePanel.reset();
        mQualityPanel.reset();
        mPricePanel.reset();
        mCrowdPanel.reset();
        // Row views are dropped here because fill inflates new ones from mTypeList.
        mViewWithWithout.clear();


        for (SearchOptionPanel panel: mPanelWithWithout) {
            panel.reset();
        }

        CategoryEntry oCategory = new CategoryEntry();
        // The category is looked up by the name copied from mCategory, and its id then selects the
        // types.
        oCategory.name.copy(mCategory);
        oCategory.load();
        mHasPrice.copy(oCategory.hasPrice);
        mHasQuality.copy(oCategory.hasQuality);
        mHasCrowd.copy(oCategory.hasCrowd);

        TypeListLoader loader =  new TypeListLoader();
        // The returned array needs at least one entry, because index 0 is overwritten below.
        mTypeList = loader.getTypesFor(oCategory.id.get());

        // the first entry stands for all types of the category
        mTypeList[0] = "All " + mCategory.toString().toLowerCase();

        // Example: the all entry plus two types gives length 3 and true. The all entry plus one
        // type gives 2 and false, and fill then applies the defaults itself.
        mOptionTypeVisible.set(mTypeList.length > 2);

        super.setData();
    }

    @Override
    public void leave() {
        if (mRoot != null) {
            Common.closeKeyboard(getContext(), mRoot);
        }
        super.leave();
    }

    @Override
    public void fill() {
        // super.fill runs first so the template views exist. The font is then forced on all text
        // views, and the fixed panels show their selections.
        super.fill();
        ensureFontRec(mRoot);
        showSelected();

        SearchOptionPanel rowPanel;
        // True only when the panel list is empty, as after onTransport with a new category.
        // Otherwise existing panels are reused by index, so there must be one per type.
        boolean addingPanelsToo = (mPanelWithWithout.size() == 0);


        LinearLayout containerWW = (LinearLayout) findViewById(R.id.container_with_without_options);
        // The row container is emptied because fill runs again on the same views and would
        // otherwise stack rows.
        Common.removeAllViewsRec(containerWW);

        ((EditText) findViewById(R.id.et_subsearch)).setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean ret = false;
                // The keyboard's search key only hides the keyboard, because results already
                // update as the text changes.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    Common.hideKeyboard(getContainerScreen(), v);
                    ret = true;
                }
                return ret;
            }
        });

        final ListView searchResult = (ListView) findViewById(R.id.lv_sublist);
        searchResult.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                // Transports the POI id through the container, taking the entry at the clicked
                // position of the latest sub-search.
                getContainerScreen().transport("poi_entry", mEntryList.get(position).id.get());

            }
        });
        // fill runs again on the same views, so the watcher of the last fill is removed first
        ((EditText) findViewById(R.id.et_subsearch)).removeTextChangedListener(mSubsearchWatcher);
        ((EditText) findViewById(R.id.et_subsearch)).addTextChangedListener(mSubsearchWatcher = new TextWatcher() {
            @Override
            public void afterTextChanged(Editable e) {
                String searchText = e.toString();
                // Any text hides the option panels in sv_sublist and searches this category's POIs
                // by that text. Clearing the text shows the options again and leaves the last
                // results in place.
                if (searchText.length() > 0) {
                    findViewById(R.id.sv_sublist).setVisibility(View.GONE);

                    PoiListLoader  pll = new PoiListLoader();
                    pll.setTextFilter(searchText);
                    pll.setCategoryFilter(mCategory.get());
                    mEntryList = pll.loadList();
                    if (!mEntryList.isEmpty()) {
                        ArrayList<HashMap<String,Datatype<?>>> mapList = new ArrayList<HashMap<String, Datatype<?>>>();
                        for (CursorEntry cle: mEntryList) {
                            // Each entry's field map feeds SimpleAdapter, which reads "poi.name"
                            // and "type.name" into the name and subcategory views.
                            mapList.add(cle.getFields());
                        }
                        SimpleAdapter sa = new SimpleAdapter(getContext(), mapList, R.layout.search_detailed_row, new String[]{"poi.name","type.name"},
                                new int[]{R.id.tv_name, R.id.tv_subcategory});
                        searchResult.setAdapter(sa);
                    } else {
                        // No match empties the result list.
                        searchResult.setAdapter(null);
                    }
                } else {
                    findViewById(R.id.sv_sublist).setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        // one row with with/without options per type
        int at = 0;
        // at counts rows, so the row for mTypeList[i] uses panel i.
        for (String typeName : mTypeList) {
            ViewGroup viewPanel = (ViewGroup) this.inflate(R.layout.search_with_without_row, containerWW);
            mViewWithWithout.add(viewPanel);
            if (addingPanelsToo) {
                rowPanel =  new SearchOptionPanel(this, at);
                mPanelWithWithout.add(rowPanel);
            } else {
                rowPanel = mPanelWithWithout.get(at);
            }
            at++;
            final ViewGroup viewPanelSelectedType = viewPanel;
            ((TextView) viewPanel.findViewById(R.id.label)).setTypeface(((Main) getContext()).getFont(Main.FONT_TYPEWRITER_MEDIUM));

            // A click on the row outside its buttons takes the type from its label and approves at
            // once, which closes the screen.
            viewPanel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TextView tv = (TextView) viewPanelSelectedType.findViewById(R.id.label);

                    mSelectedType.set(tv.getText().toString());
                    // the first entry means no type filter
                    if (mSelectedType.get().equals(mTypeList[0])) {
                        mSelectedType.set("");
                    }
                    // The row view is updated before panelSelected approves and closes.
                    refillItem("selected type");
                    panelSelected();
                }
            });
            final SearchOptionPanel panel = rowPanel;
            // Each row gets its own Template bound to its view, so its label and buttons are
            // filled apart from the screen template.
            Template template = new Template( this, -1, viewPanel);
            template.setItems(new Template.TItem[]{
                    new Template.TItem(R.id.label, typeName),
                    new Template.TItem(R.id.btn_with, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The buttons set the row panel to 1 for with, 2 for without and 0 for
                            // remove.
                            panel.select(1);
                        }
                    }),
                    new Template.TItem(R.id.btn_without, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            panel.select(2);
                        }
                    }),
                    new Template.TItem(R.id.btn_remove, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            panel.select(0);
                        }
                    }),
            });
            template.fill();

            containerWW.addView(viewPanel);
            rowPanel.showSelected();
        }

        // With fewer than three entries there is at most one type, so no filter is offered.
        // Example: length 2, the all entry and one type. panelSelected approves and closes, then
        // the filter_detailed screen's panels are reset. Defaults (index 0 everywhere, no type)
        // are sent after the values panelSelected sent, and searchApproved(false) follows its
        // true.
        if  (mTypeList.length < 3) {
            panelSelected();
            ((SearchDetailedScreen) getParentGroup().findScreen("filter_detailed")).resetPanelValues();
            ((PoiListContainerScreen)getContainerScreen()).setSearchValues(
                    PoiListLoader.DISTANCES[0],
                    PoiListLoader.QUALITIES[0], 0,
                    PoiListLoader.QUALITIES[0], 0,
                    PoiListLoader.QUALITIES[0], 0,
                    null, ""

            );
            ((SearchPoiScreenGroup)getParentGroup()).searchApproved(false);

        }
    }

    /**
     * Valid only for indices below the number of rows built by the latest fill.
     */
    public ViewGroup getPanelView(int panelId){
        return mViewWithWithout.get(panelId);
    }

    /**
     * EditTexts are TextViews too, so the input fields get the font as well.
     */
    private void ensureFontRec(View root) {
        // Walks the whole tree, so every TextView gets the typewriter medium font.
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                ensureFontRec(((ViewGroup) root).getChildAt(i));
            }
        } else if (root instanceof TextView) {
            ((TextView) root).setTypeface(((Main) getContext()).getFont(Main.FONT_TYPEWRITER_MEDIUM));
        }
    }


    /**
     * Distance shows one value; quality, price and crowd show both of theirs.
     */
    private void showSelected() {
        mDistancePanel.showSelected();
        mQualityPanel.showSelected();
        mQualityPanel.showSelected2();
        mPricePanel.showSelected();
        mPricePanel.showSelected2();
        mCrowdPanel.showSelected();
        mCrowdPanel.showSelected2();
    }

    @Override
    public void forcedClearViews() {
        // Row views go with the cleared views, so the list is emptied to stop getPanelView from
        // returning them.
        mViewWithWithout.clear();
        super.forcedClearViews();
    }

    /**
     * Restores the selected values from the approved ones.
     */
    @Override
    public void beforeOpen() {
        mDistancePanel.selected = mDistancePanel.approved;
        mQualityPanel.selected = mQualityPanel.approved;
        mQualityPanel.selected2 = mQualityPanel.approved2;
        mPricePanel.selected = mPricePanel.approved;
        mPricePanel.selected2 = mPricePanel.approved2;
        mCrowdPanel.selected = mCrowdPanel.approved;
        mCrowdPanel.selected2 = mCrowdPanel.approved2;
        mCategory.set(mApprovedCategory);
        mSelectedType.set(mSelectedTypeApproved);

        mPanelWithWithout.clear();
        // Panels created since the last approval are dropped; the list becomes the approved panels
        // again, and each takes back its approved value.
        mPanelWithWithout.addAll(mPanelApproved);

        for (SearchOptionPanel panel: mPanelWithWithout) {
            panel.selected = panel.approved;
        }
        // The refresh redraws the screen with the restored values.
        refresh();

    }

    @Override
    public void onClosed() {

    }
}
