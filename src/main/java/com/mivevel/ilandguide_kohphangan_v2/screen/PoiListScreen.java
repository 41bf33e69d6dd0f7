/*
 * Shows the list of points of interest, either all of them or only favorites, filtered by values
 * pushed in through newSearchValues and ordered alphabetically or by distance. Each loadList
 * copies every stored filter into a fresh PoiListLoader, so the filter fields are the only state
 * kept between loads. fill also checks whether the local poi table holds any rows; if it holds
 * none, fill shows a no-data image and a blocking dialog that exits the app. For some values of
 * the counter Main.BOOT_NUM it shows a prompt that offers to open a web page, or a rate-the-app
 * prompt whose yes or no answer is remembered in preferences.
 */
package com.mivevel.ilandguide_kohphangan_v2.screen;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.mivevel.ilandguide_kohphangan_v2.Main;
import com.mivevel.ilandguide_kohphangan_v2.R;
import com.mivevel.ilandguide_kohphangan_v2.data.PoiListLoader;
import com.mivevel.ilandguide_kohphangan_v2.template.Template;

import ds.framework.Global;
import ds.framework.common.Common;
import ds.framework.data.CursorEntryList;
import ds.framework.screen.FramedScreen;

import java.util.ArrayList;

public class PoiListScreen extends AbsPoiListScreen {

    /**
     * Yes/no option filters handed to the loader as given; null until newSearchValues sets them.
     */
    private ArrayList<PoiListLoader.OptionYesno> mYesnos;
    /**
     * When true, the loader is limited to favorites and fill shows the favorites title in the
     * header.
     */
    private boolean mOnFavorites;

    /**
     * This field and the filter fields below start at -1 and change only in newSearchValues; each
     * "Ver" field goes to the loader together with its matching value.
     */
    protected int mFilteredDistance = -1;
    private int mFilteredQualityVer = -1;
    private int mFilteredQuality = -1;
    private int mFilteredPriceVer = -1;
    private int mFilteredPrice = -1;
    private int mFilteredCrowdVer = -1;
    private int mFilteredCrowd = -1;
    /**
     * Type filter, an empty string until newSearchValues sets it.
     */
    private String mType = "";

    public PoiListScreen(FramedScreen container, int containerFrameLayoutResId) {
        super(container, R.layout.poi_list, containerFrameLayoutResId);
        mGAName = "android/poi/list";
    }

    @Override
    protected boolean loadList(CursorEntryList list) {
        // A new loader is built on every call, so no setting can carry over from an earlier load;
        // when the loader reports failure a toast saying the location is unknown appears and false
        // is returned.
        PoiListLoader loader = new PoiListLoader();
        loader.setCategoryFilter(mFilteredCategory);
        loader.setDistanceFilter(mFilteredDistance);
        loader.setQualityFilter(mFilteredQuality, mFilteredQualityVer);
        loader.setPriceFilter(mFilteredPrice, mFilteredPriceVer);
        loader.setCrowdFilter(mFilteredCrowd, mFilteredCrowdVer);
        loader.setYesnos(mYesnos);
        loader.setType(mType);
        if (mOnFavorites)
            loader.setOnFavorites();
        // BY_LOCATION is used when mOrderingByLocation is true, BY_ABC otherwise.
        if (!loader.loadList(list, mOrderingByLocation ? PoiListLoader.BY_LOCATION : PoiListLoader.BY_ABC)) {
            toastMessage(R.string.error_location_unknown);
            return false;
        } else {
            return true;
        }
    }

    /**
     * Stores the flag before calling refresh() so that the new order is in place when the list is
     * reloaded.
     */
    public void orderByLocation(boolean byLocation) {
        mOrderingByLocation = byLocation;
        refresh();
    }

