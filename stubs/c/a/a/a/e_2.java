// Stand-in for the billing service, which cannot run here. It answers unpaid: nothing is bought
// through it; purchases and products exist only where a test or the start example adds them.
package c.a.a.a;

import android.app.Activity;
import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class e_2 extends b_2 {

    private static final Map<String, List<p>> PURCHASES = new LinkedHashMap<>();
    private static final Map<String, r> PRODUCTS = new LinkedHashMap<>();
    /** The last SKU whose purchase flow was launched. */
    public static String lastLaunchedSku;
    /** The response code of SKU details queries; a test may set a failure code. */
    public static int detailsResponseCode;

    private final q listener;
    private m setupListener;

    public e_2(Context context, int a, int b, q listener) {
        this.listener = listener;
    }

    public static void addPurchase(String type, p purchase) {
        if (!PURCHASES.containsKey(type)) PURCHASES.put(type, new ArrayList<>());
        PURCHASES.get(type).add(purchase);
    }

    public static void addProduct(String type, String sku, String title, String description,
            String price) throws JSONException {
        JSONObject json = new JSONObject().put("productId", sku).put("type", type)
                .put("title", title).put("description", description).put("price", price);
        PRODUCTS.put(sku, new r(json.toString()));
    }

    public static void reset() {
        PURCHASES.clear();
        PRODUCTS.clear();
        lastLaunchedSku = null;
        detailsResponseCode = 0;
    }

    /** The billing service drops the connection. */
    public void disconnect() {
        setupListener.a();
    }

    @Override
    public void a(m setupListener) {
        this.setupListener = setupListener;
        setupListener.a(0);
    }

    @Override
    public int a(String feature) {
        return "subscriptions".equals(feature) ? 0 : -2;
    }

    @Override
    public p.a_2 b(String type) {
        List<p> owned = PURCHASES.get(type);
        return new p.a_2(0, owned == null ? new ArrayList<>() : new ArrayList<>(owned));
    }

    @Override
    public void a(String type, List<String> skus, s detailsListener) {
        List<r> details = new ArrayList<>();
        for (String sku : skus) {
            r product = PRODUCTS.get(sku);
            if (product != null && product.b().equals(type)) details.add(product);
        }
        detailsListener.a(detailsResponseCode, details);
    }

    /** Answers unpaid: the user cancelled (1), and no purchase is reported. */
    @Override
    public int a(Activity activity, String sku, String type) {
        lastLaunchedSku = sku;
        listener.a(1, null);
        return 1;
    }
}
