/*
 * Loads promotions as event-or-promotion rows, setting mType to "promotion" on both the loader and
 * each entry. fill turns the raw start and end dates into display strings or marks promotions
 * whose end date differs from now by a positive value.
 */
package com.mivevel.ilandguide_kohphangan_v2.data;

import com.mivevel.ilandguide_kohphangan_v2.Defines;

import ds.framework.common.IDate;
import ds.framework.data.Entry;

import java.util.TimeZone;

public class PromotionListLoader extends AbsEventOrPromotionListLoader
{
	public PromotionListLoader()
	{
		mType = "promotion";
	}

	@Override
	public CursorPromotionEntry getRowEntry() {
		return new CursorPromotionEntry();
	}

	public static class CursorPromotionEntry extends CursorEventOrPromotionEntry
	{
		public CursorPromotionEntry()
		{
			mType = "promotion";
		}

		public void defineFields() {
			// cat.name and poi.name rely on the joins made by the loading query.
			addFields(
					new Entry.Field("promotion.id", id),
					new Entry.Field("promotion.poi_id", poiId),
					new Entry.Field("poi.name", poiName),
					new Entry.Field("promotion.name", name),
					new Entry.Field("cat.name", category),
					new Entry.Field("promotion.picture", picture),
					new Entry.Field("promotion.date_to", dateTo),
					new Entry.Field("promotion.date", date)
			);
		}

		public void fill()
		{
			super.fill();

			// A promotion with no end date gets no display range.
			if(dateTo.isEmpty())
			{
				finalDate.reset();
			} else {
				IDate endDate = new IDate();
				IDate now = new IDate();

				// Both dates use the app's fixed time zone so the comparison does not depend on
				// the device zone.
				endDate.setTimezone(TimeZone.getTimeZone(Defines.TIMEZONE));
				now.setTimezone(TimeZone.getTimeZone(Defines.TIMEZONE));

				try {
					endDate.setDateTime(dateTo.get(), "yyyy-MM-dd");

					// When differenceTillNow is positive, date is set to the marker "REMOVE" and
					// no display range is built.
					if(now.differenceTillNow(endDate) > 0)
					{
						date.set("REMOVE");
					} else {
						iDate.setDateTime(date.get(), "yyyy-MM-dd");
						iDateTo.setDateTime(dateTo.get(), "yyyy-MM-dd");

						date.set(iDate.getDateString());
						dateTo.set(iDateTo.getDateString());

						finalDate.set(date.get()+" - "+dateTo.get() );

						// Drops the last six characters of each formatted date before joining them
						// into the short form kept in date.
						date.set(date.get().substring(0, date.get().length()-6)+" - "+dateTo.get().substring(0, dateTo.get().length()-6));
					}
					return;
				} catch (Exception ex) {
					finalDate.reset();
					ex.printStackTrace();
				}
			}
		}
	}
}
