/*
 * Builds the shared query for events and promotions, then removes ended rows after loading. A
 * subclass sets mType to its table name before createBaseQuery runs. The query joins the POI and
 * its category, keeps only rows that pass the POI's date filtering, applies the category filter
 * and orders the rows by date. loadList then drops the entries whose fill marked date as REMOVE.
 */
package com.mivevel.ilandguide_kohphangan_v2.data;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import ds.framework.Global;
import ds.framework.common.IDate;
import ds.framework.data.CursorEntry;
import ds.framework.data.CursorEntryList;
import ds.framework.datatypes.WInteger;
import ds.framework.datatypes.WString;
import ds.framework.db.Condition;
import ds.framework.db.ConditionTree;
import ds.framework.db.TableSelect;
import ds.framework.io.ImageLoader;

public abstract class AbsEventOrPromotionListLoader extends AbsBaseFilteredListLoader
{
  protected String mType; // filled by successors

  @Override
  public TableSelect createBaseQuery()
  {
    TableSelect query = new TableSelect(mType, mType);
    
    query.join("poi", "poi", "LEFT", new Condition(mType + ".poi_id", "poi.id"));
    query.join("category_or_type", "cat", "LEFT", new Condition("poi.category", "cat.id"));
    
    // Events read their date from the event_date table, which only the event subclass joins. Any
    // other mType reads promotion.date.
    String date = ("event".equals(mType)) ? "event_date.date" : "promotion.date";
    
    ConditionTree filterEvents = new ConditionTree();
    // The first branch matches a POI with filter_events 1 whose subscription start and end bracket
    // the row date. The branch added next matches any POI with filter_events 0.
    filterEvents.addCondition(2,
        new ConditionTree(1,
            new Condition("poi.filter_events", 1),
            new Condition("poi.subscription_start", "<=", date),
            new Condition("poi.subscription_end", ">=", date)
        )
    );
    
    filterEvents.addCondition(2,
        new Condition("poi.filter_events", 0));
    
    query.filter(filterEvents);
    
    addFilterTo(query);

    query.distinct(true);

    query.orderBy(date);
    return query;
  }
  
  @Override
  public void loadList(CursorEntryList aList)
  {
    super.loadList(aList);
    
    // drop entries marked as already over
    CursorEntryList list = new CursorEntryList();
    // Matches are gathered first and removed in a second loop, so aList is not changed while it is
    // being walked. Every row entry must be a CursorEventOrPromotionEntry, or the cast throws.
    for (CursorEntry entry : aList)
    {
      CursorEventOrPromotionEntry castedEntry = (CursorEventOrPromotionEntry)entry;
      
      if ("REMOVE".equals(castedEntry.date.get()))
        list.add(entry);        
        
    }
    
    for (CursorEntry entry : list)
    {
      aList.remove(entry);
    }
  }
  
  public static abstract class CursorEventOrPromotionEntry extends CursorEntry
  {
    public final WInteger poiId    = new WInteger();
    public final WString name      = new WString();
    public final WString category  = new WString();
    public final WString poiName   = new WString();
    public final WString dateTo    = new WString();
    public final WString date      = new WString();
    protected String mType;
    
    public final IDate iDate       = new IDate();
    public final IDate iDateTo     = new IDate();
    public final WString finalDate  = new WString();
    public final WString finalDateTo  = new WString();
    
    public String eventDate;
        
    public BitmapDrawable bitmap;
    public final WString picture   = new WString();
    
    public final WString description = new WString();
    
    @Override
    public void load()
    {
    }
    
    public void loadDrawable(Resources r)
    {
      // The image is fetched from Global.settings.imagesUrl plus the picture name. An empty
      // picture, a null result or any exception leaves bitmap null.
      Bitmap pic = null;
      
      try
      {
        if (!picture.isEmpty())
          pic = ImageLoader.getImage(Global.settings.imagesUrl + picture.get());
        if (pic != null)
          bitmap = new BitmapDrawable(r, pic);
        else
          bitmap = null;
      }
      catch (Exception e)
      {
        bitmap = null;
      }
    }
  }
}
