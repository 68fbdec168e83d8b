/*
 * Shows apartments as rows in a list. Each bind fills in the apartment's name, address, roommate
 * count, room count and free spots, and sets a placeholder icon. It then downloads the apartment's
 * photo from Firebase Storage into a temp file and swaps the photo in when it arrives. Tapping a
 * row opens the details screen for that apartment and waits for a result. The adapter keeps the
 * very list object it was given, so changes the caller makes to it show after a notify.
 */
package com.renreza.roomies.adapters.noApartment;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.renreza.roomies.R;
import com.renreza.roomies.activities.noApartmentBrowseApartments.NoApartmentApartmentDetailsActivity;
import com.renreza.roomies.models.Apartment;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class AdapterNoApartmentApartments extends RecyclerView.Adapter<AdapterNoApartmentApartments.CustomViewHolder>{
    private final Activity activity;
    /**
     * Same list object the caller passed; it may be null, in which case getItemCount reports no
     * rows.
     */
    private final ArrayList<Apartment> listApartments;

    public AdapterNoApartmentApartments(Activity activity, ArrayList<Apartment> apartments)
    {
        this.activity = activity;
        this.listApartments = apartments;
    }

    @NonNull
    @Override
    public CustomViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_apartments, parent, false);
        return new CustomViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull CustomViewHolder holder, int position) {

        Apartment currentApartment = listApartments.get(position);

        Resources resources = activity.getResources();
        // Resolves the placeholder icon by name at run time. It is set before the download starts
        // so a recycled row doesn't keep showing another apartment's photo while the new one
        // loads.
        final int resourceId = resources.getIdentifier("@drawable/ic_baseline_apartment_24", null,
                activity.getPackageName());
        Drawable drawable = activity.getResources().getDrawable(resourceId, null);
        holder.listItemApartmentImageView.setImageDrawable(drawable);

        File listItemApartmentLocalFile = null;
        try {
            // Each bind gets a fresh file in the temporary directory for the download to write
            // into.
            listItemApartmentLocalFile = File.createTempFile("apartmentPhoto", "jpg");
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The path is copied into a string because the file variable is assigned twice (null, then
        // in the try), so it isn't effectively final and can't be used inside the lambda below.
        String listItemApartmentFilePath = listItemApartmentLocalFile.getPath();

        FirebaseStorage storage = FirebaseStorage.getInstance();

        // The photo is read from apartmentPhotos/<apartmentId>/apartmentPicture.jpg; if the
        // download fails, the failure listener does nothing and the placeholder stays.
        StorageReference storageRefListItemApartmentPhoto = storage.getReference()
                .child("apartmentPhotos/" + currentApartment.apartmentId + "/apartmentPicture.jpg");

        // The row remembers which apartment it shows, so a late download for an apartment the
        // recycled row no longer shows is dropped.
        holder.itemView.setTag(currentApartment.apartmentId);
        storageRefListItemApartmentPhoto.getFile(listItemApartmentLocalFile).addOnSuccessListener(taskSnapshot -> {
            File localFile = new File(listItemApartmentFilePath);
            if (localFile.exists() && currentApartment.apartmentId.equals(holder.itemView.getTag())) {
                Bitmap myBitmap = BitmapFactory.decodeFile(localFile.getAbsolutePath());
                holder.listItemApartmentImageView.setImageBitmap(myBitmap);
            }

        }).addOnFailureListener(exception -> { });

        holder.listItemApartmentNameTextView.setText(currentApartment.apartmentName);
        holder.listItemApartmentAddressTextView.setText(currentApartment.locationAddress);
        // The roommate count is the number of user ids stored on the apartment, e.g. three ids
        // show 3.
        holder.listItemApartmentNumberOfRoommates.setText(String.valueOf(currentApartment.userIds.size()));
        holder.listItemApartmentNumberOfRooms.setText(String.valueOf(currentApartment.numberOfRooms));
        holder.listItemApartmentFreeSpotsTextView.setText("Free Spots: " + currentApartment.freeSpots);

        holder.itemView.setOnClickListener(v -> {

            Intent intentGoToApartmentDetailsAddMember = new Intent(activity, NoApartmentApartmentDetailsActivity.class);
            intentGoToApartmentDetailsAddMember.putExtra("apartmentId", currentApartment.apartmentId);

            // Request code 3001 lets the activity's onActivityResult tell this screen's result
            // from others.
            activity.startActivityForResult(intentGoToApartmentDetailsAddMember, 3001);
        });
    }

    @Override
    public int getItemCount() {
        if (listApartments != null)
        {
            return listApartments.size();
        }

        return 0;
    }

    /**
     * Looks up each row's views once, when the row view is created, so later binds only set their
     * contents.
     */
    public static class CustomViewHolder extends RecyclerView.ViewHolder
    {
        public ImageView listItemApartmentImageView;
        public TextView listItemApartmentNameTextView;
        public TextView listItemApartmentAddressTextView;
        public TextView listItemApartmentNumberOfRoommates;
        public TextView listItemApartmentNumberOfRooms;
        public TextView listItemApartmentFreeSpotsTextView;

        public CustomViewHolder(@NonNull View itemView)
        {
            super(itemView);

            listItemApartmentImageView = itemView.findViewById(R.id.listItemApartmentImageView);
            listItemApartmentNameTextView = itemView.findViewById(R.id.listItemApartmentNameTextView);
            listItemApartmentAddressTextView = itemView.findViewById(R.id.listItemApartmentAddressTextView);
            listItemApartmentNumberOfRoommates = itemView.findViewById(R.id.listItemApartmentNumberOfRoommates);
            listItemApartmentNumberOfRooms = itemView.findViewById(R.id.listItemApartmentNumberOfRooms);
            listItemApartmentFreeSpotsTextView = itemView.findViewById(R.id.listItemApartmentFreeSpotsTextView);
        }
    }
}
