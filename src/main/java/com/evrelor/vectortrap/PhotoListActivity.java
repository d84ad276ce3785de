/*
 * Shows the server's photo list in a scrolling list and lets the user edit a photo's comment or
 * delete a photo. onCreate builds the ApiClient and the views, then loadPhotos fetches JSON, turns
 * each entry into a PhotoItem and hands the list to PhotoAdapter. The adapter and its view holder
 * are inner classes, so each row's buttons call the activity's editComment and deletePhoto
 * directly. Those paths call ApiClient, then on success find the row again by photo id and patch
 * the adapter's list in place. Every ApiClient callback wraps its view updates in runOnUiThread.
 */
package com.evrelor.vectortrap;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class PhotoListActivity extends AppCompatActivity {

    /**
     * Created in onCreate and shared by the load, edit and delete requests.
     */
    private ApiClient apiClient;
    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    private TextView tvEmpty;
    private PhotoAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_list);

        apiClient = new ApiClient(this);
        
        // Must run before loadPhotos, which immediately touches progressBar and tvEmpty.
        initViews();
        loadPhotos();
    }

    private void initViews() {
        recyclerView = findViewById(R.id.recyclerView);
        progressBar = findViewById(R.id.progressBar);
        tvEmpty = findViewById(R.id.tvEmpty);
        
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new PhotoAdapter();
        recyclerView.setAdapter(adapter);
    }

    private void loadPhotos() {
        // The spinner stays up until a callback hides it, and any stale empty notice is cleared
        // while the request runs.
        progressBar.setVisibility(View.VISIBLE);
        tvEmpty.setVisibility(View.GONE);

        apiClient.getPhotos(new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                runOnUiThread(() -> {
                    progressBar.setVisibility(View.GONE);
                    
                    try {
                        JSONArray photosArray = response.getJSONArray("photos");
                        
                        List<PhotoItem> photos = new ArrayList<>();
                        for (int i = 0; i < photosArray.length(); i++) {
                            JSONObject photoObj = photosArray.getJSONObject(i);
                            
                            // Prefers photo_path, then photo_url, then an empty string; a JSON
                            // null counts as absent for each.
                            String rawPath = optText(photoObj, "photo_path", 
                                              optText(photoObj, "photo_url", ""));
                            String photoUrl = ApiClient.buildPhotoUrl(rawPath);
                            
                            // id and photo_taken_at are required, so a missing one throws and
                            // drops the whole batch into the catch below. Missing coordinates
                            // default to 0.0, which getLocationString treats as no location.
                            PhotoItem photo = new PhotoItem(
                                photoObj.getInt("id"),
                                photoUrl,
                                optText(photoObj, "comment", ""),
                                photoObj.getString("photo_taken_at"),
                                photoObj.optDouble("latitude", 0.0),
                                photoObj.optDouble("longitude", 0.0),
                                optText(photoObj, "location_address", "")
                            );
                            photos.add(photo);
                        }
                        
                        // An empty result leaves the adapter untouched and only shows the empty
                        // notice.
                        if (photos.isEmpty()) {
                            tvEmpty.setVisibility(View.VISIBLE);
                        } else {
                            adapter.setPhotos(photos);
                        }

                    } catch (Exception e) {
                        // Reached for any parse failure, including a missing photos array; the
                        // spinner is already hidden and the list keeps its previous contents.
                        Toast.makeText(PhotoListActivity.this, 
                            "Erro ao processar fotos: " + e.getMessage(), 
                            Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onError(String error) {
                runOnUiThread(() -> {
                    progressBar.setVisibility(View.GONE);
                    // A failed load also shows the empty notice, so the screen is not left blank.
                    tvEmpty.setVisibility(View.VISIBLE);
                    Toast.makeText(PhotoListActivity.this, error, Toast.LENGTH_LONG).show();
                });
            }
        });
    }

    private static String optText(JSONObject object, String name, String fallback) {
        // The isNull check comes first because optString on a JSON null yields the text "null";
        // for example {"comment": null} gives the fallback "" instead.
        return object.isNull(name) ? fallback : object.optString(name, fallback);
    }

    /**
     * Opens a dialog pre-filled with the current comment; only Salvar sends a request, while
     * Cancelar just closes it.
     */
    private void editComment(int photoId, String currentComment, int position) {
        EditText input = new EditText(this);
        input.setInputType(android.text.InputType.TYPE_CLASS_TEXT | 
                          android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        input.setText(currentComment);
        input.setLines(4);
        input.setPadding(50, 30, 50, 30);

        new AlertDialog.Builder(this)
            .setTitle("✏️ Editar Comentário")
            .setView(input)
            .setPositiveButton("Salvar", (dialog, which) -> {
                // Trimming turns "  ok \n" into "ok"; an all-blank entry is saved as "", which the
                // row shows as "Sem comentário".
                String newComment = input.getText().toString().trim();
                updateComment(photoId, newComment, position);
            })
            .setNegativeButton("Cancelar", null)
            .show();
    }

    private void updateComment(int photoId, String newComment, int position) {
        progressBar.setVisibility(View.VISIBLE);

        apiClient.updatePhotoComment(photoId, newComment, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                runOnUiThread(() -> {
                    progressBar.setVisibility(View.GONE);
                    Toast.makeText(PhotoListActivity.this, "Comentário atualizado!", 
                        Toast.LENGTH_SHORT).show();
                    
                    // The row is found again by id because the list can change while the request
                    // is in flight, for example when deleting an earlier row shifts later rows up
                    // by one.
                    adapter.updateComment(adapter.positionOf(photoId), newComment);
                });
            }

            @Override
            public void onError(String error) {
                runOnUiThread(() -> {
                    progressBar.setVisibility(View.GONE);
                    Toast.makeText(PhotoListActivity.this, error, Toast.LENGTH_SHORT).show();
                });
            }
        });
    }

    /**
     * Asks for confirmation first; the request is sent only after Sim is tapped.
     */
    private void deletePhoto(int photoId, int position) {
        new AlertDialog.Builder(this)
            .setTitle("🗑️ Confirmar exclusão")
            .setMessage("Deseja realmente excluir esta foto?")
            .setPositiveButton("Sim", (dialog, which) -> {
                progressBar.setVisibility(View.VISIBLE);

                apiClient.deletePhoto(photoId, new ApiClient.ApiCallback() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        runOnUiThread(() -> {
                            progressBar.setVisibility(View.GONE);
                            Toast.makeText(PhotoListActivity.this, "Foto excluída!", 
                                Toast.LENGTH_SHORT).show();
                            
                            // Looks the row up by id for the same reason as in updateComment,
                            // since positions may have shifted during the request.
                            adapter.removePhoto(adapter.positionOf(photoId));
                            
                            // Removing the last row leaves an empty list, so the empty notice is
                            // shown again.
                            if (adapter.getItemCount() == 0) {
                                tvEmpty.setVisibility(View.VISIBLE);
                            }
                        });
                    }

                    @Override
                    public void onError(String error) {
                        runOnUiThread(() -> {
                            progressBar.setVisibility(View.GONE);
                            Toast.makeText(PhotoListActivity.this, error, Toast.LENGTH_SHORT).show();
                        });
                    }
                });
            })
            .setNegativeButton("Não", null)
            .show();
    }

    /**
     * One row's data; comment is mutable because the adapter edits it in place after a successful
     * update.
     */
    class PhotoItem {
        int id;
        String photoUrl;
        String comment;
        String photoTakenAt;
        double latitude;
        double longitude;
        String locationAddress;

        PhotoItem(int id, String url, String comment, String date, 
                 double lat, double lon, String address) {
            this.id = id;
            this.photoUrl = url;
            this.comment = comment;
            this.photoTakenAt = date;
            this.latitude = lat;
            this.longitude = lon;
            this.locationAddress = address;
        }

        String getFormattedDate() {
            try {
                // Reads text such as 2xxx-MM-ddTHH:mm:ss and rewrites it as dd/MM/yyyy HH:mm; text
                // that will not parse is returned unchanged by the catch.
                SimpleDateFormat input = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
                SimpleDateFormat output = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault());
                Date date = input.parse(photoTakenAt);
                return output.format(date);
            } catch (Exception e) {
                return photoTakenAt;
            }
        }

        /**
         * The address wins when it is not empty; otherwise the coordinates are used, otherwise a
         * fixed notice.
         */
        String getLocationString() {
            if (!locationAddress.isEmpty()) {
                return locationAddress;
            }
            // Both values must be nonzero because 0.0 marks a missing value; lat 12.5 with lon 0.0
            // falls through to the notice, while 12.5 and -3.25 print as 12.500000, -3.250000 (the
            // separator follows the default locale).
            if (latitude != 0.0 && longitude != 0.0) {
                return String.format(Locale.getDefault(), "%.6f, %.6f", latitude, longitude);
            }
            return "Localização não disponível";
        }
    }