    @Override
    public void fill() {
        // The container must be a PoiListContainerScreen, or the cast on the next line throws
        // ClassCastException.
        super.fill();
        ((PoiListContainerScreen) mContainerScreen).setHeader(getContext().getString(mOnFavorites ? R.string.s_My_Favorite_Places : R.string.title_interesting_places));

        // -1 means mEmptyBgRes was not swapped below, so the restore step near the end is skipped.
        int savedEmptyBgRes = -1;
        // Connection error
        boolean nullDb = false;
        // Reading at most one row is enough to tell whether the poi table holds any data; the
        // cursor is closed right after the count.
        Cursor c = Global.db.rawQuery("SELECT * FROM poi LIMIT 1");
        if (c.getCount() == 0)
            nullDb = true;
        c.close();

        if (nullDb) {
            // The configured empty image is saved and replaced by the no-data image only for this
            // fill, then restored further down.
            savedEmptyBgRes = mEmptyBgRes;
            mEmptyBgRes = R.drawable.no_data;
            // first_start is set to true and committed before the dialog appears, because the
            // dialog's button ends the process with System.exit.
            SharedPreferences.Editor edit = Global.settings.getPreferencesEditor();
            edit.putBoolean("first_start", true);
            edit.commit();

            // The dialog cannot be cancelled, so its one button, which exits, is the only way to
            // leave it.
            final AlertDialog dialog = new AlertDialog.Builder(getContext())
                    .setIcon(getContext().getResources().getDrawable(android.R.drawable.ic_dialog_alert))
                    .setTitle(R.string.s_error)
                    .setMessage(R.string.error_no_connection)
                    .setCancelable(false)
                    .setPositiveButton(R.string.splash_accept, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            System.exit(0);
                        }
                    })
                    .create();
            dialog.show();
        }

        // shown is false only when an empty image is set (non-zero) and the adapter has no rows;
        // with no_data and zero rows the list is hidden and the image shown, while with 0 the list
        // stays visible even when empty.
        boolean shown = mEmptyBgRes != 0 && mAdapter.isEmpty() ? false : true;

        findViewById(R.id.iv_no_favorite).setVisibility(shown ? View.GONE : View.VISIBLE);
        findViewById(R.id.lv_list).setVisibility(shown ? View.VISIBLE : View.GONE);

        // Only positive resource ids are applied, so 0 or -1 keeps the image view's current
        // picture.
        if (mEmptyBgRes > 0)
            ((ImageView) findViewById(R.id.iv_no_favorite)).setImageResource(mEmptyBgRes);

        // Puts the configured empty image back so that later fills use it again.
        if (savedEmptyBgRes != -1)
            mEmptyBgRes = savedEmptyBgRes;

        // can_rate defaults to true and becomes false once the user answers yes or no in the
        // rating dialog.
        final SharedPreferences canRatePrefs = getContext().getSharedPreferences("rating_prefs", Activity.MODE_PRIVATE);
        final boolean canRate = canRatePrefs.getBoolean("can_rate", true);

        Log.d("BOOT NUM >>>", "" + Main.BOOT_NUM);
        Log.d("CAN RATE >>>", canRate ? "true" : "false");
        Log.d("REMAINDER >>>", "" + (Main.BOOT_NUM - 13) % 5);

        // When the counter equals 5, it is reset to 0 and a dialog offers to open a web page.
        if (Main.BOOT_NUM == 5) {
            Main.BOOT_NUM = 0;

            final AlertDialog dialog = new AlertDialog.Builder(getContext())
                    .setCancelable(false)
                    .setIcon(android.R.drawable.ic_dialog_info)
                    .setTitle(R.string.facebook_popup_title)
                    .setMessage(R.string.facebook_popup_text)
                    .setPositiveButton(R.string.facebook_popup_btn_1, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // The Handler is created on the main thread, where click callbacks
                            // run, and the worker thread only posts back to it, so the browser is
                            // opened from the main thread.
                            final Handler handler = new Handler();
                            final Runnable r = new Runnable() {
                                @Override
                                public void run() {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            Common.openInBrowser(getContext(), "http://m.facebook.com/ExamplePage");
                                        }
                                    });
                                }
                            };
                            new Thread(r).start();
                        }
                    })
                    .setNegativeButton(R.string.facebook_popup_btn_2, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .create();
            dialog.show();
        }

        // The rating dialog appears when the counter is at least 13 and is 13 more than a multiple
        // of 5, and the user has not yet answered yes or no; 13, 18 and 23 pass, but 15 gives (15
        // - 13) % 5 = 2 and does not. The counter is then reset to 0.
        if ((Main.BOOT_NUM == 13 || ((Main.BOOT_NUM - 13) % 5 == 0 ) ) && canRate && Main.BOOT_NUM >= 13) {
            Main.BOOT_NUM = 0;


            final AlertDialog dialog = new AlertDialog.Builder(getContext())
                    .setCancelable(false)
                    .setIcon(android.R.drawable.ic_dialog_info)
                    .setTitle(R.string.rate_us_title)
                    .setMessage(R.string.rate_us_text)
                    .setPositiveButton(R.string.rate_us_yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // Yes stores can_rate = false so that the prompt is not offered again,
                            // then opens the store page for this app's package.
                            canRatePrefs.edit().putBoolean("can_rate", false).commit();

                            final Handler handler = new Handler();
                            final Runnable r = new Runnable() {
                                @Override
                                public void run() {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            Common.openMarket(getContext(), getContext().getPackageName());
                                        }
                                    });
                                }
                            };
                            new Thread(r).start();
                        }
                    })
                    .setNeutralButton(R.string.rate_us_later , new DialogInterface.OnClickListener() {
                        // Later only dismisses the dialog, so can_rate stays true and the prompt
                        // can come back at a later counter value.
                        public void onClick(DialogInterface dialog, int which) {

                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton(R.string.rate_us_no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // No also stores can_rate = false, so the prompt is not offered again.
                            canRatePrefs.edit().putBoolean("can_rate", false).commit();

                            dialog.dismiss();
                        }
                    })
                    .create();
            dialog.show();
        }
    }

    @Override
    protected Template.TItem[] defineRowTemplateForAdapter(PoiWrapper row, int position) {
        return super.defineRowTemplateForAdapter(row, position);
    }

    /**
     * Only stores the values; loadList reads them on the next load. The Integer arguments are
     * unboxed into int fields, so a null in any of them throws NullPointerException.
     */
    public void newSearchValues(Integer distance, Integer quality, Integer qualityVer,
                                Integer price, Integer priceVer, Integer crowd, Integer crowdVer, ArrayList<PoiListLoader.OptionYesno> optionYesnos, String type) {
        mFilteredDistance = distance;
        mFilteredQuality = quality;
        mFilteredQualityVer = qualityVer;
        mFilteredPrice = price;
        mFilteredPriceVer = priceVer;
        mFilteredCrowd = crowd;
        mFilteredCrowdVer = crowdVer;
        mYesnos = optionYesnos;
        mType = type;
    }

    public void setOnFavorites(boolean b) {
        mOnFavorites = b;

    }
}
