/*
 * Shows one point of interest (POI): onTransport takes the id either from a list wrapper or from
 * an Integer and requests a refresh. setData loads the entry and turns its ratings, pictures,
 * events, promotions and favorite flag into the values that defineTemplate binds to views. fill
 * then walks the items setData gave the adapters, fetches gallery images from
 * Global.settings.imagesUrl plus each picture's url, and falls back to the entry's default
 * picture. fill also sizes the gallery and draws a row of page dots. enter sends the user straight
 * to the map when the entry has nothing to show, and leave drops the loaded drawables.
 */
package com.mivevel.ilandguide_kohphangan_v2.screen;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.mivevel.ilandguide_kohphangan_v2.R;
import com.mivevel.ilandguide_kohphangan_v2.data.AbsEventOrPromotionListLoader;
import com.mivevel.ilandguide_kohphangan_v2.data.PoiEntry;
import com.mivevel.ilandguide_kohphangan_v2.template.Template;
import com.mivevel.ilandguide_kohphangan_v2.template.Template.TItem;

import ds.framework.Global;
import ds.framework.app.InterfaceScreenActivity;
import ds.framework.data.CursorEntry;
import ds.framework.datatypes.Transport;
import ds.framework.datatypes.WInteger;
import ds.framework.io.ImageLoader;
import ds.framework.screen.AbsScreen;
import ds.framework.widget.TemplateListAdapter;

public class PoiEntryScreen extends AbsPoiEntryScreen {
  /**
   * Indexed by a rating clamped to 0..3 in setData, so a rating of 5 shows stars_3 and a negative
   * rating uses no resource at all.
   */
  private static final int[] RATING_RESOURCES = new int[] {R.drawable.stars_0, R.drawable.stars_1, R.drawable.stars_2, R.drawable.stars_3};
  /**
   * Recomputed on every fill; true once at least one gallery picture produced a bitmap.
   */
  private boolean mHasImage;
  /**
   * Drawable resource ids read by the template; for quality, price and crowd the same value also
   * drives the container's VISIBLE_IF item, and setData stores 0 for a negative rating.
   */
  private final WInteger mFavoriteRes = new WInteger();
  private final WInteger mQualityRes = new WInteger();
  private final WInteger mPriceRes = new WInteger();
  private final WInteger mCrowdRes = new WInteger();
  /**
   * True when the screen was opened with a negative id, which stops enter from redirecting to the
   * map.
   */
  private boolean mForced = false;

  @SuppressWarnings("rawtypes")
  final GalleryAdapter mGalleryAdapter = new GalleryAdapter(this);
  @SuppressWarnings("rawtypes")
  final EventOrPromotionAdapter mEventsAdapter = new EventOrPromotionAdapter(this, "event");
  @SuppressWarnings("rawtypes")
  final EventOrPromotionAdapter mPromotionsAdapter = new EventOrPromotionAdapter(this, "promotion");
  
  public PoiEntryScreen(InterfaceScreenActivity in) {
    super(in, R.layout.poi_entry);
    mGAName = "android/poi/entry";
  }
  
