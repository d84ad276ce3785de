/*
 * Wraps the app's REST calls in one class. Each public method builds an OkHttp request and passes
 * it to send, which runs it asynchronously on the shared static client and turns the JSON reply
 * into an ApiCallback success or error. The bearer token lives in the "vectortrap"
 * SharedPreferences: login stores it, logout removes it, and request copies it into the
 * Authorization header when each request is built. Callbacks run on OkHttp's worker threads, not
 * the main thread, so callers that touch views must switch threads themselves.
 */
package com.evrelor.vectortrap;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class ApiClient {

    /**
     * For each request send calls exactly one of these. The error text is either the server's
     * "message" field or a fallback message built in send.
     */
    public interface ApiCallback {
        void onSuccess(JSONObject response);
        void onError(String error);
    }

    /**
     * Shared by every ApiClient instance. It is package-visible so the tests can poll its
     * dispatcher until in-flight calls finish.
     */
    static final OkHttpClient client = new OkHttpClient();
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    private final SharedPreferences prefs;

    public ApiClient(Context context) {
        prefs = context.getSharedPreferences("vectortrap", Context.MODE_PRIVATE);
    }

    /**
     * Read on every call, so a change to the system property applies to the next request; the
     * tests set it to the mock server's address.
     */
    private static String baseUrl() {
        return System.getProperty("vectortrap.api.url", "http://localhost:8000");
    }

    public static String buildPhotoUrl(String rawPath) {
        // Full URLs pass through unchanged; a relative path such as "photos/a.jpg" becomes
        // baseUrl() + "/storage/photos/a.jpg".
        return rawPath.startsWith("http") ? rawPath : baseUrl() + "/storage/" + rawPath;
    }

    public boolean isLoggedIn() {
        return prefs.getString("token", null) != null;
    }

    public void login(String email, String password, ApiCallback callback) {
        JSONObject body = new JSONObject(Map.of("email", email, "password", password));
        send(new Request.Builder().url(baseUrl() + "/api/login")
                .post(RequestBody.create(body.toString(), JSON)), new ApiCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                // The token is written before the caller's callback runs, so any request the
                // caller starts from onSuccess already carries it.
                prefs.edit().putString("token", response.optString("token")).apply();
                callback.onSuccess(response);
            }

            @Override
            public void onError(String error) {
                callback.onError(error);
            }
        });
    }

    public void logout(ApiCallback callback) {
        // request() fills the Authorization header here, before the next line removes the token,
        // so the logout call still sends it. The local token is cleared whatever the server
        // answers.
        send(request("/api/logout").post(RequestBody.create("", JSON)), callback);
        prefs.edit().remove("token").apply();
    }

    public void getRestrictedData(ApiCallback callback) {
        send(request("/api/restricted"), callback);
    }

    public void getPhotos(ApiCallback callback) {
        send(request("/api/photos"), callback);
    }

    public void uploadPhoto(byte[] jpeg, String comment, String photoTakenAt, ApiCallback callback) {
        RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("photo", "photo.jpg", RequestBody.create(jpeg, MediaType.get("image/jpeg")))
                .addFormDataPart("comment", comment)
                .addFormDataPart("photo_taken_at", photoTakenAt)
                .build();
        send(request("/api/photos").post(body), callback);
    }

    public void updatePhotoComment(int photoId, String comment, ApiCallback callback) {
        JSONObject body = new JSONObject(Map.of("comment", comment));
        send(request("/api/photos/" + photoId).put(RequestBody.create(body.toString(), JSON)), callback);
    }

    public void deletePhoto(int photoId, ApiCallback callback) {
        send(request("/api/photos/" + photoId).delete(), callback);
    }

    private Request.Builder request(String path) {
        return new Request.Builder().url(baseUrl() + path)
                .header("Authorization", "Bearer " + prefs.getString("token", ""));
    }

    private void send(Request.Builder request, ApiCallback callback) {
        client.newCall(request.header("Accept", "application/json").build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onError("Sem conexão com o servidor: " + e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) {
                // try-with-resources closes the response and releases its connection on every
                // path, including the catch.
                try (response) {
                    String text = response.body().string();
                    // An empty body is treated as an empty object, so a bodiless success still
                    // reaches onSuccess.
                    JSONObject json = new JSONObject(text.isEmpty() ? "{}" : text);
                    if (response.isSuccessful()) {
                        callback.onSuccess(json);
                    } else {
                        // For a non-2xx status the server's "message" field is used when present,
                        // otherwise for example "Erro 500".
                        callback.onError(json.optString("message", "Erro " + response.code()));
                    }
                } catch (Exception e) {
                    // Reached when the body is not valid JSON, such as an HTML error page, so the
                    // caller still gets onError with the status code.
                    callback.onError("Resposta inválida do servidor (" + response.code() + ")");
                }
            }
        });
    }
}
