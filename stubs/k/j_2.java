// Stand-in for Retrofit's Converter under its shrunk name.
package k;

import retrofit2.Converter;

public interface j_2 {

    /** A converter factory that Retrofit takes as it is. */
    abstract class a_2 extends Converter.Factory {
    }
}
