/*
 * Fetches the latest complaint reply for the logged-in user and caches its text in a static field.
 * State changes are pushed to registered listeners and to SessionInfo's unread flag. refresh
 * clears everything and then fetches; resetAndSync clears and then records the server's current
 * timestamp as seen. Per-user timestamps live in the "setting" shared preferences as one JSON
 * object, mapping each user name to a two-element array. Index 0 holds the last timestamp received
 * and index 1 the last one synced by resetAndSync. checkTimestamp compares an incoming timestamp
 * with that pair to decide whether a reply is new, received but unseen, or already seen.
 */
package cn.m4399.operate.config;

import android.content.Context;
import android.content.SharedPreferences;

import cn.m4399.operate.OperateCenter;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * this class is designed to resolve personal complain from user
 * 
 */
public class PersonalMessageManager {
    public interface StateListener {
        /**
         * Receives one of the ComplainMsgState values.
         */
        public void onStateChanged(int newState);
    }

    /**
     * Set by the response handler and by checkTimestamp; notifyListeners passes this value on.
     */
    private int state;
    private List<StateListener> listeners;
    /**
     * Static, so the message is shared no matter which reference reads it.
     */
    private static String cachedMessage = null;
    /**
     * Created eagerly when the class loads, taking SessionInfo's context at that moment.
     * SessionInfo.init should therefore run before this class is first used, because
     * checkTimestamp and saveTimestamp dereference mContext.
     */
    private static PersonalMessageManager instance = new PersonalMessageManager(
            SessionInfo.getInstance().context);
    private final String timestampKey;
    Context mContext;

    private PersonalMessageManager(Context context) {
        state = ComplainMsgState.NONE;
        listeners = new ArrayList<PersonalMessageManager.StateListener>();
        timestampKey = "PersonalMessageTimeStampJson";
        this.mContext = context;
    }

    /**
     * 返回缓存的投诉消息
     * @return "" if no complain
     * @return content of complain accordingly
     */
    public String getMessage() {
        if (cachedMessage == null) {
            return "";
        }
        return cachedMessage;
    }

    /**
     * get instance of the manager
     * @return the only object of this class
     */
    public static PersonalMessageManager getInstance() {
        return instance;
    }

    /**
     * register a state change listener
     * @param listener
     */
    public void addListener(StateListener listener) {
        // Null is ignored. The same listener added twice is notified twice, and removeListener
        // drops one occurrence at a time.
        if (listener != null) {
            listeners.add(listener);
        }
    }

    /**
     * unregister a state change listener
     * @param listener
     */
    public void removeListener(StateListener listener) {
        listeners.remove(listener);
    }

    /**
     * clear cached data, reset state, and then try to fetch personal message for current user
     */
    public void refresh() {
        // reset notifies NONE synchronously before the asynchronous fetch starts, so listeners
        // always see NONE first.
        reset();
        fetchMessage();
    }

    /**
     * clear cached data, reset state
     */
    private void reset() {
        // Clears the message and the unread flag but leaves the state field as it was; listeners
        // are still told NONE.
        cachedMessage = null;
        for (StateListener listener : listeners) {
            listener.onStateChanged(ComplainMsgState.NONE);
        }
        SessionInfo.getInstance().setHasUnreadMessage(false);
    }

    /**
     * clear cached data, reset state, and then store the latest message timestamp for current user
     */
    public void resetAndSync() {
        reset();
        saveTimestamp();
    }

    private String buildUrl() {
        // The game key and the user's state are formatted into the query. Then every "|" in the
        // whole URL is replaced with %7C.
        return String
                .format("https://m.gameapi.example/openapi/complaintNew-newInformation.html?gamekey=%s&state=%s",
                        SessionInfo.getInstance().getGameInfo().getGameKey(),
                        SessionInfo.getInstance().getUserInfo().getState()).replace("|", "%7C");
    }

