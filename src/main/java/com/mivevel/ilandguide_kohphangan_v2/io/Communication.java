/*
 * Customises the sync layer so that JSON data written into the local database passes through a
 * listener. Incoming blank values for any column named main become 0. Before rows of the pictures
 * table are deleted, each file name is looked up and parsed to clear the database field that
 * points at it, and its cached image is removed. The deletion itself still goes ahead with the
 * same ids.
 */
package com.mivevel.ilandguide_kohphangan_v2.io;

import android.database.Cursor;
import android.util.Log;

import ds.framework.Global;
import ds.framework.db.Condition;
import ds.framework.db.JSONToDb;
import ds.framework.db.TableSelect;
import ds.framework.io.ImageLoader;

public class Communication extends mivevel.ds.mobessence.io.Communication {
	@Override
	protected JSONToDb getNewJSONToDb() {
		// The base class builds the updater and only the listener is added, so all other setup
		// stays as inherited.
		JSONToDb updater = super.getNewJSONToDb();
		updater.setBeforeValueInsertListener(new MyOnValueInsertListener());
		return updater;
	}
	
	class MyOnValueInsertListener implements JSONToDb.BeforeValueInsertListener {

		@Override
		public Object beforeInsert(String table, String column, Object value) {
			// Null or empty main values are stored as 0; any other value, such as 1 or "1", passes
			// through unchanged.
			if("main".equals(column) && (value == null || String.valueOf(value).length() == 0)) {
				value = 0;
			} 
			
			return value;
		}
		
		@Override
		public int[] beforeDelete(String table, int[] ids) {
			// Only deletions from pictures have side effects; other tables pass straight through.
			if("pictures".equals(table)) {
				TableSelect query = new TableSelect(table);
				query.select("name");
				// The names must be read before the delete runs, because afterwards the rows are
				// gone.
				query.filter(new Condition("id", ids));
				Cursor cursor = query.select();
				String filename;
				if(cursor.moveToFirst()) {
					do {
						filename = cursor.getString(0);
						// Database references are cleared first, then the cached file under the
						// images URL is deleted.
						removePicFromDb(filename);
						ImageLoader.deleteImage(Global.settings.imagesUrl + filename);
					} while(cursor.moveToNext());
				}
				cursor.close();
			}
			
			// The ids come back unchanged, so every requested row is still deleted.
			return ids;
		}
		
		/**
		 * Names are split on underscores into three or two parts; a name with any other number of
		 * parts is skipped without logging.
		 */
		private void removePicFromDb(String filename) {
			String[] parts = filename.split("_");
			try {
                if(parts.length == 3) {
                    // This strips everything from the first dot, so 12_poi_3.jpg becomes the parts
                    // 12, poi and 3.
                    parts[2] = parts[2].split("\\.")[0];
                    if("poi".equals(parts[1])) {
                        // For poi images the first part is the poi id and the third is the
                        // position: 12_poi_3.jpg deletes the picture row with poi_id 12 and pos 3.
                        int poiId = Integer.parseInt(parts[0]);
                        int pos = Integer.parseInt(parts[2]);
                        Global.db.execSQL("DELETE FROM picture WHERE poi_id=" + poiId + " AND pos=" + pos);
                    } else if("promotion".equals(parts[1])) {
                        // Promotion and event images carry the row id in the third part:
                        // 9_promotion_7.jpg clears promotion 7, and the first part is unused.
                        int id = Integer.parseInt(parts[2]);
                        Global.db.execSQL("UPDATE promotion SET picture=NULL WHERE id=" + id);
                    } else if("event".equals(parts[1])) {
                        int id = Integer.parseInt(parts[2]);
                        Global.db.execSQL("UPDATE event SET picture=NULL WHERE id=" + id);
                    } else if("icon".equals(parts[1]) && "category".equals(parts[2])) {
                        int id = Integer.parseInt(parts[0]);
                        Global.db.execSQL("UPDATE category_or_type SET icon=NULL WHERE id=" + id);
                    } else if("icon".equals(parts[1]) && "poicategoryspec".equals(parts[2])) {
                        int id = Integer.parseInt(parts[0]);
                        Global.db.execSQL("UPDATE poi SET icon=NULL WHERE id=" + id);
                    } else {
                        Log.e("image download", "Unknown image type: " + filename);
                    }
                } else if(parts.length == 2) {
                    // Two-part names put the id first and the kind second; for example,
                    // 4_default.jpg clears cat_defpic of category_or_type row 4.
                    parts[1] = parts[1].split("\\.")[0];
                    if("default".equals(parts[1])) {
                        int id = Integer.parseInt(parts[0]);
                        Global.db.execSQL("UPDATE category_or_type SET cat_defpic=NULL WHERE id=" + id);
                    } else if("defaulttype".equals(parts[1])) {
                        int id = Integer.parseInt(parts[0]);
                        Global.db.execSQL("UPDATE category_or_type SET type_defpic=NULL WHERE id=" + id);
                    } else if("article".equals(parts[1])) {
                        int id = Integer.parseInt(parts[0]);
                        Global.db.execSQL("UPDATE useful_info SET picture=NULL WHERE id=" + id);
                    } else {
                        Log.e("image download", "Unknown image type: " + filename);
                    }
                }
            } catch(Throwable e) {
                e.printStackTrace();
            }
		}
	}
}
