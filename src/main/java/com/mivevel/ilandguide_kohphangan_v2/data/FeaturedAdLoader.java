/*
 * Lists every row of the featured_ad table, reading only its id and image columns into the
 * FeaturedAdEntry objects that getRowEntry supplies.
 */
package com.mivevel.ilandguide_kohphangan_v2.data;

import ds.framework.data.CursorEntry;
import ds.framework.data.CursorEntryListLoader;
import ds.framework.datatypes.WString;
import ds.framework.db.TableSelect;

public class FeaturedAdLoader extends CursorEntryListLoader
{
  @Override
  protected TableSelect createBaseQuery()
  {
     return new TableSelect("featured_ad");
  }
  
  public static class FeaturedAdEntry extends CursorEntry
  {
     public final WString    image = new WString();
     
     @Override
     public void defineFields()
     {
       addFields(new Field("id", id),
                 new Field("image", image)
       );
     }
  }
  
  @Override
  public FeaturedAdEntry getRowEntry()
  {
     return new FeaturedAdEntry();  
  }

}
