/*
 * Loads JSON payloads keyed by table name into the database. insert and delete parse each table's
 * array of rows or ids into per-table buffers, and process then applies those buffers in one
 * transaction while holding a lock on the Db object. Replaced rows go through an InsertHelper with
 * per-column type coercion, and optional listeners may rewrite rows, values or the ids to delete;
 * a parent row carrying an id has its joined child tables cleared and refilled recursively from
 * nested arrays. insert or delete must run before process, since process reads the table list they
 * set.
 */
package ds.framework.db;

import android.database.DatabaseUtils;
import android.util.Log;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONToDb {
	Db mDb;
	/**
	 * Table names in the key order of the first JSON passed to insert or delete; later calls keep
	 * this array, so both buffers are indexed by the same positions.
	 */
	private String[] mTables;
	/**
	 * One array of row objects per table, indexed like mTables; null until insert runs, and then
	 * process skips replacing.
	 */
	private JSONObject[][] mInsertData;
	/**
	 * One array of ids per table, indexed like mTables; null until delete runs, and then process
	 * skips deleting.
	 */
	int[][] mDeleteIds;
	private BeforeValueInsertListener mBeforeValueInsertListener;
	private BeforeRowInsertListener mBeforeRowInsertListener;
	
	public JSONToDb(Db db) {
		mDb = db;
	}
	
	/**
	 * Only buffers the rows, and nothing reaches the database until process. Every key must map to
	 * an array of objects, or getJSONArray or getJSONObject throws JSONException; for
	 * {"a":[{..},{..}]}, mInsertData[0] holds two rows.
	 */
	public void insert(JSONObject JSON) throws JSONException {
		setTableNames(JSON);

		int sT = mTables.length;
		int sR;
		JSONArray rows;
		mInsertData = new JSONObject[sT][];
		for(int at=0; at<sT; ++at) {
			rows = JSON.getJSONArray(mTables[at]);
			sR = rows.length();
			mInsertData[at] = new JSONObject[sR];
			for (int inRow = sR-1; inRow>=0; --inRow) {
				mInsertData[at][inRow] = rows.getJSONObject(inRow);
			}
		}
	}
	
	/**
	 * Reads the "id" of each object per table; an object without an integer id throws
	 * JSONException.
	 */
	public void delete(JSONObject JSON) throws JSONException {
		setTableNames(JSON);

		int sT = mTables.length;
		int sR;
		JSONArray rows;
		mDeleteIds = new int[sT][];
		for(int at=0; at<sT; ++at) {
			rows = JSON.getJSONArray(mTables[at]);
			sR = rows.length();
			mDeleteIds[at] = new int[sR];
			for (int inRow = sR-1; inRow>=0; --inRow) {
				mDeleteIds[at][inRow] = rows.getJSONObject(inRow).getInt("id");
			}
		}
	}

	public void process() throws JSONException, InterruptedException {
		process(false);
	}

	/**
	 * Inside the transaction the order is truncate, then replace, then delete, so ids deleted in
	 * the same batch win over rows just replaced. If any step throws, setTransactionSuccessful is
	 * skipped and endTransaction rolls back; vacuum runs either way.
	 */
	public void process(boolean withTruncate) throws JSONException, InterruptedException {
		int sT = mTables.length;
		if(mDb!=null) {
			synchronized (mDb) {
				mDb.beginTransaction();
				try {
					if(withTruncate) {
						for(int at=0; at<sT; ++at) {
							mDb.truncate(mTables[at], false);
						}
					}
					if (mInsertData != null)
					for(int at=0; at<sT; ++at) {
						if(mInsertData[at].length!=0) bulkReplace(mTables[at], mInsertData[at]);
					}
					if (mDeleteIds != null)
					for(int at=0; at<sT; ++at) {
						if(mDeleteIds[at].length!=0) delete(mTables[at], mDeleteIds[at]);
					}
					mDb.setTransactionSuccessful();
				} finally {
					mDb.endTransaction();
					mDb.vacuum();
				}
			}
		}
	}
	
	/**
	 * The column list and InsertHelper positions come from the keys of the first row only, so keys
	 * that appear only in later rows are ignored. Keys with no matching column, and joined-table
	 * columns, are skipped; nothing happens if the table is unknown or the first entry is null.
	 */
	public void bulkReplace(String tableName, JSONObject[] toReplace) throws JSONException, InterruptedException {
		if(toReplace.length!=0 && toReplace[0]!=null) {
			DatabaseUtils.InsertHelper ih = mDb.getInsertHelper(tableName);
			int columnCount = toReplace[0].length();
			int[] columnPositions = new int[columnCount];
			Table.Column[] columns = new Table.Column[columnCount];
			Iterator<?> keys = toReplace[0].keys();
			Table table = mDb.getTableByName(tableName);

			if(table!=null) {
				int sC = 0, tjAt = 0;
				// Sized to all columns as an upper bound; tjAt counts the filled entries.
				String[] joinedTables = new String[table.getColumns().length];

				// column type flags: 0x1 integer, 0x8 boolean, 0x10 float, 0x200 nullable,
				// 0x10000 joined table, 0x20000 x-to-many
				for (Table.Column column : table.getColumns()) {
					// Picks every joined, non-x-to-many column; their names are the child tables
					// refreshed after each parent row with an "id".
					if ((column.type & 0x10000) > 0 && (column.type & 0x20000) == 0) {
						joinedTables[tjAt] = column.name;
						++tjAt;
					}
				}

				while (keys.hasNext()) {
					Table.Column column = table.getColumnByName(keys.next().toString());

					if (column != null && (column.type & 0x10000) <= 0) {
						columns[sC] = column;
						columnPositions[sC] = ih.getColumnIndex(columns[sC].name);
						++sC;
					}
				}

				for (JSONObject row : toReplace) {
					// Checked once per row, so a long import can be cancelled between rows; the
					// exception leaves process and rolls the transaction back.
					if (Thread.interrupted()) {
						throw new InterruptedException();
					}

					if (mBeforeRowInsertListener != null) {
						row = mBeforeRowInsertListener.beforeRowInsert(tableName, row);
					}

					ih.prepareForReplace();

					Object value = null;
					int valType = 2; // 0-int, 2-string, 4-float, 8-boolean
					int localId = -1;

					for (int i = 0; i < sC; ++i) {
						try {
							// A nullable column absent from the row is bound NULL without calling
							// the value listener.
							if(!row.has(columns[i].name) && (columns[i].type & 0x200) > 0) {
								ih.bindNull(columnPositions[i]);
								continue;
							} else if ((columns[i].type & 1) > 0) {
								try {
									value = row.getInt(columns[i].name);
								} catch (JSONException e) {
									value = row.getString(columns[i].name);
									// An integer given as a string is parsed: "" becomes 0 and
									// "42" becomes 42, while a non-numeric string throws into the
									// outer catch.
									if(((String)value).length()==0) value = 0;
									else value = Integer.parseInt((String) value);
								}
								// Only an integer-typed id column sets localId, which enables the
								// child-table refresh below.
								if ("id".equals(columns[i].name))
									localId = ((Integer) value).intValue();
								valType = 0;
							} else if ((columns[i].type & 8) > 0) {
								try {
									value = row.getInt(columns[i].name);
								} catch (JSONException e) {
									// a JSON true or false is stored as 1 or 0
									value = row.getBoolean(columns[i].name) ? 1 : 0;
								}
								valType = 8;
							} else if ((columns[i].type & 0x10) > 0) {
								try {
									value = row.getDouble(columns[i].name);
									valType = 4;
								} catch (JSONException e) {
									// An empty string for a float column becomes 0.0; any other
									// non-numeric string rethrows.
									if(row.getString(columns[i].name).length()==0) {
										value = 0d;
										ih.bind(columnPositions[i], 0);
										valType = 4;
									} else throw e;
								}
							} else {
								value = row.getString(columns[i].name);
								valType = 2;
							}
							

							if (mBeforeValueInsertListener != null) {
								try {
									value = mBeforeValueInsertListener.beforeInsert(tableName,
											columns[i].name, value);
								} catch (Exception e) {
									Log.e("OnValueInsertListener", "Bad value! (" + e.getMessage() + ")");
									// A failing listener falls back to an empty string only for
									// string columns; for other types the exception reaches the
									// outer catch.
									if(valType==2) value = "";
									else throw e;
								}
							}
							
							switch (valType) {
							case 0:
								ih.bind(columnPositions[i], ((Integer) value).intValue());
								break;
							case 8:
								ih.bind(columnPositions[i], ((Integer) value).intValue()!=0);
								break;
							case 4:
								ih.bind(columnPositions[i], ((Double)value).doubleValue());
								break;
							default:
								ih.bind(columnPositions[i], (String) value);
							}
						} catch(Exception e) {
							// On a failed conversion a nullable column is bound NULL; otherwise
							// the column is only logged, and the row is still executed.
							if((columns[i].type & 0x200) > 0) {
								ih.bindNull(columnPositions[i]);
								continue;
							} else {
								String valStr = "unknown";
								try {
									valStr = String.valueOf(value);
								} catch(Exception e1) {}
								Log.e("Bad data format", "table: " + tableName + 
										" / column: " + columns[i].name + " / value: "+valStr);
								Log.e("Bad data format - row verson", row.toString());
							}
						}
						value = null;
					}
					// A failed row is logged and the loop carries on.
					if(ih.execute()==-1) {
						Log.e("Execute error", "table: " + tableName);
					}
					// Children are replaced as a set: rows pointing at this parent through
					// tableName_id are deleted, then a nested array under the child table's name
					// is inserted with that key set. For example, orders id 7 with "items":[{...}]
					// deletes items where `orders_id`=7 and reinserts them with orders_id=7. A
					// missing array leaves the child table cleared for this parent.
					if (localId != -1) {
						for (int i = 0; i < tjAt; ++i) {
							mDb.delete(joinedTables[i],
									new StringBuilder("`").append(tableName).append("_id`=")
											.append(localId).toString());
							JSONArray subrows;
							try {
								subrows = row.getJSONArray(joinedTables[i]);
							} catch (JSONException e) {
								continue;
							}
							int inRow = subrows.length();

							JSONObject[] subRowData = new JSONObject[inRow];

							for (--inRow; inRow >= 0; --inRow) {
								subRowData[inRow] = subrows.getJSONObject(inRow);
								subRowData[inRow].put(tableName+"_id", localId);
							}

							bulkReplace(joinedTables[i], subRowData);
						}
					}
				}
				ih.close();
			}
		}
	}

	/**
	 * The listener may replace the id list before anything is deleted. Child rows in every joined
	 * column's table, x-to-many included, are also removed by tableName_id, so the table must be
	 * known to mDb.
	 */
	public void delete(String tableName, int[] ids) {
		if (mBeforeValueInsertListener != null) {
			ids = mBeforeValueInsertListener.beforeDelete(tableName, ids);
		}
		mDb.delete(tableName, new Condition("id", ids).toString());
		for (Table.Column column : mDb.getTableByName(tableName).getColumns()) {
			if ((column.type & 0x10000) != 0) {
				mDb.delete(column.name, new Condition(tableName + "_id", ids).toString());
			}
		}
	}
	
	/**
	 * Only the first call fills mTables, sized by JSON.length() and filled in keys() iteration
	 * order.
	 */
	private void setTableNames(JSONObject JSON) {
		if(mTables==null) {
			mTables = new String[JSON.length()];
			Iterator<?> tableKeys = JSON.keys();
			for(int at=0; tableKeys.hasNext() ;++at) {
				mTables[at] = tableKeys.next().toString();
			}
		}
	}

	public String[] getTableNames() {
		return mTables;
	}
	
	public void setBeforeValueInsertListener(BeforeValueInsertListener listener) {
		mBeforeValueInsertListener = listener;
	}
	
	public void setBeforeRowInsertListener(BeforeRowInsertListener listener) {
		mBeforeRowInsertListener = listener;
	}
	
	public interface BeforeValueInsertListener {
		public int[] beforeDelete(String table, int[] ids);
		public Object beforeInsert(String table, String fieldName, Object value);
	}
	
	public interface BeforeRowInsertListener {
		public JSONObject beforeRowInsert(String table, JSONObject row);
	}

	public static final int INSERT = 0;
	public static final int DELETE = 1;
}
