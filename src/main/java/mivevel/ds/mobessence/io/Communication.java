/*
 * Performs one request to the update endpoint and applies the reply. load builds request
 * parameters from the request type, maps the reply status to a result code and keeps the reply's
 * payload; parse then writes that payload to the database and returns its timestamp or a negative
 * code, while getEntryJSON hands it to the caller for single-entry requests. The payload field
 * links these calls, so load must run first on the same instance, and each consumer clears it so
 * one reply is used once.
 */
package mivevel.ds.mobessence.io;

import android.database.SQLException;
import android.util.Log;

import mivevel.ds.mobessence.MEGlobal;
import mivevel.ds.mobessence.Settings;
import mivevel.ds.mobessence.data.DataSetContainer;

import ds.framework.common.HttpRequest;
import ds.framework.db.JSONToDb;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Iterator;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

public class Communication {
    /**
     * Non-negative load results; the negative codes below are shared by load and parse, whose
     * non-negative result is the payload timestamp.
     */
    public static final int OK = 0;
    public static final int NEW_DATASET = 1;
    public static final int EMPTY = 2;
    /**
     * Request types; each indexes TYPE_STRINGS, so a type must lie in 0 to 3.
     */
    public static final int INITIAL = 0;
    public static final int UPDATE = 1;
    public static final int SEQUENCE = 2;
    public static final int ENTRY = 3;

    public static final int NEED_RELOAD = -1;
    public static final int ERROR = -2;
    public static final int NO_CONNECTION = -3;
    public static final int INTERRUPTED = -4;
    public static final int NEW_VERSION = -5;
    public static final int BAD_PASSCODE = -6;

    private static final String[] TYPE_STRINGS = new String[]{
            "initial",
            "update",
            "sequence",
            "entry"
    };

    /**
     * Sent as the data parameter only for SEQUENCE and ENTRY; mId only for ENTRY.
     */
    private final String mData;
    private final Integer mId;
    private int mType;
    private DataSetContainer mDataSetContainer;
    private JSONObject mPayloadJSON;
    /**
     * Adds firststart=1 to INITIAL requests; cleared once a reply with a status arrives.
     */
    private boolean mFirstStart;

    public Communication() {
        this(UPDATE, null, null);
    }

    public Communication(int type) {
        this(type, null, null);
    }

    public Communication(int type, String data) {
        this(type, data, null);
    }

    public Communication(int type, String data, Integer id) {
        mType = type;
        mData = data;
        mId = id;
    }

    public void setType(int type) {
        mType = type;
    }

