// Stand-in for Retrofit's Callback under its shrunk name.
package k;

public interface d_2<T> {

    void a(b_2<T> call, w<T> response);

    void a(b_2<T> call, Throwable t);
}
