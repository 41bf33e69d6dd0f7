/*
 * Shows one featured ad picked at random and then moves on to the POI list container. It moves on
 * after a tap, after 4.5 seconds, or at once when no ads exist. setData picks the image name,
 * defineTemplate builds the image URL from it, and fill starts the timer only when an image was
 * picked.
 */
package com.mivevel.ilandguide_kohphangan_v2.screen;

import android.os.Handler;
import android.view.View;

import mivevel.ds.mobessence.screen.Screen;

import com.mivevel.ilandguide_kohphangan_v2.R;
import com.mivevel.ilandguide_kohphangan_v2.data.FeaturedAdLoader;
import com.mivevel.ilandguide_kohphangan_v2.template.Template;

import ds.framework.Global;
import ds.framework.app.InterfaceScreenActivity;
import ds.framework.data.CursorEntryList;
import ds.framework.datatypes.Transport;
import ds.framework.datatypes.WString;
import ds.framework.widget.LaizyImage;

public class StartAdScreen extends Screen {

    private final WString mImage = new WString();

    public StartAdScreen(InterfaceScreenActivity in) {
        super(in, R.layout.start_ad);
        mForcedClearOnLeave = true;
    }

    @Override
    protected Template.TItem[] defineTemplate() {
        // The image URL joins the settings image base URL with mImage as it stands when this array
        // is built. The entry with id 0 carries the click listener that leaves for the POI list.
        return new Template.TItem[] {
                new Template.TItem(R.id.tv_header, true, Template.FONT_TYPEWRITER_MEDIUM),
                new Template.TItem(R.id.tv_footer, true, Template.FONT_TYPEWRITER_MEDIUM),
                new Template.TItem(R.id.iv_image, new LaizyImage(Global.settings.imagesUrl+mImage, R.drawable.x_empty), Template.IMAGE_LAZY),
                new Template.TItem(0, new View.OnClickListener() {

                    public void onClick(View arg0) {
                        forward(new Transport("poi_list_container", null));
                    }
                })
        };
    }


    @Override
    public void setData() {
        CursorEntryList list = new FeaturedAdLoader().loadList();

        // With no ads, it forwards at once and skips super.setData, so mImage stays empty and fill
        // does nothing.
        if (list.size() == 0) {
            forward(new Transport("poi_list_container", null));
        } else {
            // Math.random lies in [0,1), so the index falls in 0..size-1; with 3 ads, a draw of
            // 0.9 gives 2. The two clamps below only guard those bounds.
            int ran = (int) (Math.random() * list.size());
            if (ran<0) {
                ran = 0;
            }
            if (ran>(list.size()-1)) {
                ran = list.size()-1;
            }
            mImage.copy(((FeaturedAdLoader.FeaturedAdEntry)list.get(ran)).image);
            super.setData();
        }
    }

    @Override
    public void fill() {
        // An empty image name means no ad was chosen, so neither the template nor the timer is set
        // up.
        if (mImage.isEmpty())
            return;
        super.fill();
        // After 4.5 seconds, it forwards only if this screen is still the parent group's current
        // screen, so a user who already tapped or left is not moved again. Any exception from that
        // check is swallowed.
        new Handler().postDelayed(new Runnable() {

            public void run() {
                try {
                    if (getParentGroup().getCurrent() == StartAdScreen.this) {
                        forward(new Transport("poi_list_container", null));
                    }
                } catch (Exception e) {
                }
            }
        }, 4500);
    }

}
