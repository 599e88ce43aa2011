// Stand-in for Retrofit's internal null check under its shrunk name.
package k;

public final class z {

    public static <T> T a(T object, String message) {
        if (object == null) throw new NullPointerException(message);
        return object;
    }
}
