/*
 * Lists useful-info data in one of two modes fixed at construction. DIRECTORIES shows a gallery
 * row, then the keys of a shared static map from directory names to entries; ENTRIES shows the
 * titles in one directory named by a transported string. A tap on a directory opens its entry list
 * or the gallery, and a tap on an entry opens it in the entry screen. ensureInfos loads the static
 * map lazily and is also used by the entry screen. The scroll position is saved when leaving
 * forward and restored on fill.
 */
package com.mivevel.ilandguide_kohphangan_v2.screen;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import mivevel.ds.mobessence.screen.Screen;

import com.mivevel.ilandguide_kohphangan_v2.R;
import com.mivevel.ilandguide_kohphangan_v2.data.UsefulInfoListLoader;
import com.mivevel.ilandguide_kohphangan_v2.template.Template;

import ds.framework.app.InterfaceScreenActivity;
import ds.framework.screen.AbsScreen;
import ds.framework.widget.TemplateListAdapter;

import java.util.ArrayList;
import java.util.HashMap;

public class UsefulInfoListScreen extends Screen {

    /**
     * Shared cache keyed by directory name; ensureInfos loads it whenever it is null or empty.
     * HashMap keys have no fixed order, so the directory rows follow the map's iteration order.
     */
    public static HashMap<String, ArrayList<UsefulInfoListLoader.CursorUsefulInfoEntry>> sInfos;
    private String mHeader;
    private final int mType;
    public static final int DIRECTORIES = 0;
    public static final int ENTRIES = 1;
    final ArrayList<String> mCategories = new ArrayList<String>();
    protected String mFilteredCategory;
    private final UsefulInfoListAdapter mAdapter;
    /**
     * Scroll state restored in fill: the first visible position and the top offset of its view.
     */
    private int mLastPosition;
    private int mLastOffset;
    private String mDirectory;

    public UsefulInfoListScreen(InterfaceScreenActivity in, int type) {
        super(in, R.layout.usefulinfo_list);
        mType = type;
        if (mType == ENTRIES) {
            setTransportAnimation(ANIMATION_TYPE_ENTER, R.anim.slide_left);
            setTransportAnimationOther(ANIMATION_TYPE_LEAVE, R.anim.slide_left_out);
            setTransportAnimation(ANIMATION_TYPE_LEAVE_BACK, R.anim.slide_right_out);
            setTransportAnimationOther(ANIMATION_TYPE_ENTER_BACK, R.anim.slide_right);
        }
        mAdapter = new UsefulInfoListAdapter(this);
        mForcedClearOnLeave = true;
        mGAName = "android/usefulinfo/list";
    }

    @Override
    public boolean onTransport(String from, Object data) {
        // In ENTRIES mode a forward transport carries the directory name. When going back, the
        // previous directory is kept, so the list and its scroll can be restored.
        if (mType == ENTRIES && !isGoingBack()) {
            mDirectory = (String) data;
            requestRefresh();
        }
        return super.onTransport(from, data);
    }

