/*
 * Home screen for a signed-in user: onCreate checks ApiClient.isLoggedIn and sends the user to
 * LoginActivity when it is false, otherwise it wires up the buttons and fetches a message from
 * getRestrictedData into tvMessage. The buttons reload that message, log out, or open
 * PhotoActivity or PhotoListActivity. Each request calls setLoading(true) first and
 * setLoading(false) in its callback, and results are applied inside runOnUiThread.
 */
package com.evrelor.vectortrap;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONObject;

public class RestrictedActivity extends AppCompatActivity {
    
    private ApiClient apiClient;
    private TextView tvMessage;
    private Button btnLogout, btnLoadData, btnPhotos;
    private ProgressBar progressBar;
    private Button btnGallery;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_restricted);
        
        apiClient = new ApiClient(this);
        
        // Verificar se o usuário está autenticado
        if (!apiClient.isLoggedIn()) {
            navigateToLogin();
            // Returning here skips view lookup and listener setup, so nothing below runs for a
            // signed-out user.
            return;
        }
        
        initViews();
        setupListeners();
        // Loads once when the screen opens; btnLoadData repeats the same call.
        loadRestrictedData();
    }
    
    private void initViews() {
        tvMessage = findViewById(R.id.tvMessage);
        btnLogout = findViewById(R.id.btnLogout);
        btnLoadData = findViewById(R.id.btnLoadData);
        btnPhotos = findViewById(R.id.btnPhotos);
        btnGallery = findViewById(R.id.btnGallery);
        progressBar = findViewById(R.id.progressBar);
    }
    
    private void setupListeners() {
        btnLogout.setOnClickListener(v -> performLogout());
        btnLoadData.setOnClickListener(v -> loadRestrictedData());
        
        // Botão Fotos
        btnPhotos.setOnClickListener(v -> {
            Intent intent = new Intent(this, PhotoActivity.class);
            startActivity(intent);
        });
        btnGallery.setOnClickListener(v -> {
            Intent intent = new Intent(this, PhotoListActivity.class);
            startActivity(intent);
        });
    }
    
    private void loadRestrictedData() {
        setLoading(true);
        
        apiClient.getRestrictedData(new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                runOnUiThread(() -> {
                    setLoading(false);
                    try {
                        // A response without a message key throws and shows the fallback text
                        // instead.
                        String message = response.getString("message");
                        tvMessage.setText(message);
                    } catch (Exception e) {
                        tvMessage.setText("Erro ao processar resposta");
                    }
                });
            }
            
            @Override
            public void onError(String error) {
                runOnUiThread(() -> {
                    setLoading(false);
                    Toast.makeText(RestrictedActivity.this, error, Toast.LENGTH_LONG).show();
                    
                    // Se o erro for de autenticação, redirecionar para login
                    if (error.contains("Token") || error.contains("Unauthenticated")) {
                        navigateToLogin();
                    }
                });
            }
        });
    }
    
    private void performLogout() {
        setLoading(true);
        
        apiClient.logout(new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                runOnUiThread(() -> {
                    setLoading(false);
                    Toast.makeText(RestrictedActivity.this, "Logout realizado!", Toast.LENGTH_SHORT).show();
                    navigateToLogin();
                });
            }
            
            @Override
            public void onError(String error) {
                runOnUiThread(() -> {
                    setLoading(false);
                    Toast.makeText(RestrictedActivity.this, "Erro ao fazer logout", Toast.LENGTH_SHORT).show();
                    // Redirecionar mesmo se houver erro
                    navigateToLogin();
                });
            }
        });
    }
    
    /**
     * Disables all four buttons so another request or screen cannot be started while one request
     * is running.
     */
    private void setLoading(boolean loading) {
        progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
        btnLogout.setEnabled(!loading);
        btnLoadData.setEnabled(!loading);
        btnPhotos.setEnabled(!loading);
        btnGallery.setEnabled(!loading);
    }
    
    private void navigateToLogin() {
        Intent intent = new Intent(this, LoginActivity.class);
        // NEW_TASK with CLEAR_TASK empties the back stack, so Back from the login screen cannot
        // return here; finish also closes this activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }
}
