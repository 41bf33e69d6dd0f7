/*
 * Lists events with one row per event date and turns the raw date and time columns into display
 * text. createBaseQuery extends the shared event query with the event_date join and skips empty
 * dates. fill then either marks an ended row's date as REMOVE, which the base loadList drops, or
 * fills iDate, iDateTo, eventDate, finalDate and a shortened date. findEventDate picks the
 * relative label that both fill branches use.
 */
package com.mivevel.ilandguide_kohphangan_v2.data;

import com.mivevel.ilandguide_kohphangan_v2.Defines;

import ds.framework.common.IDate;
import ds.framework.datatypes.WInteger;
import ds.framework.datatypes.WString;
import ds.framework.db.Condition;
import ds.framework.db.TableSelect;

import java.util.TimeZone;

public class EventListLoader extends AbsEventOrPromotionListLoader
{
  public EventListLoader()
  {
    mType = "event";
  }
  
  @Override
  public TableSelect createBaseQuery()
  {
    TableSelect query = super.createBaseQuery();
    query.join("event_date", "event_date", "LEFT", new Condition("event.id", "event_date.event_id"));
    query.filter(new Condition("event_date.date", "<>", "''"));
    query.orderBy("event_date.time");
    return query;
  }
  
  @Override
  public CursorEventEntry getRowEntry()
  {
    return new CursorEventEntry();
  }
  
  /**
   * Labels are tried in the order Today, Tomorrow, This week, Within a month, and null comes back
   * when none of them applies. Both callers pass the entry's iDateTo, which is never null, so any
   * start for which iDate.isBeforeNow() holds gets Today.
   */
  static String findEventDate(IDate iDate, IDate iDateTo)
  {
    // an event with an end date that has already started counts as today
    String eventDate = null;
    if ((iDateTo != null) && iDate.isBeforeNow())
      eventDate = "Today";
    else if (iDate.isToday())
      eventDate = "Today";
    else if (iDate.isTomorrow())
      eventDate = "Tomorrow";
    else if (iDate.isThisWeek())
      eventDate = "This week";
    else
    {
      IDate now = new IDate();
      now.setTimezone(TimeZone.getTimeZone(Defines.TIMEZONE));
      long dateSpan = now.differenceTillNow(iDate);
      // The L suffix keeps the product in long: 30*24*60*60*1000 is 2,592,000,000, which is above
      // the int maximum of 2,147,483,647.
      final long OneMonth = 30L * 24 * 60 * 60 * 1000;
      if (dateSpan > -OneMonth)
        eventDate = "Within a month";
    }
    return eventDate;
  }
  
  public static class CursorEventEntry extends AbsEventOrPromotionListLoader.CursorEventOrPromotionEntry
  {
    public final WString time      = new WString();
    public final WString timeTo    = new WString();
    public final WInteger dateId   = new WInteger();
    public CursorEventEntry()
    {
      mType = "event";
    }
    
    @Override
    public void defineFields()
    {
      addFields(
          new Field("event.id", id),
          new Field("event_date.id", dateId),
          new Field("event.poi_id", poiId),
          new Field("poi.name", poiName),
          new Field("event.name", name),
          new Field("cat.name", category),

          new Field("event.picture", picture),
          new Field("event_date.date_to", dateTo),
          new Field("event_date.date", date),
          new Field("event_date.time", time),
          new Field("event_date.time_to", timeTo)
      );
    }

    @Override
    public void fill()
    {
      super.fill();
      // Without an end date no text is built and finalDate is reset, while date keeps its raw
      // value.
      if (dateTo.isEmpty())
        finalDate.reset();
      else
      {
        IDate dateTime = new IDate();
        IDate now = new IDate();
        dateTime.setTimezone(TimeZone.getTimeZone(Defines.TIMEZONE));
        now.setTimezone(TimeZone.getTimeZone(Defines.TIMEZONE));
        
        // difference with full time; a row without an end time is taken by its dates alone
        if (!time.isEmpty() && !timeTo.isEmpty())
        {
          try
          {
            // The end instant is checked first. If now is past it, date becomes REMOVE and no
            // display fields are set.
            dateTime.setDateTime(dateTo.get() + " " + timeTo.get(), "yyyy-MM-dd HH:mm");
            
            if (now.differenceTillNow(dateTime) > 0)  // IS old event
              date.set("REMOVE");  
            else
            {            
              dateTime.setDateTime(date.get() + " " + time.get(), "yyyy-MM-dd HH:mm");
              eventDate = findEventDate(dateTime, iDateTo);
                
              iDate.setDateTime(date.get() + " " + time.get(), "yyyy-MM-dd HH:mm");
              iDateTo.setDateTime(dateTo.get() + " " + timeTo.get(), "yyyy-MM-dd HH:mm");  
              date.set(iDate.getDateString());
              // Times are cut to five characters, so 18:00:00 shows as 18:00.
              time.set(time.get().substring(0,5));
              timeTo.set(timeTo.get().substring(0,5));
                
              // An end that is before the start plus 24*60*60 and not equal to the start shows as
              // a range, so 18:00 to 02:00 gives @ 18:00 - 02:00. An end equal to the start shows
              // only the start time.
              if ((iDateTo.getTimestamp() < iDate.getTimestamp() + 24*60*60) && (iDateTo.getTimestamp() != iDate.getTimestamp()))
              {
                finalDate.set(iDate.getDateString() + " @ " + time.get() + " - " + timeTo.get());
                // The short date drops the last six characters of the formatted date before the
                // times are appended. finalDate keeps the full date.
                date.set(date.get().substring(0, date.length() - 6) + " @ " + time.get() + " - " + timeTo.get() ); 
              }
              else
              {
                finalDate.set(iDate.getDateString() + " @ " + time.get());
                date.set(date.get().substring(0, date.length() - 6) + " @ " + time.get()); 
              }
            }
          }
          catch (Exception e)
          {
            finalDate.reset();
            e.printStackTrace();
                
          }     
        }
        else
        {
          try
          {
            // With no end time the row counts until 23:59:59 on its end date, and the text shown
            // is a date range.
            dateTime.setDateTime(dateTo.get() + " 23:59:59", "yyyy-MM-dd HH:mm:ss");
            if (now.differenceTillNow(dateTime) > 0)
              date.set("REMOVE");
            else
            {
            iDate.setDateTime(date.get(), "yyyy-MM-dd");
            iDateTo.setDateTime(dateTo.get(), "yyyy-MM-dd");
            eventDate = findEventDate(iDate, iDateTo);
            iDateTo.setDateTime(dateTo.get(), "yyyy-MM-dd");   
            date.set( iDate.getDateString());
            dateTo.set( iDateTo.getDateString());
            finalDate.set(date.get() + " - " + dateTo.get() );
            date.set(date.get().substring(0, date.length() - 6) + " - " + 
            dateTo.get().substring(0, dateTo.length() - 6) );
            }
          }
          catch (Exception e)
          {
            finalDate.reset();
            e.printStackTrace();
                
          }
        }
      }      
    }
  }
  
  
}
