/*
 * Row entry holding only a name column, visible only within this package.
 */
package com.mivevel.ilandguide_kohphangan_v2.data;

import ds.framework.data.CursorEntry;
import ds.framework.datatypes.WString;

class CursorTypeEntry extends CursorEntry
{
  final WString name  = new WString();
  
  @Override
  public void defineFields()
  {
    addFields(new Field("name", name));    
  }
  
  
}
