/*
 * Login screen. A tap on the button sends the trimmed email and the password through
 * ApiClient.login and shows a spinner while waiting. On success it opens RestrictedActivity and
 * closes itself; otherwise it shows the error in a toast.
 */
package com.evrelor.vectortrap;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {

    private ApiClient apiClient;
    private EditText etEmail, etPassword;
    private Button btnLogin;
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        apiClient = new ApiClient(this);

        initViews();
        btnLogin.setOnClickListener(v -> performLogin());
    }

    private void initViews() {
        etEmail = findViewById(R.id.etEmail);
        etPassword = findViewById(R.id.etPassword);
        btnLogin = findViewById(R.id.btnLogin);
        progressBar = findViewById(R.id.progressBar);
    }

    private void performLogin() {
        setLoading(true);

        // Only the email is trimmed; the password is sent exactly as typed.
        apiClient.login(etEmail.getText().toString().trim(), etPassword.getText().toString(),
                new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                // ApiClient callbacks arrive on a background thread, so all view changes are
                // posted to the main thread.
                runOnUiThread(() -> {
                    setLoading(false);
                    startActivity(new Intent(LoginActivity.this, RestrictedActivity.class));
                    // Finishing removes the login screen from the back stack, so Back from the
                    // restricted area does not return here.
                    finish();
                });
            }

            @Override
            public void onError(String error) {
                runOnUiThread(() -> {
                    setLoading(false);
                    Toast.makeText(LoginActivity.this, error, Toast.LENGTH_LONG).show();
                });
            }
        });
    }

    /**
     * Disabling the button while a request is pending keeps a second tap from sending a duplicate
     * login.
     */
    private void setLoading(boolean loading) {
        progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
        btnLogin.setEnabled(!loading);
    }
}
