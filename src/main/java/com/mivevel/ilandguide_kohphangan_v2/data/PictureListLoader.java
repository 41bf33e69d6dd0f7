/*
 * Lists all rows of the pictures table, mapping the name column to url and also reading the
 * uploaded flag.
 */
package com.mivevel.ilandguide_kohphangan_v2.data;

import ds.framework.data.CursorEntry;
import ds.framework.data.CursorEntryListLoader;
import ds.framework.datatypes.WBoolean;
import ds.framework.datatypes.WString;
import ds.framework.db.TableSelect;

public class PictureListLoader extends CursorEntryListLoader
{
 
  @Override
  public TableSelect createBaseQuery()
  {
    return new TableSelect("pictures");
  }
  
  /**
   * The class is non-static, so each entry is bound to the loader that created it through
   * getRowEntry.
   */
  public class CursorPictureEntry extends CursorEntry
  {
     public final WString url    = new WString();
     public final WBoolean uploaded    = new WBoolean();
    
     @Override
     public void defineFields()
     {
       addFields(new Field("name", url),
                 new Field("uploaded", uploaded)
       );
     }
  }
  
  @Override
  public CursorPictureEntry getRowEntry()
  {
     return new CursorPictureEntry();  
  }


}
