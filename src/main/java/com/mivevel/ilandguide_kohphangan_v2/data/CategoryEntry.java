/*
 * Looks up a search category by name and exposes its price, quality and crowd flags. The caller
 * sets name and then calls load. load runs the inner loader, whose query reads the outer entry's
 * name, and the first matching row fills the mapped fields.
 */
package com.mivevel.ilandguide_kohphangan_v2.data;

import ds.framework.data.CursorEntry;
import ds.framework.data.CursorEntryLoader;
import ds.framework.datatypes.WBoolean;
import ds.framework.datatypes.WString;
import ds.framework.db.Condition;
import ds.framework.db.TableSelect;

public class CategoryEntry extends CursorEntry
{
   public final WString   name  = new WString();
  
   public final WString   origName  = new WString();
  
   public final WBoolean  hasPrice  = new WBoolean();
   public final WBoolean  hasQuality  = new WBoolean();
   public final WBoolean  hasCrowd  = new WBoolean();
  
   @Override
   public void defineFields()
   {
     addFields(new Field("id", id),
               new Field("name", name),
               new Field("has_price", hasPrice),
               new Field("has_quality", hasQuality),
               new Field("has_crowd", hasCrowd)
     );
   }
  
   @Override
   public void load()
   {
     new CategoryEntryLoader().loadFirst(this);
   }

  class CategoryEntryLoader extends CursorEntryLoader
  {

    @Override
    protected TableSelect createBaseQuery()
    {
       TableSelect query = new TableSelect("search_category");
       // quotes are doubled so the name stays a single SQL literal
       query.filter(new Condition("name", "LIKE", "'" + String.valueOf(name.get()).replace("'", "''") + "'"));

      return query;
    }
    
  }
}