    @Override
    protected Template.TItem[] defineTemplate() {
        return new Template.TItem[] {
                new Template.TItem(R.id.tv_header, true, Template.FONT_TYPEWRITER_SERIAL_BOLD),
                new Template.TItem(R.id.tv_header, mHeader),
                new Template.TItem(R.id.lv_list, mAdapter),
                new Template.TItem(R.id.lv_list, new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> list, View view, int position, long id) {
                        // The list has one header view, so the tapped position is shifted down by
                        // one. In DIRECTORIES mode, position 1 gives i = 0, the gallery row, and
                        // position 2 gives i = 1, the first directory name.
                        int i = position - 1;
                        if (mType == ENTRIES) {
                            ensureInfos();
                            // If the directory or the index is missing from the cache, the lookup
                            // throws and the screen goes back.
                            try {
                                transport("usefulinfo_entry", sInfos.get(mDirectory).get(i));
                            } catch (Exception e) {
                                goBack();
                            }
                        } else {
                            if (i == 0) {
                                transport("gallery", null);
                            } else {
                                transport("usefulinfo_entries", mAdapter.getItem(i));
                            }
                        }
                    }
                }, Template.ITEM_CLICK)
        };
    }

    @Override
    public void setData() {
        ensureInfos();
        // The adapter is emptied on each setData so that a refresh does not append the rows twice.
        mAdapter.reset();
        if (mType == ENTRIES) {
            try {
                ArrayList<String> entryTitles = new ArrayList<String>();
                // A null directory, or one missing from the map, makes the loop throw; the catch
                // then sends the screen back.
                for (UsefulInfoListLoader.CursorUsefulInfoEntry entry : sInfos.get(mDirectory)) {
                    entryTitles.add(entry.title.get());
                }
                mAdapter.setItems(entryTitles);
            } catch (Exception e) {
                goBack();
            }
        } else {
            mAdapter.addItem(getContext().getString(R.string.s_Gallery));
            mAdapter.addItems(sInfos.keySet());
        }
        // DIRECTORIES uses a fixed title string, while ENTRIES uses the directory name as its
        // header.
        switch (mType) {
        case DIRECTORIES:
            mHeader = getContext().getString(R.string.s_Useful_Information);
            break;
        default:
            mHeader = mDirectory;
            break;
        }
        super.setData();
    }

    public static void ensureInfos() {
        // Reloads when the map is null or empty, so clearing it forces a reload on the next call.
        if (sInfos == null || sInfos.size() == 0) {
            sInfos = new UsefulInfoListLoader().loadList(0);
        }
    }

    @Override
    public void fill() {
        ListView lv = ((ListView) findViewById(R.id.lv_list));
        // Header and footer are added only once, since fill runs again on every refresh. They
        // are not selectable, so a tap on them reaches no row.
        if (lv.getFooterViewsCount() == 0)
            lv.addFooterView(inflate(R.layout.list_footer, lv), null, false);
        if (lv.getHeaderViewsCount() == 0) {
            ViewGroup header = (ViewGroup) inflate(R.layout.decor_image, lv);
            lv.addHeaderView(header, null, false);
            Template template = new Template(this, -1, header);
            template.setItems(new Template.TItem[] {new Template.TItem(R.id.decor_image, R.drawable.decor_usefulinfo, Template.IMAGE_RES)});
            template.fill();
        }
        super.fill();
        try {
            // Restores the saved scroll. Both values are zero after a back navigation or a
            // refresh, which scrolls to the top.
            lv.setSelectionFromTop(mLastPosition, mLastOffset);
        } catch (Exception e) {
        }
    }

    public void leave() {
        // The scroll is saved only when leaving forward, so returning shows the same spot, while
        // going back resets it. On an empty list getChildAt(0) is null, and the catch keeps the
        // zeros.
        mLastPosition = 0;
        mLastOffset = 0;
        if (!isGoingBack()) {
            try {
                ListView list = (ListView) findViewById(R.id.lv_list);
                mLastPosition = list.getFirstVisiblePosition();
                mLastOffset = list.getChildAt(0).getTop();
            } catch (Exception e) {}
        }
        super.leave();
    }

    @Override
    public void requestRefresh() {
        // A refresh loads new data, so any saved scroll is dropped.
        mLastPosition = 0;
        mLastOffset = 0;
        super.requestRefresh();
    }

    /**
     * Rows are plain strings, each shown as a title in the typewriter font.
     */
    class UsefulInfoListAdapter extends TemplateListAdapter<String> {

        public UsefulInfoListAdapter(AbsScreen in) {
            super(in, R.layout.usefulinfo_list_row);
        }

        @Override
        protected Template.TItem[] defineRowTemplate(final String row, int position) {
            return new Template.TItem[] {
                    new Template.TItem(R.id.tv_title, row),
                    new Template.TItem(R.id.tv_title, true, Template.FONT_TYPEWRITER_MEDIUM)
            };
        }

    }

}
