package am4.almeidajr.util;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Receives the replies of VolleyConnection. The tag given with the request comes back unchanged
 * as the second argument, so one listener can tell its requests apart.
 */
public interface OnTaskCompleted {

    void processFinish(JSONObject output, String tag);

    void processFinish(JSONArray output, String tag);
}
