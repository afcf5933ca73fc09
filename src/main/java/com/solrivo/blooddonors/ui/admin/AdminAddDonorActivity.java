/*
 * Reuses the sign-up screen with its own layout and adds a photo picker. It overrides submit so
 * that the form's fields go to addDonorByAdmin together with the picked bitmap.
 */
package com.solrivo.blooddonors.ui.admin;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.android.volley.Response;
import com.solrivo.blooddonors.R;
import com.solrivo.blooddonors.data.network.ApiService;
import com.solrivo.blooddonors.ui.auth.RegisterActivity;

import java.util.Map;

import org.json.JSONObject;

/**
 * The admin's "add donor" form: the sign-up form with an optional photo, sent to admin/add-donor,
 * where the donor is created already approved.
 */
public class AdminAddDonorActivity extends RegisterActivity {

    private ImageView ivPickedImage;
    private View llImagePlaceholder;
    /**
     * Null until a photo loads; submit passes it as is, so a form sent without a pick carries a
     * null bitmap.
     */
    private Bitmap selectedBitmap;

    /**
     * Registered as a field initialiser because the Activity Result API requires registration
     * before the activity reaches STARTED.
     */
    private final ActivityResultLauncher<Intent> pickImageLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                // A cancelled pick or an empty result leaves any earlier photo in place.
                if (result.getResultCode() != Activity.RESULT_OK || result.getData() == null) return;
                Uri imageUri = result.getData().getData();
                if (imageUri == null) return;
                try {
                    // If decoding throws, selectedBitmap keeps its earlier value and only the
                    // error toast appears.
                    selectedBitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), imageUri);
                    ivPickedImage.setImageBitmap(selectedBitmap);
                    llImagePlaceholder.setVisibility(View.GONE);
                    Toast.makeText(this, R.string.register_image_selected, Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    Toast.makeText(this, R.string.register_image_error, Toast.LENGTH_SHORT).show();
                }
            });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The lookups below rely on the layout being in place once super.onCreate returns.
        super.onCreate(savedInstanceState);
        ivPickedImage = findViewById(R.id.ivPickedImage);
        llImagePlaceholder = findViewById(R.id.llImagePlaceholder);
        findViewById(R.id.cardImagePicker).setOnClickListener(v -> pickImageLauncher.launch(
                new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)));
    }

    @Override
    protected int getLayoutId() {
        // Supplies this screen's layout in place of the sign-up layout; it must hold
        // ivPickedImage, llImagePlaceholder and cardImagePicker, which onCreate looks up.
        return R.layout.activity_admin_add_donor;
    }

    @Override
    protected void submit(Map<String, String> params, Response.Listener<JSONObject> listener,
                          Response.ErrorListener errorListener) {
        ApiService.getInstance(this).addDonorByAdmin(params, selectedBitmap, listener, errorListener);
    }
}
