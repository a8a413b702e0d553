package com.telvorio.api;

import android.content.Context;

import com.telvorio.api.model.evaluator.Answer;
import com.telvorio.api.model.evaluator.Position;
import com.telvorio.api.model.evaluator.posts.Rating;
import com.telvorio.api.network.HttpConnectionNetworkContext;
import com.telvorio.api.network.NetworkContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Converter;
import retrofit2.Retrofit;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.PUT;
import retrofit2.http.Path;

/**
 * Retrofit clients for the REST API, on the app's session (the network context's OkHttp client:
 * its cookies or bearer token, plus the CSRF header for cookie sessions). Paths are those of
 * com.telvorio.api.utils.Endpoints. Bodies are the JSON the models parse and write.
 */
public class TelvoRio {
    static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    /** What the live interview's panels read and rate. */
    public interface Live {
        @GET("api/v1/positions/{positionId}/")
        Call<Position> getPosition(@Path("positionId") String positionId);

        /** The answers of one session of a live interview, with this user's ratings. */
        @GET("api/v1/positions/{positionId}/interviews/{interviewId}/sessions/{sessionId}/answers/")
        Call<List<Answer>> getRating(@Path("positionId") String positionId, @Path("interviewId") String interviewId,
                                     @Path("sessionId") String sessionId);

        @Headers("X-Suppress-Complete-Evaluation: true")
        @PUT("api/v1/positions/{positionId}/interviews/{interviewId}/answers/{answerId}/rating/")
        Call<ResponseBody> setRating(@Path("positionId") String positionId, @Path("interviewId") String interviewId,
                                     @Path("answerId") String answerId, @Body Rating rating);
    }

    public static <T> T create(Class<T> service, Context context, String host) {
        OkHttpClient.Builder client;
        NetworkContext networkContext = NetworkContext.getInstance();
        if (networkContext instanceof HttpConnectionNetworkContext) {
            final HttpConnectionNetworkContext http = (HttpConnectionNetworkContext) networkContext;
            client = http.getClient().newBuilder().addInterceptor(new Interceptor() {
                @Override
                public okhttp3.Response intercept(Chain chain) throws IOException {
                    okhttp3.Request request = chain.request();
                    if (!http.hasAuthToken() && http.getCsrfToken() != null && !"GET".equals(request.method())) {
                        request = request.newBuilder().header("X-CSRFToken", http.getCsrfToken()).build();
                    }
                    return chain.proceed(request);
                }
            });
        } else {
            client = new OkHttpClient.Builder();
        }
        return new Retrofit.Builder()
                .baseUrl(host.endsWith("/") ? host : host + "/")
                .client(client.build())
                .addConverterFactory(new JsonConverterFactory())
                .build()
                .create(service);
    }

    /** Position and Answer (lists) from JSON; Rating to {"rating": n}. */
    static class JsonConverterFactory extends Converter.Factory {
        @Override
        public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
            if (type == Position.class) {
                return new Converter<ResponseBody, Position>() {
                    @Override
                    public Position convert(ResponseBody body) throws IOException {
                        try {
                            return new Position(new JSONObject(body.string()));
                        } catch (JSONException e) {
                            throw new IOException(e);
                        }
                    }
                };
            }
            if (type instanceof ParameterizedType && ((ParameterizedType) type).getRawType() == List.class
                    && ((ParameterizedType) type).getActualTypeArguments()[0] == Answer.class) {
                return new Converter<ResponseBody, List<Answer>>() {
                    @Override
                    public List<Answer> convert(ResponseBody body) throws IOException {
                        try {
                            JSONArray array = new JSONArray(body.string());
                            List<Answer> answers = new ArrayList<Answer>();
                            for (int i = 0; i < array.length(); i++) {
                                answers.add(new Answer(null, array.getJSONObject(i)));
                            }
                            return answers;
                        } catch (JSONException e) {
                            throw new IOException(e);
                        }
                    }
                };
            }
            return null;
        }

        @Override
        public Converter<?, RequestBody> requestBodyConverter(Type type, Annotation[] parameterAnnotations,
                                                              Annotation[] methodAnnotations, Retrofit retrofit) {
            if (type == Rating.class) {
                return new Converter<Rating, RequestBody>() {
                    @Override
                    public RequestBody convert(Rating rating) throws IOException {
                        try {
                            return RequestBody.create(JSON, new JSONObject().put("rating", rating.rating).toString());
                        } catch (JSONException e) {
                            throw new IOException(e);
                        }
                    }
                };
            }
            return null;
        }
    }
}
