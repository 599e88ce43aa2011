// Stand-in for the billing library's SKU details under their shrunk name.
package c.a.a.a;

import org.json.JSONException;
import org.json.JSONObject;

public class r {

    public final JSONObject b;

    public r(String json) throws JSONException {
        b = new JSONObject(json);
    }

    /** SKU */
    public String a() {
        return b.optString("productId");
    }

    /** type: "inapp" or "subs" */
    public String b() {
        return b.optString("type");
    }
}
