/*
 * Capture-and-upload screen. The camera app returns a bitmap, which is shown and stamped with the
 * local time it arrived. Tapping upload compresses it to JPEG and posts it with the trimmed
 * comment through ApiClient.uploadPhoto. Upload is refused with a toast until a photo exists, and
 * a successful upload closes the screen.
 */
package com.evrelor.vectortrap;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public class PhotoActivity extends AppCompatActivity {

    /**
     * Lets onActivityResult match a result to the capture started here.
     */
    private static final int REQUEST_CAMERA = 1;

    private ApiClient apiClient;
    private Button btnTakePhoto, btnUpload;
    private ImageView ivPhoto;
    private EditText etComment;
    private ProgressBar progressBar;
    private Bitmap photo;
    private String photoTakenAt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo);

        apiClient = new ApiClient(this);

        initViews();
        // No output location is passed, so the camera app returns only a small bitmap in the
        // "data" extra of its result.
        btnTakePhoto.setOnClickListener(v ->
            startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_CAMERA));
        btnUpload.setOnClickListener(v -> uploadPhoto());
    }

    private void initViews() {
        btnTakePhoto = findViewById(R.id.btnTakePhoto);
        ivPhoto = findViewById(R.id.ivPhoto);
        etComment = findViewById(R.id.etComment);
        btnUpload = findViewById(R.id.btnUpload);
        progressBar = findViewById(R.id.progressBar);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled capture, or a result for another request code, leaves any earlier photo and
        // timestamp as they were.
        if (requestCode == REQUEST_CAMERA && resultCode == RESULT_OK && data != null) {
            photo = data.getParcelableExtra("data");
            // Device local time at the moment the result arrives, with no zone, for example
            // "2026-03-05T14:07:00". Locale.US keeps the digits ASCII whatever the device locale.
            photoTakenAt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(new Date());
            ivPhoto.setImageBitmap(photo);
        }
    }

    private void uploadPhoto() {
        // photo and photoTakenAt are set together, so a non-null photo also means a timestamp
        // exists.
        if (photo == null) {
            Toast.makeText(this, "Tire uma foto primeiro", Toast.LENGTH_SHORT).show();
            return;
        }
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // Quality 90 out of 100. The image is compressed into memory because uploadPhoto takes a
        // byte array.
        photo.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        setLoading(true);

        apiClient.uploadPhoto(jpeg.toByteArray(), etComment.getText().toString().trim(), photoTakenAt,
                new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                runOnUiThread(() -> {
                    setLoading(false);
                    Toast.makeText(PhotoActivity.this, "Foto enviada!", Toast.LENGTH_SHORT).show();
                    // Closing the screen returns the user to whichever screen opened it.
                    finish();
                });
            }

            @Override
            public void onError(String error) {
                runOnUiThread(() -> {
                    setLoading(false);
                    Toast.makeText(PhotoActivity.this, error, Toast.LENGTH_LONG).show();
                });
            }
        });
    }

    /**
     * Both buttons are disabled during upload, so a new capture cannot replace the photo mid-send
     * and a second tap cannot upload twice.
     */
    private void setLoading(boolean loading) {
        progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
        btnTakePhoto.setEnabled(!loading);
        btnUpload.setEnabled(!loading);
    }
}
