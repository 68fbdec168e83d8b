/*
 * Lets the user replace the apartment's picture. onCreate builds database and storage references
 * from the apartment id in shared preferences, then setupView reads the apartment record and
 * downloads its current picture into the circle image. Save opens a dialog offering camera or
 * gallery; the camera path asks for storage and then camera permission, with
 * onRequestPermissionsResult carrying the chain forward. onActivityResult turns the chosen image
 * into a content URI, uploads it to the apartment picture path, stores the resulting URI in shared
 * preferences and in the apartment record, and closes the screen. A full-window progress overlay
 * guarded by isProgressShowing covers each network step.
 */
package com.renreza.roomies.activities.userProfile.settings;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.renreza.roomies.R;
import com.renreza.roomies.models.Apartment;
import com.renreza.roomies.util.Constants;
import com.renreza.roomies.util.SharedPreferenceUtilities;
import com.renreza.roomies.util.Utilities;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Objects;

public class ChangeApartmentImageActivity extends AppCompatActivity {
    Context context;
    Toolbar toolbar;
    Menu toolbarMenu;
    CircleImageView changeApartmentImageCircleImageView;
    Button changeApartmentImageCancelButton, changeApartmentImageSaveButton;

    FirebaseDatabase firebaseDatabase;
    DatabaseReference databaseReferenceApartment;
    Apartment currentApartment;

