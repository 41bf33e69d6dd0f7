/*
 * Adds an optional category-name filter to list queries built on POIs: a subclass builds its query
 * and then calls addFilterTo, which joins and filters only when setCategoryFilter was given a
 * non-null name.
 */
package com.mivevel.ilandguide_kohphangan_v2.data;

import ds.framework.data.CursorEntryListLoader;
import ds.framework.db.Condition;
import ds.framework.db.ConditionTree;
import ds.framework.db.TableSelect;

public abstract class AbsBaseFilteredListLoader extends CursorEntryListLoader
{
   private String mCategoryFilter;
   
   /**
    * The query must already expose a poi alias. Passing null to setCategoryFilter turns the filter
    * off again.
    */
   protected void addFilterTo(TableSelect query)
   {
     if (mCategoryFilter != null) {
       query.distinct(true);
       query.join("category_or_type", "catfilter", "LEFT", new ConditionTree(
                2, new Condition("catfilter.id", "poi.category"),
                new Condition("catfilter.id", "poi.subcategory")));

        // quotes are doubled so the name stays a single SQL literal
        query.filter(new Condition("catfilter.name", "'" + mCategoryFilter.replace("'", "''") + "'"));
      }


  }

  public void setCategoryFilter(String category)
  {
    mCategoryFilter = category;
  }
}
