/*
 * Shows the user's current profile picture, lets them pick a replacement and uploads it. onCreate
 * builds two references from the stored uid: the user's database node and a fixed storage path.
 * setupView then downloads the existing picture into a temporary file to preview it. The save
 * button opens a dialog. Its camera branch works through the storage and camera permission
 * requests, continued in onRequestPermissionsResult, before it starts the capture; its gallery
 * branch starts a picker. onActivityResult turns either result into a Uri, uploads it to the same
 * path, records the result in preferences and the database, and closes the screen.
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
import android.view.Menu;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.renreza.roomies.R;
import com.renreza.roomies.util.Constants;
import com.renreza.roomies.util.SharedPreferenceUtilities;
import com.renreza.roomies.util.Utilities;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.io.IOException;
import java.util.Objects;

/**
 * Lets the user replace the profile picture with a camera shot or a gallery image, as
 * ChangeApartmentImageActivity does for the apartment. It uploads to
 * userPhotos/<uid>/profilePicture.jpg and records the resulting URI in the user node and in shared
 * preferences.
 */
public class ChangeProfileImageActivity extends AppCompatActivity {
    /**
     * The activity itself, used as the Context for the themed dialog, the status bar colour and
     * the preference reads.
     */
    Context context;
    Toolbar toolbar;
    Menu toolbarMenu;
    CircleImageView changeProfileImageCircleImageView;
    Button changeProfileImageCancelButton, changeProfileImageSaveButton;

    DatabaseReference databaseReferenceUser;

