/*
 * Binds each roommate User to a row showing their name, a profile photo and a coloured
 * online-status dot, and lets the row's send button open a chat with that roommate. Binding first
 * shows a placeholder drawable, then downloads the roommate's picture from Firebase Storage into a
 * temp file and swaps it in when the download succeeds. The download is asynchronous, so the row's
 * tag holds the bound userId and both callbacks compare against it before touching the views. The
 * hosting activity must be a MainActivity, because the send button casts it to reach
 * startMessagingUser and the chat fragment.
 */
package com.renreza.roomies.adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.storage.FirebaseStorage;
import com.renreza.roomies.R;
import com.renreza.roomies.activities.MainActivity;
import com.renreza.roomies.models.User;
import com.renreza.roomies.util.Constants;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class AdapterRoommates extends RecyclerView.Adapter<AdapterRoommates.CustomViewHolder> {
    /**
     * Held by reference rather than copied, so changes the caller makes appear after a notify
     * call; a null list is treated as empty by getItemCount.
     */
    private final ArrayList<User> listRoommates;
    private final Activity activity;

    /**
     * Looks up the four row views once per inflated row so binding only sets their contents.
     */
    public static class CustomViewHolder extends RecyclerView.ViewHolder {
        public TextView textViewListItemRoommatesName;
        public CircleImageView circleImageViewListItemRoommates;
        public CircleImageView circleImageViewListItemOnlineStatus;
        public ImageButton buttonListItemRoommatesSendMessage;

        public CustomViewHolder(@NonNull View itemView) {
            super(itemView);
            textViewListItemRoommatesName = (itemView).findViewById(R.id.textViewListItemRoommatesName);
            circleImageViewListItemRoommates = (itemView).findViewById(R.id.circleImageViewListItemRoommates);
            circleImageViewListItemOnlineStatus = (itemView).findViewById(R.id.circleImageViewListItemOnlineStatus);
            buttonListItemRoommatesSendMessage = (itemView).findViewById(R.id.buttonListItemRoommatesSendMessage);

            // This listener is replaced by the one set in onBindViewHolder each time the row is
            // bound.
            buttonListItemRoommatesSendMessage.setOnClickListener(v -> {

            });

        }
    }

    public AdapterRoommates(Activity activity, ArrayList<User> listRoommates) {
        this.activity = activity;
        this.listRoommates = listRoommates;
    }


    @NonNull
    @Override
    public CustomViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Passing false for attachToRoot leaves adding the row to the RecyclerView itself, while
        // the parent still supplies layout params.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_roommates, parent, false);
        return new CustomViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull CustomViewHolder holder, int position) {
        User user = listRoommates.get(position);

        holder.textViewListItemRoommatesName.setText(user.fullName);

        // The placeholder is found by resource name at runtime rather than through a generated R
        // constant.
        @SuppressLint("DiscouragedApi") int drawableResource1 = activity.getResources().getIdentifier("@drawable/com_facebook_profile_picture_blank_square",
                null, activity.getPackageName());
        Drawable drawableProfilePhoto = activity.getResources().getDrawable(drawableResource1, null);

        // Resetting to the placeholder first stops a recycled row from showing the previous
        // roommate's photo while this download runs.
        holder.circleImageViewListItemRoommates.setImageDrawable(drawableProfilePhoto);

        // Set anew on every bind so the click uses this row's user rather than whichever user the
        // recycled row last showed.
        holder.buttonListItemRoommatesSendMessage.setOnClickListener(v -> {


            ((MainActivity) activity).startMessagingUser(user.userId);

            // The chat fragment's dialog is only dismissed when one exists, after messaging has
            // been started.
            if (((MainActivity) activity).fragmentChat.dialog != null) {
                ((MainActivity) activity).fragmentChat.dismissDialog();
            }
        });

        // The row remembers whose photo it waits for, so a late download for a row since recycled
        // for another roommate is not applied.
        holder.itemView.setTag(user.userId);

        // Download the roommate's profile picture into a temp file, then show it along with their online status.
        File localFile = null;
        try {
            // Each bind creates a new file in the default temporary directory, so scrolling the
            // same row back into view downloads again into another file.
            localFile = File.createTempFile("profilePhotoRoommate", "jpg");
        } catch (IOException e) {
            e.printStackTrace();
            // Without a temp file the row keeps the placeholder.
            return;
        }

        // The path is copied into a local because localFile is assigned twice and so cannot be
        // captured by the callback lambdas.
        String path = localFile.getPath();

        // For a userId of "abc" the object fetched is userPhotos/abc/profilePicture.jpg.
        FirebaseStorage.getInstance().getReference().child("userPhotos/" + user.userId + "/profilePicture.jpg").getFile(localFile)
                .addOnSuccessListener(taskSnapshot -> {
                    if (!user.userId.equals(holder.itemView.getTag())) return;
                    File imgFile = new  File(path);
                    if(imgFile.exists()){
                        Bitmap profileBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
                        holder.circleImageViewListItemRoommates.setImageBitmap(profileBitmap);

                        // A status that is neither online nor offline leaves the dot's current
                        // tint unchanged.
                        if (user.status.equals(Constants.STATUS_ONLINE)) holder.circleImageViewListItemOnlineStatus.setColorFilter(Color.GREEN);
                        else if (user.status.equals(Constants.STATUS_OFFLINE)) holder.circleImageViewListItemOnlineStatus.setColorFilter(Color.GRAY);
                    }
        }).addOnFailureListener(e -> {
            if (!user.userId.equals(holder.itemView.getTag())) return;
            // On a failed download the placeholder stays and only the status dot is tinted.
            if (user.status.equals("online")) holder.circleImageViewListItemOnlineStatus.setColorFilter(Color.GREEN);
            else if (user.status.equals("offline")) holder.circleImageViewListItemOnlineStatus.setColorFilter(Color.GRAY);
        });

    }

    @Override
    public int getItemCount() {
        // A null list yields zero rows instead of a NullPointerException.
        if (listRoommates != null) return listRoommates.size();
        else return 0;
    }
}
