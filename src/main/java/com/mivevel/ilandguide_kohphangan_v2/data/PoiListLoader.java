/*
 * Builds and runs the point-of-interest list query, narrowing the poi table by any combination of
 * activity category, yes-no options, distance from the device, quality, price and crowd ratings,
 * favorites, free text and type. Callers set filters through the setters, then call loadList,
 * which fetches the device location when needed before the query is built. createBaseQuery reads
 * that location to pre-select ids within range. After loading, loadList can sort rows by distance,
 * caching each row's distance in its CursorPoiEntry.
 */
package com.mivevel.ilandguide_kohphangan_v2.data;

import android.database.Cursor;
import android.location.Location;

import ds.framework.Global;
import ds.framework.data.CursorEntry;
import ds.framework.data.CursorEntryList;
import ds.framework.data.Entry;
import ds.framework.datatypes.WDouble;
import ds.framework.datatypes.WString;
import ds.framework.db.Condition;
import ds.framework.db.ConditionTree;
import ds.framework.db.TableSelect;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class PoiListLoader extends AbsBaseFilteredListLoader
{

	/**
	 * Distance choices for the filter; -1 matches the unset value of mDistanceFilter, which turns
	 * the distance filter off.
	 */
	public static final int[] DISTANCES = new int[] {-1, 1, 5, 10, 30};

	public static final int QUALITY_NONE = 0;
	public static final int QUALITY_LESS = 1;
	public static final int QUALITY_MORE = 2;
	/**
	 * Rating choices; -1 again means no rating filter, as every rating filter checks for -1.
	 */
	public static final int[] QUALITIES = new int[] {-1, QUALITY_LESS, QUALITY_MORE, 3};

	public static final int BY_LOCATION = 1;
	public static final int BY_ABC = 2;

	/**
	 * One yes-no option; toString returns name, which createBaseQuery uses as the text to match.
	 */
	public static class OptionYesno {
		public String name;
		public boolean with;

		public String toString() { return name; };
	}

	/**
	 * When true, createBaseQuery keeps only pois linked to a category named Activities or Activity
	 * in either case.
	 */
	private boolean mActivityFilter;
	private int mDistanceFilter = -1;
	private int mQualityFilter = -1;
	/**
	 * The *Ver fields pick the comparison direction: QUALITY_MORE gives >=, any other value gives
	 * <=.
	 */
	private int mQualityFilterVer = -1;
	private int mPriceFilter = -1;
	private int mPriceFilterVer = -1;
	private int mCrowdFilter = -1;
	private int mCrowdFilterVer = -1;
	private ArrayList<OptionYesno> mYesnos;
	private String mSearchFilter = null;
	private boolean mOnFavorites = false;
	private String mType;

	/**
	 * Set by loadList just before the list loads; createBaseQuery needs it only for the distance
	 * filter.
	 */
	private Location mMyLocation = null;

	public void setActivityFilter(boolean activityFilter) {
		this.mActivityFilter = activityFilter;
	}

	public void setDistanceFilter(int distance) {
		this.mDistanceFilter = distance;
	}

	public void setQualityFilter(int quality, int qualityVer) {
		this.mQualityFilter = quality;
		this.mQualityFilterVer = qualityVer;
	}

	public void setPriceFilter(int price, int priceVer) {
		this.mPriceFilter = price;
		this.mPriceFilterVer = priceVer;
	}

	public void setCrowdFilter(int crowd, int crowdVer) {
		this.mCrowdFilter = crowd;
		this.mCrowdFilterVer = crowdVer;
	}

	public void setYesnos(ArrayList<OptionYesno> yesnos) {
		this.mYesnos = yesnos;
	}

	public void setOnFavorites() { mOnFavorites = true; };

	public void setTextFilter(String search) { mSearchFilter = search; }

	public void setType(String type) { mType = type; };

	@Override
	public TableSelect createBaseQuery()
	{
		final TableSelect list = new TableSelect("poi", "poi");

		list.join("category_or_type", "category", "LEFT",
				new Condition("poi.category", "category.id"));
		list.join("category_or_type", "type", "LEFT",
				new Condition("poi.category_type1", "type.id"));

		// The extra "cat" join lets a poi match through any of its eight category, subcategory or
		// type columns; distinct removes the duplicate rows such a join can produce.
		if(mActivityFilter) {
			list.distinct(true);
			list.join("category_or_type", "cat", "LEFT",
					new ConditionTree(2,
							new Condition("poi.category", "cat.id"),
							new Condition("poi.subcategory", "cat.id"),
							new Condition("poi.category_type1", "cat.id"),
							new Condition("poi.category_type2", "cat.id"),
							new Condition("poi.category_type3", "cat.id"),
							new Condition("poi.subcategory_type1", "cat.id"),
							new Condition("poi.subcategory_type2", "cat.id"),
							new Condition("poi.subcategory_type3", "cat.id")));
			// Mode 2 joins its conditions as alternatives, as in the OR form of the query in the
			// trailing comment.
			list.filter(new ConditionTree(2,
					new Condition("cat.name", "'Activities'"),
					new Condition("cat.name", "'Activity'"),
					new Condition("cat.name", "'activities'"),
					new Condition("cat.name", "'activity'")));
		}

		addFilterTo(list);

		// filter by yes-no
		if(mYesnos != null && !mYesnos.isEmpty()) {
			// to see how compare yesno, read the comment at the end
			ConditionTree tree = new ConditionTree();

			// Each option adds one group, and the groups are joined in mode 1 so a poi must
			// satisfy all of them.
			for(OptionYesno yesno : mYesnos)
			{
				// quotes doubled to keep the SQL literal intact
				String name = String.valueOf(yesno).replace("'", "''");
				ConditionTree cond = new ConditionTree();

				// poi.yesno holds a list separated by ", ", so the four patterns cover the name
				// alone, first, in the middle and last; for "wifi, aba" the name "aba" matches '%,
				// aba'. The negative case needs all four NOT LIKE patterns to hold.
				if(yesno.with) {
					cond = cond.addCondition(2,
							new Condition("poi.yesno", "LIKE", "'" + name + "'"))
							.addCondition(2,
									new Condition("poi.yesno", "LIKE", "'" + name + ",%'"))
							.addCondition(2,
									new Condition("poi.yesno", "LIKE", "'%, " + name + ",%'"))
							.addCondition(2,
									new Condition("poi.yesno", "LIKE", "'%, " + name + "'"));
				} else {
					cond = cond.addCondition(1,
							new Condition("poi.yesno", "NOT LIKE", "'" + name + "'"))
							.addCondition(1,
									new Condition("poi.yesno", "NOT LIKE", "'" + name + ",%'"))
							.addCondition(1,
									new Condition("poi.yesno", "NOT LIKE", "'%, " + name + ",%'"))
							.addCondition(1,
									new Condition("poi.yesno", "NOT LIKE", "'%, " + name + "'"));
				}
				tree = tree.addCondition(1, cond);
			}
			list.filter(tree);
		}

		// by location
		if(mMyLocation != null && mDistanceFilter != -1)
		{
			double mylat = mMyLocation.getLatitude();
			double mylong = mMyLocation.getLongitude();

			// Compares the squared distance with the square of the filter value, so no square root
			// is needed; a filter of 5 keeps rows with tdistance <= 25. The longitude difference
			// is scaled by the cosine of the device latitude.
			String dist_sqr = "SELECT id, (x*x + y*y) / 0.3861021582 AS tdistance FROM (SELECT id, 69.1 * (gps_latitude - "+mylat+") AS x, 69.1 * (gps_longitude - "+mylong+") * "+(Math.cos(mylat/57.3))+" AS y FROM poi)"+
					" WHERE tdistance <= "+(mDistanceFilter*mDistanceFilter);
			Cursor cursor = Global.db.rawQuery(dist_sqr);

			// When no poi is in range, the query gets a poi.id = -1 filter and is returned at
			// once, without the later filters.
			if(!cursor.moveToFirst())
			{
				cursor.close();
				list.filter(new Condition("poi.id", -1));
				return list;
			}
			// Copies the matching ids into an array that becomes an id-list filter on the main
			// query.
			int[] ids = new int[cursor.getCount()];
			int pos = 0;
			do {
				ids[pos] = cursor.getInt(0);
				pos++;
			} while(cursor.moveToNext());
			cursor.close();

			list.filter(new Condition("poi.id", ids));
		}

		// The second condition drops rows whose rating is -1, so unrated pois never pass a rating
		// filter; quality 3 with QUALITY_MORE gives rating_quality >= 3 and rating_quality > -1.
		if(mQualityFilter != -1)
			list.filter(new ConditionTree(1,
							new Condition("poi.rating_quality",
									mQualityFilterVer == QUALITY_MORE ? ">=" : "<=",
									mQualityFilter),
							new Condition("poi.rating_quality", ">", -1)));

		// Price reuses QUALITY_MORE to choose the direction.
		if(mPriceFilter != -1)
			list.filter(new ConditionTree(1,
					new Condition("poi.rating_price",
							mPriceFilterVer == QUALITY_MORE ? ">=" : "<=",
							mPriceFilter),
					new Condition("poi.rating_price", ">", -1)));

		if(mCrowdFilter != -1)
			list.filter(new ConditionTree(1,
					new Condition("poi.rating_crowd",
							mCrowdFilterVer == QUALITY_MORE ? ">=" : "<=",
							mCrowdFilter),
					new Condition("poi.rating_crowd", ">", -1)));

		if(mOnFavorites)
			list.filter(new Condition("is_favorite", 1));

		// Joining events, promotions and subcategory names lets one text search match any of nine
		// columns; for example, a poi whose promotion name contains the text is listed.
		if(mSearchFilter != null && mSearchFilter.length() > 0) {
			list.join("event", "event", "LEFT", new Condition("event.poi_id", "poi.id"));
			list.join("promotion", "promotion", "LEFT", new Condition("promotion.poi_id", "poi.id"));
			// the category and subcategory columns hold ids, so the text is matched against their names
			list.join("category_or_type", "subcat", "LEFT", new Condition("poi.subcategory", "subcat.id"));

			// quotes doubled to keep the SQL literal intact
			String search = mSearchFilter.replace("'", "''");

			ConditionTree tree = new ConditionTree(2,
					new Condition("poi.name", "LIKE", "'%"+search+"%'"));
			tree = tree.addCondition(2,
						new Condition("poi.notes", "LIKE", "'%"+search+"%'"));
			tree = tree.addCondition(2,
						new Condition("category.name", "LIKE", "'%"+search+"%'"));
			tree = tree.addCondition(2,
					new Condition("subcat.name", "LIKE", "'%"+search+"%'"));
			tree = tree.addCondition(2,
					new Condition("poi.moreinfo", "LIKE", "'%"+search+"%'"));
			tree = tree.addCondition(2,
					new Condition("event.name", "LIKE", "'%"+search+"%'"));
			tree = tree.addCondition(2,
					new Condition("event.description", "LIKE", "'%"+search+"%'"));
			tree = tree.addCondition(2,
					new Condition("promotion.name", "LIKE", "'%"+search+"%'"));
			tree = tree.addCondition(2,
					new Condition("promotion.description", "LIKE", "'%"+search+"%'"));
			list.filter(tree);
		}

		// The type name must equal one of the poi's six type columns exactly; quotes are doubled
		// as in the other literals.
		if(mType != null && mType.length() > 0) {
			list.distinct(true);
			list.join("category_or_type", "cattype", "LEFT",
					new ConditionTree(2,
							new Condition("poi.category_type1", "cattype.id"),
							new Condition("poi.category_type2", "cattype.id"),
							new Condition("poi.category_type3", "cattype.id"),
							new Condition("poi.subcategory_type1", "cattype.id"),
							new Condition("poi.subcategory_type2", "cattype.id"),
							new Condition("poi.subcategory_type3", "cattype.id")));
			list.filter(new Condition("cattype.name", "'"+mType.replace("'", "''")+"'"));
		}

		// Always distinct and ordered by name, because the search and type joins can repeat a poi.
		list.distinct(true);
		list.orderBy("poi.name");

		return list;
	}

	@Override
	public CursorPoiEntry getRowEntry()
	{
		return new CursorPoiEntry();
	}

	public boolean loadList(CursorEntryList entries, int order)
	{
		// Cleared first so a location from an earlier call never leaks into a query that doesn't
		// need one.
		mMyLocation = null;
    	// The location is fetched before the list loads, since createBaseQuery reads mMyLocation
    	// to apply the distance filter.
    	if(order == BY_LOCATION || mDistanceFilter != -1)
    		mMyLocation = Global.locationChecker.getLocationForced();

        super.loadList(entries);

        // Without a location the distance filter was never applied, so false tells the caller the
        // result is not what was asked for.
        if(mDistanceFilter != -1 && mMyLocation == null)
        	return false;

        if(order == BY_LOCATION)
        {
        	if(mMyLocation == null)
        		return false;

        	// Each entry's distance is computed lazily on first comparison and kept in
        	// distanceToMe, so each row is measured at most once per sort.
        	Collections.sort(entries, new Comparator<CursorEntry>() {
        		@Override
        		public int compare(CursorEntry lhs, CursorEntry rhs) {

        			if(((CursorPoiEntry)lhs).distanceToMe == null)
        			{
        				Location lloc = new Location("mine");
        				lloc.setLatitude(((CursorPoiEntry)lhs).latitude.get());
        				lloc.setLongitude(((CursorPoiEntry)lhs).longitude.get());
        				((CursorPoiEntry)lhs).distanceToMe = mMyLocation.distanceTo(lloc);
        			}

        			if(((CursorPoiEntry)rhs).distanceToMe == null)
        			{
        				Location lloc = new Location("mine");
        				lloc.setLatitude(((CursorPoiEntry)rhs).latitude.get());
        				lloc.setLongitude(((CursorPoiEntry)rhs).longitude.get());
        				((CursorPoiEntry)rhs).distanceToMe = mMyLocation.distanceTo(lloc);
        			}

					// Returns -1, 0 or 1 from the cached float distances, giving nearest first.
					return ((CursorPoiEntry)lhs).distanceToMe < ((CursorPoiEntry)rhs).distanceToMe ? -1 :
						((CursorPoiEntry)lhs).distanceToMe.floatValue() == ((CursorPoiEntry)rhs).distanceToMe.floatValue() ? 0 : 1;
				}
			});
        }

        return true;
	}

	/**
	 * A row of the poi list; its fields read from the "category" and "type" aliases joined in
	 * createBaseQuery.
	 */
	public static class CursorPoiEntry extends CursorEntry
	{
		public final WString name = new WString();
		public final WString category = new WString();
		public final WString subCategory = new WString();
		public final WDouble latitude = new WDouble();
		public final WDouble longitude = new WDouble();
		public final WString icon = new WString();
		public final WString catIcon = new WString();
		public final WString typeIcon = new WString();
		/**
		 * Null until a location sort measures this row.
		 */
		public Float distanceToMe = null;

		/**
		 * subCategory comes from type.name, the category_or_type row joined on category_type1.
		 */
		public void defineFields() {
			addFields(
					new Entry.Field("poi.id", id),
					new Entry.Field("poi.name", name),
					new Entry.Field("category.name", category),
					new Entry.Field("type.name", subCategory),
					new Entry.Field("poi.gps_latitude", latitude),
					new Entry.Field("poi.gps_longitude", longitude),
					new Entry.Field("poi.icon", icon),
					new Entry.Field("category.icon", catIcon),
					new Entry.Field("type.icon", typeIcon)
			);
		}
	}
}

/*

	filter by Yesno:

yesno: iguana 	    aaa, wifi, aba, abc

items with only yes

SELECT * FROM a WHERE yesno LIKE '%iguana,%' or yesno LIKE '%, iguana,%' OR yesno LIKE '%, iguana' OR yesno LIKE 'iguana';
--> aaa, abc

items with no yes
SELECT * FROM a WHERE yesno NOT LIKE '%iguana,%' AND yesno NOT LIKE '%, iguana,%' AND yesno NOT LIKE '%, iguana' AND  yesno NOT LIKE 'iguana';
--> wifi, aba
*/
