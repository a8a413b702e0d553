package com.telvorio.api;

/*
 * REST calls made through Retrofit, relative to the host given to create() (a base URL such as
 * "https://portal.example"). JSON bodies both ways; the session is the one of the shared
 * network context (Bearer token or cookies), as for every other request.
 *
 *   GET  /api/v1/live/positions/{positionId}/
 *        -> the position object (as for Endpoints.positionUrl)
 *   GET  /api/v1/live/positions/{positionId}/interviews/{interviewId}/sessions/{sessionId}/answers/
 *        -> JSON array of the answer objects of that live session, in question order
 *   PUT  /api/v1/live/positions/{positionId}/interviews/{interviewId}/answers/{answerId}/rating/
 *        body {"rating": n} -> any 2xx body (ignored)
 */

import android.content.Context;

import com.google.gson.Gson;
import com.telvorio.api.model.JSONifiable;
import com.telvorio.api.model.evaluator.Answer;
import com.telvorio.api.model.evaluator.Position;
import com.telvorio.api.model.evaluator.posts.Rating;
import com.telvorio.api.network.HttpConnectionNetworkContext;
import com.telvorio.api.network.NetworkContext;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Converter;
import retrofit2.Retrofit;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.PUT;
import retrofit2.http.Path;

public class TelvoRio {
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    public interface Live {
        @GET("api/v1/live/positions/{positionId}/")
        Call<Position> getPosition(@Path("positionId") String positionId);

        @GET("api/v1/live/positions/{positionId}/interviews/{interviewId}/sessions/{sessionId}/answers/")
        Call<List<Answer>> getRating(@Path("positionId") String positionId, @Path("interviewId") String interviewId,
                                     @Path("sessionId") String sessionId);

        @PUT("api/v1/live/positions/{positionId}/interviews/{interviewId}/answers/{answerId}/rating/")
        Call<ResponseBody> setRating(@Path("positionId") String positionId, @Path("interviewId") String interviewId,
                                     @Path("answerId") String answerId, @Body Rating rating);
    }

    /**
     * A service of the given interface talking to host with the session of the shared network
     * context. Callbacks of enqueued calls run on the main thread.
     */
    public static <T> T create(Class<T> service, Context context, String host) {
        NetworkContext networkContext = NetworkContext.getInstance();
        OkHttpClient client = networkContext instanceof HttpConnectionNetworkContext
                ? ((HttpConnectionNetworkContext) networkContext).getClient() : new OkHttpClient();
        return new Retrofit.Builder()
                .baseUrl(host.endsWith("/") ? host : host + "/")
                .client(client)
                .addConverterFactory(new ModelConverterFactory())
                .build()
                .create(service);
    }

    /**
     * Builds models (and lists of them) from JSON through their JSONObject constructors, with no
     * parent; request bodies are written with Gson.
     */
    static class ModelConverterFactory extends Converter.Factory {
        @Override
        public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
            if (type instanceof Class && JSONifiable.class.isAssignableFrom((Class<?>) type)) {
                final Class<?> clazz = (Class<?>) type;
                return new Converter<ResponseBody, Object>() {
                    @Override
                    public Object convert(ResponseBody value) throws IOException {
                        try {
                            return newModel(clazz, new JSONObject(value.string()));
                        } catch (Exception e) {
                            throw new IOException("Cannot read " + clazz.getSimpleName(), e);
                        }
                    }
                };
            }
            if (type instanceof ParameterizedType && ((ParameterizedType) type).getRawType() == List.class) {
                Type element = ((ParameterizedType) type).getActualTypeArguments()[0];
                if (element instanceof Class && JSONifiable.class.isAssignableFrom((Class<?>) element)) {
                    final Class<?> clazz = (Class<?>) element;
                    return new Converter<ResponseBody, Object>() {
                        @Override
                        public Object convert(ResponseBody value) throws IOException {
                            try {
                                JSONArray array = new JSONArray(value.string());
                                List<Object> list = new ArrayList<>();
                                for (int i = 0; i < array.length(); i++) {
                                    list.add(newModel(clazz, array.getJSONObject(i)));
                                }
                                return list;
                            } catch (Exception e) {
                                throw new IOException("Cannot read a list of " + clazz.getSimpleName(), e);
                            }
                        }
                    };
                }
            }
            return null;
        }

        @Override
        public Converter<?, RequestBody> requestBodyConverter(Type type, Annotation[] parameterAnnotations,
                                                              Annotation[] methodAnnotations, Retrofit retrofit) {
            return new Converter<Object, RequestBody>() {
                @Override
                public RequestBody convert(Object value) throws IOException {
                    return RequestBody.create(JSON, new Gson().toJson(value));
                }
            };
        }

        private static Object newModel(Class<?> clazz, JSONObject obj) throws Exception {
            for (Constructor<?> ctor : clazz.getConstructors()) {
                Class<?>[] params = ctor.getParameterTypes();
                if (params.length == 1 && params[0] == JSONObject.class) {
                    return ctor.newInstance(obj);
                }
                if (params.length == 2 && params[1] == JSONObject.class && !params[0].isPrimitive()) {
                    return ctor.newInstance(null, obj);
                }
            }
            throw new IllegalArgumentException(clazz.getName() + " has no JSONObject constructor");
        }
    }
}
