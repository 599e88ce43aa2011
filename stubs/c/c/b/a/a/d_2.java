// Stand-in for the ads SDK's ad request under its shrunk name.
package c.c.b.a.a;

public final class d_2 {

    d_2() {
    }

    public static final class a_2 {
        public d_2 a() {
            return new d_2();
        }
    }
}
