/*
 * Shows a four-page swipeable tutorial gallery with page dots and back, next and skip buttons.
 * fill builds the page list and wires up the gallery and buttons, and onItemSelected updates the
 * dots and buttons for each selected page. Skip forwards to the start ad screen.
 */
package com.mivevel.ilandguide_kohphangan_v2.screen;

import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import mivevel.ds.mobessence.screen.Screen;

import com.mivevel.ilandguide_kohphangan_v2.R;
import com.mivevel.ilandguide_kohphangan_v2.template.Template;

import ds.framework.app.InterfaceScreenActivity;
import ds.framework.datatypes.Transport;
import ds.framework.screen.AbsScreen;
import ds.framework.widget.IGallery;
import ds.framework.widget.TemplateListAdapter;

import java.util.Arrays;
import java.util.List;

/**
 * @desc Tutorial gallery view
 *
 */
public class TutorialScreen extends Screen implements AdapterView.OnItemSelectedListener {

    /**
     * Drawable ids of the pages, in order; the adapter reads each row's image from this list by
     * position.
     */
    private List<Integer> mPages;
    private IGallery mGallery;

    public TutorialScreen(InterfaceScreenActivity in) {
        super(in, R.layout.tutorial);
        mForcedClearOnLeave = true;
        mGAName = "android/tutorial";
    }

    @Override
    public void fill() {
        // The page list is rebuilt on each fill. Its four entries must match the four dot ids in
        // onItemSelected and the last-page index 3 used there.
        mPages = Arrays.asList( new Integer[] {
                R.drawable.page_0,
                R.drawable.page_1,
                R.drawable.page_2,
                R.drawable.page_3});
        mGallery = (IGallery) findViewById(R.id.tutorial_gallery);
        GalleryAdapter adapter = new GalleryAdapter(this);
        adapter.addItems(mPages);
        mGallery.setAdapter(adapter);
        mGallery.setOnItemSelectedListener(this);

        findViewById(R.id.btn_help_skip).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                forward(new Transport("start_ad", null));

            }
        });

        findViewById(R.id.btn_help_back).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Back and next simulate a left or right D-pad key on the gallery to move one
                // page, passing a null key event.
                mGallery.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, null);
            }
        });

        findViewById(R.id.btn_help_next).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mGallery.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, null);
            }
        });
    }

    class GalleryAdapter extends TemplateListAdapter<Integer> {

        public GalleryAdapter(AbsScreen in) {
            super(in, R.layout.tutorial_page);
        }

        @Override
        protected Template.TItem[] defineRowTemplate(Integer row, int position) {
            // Reads mPages by position instead of using the row value; both give the same drawable
            // id, since the adapter was filled from mPages.
            return new Template.TItem[] {
                    new Template.TItem(R.id.iv_tut_image, mPages.get(position), Template.IMAGE_RES),
            };
        }

    }

    public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long arg3) {
        // Marks the dot at the selected index and clears the others, so position 2 highlights the
        // third dot.
        List<Integer> dots = Arrays.asList(new Integer[]{R.id.ind_page_1,R.id.ind_page_2, R.id.ind_page_3,R.id.ind_page_4});
        for (int i=0; i<dots.size(); i++) {
            findViewById(dots.get(i)).setBackgroundResource(i == position ? R.drawable.pageind_selected : R.drawable.pageind);
        }

        TextView skip =  ((TextView)findViewById(R.id.btn_help_skip));
        // Page 3 hides next and relabels skip as close, and page 0 hides back. Pages 1 and 2 show
        // both arrows and restore the skip label. Each branch sets only the buttons it names.
        if (position == 3) {
            findViewById(R.id.btn_help_next).setVisibility(Button.INVISIBLE);
            skip.setText(getContext().getString(R.string.s_close));
        } else if (position == 0) {
            findViewById(R.id.btn_help_back).setVisibility(Button.INVISIBLE);
        } else {
            findViewById(R.id.btn_help_back).setVisibility(Button.VISIBLE);
            findViewById(R.id.btn_help_next).setVisibility(Button.VISIBLE);
            skip.setText(getContext().getString(R.string.s_skip));
        }
    }

    public void onNothingSelected(AdapterView<?> arg0) {}
}
