/*
 * Robolectric tests that drive the real activities against an OkHttp MockWebServer. Each test
 * starts the server, points ApiClient at it through the system property, queues canned JSON
 * replies with reply, and taps views. It then waits with answer until every network call and the
 * main-thread work it posted has run. Recorded requests are read in the order they were sent, so
 * queued replies and requests must be consumed in step with the actions. A logged-in user is set
 * up by writing the token "t1" straight into the preferences ApiClient reads.
 */
package com.evrelor.vectortrap;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.*;

import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class VectorTrapAppTest {

    /**
     * JUnit creates a fresh test instance per test, so each test gets its own server, port and
     * reply queue.
     */
    private final MockWebServer server = new MockWebServer();

    @Before
    public void startServer() throws Exception {
        server.start();
        System.setProperty("vectortrap.api.url", "http://localhost:" + server.getPort());
    }

    @After
    public void stopServer() throws Exception {
        server.shutdown();
    }

    /**
     * Single quotes let the JSON be written inline in Java strings and are turned into double
     * quotes, so a body cannot contain a literal single quote.
     */
    private void reply(int code, String json) {
        server.enqueue(new MockResponse().setResponseCode(code).setBody(json.replace('\'', '"')));
    }

    /**
     * Blocks until the next request arrives and returns it as "METHOD path authorization", for
     * example "GET /api/restricted Bearer t1".
     */
    private String call() throws Exception {
        RecordedRequest request = server.takeRequest();
        return request.getMethod() + " " + request.getPath() + " " + request.getHeader("Authorization");
    }

    /**
     * The first idle runs work already queued on the main looper. The loop then waits for OkHttp's
     * running calls, which stay counted until their callback returns. The second idle runs the
     * runOnUiThread blocks those callbacks posted.
     */
    private static void answer() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        while (ApiClient.client.dispatcher().runningCallsCount() > 0) {
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void logIn() {
        // commit writes synchronously, so the token is visible before the activity under test
        // reads it.
        RuntimeEnvironment.getApplication().getSharedPreferences("vectortrap", Context.MODE_PRIVATE)
            .edit().putString("token", "t1").commit();
    }

    private static void click(View view) throws Exception {
        view.performClick();
        answer();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Returns the class name relative to the app package, for example ".LoginActivity", and
     * consumes one started intent per call.
     */
    private static String opened(Activity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getShortClassName();
    }

    @Test
    public void restrictedAreaShowsServerMessageAndOpensPhotoScreens() throws Exception {
        logIn();
        reply(200, "{'message':'Olá, Ana!'}");
        RestrictedActivity activity = Robolectric.setupActivity(RestrictedActivity.class);
        // Setting up the activity requests the restricted data; answer lets the reply reach
        // tvMessage.
        answer();
        View screen = activity.getWindow().getDecorView();
        assertEquals("GET /api/restricted Bearer t1", call());
        assertEquals("Olá, Ana!", text(screen, R.id.tvMessage));

        reply(200, "{'message':'De novo'}");
        click(screen.findViewById(R.id.btnLoadData));
        assertEquals("De novo", text(screen, R.id.tvMessage));
        click(screen.findViewById(R.id.btnPhotos));
        assertEquals(".PhotoActivity", opened(activity));
        click(screen.findViewById(R.id.btnGallery));
        assertEquals(".PhotoListActivity", opened(activity));
    }

    @Test
    public void restrictedAreaSendsUserWithoutValidTokenToLogin() throws Exception {
        // With no token stored, the activity must redirect to login without contacting the server.
        RestrictedActivity activity = Robolectric.setupActivity(RestrictedActivity.class);
        assertEquals(".LoginActivity", opened(activity));
        assertEquals(0, server.getRequestCount());

        logIn();
        // With a stored token and a 401 reply, the server's message is toasted and the user is
        // sent to login.
        reply(401, "{'message':'Unauthenticated.'}");
        activity = Robolectric.setupActivity(RestrictedActivity.class);
        answer();
        assertEquals("Unauthenticated.", ShadowToast.getTextOfLatestToast());
        assertEquals(".LoginActivity", opened(activity));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void loginSendsCredentialsAndKeepsToken() throws Exception {
        reply(200, "{'token':'t9','user':{'id':1,'name':'Ana','email':'ana@vt.pt'}}");
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        ((EditText) login.findViewById(R.id.etEmail)).setText("ana@vt.pt");
        ((EditText) login.findViewById(R.id.etPassword)).setText("segredo");
        click(login.findViewById(R.id.btnLogin));
        // The login call posts JSON, whose body is parsed here to check both fields.
        JSONObject sent = new JSONObject(server.takeRequest().getBody().readUtf8());
        assertEquals("ana@vt.pt", sent.getString("email"));
        assertEquals("segredo", sent.getString("password"));
        assertEquals(".RestrictedActivity", opened(login));
        assertTrue(login.isFinishing());

        reply(200, "{'message':'Olá'}");
        // A later screen must send the token t9 that login saved.
        Robolectric.setupActivity(RestrictedActivity.class);
        answer();
        assertEquals("GET /api/restricted Bearer t9", call());
    }

    @Test
    public void refusedLoginShowsServerMessage() throws Exception {
        reply(401, "{'message':'Credenciais inválidas'}");
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        // The fields are left empty; only the server's refusal matters here.
        click(login.findViewById(R.id.btnLogin));
        assertEquals("Credenciais inválidas", ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());
        // A refused login must leave no token stored.
        assertFalse(new ApiClient(login).isLoggedIn());
    }

    @Test
    public void logoutForgetsTokenEvenWhenServerFails() throws Exception {
        // The same flow runs for a successful and a failing logout, so token removal must not
        // depend on the server's answer.
        for (int code : new int[] {200, 500}) {
            logIn();
            reply(200, "{'message':'Olá'}");
            reply(code, "{'message':'Até logo'}");
            RestrictedActivity activity = Robolectric.setupActivity(RestrictedActivity.class);
            answer();
            click(activity.findViewById(R.id.btnLogout));
            // Consumes the GET /api/restricted request made while the activity was set up.
            call();
            assertEquals("POST /api/logout Bearer t1", call());
            assertFalse(new ApiClient(activity).isLoggedIn());
            assertEquals(".LoginActivity", opened(activity));
        }
    }

    @Test
    public void photoFromCameraIsSentWithComment() throws Exception {
        logIn();
        PhotoActivity activity = Robolectric.setupActivity(PhotoActivity.class);
        // Before any capture, upload must be refused without a request.
        click(activity.findViewById(R.id.btnUpload));
        assertEquals("Tire uma foto primeiro", ShadowToast.getTextOfLatestToast());
        assertEquals(0, server.getRequestCount());

        click(activity.findViewById(R.id.btnTakePhoto));
        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Bitmap picture = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        // The camera result is delivered directly, with the bitmap under the "data" key that
        // PhotoActivity reads.
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", picture));
        ((EditText) activity.findViewById(R.id.etComment)).setText("Armadilha 3");
        reply(201, "{'message':'Foto enviada','photo':{'id':1}}");
        click(activity.findViewById(R.id.btnUpload));

        RecordedRequest request = server.takeRequest();
        assertEquals("/api/photos", request.getPath());
        String body = request.getBody().readUtf8();
        assertTrue(body.contains("name=\"photo\"; filename=\"photo.jpg\"\r\nContent-Type: image/jpeg"));
        // 11 is the byte length of "Armadilha 3": nine letters, a space and a digit.
        assertTrue(body.contains("Content-Length: 11\r\n\r\nArmadilha 3"));
        // (?s) lets .* cross line breaks; the photo_taken_at part must hold a timestamp shaped
        // like 2026-03-05T14:07:00.
        assertTrue(body.matches("(?s).*\"photo_taken_at\".*\r\n\r\n\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d\r\n.*"));
        assertTrue(activity.isFinishing());
    }

    /**
     * Logs in, serves the given objects inside {"photos":[...]}, opens the list and checks it
     * fetched them. photos is a comma-separated list of JSON objects, or "" for none.
     */
    private PhotoListActivity openList(String photos) throws Exception {
        logIn();
        reply(200, "{'photos':[" + photos + "]}");
        PhotoListActivity activity = Robolectric.setupActivity(PhotoListActivity.class);
        answer();
        assertEquals("GET /api/photos Bearer t1", call());
        return activity;
    }

    private static View row(PhotoListActivity activity, int position) {
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        // measure(0, 0) passes UNSPECIFIED specs, and the explicit 1000x2000 layout makes the
        // RecyclerView bind its visible rows so getChildAt finds them.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        return list.getChildAt(position);
    }

    private static boolean emptyShown(PhotoListActivity activity) {
        return activity.findViewById(R.id.tvEmpty).getVisibility() == View.VISIBLE;
    }

    @Test
    public void photoListShowsCommentDateAndLocation() throws Exception {
        // An empty array must show the empty message; a second activity is then opened for the
        // filled list.
        assertTrue(emptyShown(openList("")));
        // The three photos cover an address, coordinates with a null address, and no location at
        // all, along with non-empty, empty and null comments.
        PhotoListActivity activity = openList(
            "{'id':3,'comment':'Perto do rio','photo_taken_at':'2026-03-05T14:07:00','location_address':'Rua A'},"
            + "{'id':2,'comment':'','photo_taken_at':'2026-03-04T09:30:00','latitude':-23.5,'longitude':-46.25,'location_address':null},"
            + "{'id':1,'comment':null,'photo_taken_at':'2026-03-03T08:00:00'}");
        assertFalse(emptyShown(activity));
        assertEquals("Perto do rio", text(row(activity, 0), R.id.tvComment));
        // The ISO value 2026-03-05T14:07:00 is expected as dd/MM/yyyy HH:mm.
        assertEquals("📅 05/03/2026 14:07", text(row(activity, 0), R.id.tvDate));
        assertEquals("📍 Rua A", text(row(activity, 0), R.id.tvLocation));
        assertEquals("Sem comentário", text(row(activity, 1), R.id.tvComment));
        // Without an address, coordinates are expected with six decimals, so -23.5 shows as
        // -23.500000.
        assertEquals("📍 -23.500000, -46.250000", text(row(activity, 1), R.id.tvLocation));
        assertEquals("Sem comentário", text(row(activity, 2), R.id.tvComment));
        assertEquals("📍 Localização não disponível", text(row(activity, 2), R.id.tvLocation));
    }

    /**
     * Clicks the button and returns the dialog it opened, the latest one Robolectric recorded.
     */
    private static AlertDialog dialogOf(View button) {
        button.performClick();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void editedCommentIsSavedAndShown() throws Exception {
        PhotoListActivity activity = openList("{'id':6,'photo_taken_at':'2026-03-04T08:00:00'},"
            + "{'id':7,'comment':'velho','photo_taken_at':'2026-03-03T08:00:00'}");
        // The edit dialog for photo 7 is opened, then photo 6 above it is deleted. The save must
        // still reach photo 7 even though its row moved from position 1 to 0.
        AlertDialog dialog = dialogOf(row(activity, 1).findViewById(R.id.btnEdit));
        reply(200, "{}");
        confirmDelete(activity, 0);
        answer();
        // Consumes the DELETE request for photo 6.
        call();
        ArrayList<View> inputs = new ArrayList<>();
        // The dialog's input is found by its prefilled text "velho".
        dialog.getWindow().getDecorView().findViewsWithText(inputs, "velho", View.FIND_VIEWS_WITH_TEXT);
        ((EditText) inputs.get(0)).setText(" novo ");
        reply(200, "{'message':'ok','photo':{'id':7}}");
        click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));

        RecordedRequest request = server.takeRequest();
        assertEquals("PUT /api/photos/7", request.getMethod() + " " + request.getPath());
        // The spaces around " novo " are expected to be trimmed before sending.
        assertEquals("novo", new JSONObject(request.getBody().readUtf8()).getString("comment"));
        assertEquals("novo", text(row(activity, 0), R.id.tvComment));
    }

    private void confirmDelete(PhotoListActivity activity, int position) {
        // Taps delete on the row, confirms the dialog, and idles the main looper so the
        // confirmation runs; the network reply is not awaited here.
        dialogOf(row(activity, position).findViewById(R.id.btnDelete)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void deletedPhotosLeaveTheListAndShowEmptyMessage() throws Exception {
        PhotoListActivity activity = openList("{'id':9,'comment':'terceira','photo_taken_at':'2026-03-05T08:00:00'},"
            + "{'id':8,'comment':'segunda','photo_taken_at':'2026-03-04T08:00:00'},"
            + "{'id':5,'comment':'primeira','photo_taken_at':'2026-03-03T08:00:00'}");
        // The reply to the first delete, for photo 8, is held back one second with the default 200
        // status, so the second delete starts while the first is pending.
        server.enqueue(new MockResponse().setBody("{}").setHeadersDelay(1, TimeUnit.SECONDS));
        confirmDelete(activity, 1);
        // call returns as soon as the DELETE reaches the server, before its delayed reply.
        assertEquals("DELETE /api/photos/8 Bearer t1", call());
        reply(200, "{'message':'Foto excluída'}");
        // Row 0 is photo 9 whether or not photo 8 has left the list yet.
        confirmDelete(activity, 0);
        answer();
        assertEquals("DELETE /api/photos/9 Bearer t1", call());
        // Once both replies have run, only photo 5 remains, so each removal must target its own
        // photo and not a position that has since shifted.
        assertEquals("primeira", text(row(activity, 0), R.id.tvComment));
        assertFalse(emptyShown(activity));
        reply(200, "{'message':'Foto excluída'}");
        confirmDelete(activity, 0);
        answer();
        assertEquals("DELETE /api/photos/5 Bearer t1", call());
        // Removing the last photo must show the empty message.
        assertTrue(emptyShown(activity));
    }
}
