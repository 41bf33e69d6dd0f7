/*
 * Loads one promotion in full, adding its description to the promotion list fields and using an
 * inner loader that joins the promotion to its poi and the poi's category.
 */
package com.mivevel.ilandguide_kohphangan_v2.data;

import ds.framework.data.CursorEntryLoader;
import ds.framework.data.Entry;
import ds.framework.db.Condition;
import ds.framework.db.TableSelect;

public class PromotionEntry extends PromotionListLoader.CursorPromotionEntry
{
	public void defineFields() {
		super.defineFields();
		addField(new Entry.Field("promotion.description", description));
	}

	@Override
	public void load() {
		// The inner loader is non-static so its query can read this entry's mType.
		new PromotionEntryLoader().loadEntry(this);
	}

	class PromotionEntryLoader extends CursorEntryLoader
	{
		@Override
		protected TableSelect createBaseQuery()
		{
			final TableSelect promotion = new TableSelect("promotion", "promotion");
			// mType is "promotion" here, set by the CursorPromotionEntry constructor, so the join
			// condition reads promotion.poi_id.
			promotion.join("poi", "poi", "LEFT", new Condition(PromotionEntry.this.mType+".poi_id", "poi.id"));
			promotion.join("category_or_type", "cat", "LEFT", new Condition("poi.category", "cat.id"));
	        return promotion;
		}
	}
}