class PhotoAdapter extends RecyclerView.Adapter<PhotoAdapter.PhotoViewHolder> {
    
    /**
     * Starts empty, so getItemCount is 0 until setPhotos runs.
     */
    private List<PhotoItem> photos = new ArrayList<>();
    
    void setPhotos(List<PhotoItem> photos) {
        // Keeps the caller's list itself rather than a copy and redraws every row.
        this.photos = photos;
        notifyDataSetChanged();
    }
    
    void removePhoto(int position) {
        // Later rows move up one index, which is why click handlers and callbacks re-read
        // positions instead of keeping old ones.
        photos.remove(position);
        notifyItemRemoved(position);
    }
    
    /**
     * Linear scan returning the first match; an unknown id gives NO_POSITION (-1).
     */
    int positionOf(int photoId) {
        for (int i = 0; i < photos.size(); i++) {
            if (photos.get(i).id == photoId) {
                return i;
            }
        }
        return RecyclerView.NO_POSITION;
    }
    
    void updateComment(int position, String newComment) {
        // Changes the same PhotoItem object that the row's click handlers captured, so the next
        // edit dialog opens with the new text.
        photos.get(position).comment = newComment;
        notifyItemChanged(position);
    }
    
    @Override
    public PhotoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
            .inflate(R.layout.item_photo, parent, false);
        return new PhotoViewHolder(view);
    }
    
    @Override
    public void onBindViewHolder(PhotoViewHolder holder, int position) {
        PhotoItem photo = photos.get(position);
        // Holders are reused for different items, so bind resets the texts and replaces both click
        // listeners every time.
        holder.bind(photo, position);
    }
    
    @Override
    public int getItemCount() {
        return photos.size();
    }
    
    class PhotoViewHolder extends RecyclerView.ViewHolder {
        TextView tvComment, tvDate, tvLocation;
        ImageView btnEdit, btnDelete;
        
        PhotoViewHolder(View itemView) {
            super(itemView);
            tvComment = itemView.findViewById(R.id.tvComment);
            tvDate = itemView.findViewById(R.id.tvDate);
            tvLocation = itemView.findViewById(R.id.tvLocation);
            btnEdit = itemView.findViewById(R.id.btnEdit);
            btnDelete = itemView.findViewById(R.id.btnDelete);
        }
        
        void bind(PhotoItem photo, int position) {
            tvComment.setText(photo.comment.isEmpty() ? 
                "Sem comentário" : photo.comment);
            tvDate.setText("📅 " + photo.getFormattedDate());
            tvLocation.setText("📍 " + photo.getLocationString());
            
            // The bound position goes stale after removals; read the current one on click
            btnEdit.setOnClickListener(v -> {
                int currentPosition = getAdapterPosition();
                if (currentPosition == RecyclerView.NO_POSITION) {
                    return;
                }
                editComment(photo.id, photo.comment, currentPosition);
            });
            
            btnDelete.setOnClickListener(v -> {
                int currentPosition = getAdapterPosition();
                if (currentPosition == RecyclerView.NO_POSITION) {
                    return;
                }
                deletePhoto(photo.id, currentPosition);
            });
        }
    }
}
}
