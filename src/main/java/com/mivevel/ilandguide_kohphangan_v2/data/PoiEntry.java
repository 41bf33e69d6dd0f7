/*
 * Loads the full detail of one POI: first its main row, then, when asked, its pictures, events and
 * promotions into the entry's lists. PoiEntryLoader joins category_or_type twice, under the
 * aliases category and type, and the mapped field names depend on those aliases. The three child
 * loaders are built with id.get() after the main row loads, and each one narrows its base query to
 * that POI. defaultPicture is set to the bundled default resource on every load.
 */
package com.mivevel.ilandguide_kohphangan_v2.data;

import android.graphics.drawable.BitmapDrawable;

import com.mivevel.ilandguide_kohphangan_v2.R;

import ds.framework.data.CursorEntry;
import ds.framework.data.CursorEntryList;
import ds.framework.data.CursorEntryListLoader;
import ds.framework.data.CursorEntryLoader;
import ds.framework.datatypes.WBoolean;
import ds.framework.datatypes.WInteger;
import ds.framework.datatypes.WString;
import ds.framework.db.Condition;
import ds.framework.db.TableSelect;

public class PoiEntry extends PoiListLoader.CursorPoiEntry
{
  public final WString about      = new WString();
  public final WString moreinfo   = new WString();
  public final WInteger price     	= new WInteger();
  public final WInteger quality   	= new WInteger();
  public final WInteger crowd     	= new WInteger();

  public final WString yesno      = new WString();
  public final WString phone      = new WString();
  public final WString web        = new WString();
  public final WString email      = new WString();
  public final WString address    = new WString();
 
  public final WBoolean  isFavorite = new WBoolean();
  
  public final CursorEntryList pictures = new CursorEntryList();
  
  public final WString catDefpic           = new WString();
  public final WString typeDefpic           = new WString();
 
  public final WInteger defaultPicture = new WInteger();
  
  public boolean hasImage;
  
  public final CursorEntryList events = new CursorEntryList();
  public final CursorEntryList promotions = new CursorEntryList();
 
  @Override
  public void defineFields()
  {
    // Column names use the category and type aliases from PoiEntryLoader, so renaming an alias
    // there breaks these mappings.
    addFields(new Field("poi.id", id),
              new Field("poi.name", name),
              new Field("category.name", category),
              new Field("type.name", subCategory),
              new Field("category.icon", catIcon),
              new Field("type.icon", typeIcon),
              new Field("category.cat_defpic", catDefpic),
              new Field("type.type_defpic", typeDefpic),
              new Field("poi.notes", about),
              new Field("poi.moreinfo", moreinfo),
              new Field("poi.rating_price", price),
              new Field("poi.rating_quality", quality),
              new Field("poi.rating_crowd", crowd),
              new Field("poi.yesno", yesno),
              new Field("poi.phone", phone),
              new Field("poi.web", web),
              new Field("poi.email", email),
              new Field("poi.address", address),
              new Field("poi.gps_latitude", latitude),
              new Field("poi.gps_longitude", longitude),
              new Field("poi.is_favorite", isFavorite),
              new Field("poi.icon", icon)
    );
  }
  
  @Override
  public void load()
  {
     load(true);
  }
  
  /**
   * Passing false loads only the main row and leaves pictures, events, promotions and hasImage
   * untouched.
   */
  public void load(boolean aLoadPoiData)
  {
    new PoiEntryLoader().loadEntry(this);
    if (aLoadPoiData)
    {
	    new PoiEntryPictureListLoader(id.get()).loadList(pictures);
	    
	    hasImage = true;
	    // if no pictures, use default picture    	
	    if (pictures.isEmpty())
	    {
	    	hasImage = false;
	    	if (!typeDefpic.isEmpty())
	    	{
		    	CursorPictureEntry picture = new CursorPictureEntry();
		    	picture.url.copy(typeDefpic);
		    	pictures.add(picture);
	    	}
	    	else if (!catDefpic.isEmpty())
	    	{
	    		CursorPictureEntry picture = new CursorPictureEntry();
		    	picture.url.copy(catDefpic);
		    	pictures.add(picture);
	    		
	    	}
	    }
	    
	    // Events pass through the subscription filter and the REMOVE pruning of EventListLoader,
	    // so ended occurrences are left out.
	    new PoiEntryEventListLoader(id.get()).loadList(events);
	    
	    new PoiEntryPromotionListLoader(id.get()).loadList(promotions);
    }
   
    defaultPicture.set(R.drawable.default_poi);
  }
  
  /**
   * Picture row read from the url column. bitmap is not a mapped field, so loading leaves it
   * unset.
   */
  public static class CursorPictureEntry extends CursorEntry
  {
    public final WString     url = new WString();
    public BitmapDrawable bitmap;

    @Override
    public void defineFields()
    {
      addFields(new Field("url", url));
    }
  }  
  
  /**
   * Uses the full event list query and adds the POI filter. Rows are EventEntry objects, so each
   * one also maps event.description.
   */
  class PoiEntryEventListLoader extends EventListLoader
  {
    private int poiId;

    public PoiEntryEventListLoader(int aPoiId)
   {
    poiId = aPoiId;
   }

    @Override
    public TableSelect createBaseQuery()
    {
      TableSelect query = super.createBaseQuery();
      
      query.filter(new Condition("event.poi_id", poiId));

      return query;
    }

    @Override
    public EventEntry getRowEntry()
    {
      return new EventEntry();
    }
  }
  
  /**
   * Follows the same pattern for promotions, filtering on promotion.poi_id and producing
   * PromotionEntry rows.
   */
  class PoiEntryPromotionListLoader extends PromotionListLoader
  {
    private int poiId;

   public PoiEntryPromotionListLoader(int aPoiId)
   {
    poiId = aPoiId;
   }

    @Override
    public TableSelect createBaseQuery()
    {
      TableSelect query = super.createBaseQuery();
      
      query.filter(new Condition("promotion.poi_id", poiId));

      return query;
    }
    
    @Override
    public PromotionEntry getRowEntry()
    {
      return new PromotionEntry();
    }
  }
  
  class PoiEntryPictureListLoader extends CursorEntryListLoader
  {
    private int poiId;

   public PoiEntryPictureListLoader(int aPoiId)
   {
    poiId = aPoiId;
   }

    @Override
    public TableSelect createBaseQuery()
    {
       TableSelect query = new TableSelect("picture");
       // Pictures are ordered on the main column first (with the flag false), then by url.
       query.filter(new Condition("poi_id", poiId));

        query.orderBy("main", false);
        query.orderBy("url");

      return query;
    }
    
    @Override
    public CursorPictureEntry getRowEntry()
    {
      return new CursorPictureEntry();
    }
  }
  
  class PoiEntryLoader extends CursorEntryLoader
  {

    @Override
    protected TableSelect createBaseQuery()
    {
      TableSelect query = new TableSelect("poi", "poi");
      // The category and type joins use poi.category and poi.category_type1. distinct keeps
      // repeated join matches from duplicating the POI row.
      query.distinct(true);

        query.join("category_or_type", "category", "LEFT", new Condition(
                "category.id", "poi.category"));
        query.join("category_or_type", "type", "LEFT", new Condition(
                "type.id", "poi.category_type1"));

      return query;
    }
    
  }
}
