// Stand-in for the billing library's purchase under its shrunk name.
package c.a.a.a;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

public class p {

    /** the purchase JSON */
    public final String a;
    /** its signature */
    public final String b;
    private final JSONObject json;

    public p(String purchaseJson, String signature) throws JSONException {
        a = purchaseJson;
        b = signature;
        json = new JSONObject(purchaseJson);
    }

    /** SKU */
    public String a() {
        return json.optString("productId");
    }

    /** A purchases query result: list and response code. */
    public static class a_2 {
        public final List<p> a;
        public final int b;

        public a_2(int responseCode, List<p> purchases) {
            a = purchases;
            b = responseCode;
        }
    }
}
