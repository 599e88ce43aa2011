// Stand-in for the billing library's setup listener under its shrunk name.
package c.a.a.a;

public interface m {

    /** setup finished */
    void a(int resultCode);

    /** service disconnected */
    void a();
}