    /**
     * Keeps showProgressDialog from adding a second overlay; progressView is the single overlay
     * that hideProgressDialog removes.
     */
    protected boolean isProgressShowing = false;
    ViewGroup progressView;
    /**
     * The path is the same on every upload for a given uid, so a new picture replaces the stored
     * file instead of adding another.
     */
    StorageReference profilePhotoReference;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_profile_image);

        context = ChangeProfileImageActivity.this;
        Utilities.changeStatusBarColor(getWindow(), context, "Purple");

        // Both references are built from the uid in preferences, so this screen needs a signed-in
        // user whose uid is already stored when it opens.
        databaseReferenceUser = FirebaseDatabase.getInstance().getReference("users").child(SharedPreferenceUtilities.getUID(context));
        profilePhotoReference = FirebaseStorage.getInstance().getReference().child("userPhotos/" + SharedPreferenceUtilities.getUID(context) + "/profilePicture.jpg");

        setupView();
    }

    public void setupView(){
        toolbar = findViewById(R.id.changeProfileImageToolbar);
        // The toolbar must become the support action bar before setToolbarTitle runs, because that
        // method goes through getSupportActionBar and throws if it is null.
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_baseline_arrow_back_24);
        toolbar.setNavigationOnClickListener(v -> onBackPressed());
        setToolbarTitle("Change Profile Image");
        toolbarMenu = toolbar.getMenu();
        // Clearing the menu leaves only the back arrow and the title on this screen.
        toolbarMenu.clear();

        changeProfileImageCircleImageView = findViewById(R.id.changeProfileImageCircleImageView);
        changeProfileImageCancelButton = findViewById(R.id.changeProfileImageCancelButton);
        // Cancel closes the screen without uploading anything, using the overridden finish and its
        // slide animation.
        changeProfileImageCancelButton.setOnClickListener(view-> finish());
        changeProfileImageSaveButton = findViewById(R.id.changeProfileImageSaveButton);
        changeProfileImageSaveButton.setOnClickListener(view-> setNewProfilePhotoDialog());

        File localFile = null;
        try {
            localFile = File.createTempFile("profilePhoto", "jpg");
        } catch (IOException e) {
            e.printStackTrace();
        }

        // The path is copied into an effectively final local because localFile is assigned twice,
        // so the success lambda cannot capture it.
        String localFileName = localFile.getPath();
        // The overlay goes up before the download starts, and both the success and failure
        // listeners take it down.
        showProgressDialog();
        // If no picture exists yet the download fails and the preview keeps its default image.
        profilePhotoReference.getFile(localFile).addOnSuccessListener(taskSnapshot -> {
            File file = new File(localFileName);
            if (file.exists()) {
                // The temporary file now holds the downloaded bytes, so decoding it yields the
                // stored picture for the preview.
                Bitmap myBitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                changeProfileImageCircleImageView.setImageBitmap(myBitmap);
            }
            hideProgressDialog();
        }).addOnFailureListener(e -> hideProgressDialog());
    }

    /**
     * The same request codes as ChangeApartmentImageActivity: 1 is gallery pick, CAMERA_REQUEST camera
     * capture, MY_CAMERA_PERMISSION_CODE camera permission and 1001 storage permission.
     */
    public void setNewProfilePhotoDialog(){
        // The dialog's positive and negative buttons stand for the two sources, camera and
        // gallery.
        final AlertDialog.Builder alert = new AlertDialog.Builder(context, R.style.DatePickerDialog);
        alert.setMessage("Do you want to take a new photo, or choose from gallery?");
        alert.setTitle("Choose photo");

        alert.setPositiveButton("Camera", (dialog, which) -> {
            // The camera path checks storage first, then camera, then captures. If storage is
            // missing and a rationale is due, this tap requests nothing and starts nothing.
            if(checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
                if (!shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1001);
                }
            } else if(checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED){
                requestPermissions(new String[]{Manifest.permission.CAMERA}, Constants.MY_CAMERA_PERMISSION_CODE);
            } else {
                startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), Constants.CAMERA_REQUEST);
            }
        });

        alert.setNegativeButton("Gallery", (dialog, which) -> {
            // Result comes back to onActivityResult with request code 1, carrying the picked
            // image's Uri in getData.
            Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            startActivityForResult(photoPickerIntent, 1);
        });
        alert.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only one permission is requested with this code, so grantResults[0] is its result.
        if (requestCode == Constants.MY_CAMERA_PERMISSION_CODE) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), Constants.CAMERA_REQUEST);
            } else {
                Toast.makeText(this, "camera permission denied", Toast.LENGTH_LONG).show();
            }
        } else if (requestCode == 1001) {
            if(checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED){
                requestPermissions(new String[]{Manifest.permission.CAMERA}, Constants.MY_CAMERA_PERMISSION_CODE);
            } else {
                startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), Constants.CAMERA_REQUEST);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
        // Stays null when the user cancels or the request code is unknown, which skips the upload
        // below.
        Uri selectedImage = null;

        if (requestCode == 1 && resultCode == RESULT_OK) {
            // A gallery pick already has a content Uri, so it is previewed and uploaded as is.
            selectedImage = imageReturnedIntent.getData();
            changeProfileImageCircleImageView.setImageURI(selectedImage);
        } else if (requestCode == Constants.CAMERA_REQUEST && resultCode == RESULT_OK) {
            // The camera returns a thumbnail bitmap, saved into the media store to get a Uri.
            Bitmap photo = (Bitmap) imageReturnedIntent.getExtras().get("data");
            changeProfileImageCircleImageView.setImageBitmap(photo);
            // insertImage returns the new media entry as a string, and parsing it gives the Uri
            // that putFile needs.
            String path = MediaStore.Images.Media.insertImage(getApplicationContext().getContentResolver(), photo, "Profile Photo", null);
            selectedImage = Uri.parse(path);
        }

        // Both sources meet here. The overlay stays up through the upload and the database write.
        if (selectedImage != null) {
            showProgressDialog();
            profilePhotoReference.putFile(selectedImage).addOnSuccessListener(taskSnapshot -> {
                // This Uri from the upload snapshot is the value saved in both places below.
                Uri downloadUrl = taskSnapshot.getUploadSessionUri();

                // The same value goes to local preferences and to the user node under
                // KEY_PROFILE_PICTURE_URI.
                SharedPreferenceUtilities.setProfilePictureURI(downloadUrl, getApplicationContext());
                // addOnCompleteListener fires on success or failure of the write, so the screen
                // closes either way once the database answers.
                databaseReferenceUser.child(Constants.KEY_PROFILE_PICTURE_URI).setValue(downloadUrl.toString()).addOnCompleteListener(task -> {
                    hideProgressDialog();
                    finish();
                });
            }).addOnFailureListener(exception -> hideProgressDialog());
        }
    }

    public void setToolbarTitle(String title){
        // requireNonNull throws if this is called before setSupportActionBar.
        Objects.requireNonNull(getSupportActionBar()).setTitle(title);
    }

    @Override
    public void finish() {
        super.finish();
        // The transition is applied after super.finish, so the cancel button and a finished upload
        // both leave with the slide animation.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    public void showProgressDialog(){
        if(!isProgressShowing){
            isProgressShowing = true;
            // The overlay is attached to the window's root view, above the content, so it also
            // covers the toolbar.
            ViewGroup view = (ViewGroup) findViewById(android.R.id.content).getRootView();
            progressView = (ViewGroup) getLayoutInflater().inflate(R.layout.progressbar_layout, null);
            view.addView(progressView);
        }
    }

    public void hideProgressDialog(){
        ViewGroup view = (ViewGroup) findViewById(android.R.id.content).getRootView();
        // Resetting the flag lets the next showProgressDialog inflate and add a fresh overlay.
        view.removeView(progressView);
        isProgressShowing = false;
    }
}
