/*
 * Builds the top-level screen group by registering every screen under the string id that other
 * screens pass to forward and transport. The tutorial is the first screen while the "first_start"
 * preference is true, otherwise the start ad. Location updates are handed on to the POI list
 * container. An inner screen runs a manual sync on a background thread while blocking back
 * navigation, then refreshes the group and returns.
 */
package com.mivevel.ilandguide_kohphangan_v2.screen;

import android.location.Location;
import android.widget.TextView;

import mivevel.ds.mobessence.screen.Screen;

import com.mivevel.ilandguide_kohphangan_v2.Main;
import com.mivevel.ilandguide_kohphangan_v2.R;

import ds.framework.Global;
import ds.framework.app.InterfaceScreenActivity;
import ds.framework.io.BackgroundThread;
import ds.framework.screen.ScreenGroup;

/**
 * @desc Root screen group, containing all the rest.
 *
 */
public class TheScreenGroup extends ScreenGroup {

    public TheScreenGroup(InterfaceScreenActivity in) {
        super(in);
        // Ids must match the strings used in Transport and transport calls exactly, including the
        // capitalised "Tutorial" and "ManualSync". The two UsefulInfoListScreen instances share
        // one class and differ only by type, DIRECTORIES or ENTRIES.
        addScreen("start_ad", new StartAdScreen(in));
        addScreen("featured_ads", new FeaturedAdScreen(in));
        addScreen("poi_list_container", new PoiListContainerScreen(in));
        addScreen("poi_entry", new PoiEntryScreen(in));
        addScreen("event_entry", new EventEntryScreen(in));
        addScreen("promotion_entry", new PromotionEntryScreen(in));
        addScreen("map" , new PoiMapScreen(in));
        addScreen("event_list_container", new EventListContainerScreen(in));
        addScreen("promotion_list_container", new PromotionListContainerScreen(in));
        addScreen("activity_list_container", new ActivityListContainerScreen(in));
        addScreen("usefulinfo", new UsefulInfoListScreen(in, UsefulInfoListScreen.DIRECTORIES));
        addScreen("usefulinfo_entries", new UsefulInfoListScreen(in, UsefulInfoListScreen.ENTRIES));
        addScreen("usefulinfo_entry", new UsefulInfoEntryScreen(in));
        addScreen("gallery", new GalleryListScreen(in));
        addScreen("gallery_image", new GalleryImageScreen(in));
        addScreen("more", new MoreScreen(in));
        addScreen("more_favorites", new MoreFavoritesScreen(in));
        addScreen("more_notes", new MoreNotesScreen(in));
        addScreen("currency_converter", new MoreCurrencyConverterScreen(in));
        addScreen("settings", new MoreSettingsScreen(in));
        addScreen("about", new AboutScreen(in));
        addScreen("Tutorial", new TutorialScreen(in));
        addScreen("ManualSync", new ManualSyncScreen(in));

        // The preference defaults to true when absent, so a fresh install starts on the tutorial.
        // This group only reads the key and never writes it.
        if (Global.settings.getPreferences().getBoolean("first_start",true)) {
            setStartScreen("Tutorial");
        } else {
            setStartScreen("start_ad");
        }
    }

    /**
     * Notifies the POI list container about location change
     *
     * @param location
     */
    public void onLocationchanged(Location location) {
        ((PoiListContainerScreen)findScreen("poi_list_container")).onLocationchanged(location);
    }

    /**
     * Splash-style screen that runs Main.manualSync on a new SyncThread each time it is entered,
     * then returns to the previous screen when the thread finishes.
     */
    class ManualSyncScreen extends Screen {

        private SyncThread mSyncThread;
        /**
         * True from thread start until onFinished. onGoBack returns its negation, which holds the
         * user on this screen during a sync.
         */
        private boolean mSyncing;


        public ManualSyncScreen(InterfaceScreenActivity in) {
            super(in, R.layout.x_splash_screen);
        }

        @Override
        public void fill() {
            super.fill();
            ((TextView) findViewById(R.id.loading))
                    .setTypeface(((Main) mIn).getFont(Main.FONT_TYPEWRITER_SERIAL_BOLD));
        }

        @Override
        public void enter() {
            super.enter();
            // A thread left over from an earlier entry is asked to stop before a new one starts.
            if (mSyncThread != null)
                mSyncThread.requestInterrupt();
            // Without a connection, it shows a toast and leaves at once; mSyncing stays false, so
            // goBack is not blocked.
            if (!Global.connectionChecker.check()) {
                toastMessage(R.string.x_no_connection);
                goBack();
                return;
            }
            // Clears the cached useful-info map so that UsefulInfoListScreen.ensureInfos, which
            // reloads on an empty map, loads fresh data later. The catch covers a map that was
            // never loaded and is still null.
            try {
                UsefulInfoListScreen.sInfos.clear();
            } catch (Exception e) {
            }
            mSyncing = true;
            mSyncThread = new SyncThread();
            mSyncThread.start();
        }

        @Override
        public void leave() {
            super.leave();
            requestRefill();
        }

        @Override
        public boolean onGoBack() {
            return !mSyncing;
        }

        class SyncThread extends BackgroundThread {

            public SyncThread() {
                super(false);
            }

            @Override
            protected boolean runCycle() {
                ((Main) ManualSyncScreen.this.mIn).manualSync();
                return true;
            }

            @Override
            public void onFinished() {
                TheScreenGroup.this.requestRefresh();
                // mSyncing is cleared before goBack, because onGoBack would otherwise refuse the
                // return.
                ManualSyncScreen.this.mSyncing = false;
                ManualSyncScreen.this.goBack();
            }

        }

    }

}