  @Override
  protected TItem[] defineTemplate() {
    // btn_favorite is bound twice: once for its image, tagged "button favorite" so toggleFavorite
    // can refill only that item, and once for its click listener.
    return defineTemplate(new TItem[] {
    new TItem(R.id.tv_header, mEntry.name),
    new TItem(R.id.tv_name, mEntry.name),
    new TItem(R.id.tv_subcategory, mEntry.subCategory),
    new TItem(R.id.tv_about, mEntry.about),
    new TItem(R.id.tv_yesno, mEntry.yesno),
    new TItem(R.id.gallery, mGalleryAdapter),
    new TItem(R.id.lv_events, mEventsAdapter),
    new TItem(R.id.lv_promotions, mPromotionsAdapter),
    new TItem(R.id.btn_favorite, mFavoriteRes, Template.IMAGE_RES, "button favorite"),
    new TItem(R.id.btn_favorite, new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        toggleFavorite();
      }
    }),
    new TItem(R.id.container_quality, mQualityRes, Template.VISIBLE_IF),
    new TItem(R.id.label_quality, true, Template.FONT_TYPEWRITER_MEDIUM),
    new TItem(R.id.iv_quality, mQualityRes, Template.IMAGE_RES),
    new TItem(R.id.container_price, mPriceRes, Template.VISIBLE_IF),
    new TItem(R.id.label_price, true, Template.FONT_TYPEWRITER_MEDIUM),
    new TItem(R.id.iv_price, mPriceRes, Template.IMAGE_RES),
    new TItem(R.id.container_crowd, mCrowdRes, Template.VISIBLE_IF),
    new TItem(R.id.label_crowd, true, Template.FONT_TYPEWRITER_MEDIUM),
    new TItem(R.id.iv_crowd, mCrowdRes, Template.IMAGE_RES),
    });
  }
  
  @Override
  public boolean onTransport(String from, Object data) {
    // Only a forward arrival sets a new id and requests a refresh; going back keeps the entry
    // already shown.
    if (!isGoingBack()) {
      if (data instanceof AbsPoiListScreen.PoiWrapper) {
        mEntry.id.copy(((AbsPoiListScreen.PoiWrapper)data).poi.id);
        mForced = false;
      } else {
        // Any data that is not a PoiWrapper is cast to Integer, and a negative value marks a
        // forced open: -42 loads id 42 with mForced true.
        int poiId = (Integer)data;
        if (poiId < 0) {
          poiId *= -1;
          mForced = true;
        } else {
          mForced = false;
        }
        mEntry.id.set(poiId);
      }
      requestRefresh();
    }
    return super.onTransport(from, data);
  }
  
  @Override
  public void enter() {
    super.enter();
    if (!mForced) {
      // Redirects to the "map" screen with this entry when it has no phone, website, email,
      // contact info, image, about or yes/no text, promotions or events, since the page would be
      // empty.
      if (!mHasPhoneSeparator.get() && !mHasWebsiteSeparator.get() && !mHasEmailSeparator.get() && !mHasContactInfo.get() && !mEntry.hasImage && (mEntry.yesno.isEmpty() && mEntry.about.isEmpty()) && mEntry.promotions.isEmpty() && mEntry.events.isEmpty()) {
        forward(new Transport("map", mEntry));
      }
    }
  }
  
  @Override
  public void setData() {
    mEntry.load();
    // Each rating is clamped the same way: 7 becomes 3 and shows stars_3, 2 shows stars_2, and -1
    // stores 0.
    int ival = mEntry.quality.get();
    if (ival > 3) {
      ival = 3;
    }
    if (ival > -1) {
      mQualityRes.set(RATING_RESOURCES[ival]);
    } else {
      mQualityRes.set(0);
    }
    ival = mEntry.price.get();
    if (ival > 3) {
      ival = 3;
    }
    if (ival > -1) {
      mPriceRes.set(RATING_RESOURCES[ival]);
    } else {
      mPriceRes.set(0);
    }
    ival = mEntry.crowd.get();
    if (ival > 3) {
      ival = 3;
    }
    if (ival > -1) {
      mCrowdRes.set(RATING_RESOURCES[ival]);
    } else {
      mCrowdRes.set(0);
    }
    // fill reads these items back, so setData has to run before fill.
    mGalleryAdapter.setItems(mEntry.pictures);
    mEventsAdapter.setItems(mEntry.events);
    mPromotionsAdapter.setItems(mEntry.promotions);
    mFavoriteRes.set(mEntry.isFavorite.get() ? R.drawable.flag_favorite : R.drawable.flag_favorite_not);
    super.setData();
  }
  
  @Override
  public void fill() {
    mHasImage = false;
    Bitmap bitmap;
    Gallery gallery;
    // Each picture gets its own try, so a failed or empty download only leaves that entry's bitmap
    // null and does not stop the others.
    for (CursorEntry e : mGalleryAdapter.getItems()) {
      bitmap = null;
      PoiEntry.CursorPictureEntry pictureEntry = (PoiEntry.CursorPictureEntry)e;
      try {
        if (!pictureEntry.url.isEmpty()) {
          bitmap = ImageLoader.getImage(Global.settings.imagesUrl + pictureEntry.url.get());
        }
        if (bitmap != null) {
          pictureEntry.bitmap = new BitmapDrawable(getContext().getResources(), bitmap);
        } else {
          pictureEntry.bitmap = null;
        }
      } catch (Exception e2) {
        pictureEntry.bitmap = null;
      }
      if (pictureEntry.bitmap != null) {
        mHasImage = true;
      }
    }
    gallery = (Gallery) findViewById(R.id.gallery);
    ViewGroup.LayoutParams lp = gallery.getLayoutParams();
    // Width is the screen width minus SCREEN_WIDTH_MINUS_IMAGE dips scaled to pixels, and height
    // keeps the IMAGE_RATIO aspect to that width.
    lp.width = (int) (Global.getScreenWidth() - SCREEN_WIDTH_MINUS_IMAGE * Global.getDipMultiplier());
    lp.height = (int) (lp.width * IMAGE_RATIO);
    // With no downloaded picture, the gallery is reduced to one entry showing the defaultPicture
    // resource, which must be a bitmap drawable for the cast to hold.
    if (!mHasImage) {
      mGalleryAdapter.reset();
      PoiEntry.CursorPictureEntry defaultImageEntry = new PoiEntry.CursorPictureEntry();
      defaultImageEntry.bitmap = (BitmapDrawable) getContext().getResources().getDrawable(mEntry.defaultPicture.get());
      mGalleryAdapter.addItem(defaultImageEntry);
    }
    gallery.setLayoutParams(lp);
    // On each selection the dot row in image_points is rebuilt, one dot per gallery item with the
    // selected one highlighted and 3 dip side margins; with one item or none the row stays empty.
    // Errors are swallowed so the gallery keeps working.
    gallery.setOnItemSelectedListener(new Gallery.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> gallery, View view, int position, long id) {
        try {
          ViewGroup cont = (ViewGroup) findViewById(R.id.image_points);
          cont.removeAllViewsInLayout();
          if (gallery.getCount() > 1) {
            for (int i = 0; i < gallery.getCount(); i++) {
              ImageView iv = new ImageView(getContext());
              iv.setImageResource(i == position ? R.drawable.image_point_selected : R.drawable.image_point);
              LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
              int m = (int) (3 * Global.getDipMultiplier());
              lp.setMargins(m, 0, m, 0);
              iv.setLayoutParams(lp);
              cont.addView(iv);
            }
          }
        } catch (Exception ex) {
          // do nothing
        }
      }
      @Override
      public void onNothingSelected(AdapterView<?> arg0) {
      }
    });
    // Event and promotion drawables are loaded before super.fill so the row templates see the
    // bitmap rather than the default image.
    setPhotos(mEventsAdapter);
    setPhotos(mPromotionsAdapter);
    super.fill();
    // Runs after super.fill so an empty list hides its whole section, heading included.
    findViewById(R.id.container_events).setVisibility(mEventsAdapter.getCount() == 0 ? View.GONE : View.VISIBLE);
    findViewById(R.id.container_promotions).setVisibility(mPromotionsAdapter.getCount() == 0 ? View.GONE : View.VISIBLE);
  }

  @SuppressWarnings({ "unchecked", "rawtypes" })
  private void setPhotos(EventOrPromotionAdapter adapter) {
    for (CursorEntry e : adapter.getItems()) {
      AbsEventOrPromotionListLoader.CursorEventOrPromotionEntry entry = (AbsEventOrPromotionListLoader.CursorEventOrPromotionEntry)e;
      entry.loadDrawable(getContext().getResources());
    }
  }
  
  /**
   * Drops every drawable reference this screen loaded; the next fill reloads them.
   */
  @Override
  public void leave() {
    super.leave();
    for (CursorEntry e : mGalleryAdapter.getItems()) {
      PoiEntry.CursorPictureEntry pictureEntry = (PoiEntry.CursorPictureEntry)e;
      pictureEntry.bitmap = null;
    }
    removeBitmaps(mEventsAdapter);
    removeBitmaps(mPromotionsAdapter);
  }
  
  @SuppressWarnings("unchecked")
  private void removeBitmaps(EventOrPromotionAdapter adapter) {
    for (CursorEntry e : adapter.getItems()) {
      AbsEventOrPromotionListLoader.CursorEventOrPromotionEntry entry = (AbsEventOrPromotionListLoader.CursorEventOrPromotionEntry)e;
      entry.bitmap = null;
    }
  }
  
  /**
   * The database row is updated first; if the update throws, the in-memory flag and icon stay
   * unchanged. On success only the favorite button is refilled, and the "more_favorites" screen is
   * asked to refresh so its list matches.
   */
  private void toggleFavorite() {
    boolean value = mEntry.isFavorite.get();
    try {
      Global.db.execSQL("UPDATE poi SET is_favorite='" + (value ? 0 : 1) + "' WHERE id='" + mEntry.id.get() + "'");
    } catch (Exception e) {
      e.printStackTrace();
      return;
    }
    mEntry.isFavorite.set(!value);
    mFavoriteRes.set(mEntry.isFavorite.get() ? R.drawable.flag_favorite : R.drawable.flag_favorite_not);
    refillItem("button favorite");
    getParentGroup().findScreen("more_favorites").requestRefresh();
  }
  
  /**
   * Each row shows the picture entry's drawable, which fill set or cleared.
   */
  class GalleryAdapter extends TemplateListAdapter<CursorEntry> {
    public GalleryAdapter(AbsScreen in) {
      super(in, R.layout.poi_gallery_image);
    }
    @Override
    protected TItem[] defineRowTemplate(CursorEntry row, int position) {
      return new TItem[] {
         new TItem(R.id.iv_image, ((PoiEntry.CursorPictureEntry)row).bitmap, Template.IMAGE_DRAWABLE),
      };
    }
  }
  
  /**
   * A row shows the entry's drawable or the default for its type, its name and final date, and a
   * TRANSPORT item carrying the row to "<type>_entry".
   */
  class EventOrPromotionAdapter extends TemplateListAdapter<CursorEntry> {
    final String type;
    public EventOrPromotionAdapter(AbsScreen in, String type) {
      super(in, R.layout.poi_entry_event_row);
      this.type = type;
    }
    @Override
    protected ds.framework.template.Template.TItem[] defineRowTemplate(CursorEntry row, int position) {
      return new TItem[] {
          ((AbsEventOrPromotionListLoader.CursorEventOrPromotionEntry)row).bitmap != null ? new TItem(R.id.iv_image, ((AbsEventOrPromotionListLoader.CursorEventOrPromotionEntry)row).bitmap, Template.IMAGE_DRAWABLE) : new TItem(R.id.iv_image, ("event".equals(type) ? R.drawable.default_event : R.drawable.default_promotion), Template.IMAGE_RES),
       new TItem(R.id.tv_name, true, Template.FONT_TYPEWRITER_MEDIUM),
       new TItem(R.id.tv_name, ((AbsEventOrPromotionListLoader.CursorEventOrPromotionEntry)row).name),
       new TItem(R.id.tv_date, true, Template.FONT_TYPEWRITER_MEDIUM),
       new TItem(R.id.tv_date, ((AbsEventOrPromotionListLoader.CursorEventOrPromotionEntry)row).finalDate),
       new TItem(0, new Transport(type + "_entry", row), Template.TRANSPORT),
      };
    }
  }
}
