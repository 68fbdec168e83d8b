/*
 * Shows a list of apartments in a RecyclerView, one row per Apartment in the list handed in at
 * construction. Each bind copies the text fields straight from the model, sets a placeholder icon,
 * then starts an asynchronous download of the apartment's picture from Firebase Storage into a
 * temporary file. When the download lands, the decoded bitmap replaces the placeholder. Tapping a
 * row opens the apartment details screen for a result, passing the apartment's id. The adapter
 * only reads the list, so whoever owns it must call the notify methods after changing it.
 */
package com.renreza.roomies.adapters;

import android.app.Activity;
import android.content.Intent;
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
import com.renreza.roomies.activities.browseApartments.ApartmentDetailsActivity;
import com.renreza.roomies.models.Apartment;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class AdapterApartments extends RecyclerView.Adapter<AdapterApartments.CustomViewHolder> {
    private final Activity activity;
    /**
     * Held by reference as given, so getItemCount and onBindViewHolder always see the owner's
     * current contents and order.
     */
    private final ArrayList<Apartment> listApartments;

    public AdapterApartments(Activity activity, ArrayList<Apartment> listApartments) {
        this.activity = activity;
        this.listApartments = listApartments;
    }

    @NonNull
    @Override
    public CustomViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_apartments, parent, false);
        return new CustomViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull CustomViewHolder holder, int position) {
        Apartment apartment = listApartments.get(position);

        // The placeholder is set on every bind before the download starts, so a recycled row never
        // keeps the previous apartment's photo while the new one is loading.
        final int resourceId = activity.getResources().getIdentifier("@drawable/ic_baseline_apartment_24", null,
                activity.getPackageName());
        Drawable res = activity.getResources().getDrawable(resourceId, null);
        holder.listItemApartmentImageView.setImageDrawable(res);

        File localFile = null;
        try {
            // Each bind gets a fresh temp file: the download writes into it, and the success
            // callback opens it again by its path to decode it.
            localFile = File.createTempFile("apartmentPhoto", "jpg");
        } catch (IOException ioException) {
            ioException.printStackTrace();
        }
        String photo = localFile.getPath();
        StorageReference storageReference = FirebaseStorage.getInstance().getReference();
        // The row remembers which apartment it shows, so a late download for an apartment the
        // recycled row no longer shows is dropped.
        holder.itemView.setTag(apartment.apartmentId);
        // Photos are stored at apartmentPhotos/<id>/apartmentPicture.jpg. If an apartment has no
        // uploaded photo the download fails, the empty failure listener does nothing, and the
        // placeholder icon stays.
        storageReference.child("apartmentPhotos/" + apartment.apartmentId + "/apartmentPicture.jpg")
                .getFile(localFile)
                .addOnSuccessListener(taskSnapshot -> {
                    File file = new File(photo);
                    // For example, a row bound to apartment A and then rebound to B carries B's id
                    // as its tag, so A's late download fails this check and is ignored.
                    if (file.exists() && apartment.apartmentId.equals(holder.itemView.getTag())) {
                        Bitmap myBitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                        holder.listItemApartmentImageView.setImageBitmap(myBitmap);
                    }
                })
                .addOnFailureListener(exception -> {
                });

        holder.listItemApartmentNameTextView.setText(apartment.apartmentName);

        holder.listItemApartmentAddressTextView.setText(apartment.locationAddress);

        // The roommate count is the size of the userIds list rather than a stored number.
        holder.listItemApartmentNumberOfRoommates.setText(String.valueOf(apartment.userIds.size()));

        holder.listItemApartmentNumberOfRooms.setText(String.valueOf(apartment.numberOfRooms));

        holder.listItemApartmentFreeSpotsTextView.setText("Free Spots: " + apartment.freeSpots);

        holder.itemView.setOnClickListener(viewing -> {
            Intent intent = new Intent(activity, ApartmentDetailsActivity.class);
            intent.putExtra("apartmentId", apartment.apartmentId);
            // The calling activity must match request code 3001 in onActivityResult to handle what
            // the details screen returns.
            activity.startActivityForResult(intent, 3001);
        });
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so the adapter can exist before any data has arrived.
        if (listApartments != null)
            return listApartments.size();
        return 0;
    }

    /**
     * Looks up all row views once when a row is inflated, so each bind only has to set values.
     */
    public static class CustomViewHolder extends RecyclerView.ViewHolder {
        public ImageView listItemApartmentImageView;
        public TextView listItemApartmentNameTextView;
        public TextView listItemApartmentAddressTextView;
        public TextView listItemApartmentNumberOfRoommates;
        public TextView listItemApartmentNumberOfRooms;
        public TextView listItemApartmentFreeSpotsTextView;

        public CustomViewHolder(@NonNull View itemView) {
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
