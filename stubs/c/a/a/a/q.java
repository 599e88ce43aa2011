// Stand-in for the billing library's purchases listener under its shrunk name.
package c.a.a.a;

import java.util.List;

public interface q {

    void a(int responseCode, List<p> purchases);
}