    private void fetchMessage() {
        // Does nothing when no user is logged in, so refresh then only resets.
        if (OperateCenter.getInstance().isLogin()) {
            AsyncHttpClient client = new AsyncHttpClient();
            String url = buildUrl();
            client.get(url, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    try {
                        String codeString = (String) response.get("code");
                        // Codes are matched by suffix. A code ending in "59" or "60" leaves things
                        // as reset left them. "100" caches the message, sets NEW and notifies.
                        // "61" shows the message only when checkTimestamp says it is not fully
                        // seen. Any other code is ignored.
                        if (codeString.endsWith("59") || codeString.endsWith("60")) {
                            return;
                        } else if (codeString.endsWith("100")) {
                            cachedMessage = (String) response.getJSONObject("result").get("data");
                            state = ComplainMsgState.NEW;
                            notifyListeners();
                        } else if (codeString.endsWith("61")) {
                            JSONObject result = response.getJSONObject("result");
                            String timestamp = (String) result.get("time");
                            // With a stored pair ["t1","t0"], an incoming "t1" sets OLD and
                            // returns false, so the message is cached and listeners get OLD. An
                            // incoming "t2" stores "t2" at index 0 and gives NEW. With
                            // ["t1","t1"], "t1" returns true and nothing is announced.
                            if (!checkTimestamp(timestamp)) {
                                cachedMessage = (String) result.get("data");
                                notifyListeners();
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    private void notifyListeners() {
        // Any notification sets the unread flag to true, including one carrying OLD.
        for (StateListener listener : listeners) {
            listener.onStateChanged(state);
        }
        SessionInfo.getInstance().setHasUnreadMessage(true);

    }

    private boolean checkTimestamp(String timestamp) {
        // Returns true only when both stored timestamps equal the incoming one. For a user with no
        // record, an empty pair is written without the incoming timestamp. The same timestamp on
        // the next call therefore reaches the update branch and is reported NEW again.
        SharedPreferences settings = mContext.getApplicationContext().getSharedPreferences(
                "setting", Context.MODE_PRIVATE);
        String userName = SessionInfo.getInstance().getUserInfo().getName();
        try {
            JSONObject record = new JSONObject();
            if (settings.contains(timestampKey)) {
                String json = settings.getString(timestampKey, "");

                JSONObject existingRecord = new JSONObject(json);
                // isNull covers both a missing key and a JSON null, and optJSONArray rules out a
                // value that is not an array.
                if (!existingRecord.isNull(userName) && existingRecord.optJSONArray(userName) != null) {
                    JSONArray tsRecord = (JSONArray) existingRecord.get(userName);
                    // A stored array with fewer than two elements throws JSONException here. The
                    // catch below then leads to NEW and false.
                    String firstTs = (String) tsRecord.get(0);
                    String secondTs = (String) tsRecord.get(1);
                    if (firstTs.equals(timestamp)) {
                        if (!secondTs.equals(timestamp)) {
                            state = ComplainMsgState.OLD;
                            return false;
                        } else {
                            state = ComplainMsgState.OLD;
                            return true;
                        }
                    } else {
                        SharedPreferences.Editor editor = settings.edit();
                        tsRecord.put(0, timestamp);
                        existingRecord.put(userName, tsRecord);
                        editor.putString(timestampKey, existingRecord.toString());
                        editor.commit();

                        state = ComplainMsgState.NEW;
                        return false;
                    }
                }
                // Reached only when this user has no usable record. Other users' entries are kept
                // so the pair added below joins them.
                record = existingRecord;
            }
            if (record.optJSONArray(userName) == null) {
                SharedPreferences.Editor editor = settings.edit();
                JSONArray newTsRecord = new JSONArray();
                newTsRecord.put(0, "");
                newTsRecord.put(1, "");
                record.put(userName, newTsRecord);
                editor.putString(timestampKey, record.toString());
                editor.commit();
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Every path that does not return inside the comparison ends as NEW, including JSON
        // errors.
        state = ComplainMsgState.NEW;
        return false;
    }

    private void saveTimestamp() {
        // A separate request learns the current timestamp instead of reusing one from an earlier
        // fetch. Only a code ending in "61" changes storage.
        AsyncHttpClient client = new AsyncHttpClient();
        String url = buildUrl();
        client.get(url, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    String codeString = (String) response.get("code");
                    if (codeString.endsWith("61")) {
                        JSONObject result = response.getJSONObject("result");
                        String timestamp = (String) result.get("time");
                        
                        // read timestamp info from shared preferences
                        SharedPreferences settings = mContext.getApplicationContext()
                                .getSharedPreferences("setting", Context.MODE_PRIVATE);
                        // read stored json as string
                        String json = settings.getString(timestampKey, "{}");
                        // get the user name
                        String userName = SessionInfo.getInstance().getUserInfo().getName();

                        // overwrite both timestamps for current user
                        JSONObject existingRecord = new JSONObject(json);
                        // The user's pair becomes [t, t], so a later checkTimestamp with the same
                        // t returns true and the reply is not announced again. Other users'
                        // entries are preserved, and "{}" is the starting point when nothing is
                        // stored.
                        SharedPreferences.Editor editor = settings.edit();
                        JSONArray tsRecordArray = new JSONArray();
                        tsRecordArray.put(0, timestamp);
                        tsRecordArray.put(1, timestamp);
                        existingRecord.put(userName, tsRecordArray);
                        editor.putString(timestampKey, existingRecord.toString());
                        editor.commit();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Values passed to StateListener: NONE after a reset, OLD for a reply whose timestamp was
     * already received, NEW for one not recorded before.
     */
    public static class ComplainMsgState {
        public static final int NONE = 3;
        public static final int OLD = 1;
        public static final int NEW = 2;
    }
}
