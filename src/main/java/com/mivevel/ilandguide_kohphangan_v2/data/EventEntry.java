/*
 * Loads one event with its description, using the list entry's field mapping plus
 * event.description. The inner loader joins the POI, category and event_date rows that the mapped
 * fields need, and orders occurrences by date, then time.
 */
package com.mivevel.ilandguide_kohphangan_v2.data;

import ds.framework.data.CursorEntryLoader;
import ds.framework.db.Condition;
import ds.framework.db.TableSelect;

public class EventEntry extends EventListLoader.CursorEventEntry
{
  @Override
  public void defineFields()
  {
    super.defineFields();
    addField(new Field("event.description", description));
  }

  @Override
  public void load()
  {
    new EventEntryLoader().loadEntry(this);
  }
  
  class EventEntryLoader extends CursorEntryLoader
  {

    @Override
    protected TableSelect createBaseQuery()
    {
      TableSelect query = new TableSelect("event", "event");
      
      query.join("poi", "poi", "LEFT", new Condition(mType + ".poi_id", "poi.id"));
      query.join("category_or_type", "cat", "LEFT", new Condition("poi.category", "cat.id"));
      query.join("event_date", "event_date", "LEFT", new Condition("event.id", "event_date.event_id"));


      query.orderBy("event_date.date");
      query.orderBy("event_date.time");
      return query;
    }
    
    @Override
    public void loadById(int aId)
    {
      // When this entry's dateId is set, only that event_date row matches, so an event with
      // several dates loads the chosen occurrence.
      mQuery.filterById(aId);
      if (!dateId.isEmpty())
        mQuery.filter(new Condition("event_date.id", dateId.get().intValue()));
      load();
    }
    
  }
}
