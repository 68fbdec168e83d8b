/*
 * Lists chat conversations, one row per ChatMessage, showing the other person's name, a shortened
 * message, its time and that person's profile picture. The other person is found by comparing the
 * message's sender and recipient ids with the signed-in user's id from shared preferences. That id
 * is used both for the photo path in Firebase Storage and for the row's click action. The photo
 * download is asynchronous and checked against the row's tag, so a recycled row only shows the
 * avatar of the conversation it currently holds. Clicks are routed through MainActivity, so the
 * adapter must be given a MainActivity.
 */
package com.renreza.roomies.adapters;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.renreza.roomies.R;
import com.renreza.roomies.activities.MainActivity;
import com.renreza.roomies.fragments.chat.ChatWithPersonFragment;
import com.renreza.roomies.models.ChatMessage;
import com.renreza.roomies.util.SharedPreferenceUtilities;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class AdapterChatAll extends RecyclerView.Adapter<AdapterChatAll.CustomViewHolder> {
    private final Activity activity;
    private final ArrayList<ChatMessage> listChats;
    FirebaseDatabase mFirebaseDatabase;
    DatabaseReference databaseReferenceUsers;
    /**
     * One field shared by every row and overwritten on each bind, so it holds the other user of
     * the last bound row. Per-row work either copies it into photoUserId or works it out again at
     * click time.
     */
    String otherUserId;

    public AdapterChatAll(Activity activity, ArrayList<ChatMessage> listChats) {
        this.activity = activity;
        this.listChats = listChats;
    }

    @NonNull
    @Override
    public CustomViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_chat_list_all, parent, false);
        return new CustomViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull CustomViewHolder holder, int position) {

        // The blank avatar is set first on every bind, and it is kept in defaultImage so the
        // failure listener can put it back.
        final int resourceId = activity.getResources().getIdentifier("@drawable/com_facebook_profile_picture_blank_square", null,
                activity.getPackageName());
        Drawable defaultImage = activity.getResources().getDrawable(resourceId, null);

        holder.circleImageViewListItemChatListAll.setImageDrawable(defaultImage);

        mFirebaseDatabase = FirebaseDatabase.getInstance();
        databaseReferenceUsers = mFirebaseDatabase.getReference("users");

        ChatMessage message = listChats.get(position);

        String userId = SharedPreferenceUtilities.getUID(activity.getApplicationContext());
        // If the signed-in user received the message, the other person is the sender; if they sent
        // it, the recipient. A message that involves neither of them falls back to the recipient.
        if (message.toUserId.equals(userId)) {
            holder.textViewListItemChatRoommateName.setText(message.fromUserName);
            otherUserId = message.fromUserId;
        } else if (message.fromUserId.equals(userId)) {
            holder.textViewListItemChatRoommateName.setText(message.toUserName);
            otherUserId = message.toUserId;
        } else {
            holder.textViewListItemChatRoommateName.setText(message.toUserName);
            otherUserId = message.toUserId;
        }

        // The single M leaves the month unpadded, while hours, minutes and day always have two
        // digits.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm dd-M-yyyy");
        String date = simpleDateFormat.format(message.dateStamp);
        // Messages longer than 40 characters are cut to their first 40 plus "...": a 50-character
        // message shows as 43 characters, and one of exactly 40 is shown in full.
        if (message.message.length() > 40) {
            String snippet = message.message.substring(0, 40) + "...";
            holder.textViewListItemChatListMessageSnippet.setText(snippet);
        } else {
            holder.textViewListItemChatListMessageSnippet.setText(message.message);
        }
        holder.textViewListItemChatListDate.setText(date);

        holder.itemView.setOnClickListener(view -> {
            ((MainActivity) activity).startMessagingUser(otherUserId);
        });

        File localFile = null;
        try {
            // Each bind downloads into its own new temp file, which the success callback opens
            // again by path.
            localFile = File.createTempFile("rooommiesProfilePhoto", "jpg");
        } catch (IOException ioException) {
            ioException.printStackTrace();
        }
        String photo = localFile.getPath();
        StorageReference storageReference = FirebaseStorage.getInstance().getReference();
        // The row remembers whose avatar it waits for, so a late download for an earlier bind of
        // this recycled row is dropped.
        String photoUserId = otherUserId;
        holder.itemView.setTag(photoUserId);
        // Avatars are stored at userPhotos/<id>/profilePicture.jpg, keyed by the other user chosen
        // above.
        storageReference.child("userPhotos/" + otherUserId + "/profilePicture.jpg")
                .getFile(localFile)
                .addOnSuccessListener(taskSnapshot -> {
                    File file = new File(photo);
                    if (file.exists() && photoUserId.equals(holder.itemView.getTag())) {
                        Bitmap myBitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                        holder.circleImageViewListItemChatListAll.setImageBitmap(myBitmap);
                    }
                })
                .addOnFailureListener(exception -> {
                    // On failure the blank avatar is put back, but only if the row still waits for
                    // this user, so a stale failure cannot wipe the avatar of a newer bind.
                    if (photoUserId.equals(holder.itemView.getTag())) {
                        holder.circleImageViewListItemChatListAll.setImageDrawable(defaultImage);
                    }
                });

        holder.itemView.setOnClickListener(view -> {
            Fragment fragment;
            // The other user is worked out again from this row's own message when the row is
            // clicked, because a later bind may have changed the shared field since this row was
            // bound.
            if (message.toUserId.equals(SharedPreferenceUtilities.getUID(activity.getApplicationContext()))) {
                otherUserId = message.fromUserId;
            } else {
                otherUserId = message.toUserId;
            }
            // MainActivity opens the fragment; the adapter keeps no reference to it.
            fragment = new ChatWithPersonFragment(otherUserId, "MainActivity");
            ((MainActivity) activity).openFragment(fragment);
        });
    }

    @Override
    public int getItemCount() {
        if (listChats != null) {
            return listChats.size();
        }
        return 0;
    }

    /**
     * Looks up the row views once when a row is inflated; binds only set their contents.
     */
    public static class CustomViewHolder extends RecyclerView.ViewHolder {
        TextView textViewListItemChatRoommateName;
        TextView textViewListItemChatListMessageSnippet;
        TextView textViewListItemChatListDate;
        CircleImageView circleImageViewListItemChatListAll;
        CircleImageView circleImageViewListItemChatOnlineStatus;

        public CustomViewHolder(@NonNull View itemView) {
            super(itemView);
            textViewListItemChatRoommateName = itemView.findViewById(R.id.textViewListItemChatRoommateName);
            textViewListItemChatListMessageSnippet = itemView.findViewById(R.id.textViewListItemChatListMessageSnippet);
            textViewListItemChatListDate = itemView.findViewById(R.id.textViewListItemChatListDate);
            circleImageViewListItemChatListAll = itemView.findViewById(R.id.circleImageViewListItemChatListAll);
            circleImageViewListItemChatOnlineStatus = itemView.findViewById(R.id.circleImageViewListItemChatOnlineStatus);
        }
    }
}