    /**
     * Downloads one reply and returns a result code; lastUpdate is sent only for UPDATE and
     * SEQUENCE, so a SEQUENCE request carries timestamp, data, type, lang, appid and a passcode
     * when one is set.
     */
    public int load(int lastUpdate) {
        int result;

        if (!ds.framework.Global.connectionChecker.check()) {
            result = NO_CONNECTION;
        } else {
            HttpRequest httpRequest = new HttpRequest();
            httpRequest.setUrl(ds.framework.Global.settings.updateUrl);
            httpRequest.reset();

            if (mType == Communication.UPDATE || mType == Communication.SEQUENCE) {
                httpRequest.addData("timestamp", lastUpdate);
            }

            if (mType == Communication.SEQUENCE || mType == Communication.ENTRY) {
                httpRequest.addData("data", mData);
            }

            if (mType == Communication.ENTRY) {
                httpRequest.addData("id", mId);
            }

            if ((mType == Communication.INITIAL) && mFirstStart) {
                httpRequest.addData("firststart", 1);
            }

            // An empty passcode sends no passcode parameter.
            if (((Settings) ds.framework.Global.settings).passcode.length() > 0) {
                httpRequest.addData("passcode", URLEncoder.encode(((Settings) ds.framework.Global.settings).passcode));
            }

            httpRequest.addData("type", TYPE_STRINGS[mType]);
            httpRequest.addData("lang", ds.framework.Global.settings.currentLanguage);
            httpRequest.addData("appid", ds.framework.Global.settings.appId);

            Log.d("ME - comm", "starting download - type: " + TYPE_STRINGS[mType]);

            try {
                httpRequest.get();
                String responseStr = httpRequest.getResponse();
                JSONObject response;
                try {
                    response = new JSONObject(responseStr);
                } catch (JSONException e) {
                    // Non-JSON replies become a protocol error, which maps to ERROR rather than
                    // NO_CONNECTION.
                    throw new ClientProtocolException();
                }
                String status = response.getString("status");
                // Cleared only after a reply with a status, which getFirstStartSuccess relies on.
                mFirstStart = false;

                if (status.equals("ok")) {

                    // A failed passcode check still stores the payload, so callers can apply it
                    // and then warn.
                    if (response.has("passcode")) {
                        if (response.getBoolean("passcode")) {
                            if (!"ok".equals(response.getString("passcodeStatus"))) {
                                result = BAD_PASSCODE;
                            } else {

                                result = OK;
                            }
                        } else {
                            result = OK;
                        }
                    } else {
                        result = OK;
                    }

                    // Only an ok reply stores a payload; other statuses leave the field untouched.
                    mPayloadJSON = response.getJSONObject("payload");
                } else if ("newdataset".equals(status)) {
                    result = NEW_DATASET;
                } else if ("empty".equals(status) || "deleted".equals(status)) {
                    result = EMPTY;
                } else if ("app_update".equals(status)) {
                    result = NEW_VERSION;
                } else {
                    result = ERROR;
                }
            } catch (ClientProtocolException e) {
                result = ERROR;
                e.printStackTrace();
            } catch (JSONException e) {
                result = ERROR;
                e.printStackTrace();
            } catch (IOException e) {
                result = NO_CONNECTION;
            } catch (Exception e) {
                result = ERROR;
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Applies the stored payload and returns its timestamp or ERROR, NEED_RELOAD or INTERRUPTED.
     * For ENTRY nothing is applied and OK (0) is returned, since that payload is taken through
     * getEntryJSON.
     */
    public synchronized int parse() {
        Log.d("ME - comm", "parsing - type: " + TYPE_STRINGS[mType]);

        int timestamp = 0;

        if (mType == ENTRY) {
            timestamp = OK;
        } else {
            try {
                // No payload, as after a non-ok status or a second call, yields ERROR.
                if (mPayloadJSON == null) {
                    timestamp = ERROR;
                } else {
                    timestamp = mPayloadJSON.getInt("timestamp");

                    // A sequence older than the stored update is dropped; e.g. payload timestamp
                    // 100 against a stored 150 returns NEED_RELOAD so the caller fetches it again.
                    if (mType == Communication.SEQUENCE && timestamp < MEGlobal.lastUpdate()) {
                        mPayloadJSON = null;
                        timestamp = NEED_RELOAD;
                    } else {
                        JSONToDb jsonToDb = getNewJSONToDb();

                        JSONObject insertJSON = null;
                        try {
                            // The insert section is optional; without it nothing is inserted.
                            insertJSON = mPayloadJSON.getJSONObject("insert");
                        } catch (JSONException e) {
                        }
                        if (insertJSON != null) {
                            jsonToDb.insert(insertJSON);
                        }

                        if (mType == Communication.UPDATE) {
                            // A missing delete section in an UPDATE reply throws and ends in
                            // ERROR.
                            jsonToDb.delete(mPayloadJSON.getJSONObject("delete"));
                        }

                        if (mType == Communication.INITIAL || mType == Communication.UPDATE) {
                            // Each key is a table name whose value becomes its maximum entry
                            // count, e.g. {"t":40} sets 40 for table t.
                            JSONObject maxCountsJSON = mPayloadJSON.getJSONObject("entryCount");
                            String tableName;
                            for (@SuppressWarnings("unchecked")
                                 Iterator<String> i = maxCountsJSON.keys(); i.hasNext(); ) {
                                tableName = i.next();
                                mDataSetContainer.setMaxCountFor(tableName,
                                        maxCountsJSON.getInt(tableName));
                            }
                        } else if (mType == Communication.SEQUENCE) {
                            // A sequence's count is the number of insert rows for the first table
                            // known to jsonToDb, or 0 without inserts.
                            mDataSetContainer.setMaxCountFor(mData, insertJSON != null
                                    ? insertJSON.getJSONArray(jsonToDb.getTableNames()[0]).length()
                                    : 0);
                        }
                        // Runs last, after inserts and deletions were handed over; the flag is
                        // true only for SEQUENCE.
                        jsonToDb.process(mType == Communication.SEQUENCE);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                timestamp = ERROR;
            } catch (SQLException e) {
                e.printStackTrace();
                timestamp = ERROR;
            } catch (InterruptedException e) {
                timestamp = INTERRUPTED;
            } catch (Exception e) {
                e.printStackTrace();
                timestamp = ERROR;
            } finally {
                mPayloadJSON = null;
            }
        }
        return timestamp;
    }

    protected JSONToDb getNewJSONToDb() {
        return new JSONToDb(ds.framework.Global.db);
    }

    /**
     * Hands over the payload and clears it, so a second call returns null.
     */
    public JSONObject getEntryJSON() {
        JSONObject entry = mPayloadJSON;
        mPayloadJSON = null;
        return entry;
    }

    public void setDataSetContainer(
            DataSetContainer dataSetContainer) {
        mDataSetContainer = dataSetContainer;
    }

    public void setFirstStart(boolean firstStart) {
        mFirstStart = firstStart;
    }

    /**
     * True when no first start was requested or load already got a reply with a status.
     */
    public boolean getFirstStartSuccess() {
        return !mFirstStart;
    }
}
