// Stand-in for Retrofit's Gson converter factory under its shrunk name: hands on to
// retrofit2.converter.gson.GsonConverterFactory.
package k.a0.a;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import k.j_2;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.Converter;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public final class a_2 extends j_2.a_2 {

    private final GsonConverterFactory gson = GsonConverterFactory.create();

    public static a_2 b() {
        return new a_2();
    }

    @Override
    public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations,
            Retrofit retrofit) {
        return gson.responseBodyConverter(type, annotations, retrofit);
    }

    @Override
    public Converter<?, RequestBody> requestBodyConverter(Type type, Annotation[] parameterAnnotations,
            Annotation[] methodAnnotations, Retrofit retrofit) {
        return gson.requestBodyConverter(type, parameterAnnotations, methodAnnotations, retrofit);
    }
}