    /**
     * True while progressView is attached, so a second overlay is never stacked on the first.
     */
    protected boolean isProgressShowing = false;
    ViewGroup progressView;
    private StorageReference mStorageRef;
    /**
     * Upload target used by onActivityResult: apartmentPhotos/<apartmentId>/apartmentPicture.jpg.
     */
    StorageReference apartmentPhotoReference;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_apartment_image);

        context = ChangeApartmentImageActivity.this;
        Utilities.changeStatusBarColor(getWindow(), context, "Purple");
        currentApartment = new Apartment();

        firebaseDatabase = FirebaseDatabase.getInstance();
        // The path is apartments/<apartmentId>; onActivityResult writes the picture URI under this
        // node.
        databaseReferenceApartment = firebaseDatabase.getReference("apartments").child(SharedPreferenceUtilities.getApartmentId(context));

        mStorageRef = FirebaseStorage.getInstance().getReference();
        // Built from the stored apartment id, while the download in setupView uses the id read
        // from the apartment record; both name the same object when the two ids match.
        apartmentPhotoReference = mStorageRef.child("apartmentPhotos/" + SharedPreferenceUtilities.getApartmentId(context) + "/apartmentPicture.jpg");

        setupView();
    }

    public void setupView(){
        toolbar = findViewById(R.id.changeApartmentImageToolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_baseline_arrow_back_24);
        toolbar.setNavigationOnClickListener(v -> onBackPressed());
        setToolbarTitle("Change Apartment Image");
        toolbarMenu = toolbar.getMenu();
        // Clearing the toolbar menu leaves this screen without menu items.
        toolbarMenu.clear();

        changeApartmentImageCircleImageView = findViewById(R.id.changeApartmentImageCircleImageView);
        changeApartmentImageCancelButton = findViewById(R.id.changeApartmentImageCancelButton);
        // Cancel closes without saving; the finish override adds the slide-back transition.
        changeApartmentImageCancelButton.setOnClickListener(view-> finish());
        changeApartmentImageSaveButton = findViewById(R.id.changeApartmentImageSaveButton);
        changeApartmentImageSaveButton.setOnClickListener(view-> {
            // Save only starts the image choice; the upload happens later in onActivityResult.
            setNewApartmentPhotoDialog();
        });

        // The overlay stays until the picture download succeeds or fails, or the record read is
        // cancelled.
        showProgressDialog();
        databaseReferenceApartment.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // The record is read once and supplies the apartmentId for the download path.
                currentApartment = snapshot.getValue(Apartment.class);

                File localFile = null;
                try {
                    localFile = File.createTempFile("apartmentPhoto", "jpg");
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // The path is kept so the success callback can decode the downloaded file.
                String localFileName = localFile.getPath();
                StorageReference storageReference = FirebaseStorage.getInstance().getReference();
                // If no picture exists yet, the failure listener only hides the overlay and the
                // circle image keeps its layout default.
                storageReference.child("apartmentPhotos/" + currentApartment.apartmentId + "/apartmentPicture.jpg").getFile(localFile).addOnSuccessListener(taskSnapshot -> {
                    File file = new File(localFileName);
                    if (file.exists()) {
                        Bitmap myBitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                        changeApartmentImageCircleImageView.setImageBitmap(myBitmap);
                    }
                    hideProgressDialog();
                }).addOnFailureListener(e -> {
                    hideProgressDialog();
                });
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                hideProgressDialog();
            }
        });
    }

    /**
     * Request codes shared with the callbacks below: 1 is gallery pick, CAMERA_REQUEST camera capture,
     * MY_CAMERA_PERMISSION_CODE camera permission and 1001 storage permission.
     */
    public void setNewApartmentPhotoDialog(){
        final AlertDialog.Builder alert = new AlertDialog.Builder(context, R.style.DatePickerDialog);
        alert.setMessage("Do you want to take a new photo, or choose from gallery?");
        alert.setTitle("Choose photo");

        // Camera is the positive button. The chain is storage permission, then camera permission,
        // then capture, and each missing permission hands off to onRequestPermissionsResult.
        alert.setPositiveButton("Camera", (dialog, which) -> {
            // go to camera
            if(checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
                // shouldShowRequestPermissionRationale is false on a first request and after a
                // permanent denial, so the request goes out directly; it is true after an earlier
                // plain denial.
                if (!shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1001);
                } else {
                    // Denied once before: say why it is needed, then ask again.
                    Toast.makeText(this, "Storage permission is needed to save the camera photo", Toast.LENGTH_LONG).show();
                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1001);
                }
            } else {
                // Storage is already granted here, so only the camera permission can still block
                // the capture.
                if(checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED){
                    requestPermissions(new String[]{Manifest.permission.CAMERA}, Constants.MY_CAMERA_PERMISSION_CODE);
                } else {
                    Intent intent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
                    // The capture result comes back to onActivityResult under CAMERA_REQUEST.
                    startActivityForResult(intent, Constants.CAMERA_REQUEST);
                }
            }
        });

        alert.setNegativeButton("Gallery", (dialog, which) -> {
            // go to gallery
            Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            // Request code 1 matches the gallery case in onActivityResult.
            startActivityForResult(photoPickerIntent, 1);
        });
        alert.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // grantResults[0] is the camera permission, the only one requested under this code.
        if (requestCode == Constants.MY_CAMERA_PERMISSION_CODE) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Intent intent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
                startActivityForResult(intent, Constants.CAMERA_REQUEST); // chose image from camera flow
            } else {
                Toast.makeText(this, "camera permission denied", Toast.LENGTH_LONG).show();
            }
        } else if (requestCode == 1001) {
            if(checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED){
                requestPermissions(new String[]{Manifest.permission.CAMERA}, Constants.MY_CAMERA_PERMISSION_CODE);
            } else {
                Intent intent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
                startActivityForResult(intent, Constants.CAMERA_REQUEST); // chose image from camera flow
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);

        // Only a case that got RESULT_OK sets selectedImage and success; any other request code or
        // a cancelled pick leaves success false, and nothing is uploaded.
        Uri selectedImage = null;
        boolean success = false;

        switch (requestCode) {
            case 1: // gallery picker
                if (resultCode == RESULT_OK){
                    // The picker returns a content URI that can be shown and uploaded directly.
                    selectedImage = imageReturnedIntent.getData();
                    changeApartmentImageCircleImageView.setImageURI(selectedImage);
                    success = true;
                }
                break;

            case Constants.CAMERA_REQUEST: // chose image from camera
                if (resultCode == RESULT_OK) {
                    // ACTION_IMAGE_CAPTURE started without an output URI returns a small bitmap in
                    // the "data" extra.
                    Bitmap photo = (Bitmap) imageReturnedIntent.getExtras().get("data");
                    changeApartmentImageCircleImageView.setImageBitmap(photo);

                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    photo.compress(Bitmap.CompressFormat.JPEG, 100, bytes);

                    // Writing the bitmap into the device media store gives it a content URI that
                    // putFile can upload; insertImage returns that URI as a string.
                    String path = MediaStore.Images.Media.insertImage(getApplicationContext().getContentResolver(), photo, "Apartment Photo", null);
                    selectedImage = Uri.parse(path);
                    success = true;
                }
                break;
        }

        if (success) {
            showProgressDialog();
            // Uploads to apartmentPhotoReference, replacing any earlier picture stored at that
            // path.
            apartmentPhotoReference.putFile(selectedImage).addOnSuccessListener(taskSnapshot -> {
                // This URI from the upload snapshot is what gets stored in shared preferences and
                // the database.
                Uri downloadUrl = taskSnapshot.getUploadSessionUri();

                SharedPreferenceUtilities.setApartmentPictureURI(downloadUrl, getApplicationContext());
                // addOnCompleteListener fires on both success and failure, so the screen closes
                // once the write ends either way. An upload failure instead only hides the overlay
                // and leaves the screen open.
                databaseReferenceApartment.child(Constants.KEY_APARTMENT_PICTURE_URI).setValue(downloadUrl.toString()).addOnCompleteListener(task -> {
                    hideProgressDialog();
                    finish();
                });
            }).addOnFailureListener(exception -> {
                hideProgressDialog();
            });
        }
    }

    public void setToolbarTitle(String title){
        Objects.requireNonNull(getSupportActionBar()).setTitle(title);
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    /**
     * Adds the overlay to the window root only when none is showing.
     */
    public void showProgressDialog(){
        if(!isProgressShowing){
            isProgressShowing = true;
            ViewGroup view = (ViewGroup) findViewById(android.R.id.content).getRootView();
            progressView = (ViewGroup) getLayoutInflater().inflate(R.layout.progressbar_layout, null);
            view.addView(progressView);
        }
    }

    /**
     * Detaches the overlay and clears the flag so a later show call can add it again.
     */
    public void hideProgressDialog(){
        ViewGroup view = (ViewGroup) findViewById(android.R.id.content).getRootView();
        view.removeView(progressView);
        isProgressShowing = false;
    }
}
