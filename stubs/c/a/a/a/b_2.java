// Stand-in for the billing library's client under its shrunk name.
package c.a.a.a;

import android.app.Activity;

import java.util.List;

public abstract class b_2 {

    /** start connection */
    public abstract void a(m listener);

    /** is feature supported: 0 when it is */
    public abstract int a(String feature);

    /** query purchases of a type */
    public abstract p.a_2 b(String type);

    /** query SKU details */
    public abstract void a(String type, List<String> skus, s listener);

    /** launch billing flow */
    public abstract int a(Activity activity, String sku, String type);
}
