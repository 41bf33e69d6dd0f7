/*
 * Hosts a search panel, a POI list on the left and a map on the right, and slides between the list
 * and the map with paired animations. mLeftVisible decides which side and which buttons show, and
 * refreshButtons recomputes the button flags and refills their tagged items. The ordering buttons
 * offer the order not in use. Search settings are buffered by setSearchValues and handed to the
 * list only in onSearchClosed, and after that the map is refreshed.
 */
package com.mivevel.ilandguide_kohphangan_v2.screen;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.location.Location;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivevel.ilandguide_kohphangan_v2.Main;
import com.mivevel.ilandguide_kohphangan_v2.R;
import com.mivevel.ilandguide_kohphangan_v2.data.PoiListLoader;
import com.mivevel.ilandguide_kohphangan_v2.template.Template;
import com.mivevel.ilandguide_kohphangan_v2.template.Template.TItem;

import ds.framework.Global;
import ds.framework.app.InterfaceScreenActivity;
import ds.framework.datatypes.WBoolean;
import ds.framework.screen.SubScreenGroup;

import java.util.ArrayList;

public class PoiListContainerScreen extends AbsSearchPaneledContainer {
  /**
   * In dips; the top button of the hidden side gets this negative top margin, so with a dip
   * multiplier of 1.5 it moves up 12 px.
   */
  private final static int CLOSED_BUTTON_MARGIN = -8;
  protected PoiMapScreen mMapScreen;
  protected final WBoolean mBtnByABC = new WBoolean();
  protected final WBoolean mBtnByLocation = new WBoolean();
  /**
   * Starts true, so the list side is shown first.
   */
  protected final WBoolean mLeftVisible = new WBoolean(true);
  private final WBoolean mBtnMyLocation = new WBoolean(false);
  private boolean mOrderByLocation;
  /**
   * Blocks a second showSide call until the left container's animation ends.
   */
  private boolean mAnimatingButtons = false;
  /**
   * Search values waiting for onSearchClosed; a null mNewDistance means nothing is pending.
   */
  private Integer mNewDistance;
  private Integer mNewQuality;
  private Integer mNewQualityVer;
  private Integer mNewPrice;
  private Integer mNewPriceVer;
  private Integer mNewCrowd;
  private Integer mNewCrowdVer;
  private ArrayList<PoiListLoader.OptionYesno> mNewYesnos;
  private String mNewType;

  public PoiListContainerScreen(InterfaceScreenActivity in) {
    super(in, R.layout.poi_list_container);
    // createSearchScreen is protected and may leave mSearchScreen null, so the search group is
    // only added when one was made.
    createSearchScreen();
    if (mSearchScreen != null) {
      addSubScreen((SubScreenGroup)mSearchScreen);
    }
    mLeftScreen = new PoiListScreen(this, R.id.container_left);
    addSubScreen((PoiListScreen)mLeftScreen);
    ((PoiListScreen)mLeftScreen).setEmptyBgRes(R.drawable.no_result);
    mMapScreen = new PoiMapScreen(this, R.id.container_right);
    addSubScreen(mMapScreen);
    // Gives the map a reference to the list screen.
    mMapScreen.setLeftScreen(mLeftScreen);
  }
  
  protected void createSearchScreen() {
    mSearchScreen = new SearchPoiScreenGroup(this, R.id.container_search);
  }

