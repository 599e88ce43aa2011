// Stand-in for the billing library's SKU details listener under its shrunk name.
package c.a.a.a;

import java.util.List;

public interface s {

    void a(int responseCode, List<r> skuDetails);
}
