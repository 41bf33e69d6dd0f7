/*
 * Shows one event or promotion at its place. onTransport copies ids from the object passed in when
 * the screen is entered forward. setData loads the place and then the event by those ids. fill
 * loads the picture into mTheBitmap and sizes the image view before the template binds the fields.
 * getEventEntry picks the entry type and can be overridden.
 */
package com.mivevel.ilandguide_kohphangan_v2.screen;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;

import com.mivevel.ilandguide_kohphangan_v2.R;
import com.mivevel.ilandguide_kohphangan_v2.data.AbsEventOrPromotionListLoader;
import com.mivevel.ilandguide_kohphangan_v2.data.EventEntry;
import com.mivevel.ilandguide_kohphangan_v2.data.EventListLoader;
import com.mivevel.ilandguide_kohphangan_v2.template.Template;

import ds.framework.Global;
import ds.framework.app.InterfaceScreenActivity;
import ds.framework.datatypes.Datatype;
import ds.framework.io.ImageLoader;

public class EventEntryScreen extends AbsPoiEntryScreen
{
	private Datatype<BitmapDrawable> mTheBitmap = new Datatype<BitmapDrawable>();
	/**
	 * A single instance is reused across visits; onTransport only overwrites its ids.
	 */
	private final AbsEventOrPromotionListLoader.CursorEventOrPromotionEntry mEvent = getEventEntry();
	
	protected AbsEventOrPromotionListLoader.CursorEventOrPromotionEntry getEventEntry() {
		return new EventEntry();
	}
	
	public EventEntryScreen( InterfaceScreenActivity in )
	{
		super( in, R.layout.poi_entry );
		mGAName = "android/event/entry";
	}

	public boolean onTransport( String subject, Object object )
	{
		// Going back keeps the event already shown; only a forward arrival copies ids and asks for
		// a refresh.
		if ( !isGoingBack() )
		{
			// Three source shapes are accepted: a loader entry, an event list row and a promotion
			// list row. Any other object copies nothing, but a refresh is still requested.
			if ( object instanceof AbsEventOrPromotionListLoader.CursorEventOrPromotionEntry )
			{
				mEvent.id.copy(((AbsEventOrPromotionListLoader.CursorEventOrPromotionEntry)object).id);
				mEvent.poiId.copy(((AbsEventOrPromotionListLoader.CursorEventOrPromotionEntry)object).poiId);
				
				// dateId is copied only from an EventListLoader.CursorEventEntry, and the cast
				// needs getEventEntry to return that type.
				if ( object instanceof EventListLoader.CursorEventEntry )
				{
					((EventListLoader.CursorEventEntry)mEvent).dateId.copy(((EventListLoader.CursorEventEntry)object).dateId);
				}
			}
			else if ( object instanceof EventListScreen.EventWrapper )
			{
				
				mEvent.id.copy(((EventListScreen.EventWrapper)object).event.id);
				mEvent.poiId.copy(((EventListScreen.EventWrapper)object).event.poiId);
				
				if ( ((EventListScreen.EventWrapper)object).event instanceof EventListLoader.CursorEventEntry )
				{
					((EventListLoader.CursorEventEntry)mEvent).dateId.copy(((EventListLoader.CursorEventEntry)((EventListScreen.EventWrapper)object).event).dateId);
				}
			}
			else if ( object instanceof PromotionListScreen.PromotionWrapper )
			{
				// Promotion rows carry no dateId.
				mEvent.id.copy(((PromotionListScreen.PromotionWrapper)object).promotion.id);
				mEvent.poiId.copy(((PromotionListScreen.PromotionWrapper)object).promotion.poiId);

			}
			
			requestRefresh();
		}
		
		return super.onTransport(subject, object);
	}
	
	@Override
	protected Template.TItem[] defineTemplate()
	{
		return defineTemplate(new Template.TItem[]
		{
			//set main header's text
			new Template.TItem( R.id.tv_header, mEvent.name + " @ " + mEntry.name ),
				
			//event item fields
			new Template.TItem( R.id.tv_name, mEvent.name ),

			//place item fields
			new Template.TItem( R.id.tv_subcategory, mEntry.name ),

			//fill in description
			new Template.TItem( R.id.tv_about, mEvent.description ),

			//fill in the event date
			new Template.TItem( R.id.tv_yesno, mEvent.finalDate ),

			//event should have a single picture, not a gallery.
			new Template.TItem( R.id.gallery_container, true, Template.GONE_IF ),

			new Template.TItem( R.id.iv_standalone, true, Template.VISIBLE_IF ),

			new Template.TItem( R.id.iv_standalone, mTheBitmap, Template.IMAGE_DRAWABLE ),

			new Template.TItem( R.id.container_ratings, true, Template.GONE_IF ),

			new Template.TItem( R.id.btn_favorite, false, Template.VISIBLE_IF ),
			
		});
	}

	@Override
	public void setData()
	{
		// The place id must be copied from the event before mEntry loads, because mEntry is looked
		// up by that id.
		mEntry.id.copy( mEvent.poiId );
		mEntry.load( false );	
		mEvent.load();
		
		super.setData();
	}

	@Override
	public void fill()
	{
		Bitmap bitmap = null;
		
		try
		{
			// An empty picture name skips the network fetch and uses the default image.
			if ( !mEvent.picture.isEmpty() )
				bitmap = ImageLoader.getImage( Global.settings.imagesUrl + mEvent.picture.get() );

			if ( bitmap != null )
				mTheBitmap.set( new BitmapDrawable( getContext().getResources(), bitmap ) );
			else
				mTheBitmap.set( (BitmapDrawable)getContext().getResources().getDrawable( getDefaultImageResource() ) );
		}
		catch ( Exception e )
		{
			mTheBitmap.reset();
		}
	

		//adjust image size so that it's scaled to fit screen
		View image = findViewById( R.id.iv_standalone );

		ViewGroup.LayoutParams lp = image.getLayoutParams();

		// The width is the screen width minus a fixed margin given in dp and scaled by the dip
		// multiplier.
		lp.width = (int)(Global.getScreenWidth() - SCREEN_WIDTH_MINUS_IMAGE * Global.getDipMultiplier());

		if (mTheBitmap.get() != null)
		{
			lp.height = (int)(lp.width * IMAGE_RATIO);
		}
		else
		{
			// With no drawable, the image view collapses to zero height.
			lp.height = 0;
		}

		image.setLayoutParams(lp);

		
		// Sizing comes first so the template binds the drawable into a view that is already sized.
		super.fill();
	}
	
	protected int getDefaultImageResource()
	{
		return R.drawable.default_event;
	}
	
	@Override
	public void leave()
	{
		super.leave();
		
		// The drawable is cleared after leaving, so the next fill loads it again.
		mTheBitmap.reset();
	}
}