  @Override
  protected TItem[] defineTemplate() {
    return new TItem[] {
      new TItem(R.id.btn_km, mBtnByLocation, Template.VISIBLE_IF, "by km"),
      new TItem(R.id.btn_km, new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          setOrderByLocation(true);
        }
      }),
      new TItem(R.id.btn_abc, mBtnByABC, Template.VISIBLE_IF, "by abc"),
      new TItem(R.id.btn_abc, new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          setOrderByLocation(false);
        }
      }),
      new TItem(R.id.container_left, mLeftVisible, Template.VISIBLE_IF),
      new TItem(R.id.container_right, mLeftVisible, Template.GONE_IF),
      new TItem(R.id.btn_top_left, new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // The top buttons do nothing while search is open or when their side is already showing.
          if (!mSearchOpen && !mLeftVisible.get()) {
            showSide(true);
          }
        }
      }),
      new TItem(R.id.btn_top_right, new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          if (!mSearchOpen && mLeftVisible.get()) {
            showSide(false);
          }
        }
      }),
      new TItem(R.id.btn_myloc, mBtnMyLocation, Template.VISIBLE_IF, "btn myloc"),
      new TItem(R.id.btn_myloc, new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          mMapScreen.gotoMyLocation();
        }
      }),
    };
  }

  /**
   * The button flags are refreshed before the list reorders.
   */
  protected void setOrderByLocation(boolean value) {
    mOrderByLocation = value;
    refreshButtons();
    ((PoiListScreen)mLeftScreen).orderByLocation(value);
  }

  @Override
  public void setData() {
    // Same flag rule as refreshButtons, but without refilling the items.
    mBtnByABC.set(mLeftVisible.get() && mOrderByLocation);
    mBtnByLocation.set(mLeftVisible.get() && !mOrderByLocation);
    super.setData();
  }

  @Override
  public void createRoot() {
    super.createRoot();
    finalizeContainer(R.id.container_right, (int) mScreenWidth);
  }

  @Override
  public void fill() {
    super.fill();
    setTopButtonsMargin();
    Typeface tf = ((Main)mIn).getFont(Main.FONT_TYPEWRITER_SERIAL_BOLD);
    ((TextView)findViewById(R.id.btn_top_left)).setTypeface(tf);
    ((TextView)findViewById(R.id.btn_top_right)).setTypeface(tf);
    // The flag is written false before the dialog shows, so it appears only on the first start. A
    // tap on its root, a back press or a touch outside dismisses it.
    SharedPreferences prefs = Global.settings.getPreferences();
    if (prefs.getBoolean("first_start", true)) {
      SharedPreferences.Editor editor = Global.settings.getPreferencesEditor();
      editor.putBoolean("first_start", false);
      editor.commit();
      final Dialog dialog = new Dialog(getContext(), android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
      dialog.setContentView(R.layout.first_start_dialog);
      dialog.setCancelable(true);
      dialog.setCanceledOnTouchOutside(true);
      dialog.show();
      dialog.findViewById(R.id.dialog_root).setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          dialog.dismiss();
        }
      });
    }
    refreshButtons();
  }

  @Override
  public boolean onGoBack() {
    // While search is open and the search group handles back itself, this returns false; otherwise
    // the parent decides.
    return (mSearchOpen && ((SearchPoiScreenGroup)mSearchScreen).goBack()) ? false : super.onGoBack();
  }

  private void setTopButtonsMargin() {
    setTopButtonMargin(findViewById(R.id.btn_top_left), mLeftVisible.get());
    setTopButtonMargin(findViewById(R.id.btn_top_right), !mLeftVisible.get());
  }

  /**
   * The active button gets margin 0, the other is pulled up by CLOSED_BUTTON_MARGIN dips.
   */
  private void setTopButtonMargin(View button, boolean enable) {
    if (button != null) {
      RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)button.getLayoutParams();
      lp.topMargin = enable ? 0: (int) (CLOSED_BUTTON_MARGIN * Global.getDipMultiplier());
      button.setLayoutParams(lp);
    }
  }

  /**
   * Both containers are made visible and slide over 300 ms: the left one enters from -mScreenWidth
   * or leaves to it, and the right one moves the opposite way. When the left animation ends, the
   * side now hidden is set GONE and the guard clears. If an animation is already running, the call
   * is ignored.
   */
  private void showSide(boolean left) {
    if (!mAnimatingButtons) {
      mAnimatingButtons = true;
      mLeftVisible.set(left);
      refreshButtons();

      TranslateAnimation animButtonLeft, animButtonRight, animContainerLeft, animContainerRight;
      View btnLeft = findViewById(R.id.btn_top_left);
      View btnRight = findViewById(R.id.btn_top_right);
      View containerLeft = findViewById(R.id.container_left);
      View containerRight = findViewById(R.id.container_right);
      // The new margins are applied before animating, and each button's translation starts from
      // its old offset, so it slides from where it was to its new place.
      setTopButtonsMargin();
      containerLeft.setVisibility(View.VISIBLE);
      containerRight.setVisibility(View.VISIBLE);
      if (left) {
        animButtonLeft = new TranslateAnimation(0, 0, CLOSED_BUTTON_MARGIN * Global.getDipMultiplier(), 0);
        animButtonRight = new TranslateAnimation(0, 0, -CLOSED_BUTTON_MARGIN * Global.getDipMultiplier(), 0);
        animContainerLeft = new TranslateAnimation(-mScreenWidth, 0, 0, 0);
        animContainerRight = new TranslateAnimation(0, mScreenWidth, 0, 0);
      } else {
        animButtonLeft = new TranslateAnimation(0, 0, -CLOSED_BUTTON_MARGIN * Global.getDipMultiplier(), 0);
        animButtonRight = new TranslateAnimation(0, 0, CLOSED_BUTTON_MARGIN * Global.getDipMultiplier(), 0);
        animContainerLeft = new TranslateAnimation(0, -mScreenWidth, 0, 0);
        animContainerRight = new TranslateAnimation(mScreenWidth, 0, 0, 0);
      }
      animButtonLeft.setDuration(300);
      animButtonRight.setDuration(300);
      animContainerLeft.setDuration(300);
      animContainerRight.setDuration(300);
      animContainerLeft.setAnimationListener(new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {}
        @Override
        public void onAnimationRepeat(Animation animation) {}
        @Override
        public void onAnimationEnd(Animation animation) {
          mAnimatingButtons = false;
          if (mLeftVisible.get()) {
            findViewById(R.id.container_right).setVisibility(View.GONE);
          } else {
            findViewById(R.id.container_left).setVisibility(View.GONE);
          }
        }
      });
      containerLeft.startAnimation(animContainerLeft);
      containerRight.startAnimation(animContainerRight);
      btnLeft.startAnimation(animButtonLeft);
      btnRight.startAnimation(animButtonRight);
    }
  }

  protected void refreshButtons() {
    mBtnByABC.set(mLeftVisible.get() && mOrderByLocation);
    mBtnByLocation.set(mLeftVisible.get() && !mOrderByLocation);
    // The my-location button is shown only on the map side.
    mBtnMyLocation.set(!mLeftVisible.get());
    refillItem("btn myloc");
    refillItem("by km");
    refillItem("by abc");
  }

  /**
   * Only the distance order depends on position, so an alphabetical list is left alone when the
   * location changes.
   */
  public void onLocationchanged(Location newLocation) {
    if (mOrderByLocation) {
      refresh();
      refreshButtons();
    } 
  }

  /**
   * These values are stored, not applied; onSearchClosed passes them to the list.
   */
  public void setSearchValues(int distance, int quality, int qualityVer, int price, int priceVer, int crowd, int crowdVer, ArrayList<PoiListLoader.OptionYesno> yesnos, String type) {
    mNewDistance = distance;
    mNewQuality = quality;
    mNewQualityVer = qualityVer;
    mNewPrice = price;
    mNewPriceVer = priceVer;
    mNewCrowd = crowd;
    mNewCrowdVer = crowdVer;
    mNewYesnos = yesnos;
    mNewType = type;
  }

  @Override
  public void onSearchClosed() {
    // All values are set together, so checking distance is enough. They are cleared after use so
    // closing search again without new values does not reapply them.
    if (mNewDistance != null) {
      ((PoiListScreen)mLeftScreen).newSearchValues(mNewDistance, mNewQuality, mNewQualityVer, mNewPrice, mNewPriceVer, mNewCrowd, mNewCrowdVer, mNewYesnos, mNewType);
      mNewDistance = null;
      mNewQuality = null;
      mNewQualityVer = null;
      mNewPrice = null;
      mNewPriceVer = null;
      mNewCrowd = null;
      mNewCrowdVer = null;
      mNewYesnos = null;
      mNewType = null;
    }
    super.onSearchClosed();
    mMapScreen.refresh();
  }
}
