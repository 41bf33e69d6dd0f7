/*
 * Runs the query builder and the JSON sync of ds.framework.db against a TheDb on Robolectric's
 * application. It covers a select with a two-column join, nested filters, distinct and a limit;
 * how synced values are converted; rollback of a failing batch; and a tile file that cannot be
 * copied. setUp empties the two tables these tests fill.
 */
package com.mivevel.ilandguide_kohphangan_v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.database.Cursor;
import android.database.SQLException;
import android.os.Environment;

import com.mivevel.ilandguide_kohphangan_v2.db.TheDb;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import ds.framework.Global;
import ds.framework.db.Condition;
import ds.framework.db.ConditionTree;
import ds.framework.db.JSONToDb;
import ds.framework.db.TableSelect;

/** The rules of ds.framework.db the loaders and the sync rest on, run against the app's own TheDb. */
@RunWith(RobolectricTestRunner.class)
public class DbRulesTest {
	@Before
	public void setUp() {
		Global.db = new TheDb(RuntimeEnvironment.getApplication());
		Global.db.execSQL("DELETE FROM poi");
		Global.db.execSQL("DELETE FROM category_or_type");
	}

	@Test
	public void aSelectJoinsNestsItsTreesDropsDuplicatesAndCountsWithOrWithoutFilterAndLimit() {
		Global.db.execSQL("INSERT INTO category_or_type (id, name) VALUES (1, 'Accommodation'), (2, 'Activities'), (5, 'Activity')");
		// Alpha is an activity twice over (category and subcategory); Beta only as 'Activity'
		Global.db.execSQL("INSERT INTO poi (id, name, category, subcategory) VALUES (1, 'Alpha', 2, 5), (2, 'Beta', 5, 0), "
				+ "(3, 'Gamma', 1, 0), (4, 'Delta', 2, 0)");
		TableSelect query = new TableSelect("poi", "poi");
		query.select("poi.name");
		query.distinct(true);
		// The join matches a category by either column, so Alpha joins twice (ids 2 and 5) and
		// distinct folds it into one name. The asserted rows only come out if tree type 2 joins
		// its conditions with OR and type 1 with AND.
		query.join("category_or_type", "cat", "LEFT", new ConditionTree(2,
				new Condition("poi.category", "cat.id"), new Condition("poi.subcategory", "cat.id")));
		// Empty trees, alone or nested, add no condition: the result still holds Delta and Alpha.
		query.filter(new ConditionTree());
		query.filter(new ConditionTree(1, new Condition("poi.name", "<>", "'Beta'"))
				.addCondition(1, new ConditionTree())
				.addCondition(1, new ConditionTree(2, new Condition("cat.name", "'Activities'"), new Condition("cat.name", "'Activity'"))));
		// Descending by name puts Delta first; Beta is dropped by its name, and Gamma joins only
		// Accommodation.
		query.orderBy("poi.name", false);

		assertEquals("Delta,Alpha", names(query.select()));
		assertEquals(2, query.count());
		// without filter and limit every place is counted once
		assertEquals(4, query.count(true));
		// The limit cuts the select and the filtered count to one row. count(true) still gives 4,
		// because the five joined rows (Alpha twice, Beta, Gamma, Delta) hold four names.
		query.setLimit(1);
		assertEquals("Delta", names(query.select()));
		assertEquals(1, query.count());
		assertEquals(4, query.count(true));
	}

	@Test
	public void aRowWithBadOrMissingValuesIsKeptWithDefaultsAndNullsWhereTheColumnIsNullable() throws Exception {
		JSONToDb sync = new JSONToDb(Global.db);
		// "2" becomes 2; "" and "two" become 0; true becomes 1; a missing name becomes empty text.
		// A missing icon, or "yes" in is_favorite, leaves NULL.
		sync.insert(new JSONObject("{\"poi\":["
				+ "{\"id\":1,\"name\":\"Alpha\",\"category\":\"2\",\"rating_price\":\"\",\"gps_latitude\":\"\",\"icon\":\"a.png\",\"is_favorite\":1},"
				+ "{\"id\":2,\"category\":\"two\",\"rating_price\":3,\"gps_latitude\":9.5,\"is_favorite\":\"yes\"},"
				+ "{\"id\":3,\"is_favorite\":true}]}"));
		sync.process();

		// NULL || text is NULL in SQLite, so the nullable columns are wrapped in IFNULL; a NULL
		// anywhere else would blank the whole row.
		assertEquals("1|Alpha|2|0|0.0|a.png|1,2||0|3|9.5|null|null,3||0|0|0.0|null|1",
				names(Global.db.rawQuery("SELECT id || '|' || name || '|' || category || '|' || rating_price || '|' || gps_latitude"
						+ " || '|' || IFNULL(icon, 'null') || '|' || IFNULL(is_favorite, 'null') FROM poi ORDER BY id")));
	}

	@Test
	public void aBatchThatFailsIsRolledBackWhole() throws Exception {
		Global.db.execSQL("INSERT INTO poi (id, name) VALUES (1, 'Alpha')");
		JSONToDb sync = new JSONToDb(Global.db);
		sync.insert(new JSONObject("{\"poi\":[{\"id\":2,\"name\":\"Beta\"}],\"no_such_table\":[]}"));
		// Both maps name a missing table next to a valid insert of Beta and a valid delete of
		// Alpha.
		sync.delete(new JSONObject("{\"poi\":[{\"id\":1}],\"no_such_table\":[{\"id\":7}]}"));

		assertThrows(SQLException.class, sync::process);
		// Only Alpha is left: neither Beta's insert nor Alpha's delete outlasts the failure.
		assertEquals("Alpha", names(Global.db.rawQuery("SELECT name FROM poi ORDER BY id")));
	}

	@Test
	public void aTileDatabaseThatCannotBeCopiedLeavesTheMapWithoutTiles() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 19, 1 << 19);
		File dir = new File(Environment.getExternalStorageDirectory(), "Android/data/" + RuntimeEnvironment.getApplication().getPackageName());
		dir.mkdirs();
		// every copy fails: the file is a link into a folder that does not exist
		Files.createSymbolicLink(new File(dir, "tiles.db").toPath(), new File(dir, "gone/tiles.db").toPath());

		TheDb db = new TheDb(RuntimeEnvironment.getApplication());
		// With no tiles copied, the border reads 0.0 and the tile database size reads 0.
		assertEquals(0.0, db.getBorder(0), 0);
		assertEquals(0, db.getDbSize());
	}

	/** The first column of the rows, joined by commas; the cursor is closed. */
	private static String names(Cursor c) {
		List<String> names = new ArrayList<>();
		// The cursor is closed in finally, even when reading a row throws.
		try {
			while (c.moveToNext()) {
				names.add(c.getString(0));
			}
		} finally {
			c.close();
		}
		return String.join(",", names);
	}
}
