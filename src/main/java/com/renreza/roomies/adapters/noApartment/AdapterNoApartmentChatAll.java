/*
 * Lists the current user's conversations, one row per chat message given. Each row shows the other
 * person's name, a snippet of the message, its time and date, and that person's profile photo
 * loaded from Firebase Storage. Who the other person is comes from comparing the message's sender
 * and recipient with the user id kept in shared preferences. That id goes into the shared field
 * otherUserId, which builds the photo path. The id is worked out again when a row is tapped, which
 * opens a chat fragment in the hosting NoApartmentMainActivity.
 */
package com.renreza.roomies.adapters.noApartment;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.renreza.roomies.R;
import com.renreza.roomies.activities.NoApartmentMainActivity;
import com.renreza.roomies.fragments.chat.ChatWithPersonFragment;
import com.renreza.roomies.models.ChatMessage;
import com.renreza.roomies.util.SharedPreferenceUtilities;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class AdapterNoApartmentChatAll extends RecyclerView.Adapter<AdapterNoApartmentChatAll.CustomViewHolder>{

    private final Activity activity;
    private final ArrayList<ChatMessage> listChats;
    FirebaseDatabase mFirebaseDatabase;
    DatabaseReference databaseReferenceUsers;
    /**
     * Written on every bind and every tap, so it holds whichever row was handled last rather than
     * a value per row.
     */
    String otherUserId;

    public AdapterNoApartmentChatAll(Activity activity, ArrayList<ChatMessage> chats)
    {
        this.activity = activity;
        this.listChats = chats;
    }

    @NonNull
    @Override
    public CustomViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_chat_list_all, parent, false);
        return new CustomViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull CustomViewHolder holder, int position) {

        Resources resources = activity.getResources();
        // A blank profile picture is set first so a recycled row doesn't keep another person's
        // photo while the download runs; the same drawable is reused on failure below.
        final int resourceId = resources.getIdentifier("@drawable/com_facebook_profile_picture_blank_square", null,
                activity.getPackageName());
        Drawable drawable = activity.getResources().getDrawable(resourceId, null);
        holder.circleImageViewListItemChatListAll.setImageDrawable(drawable);

        mFirebaseDatabase = FirebaseDatabase.getInstance();
        databaseReferenceUsers = mFirebaseDatabase.getReference("users");

        ChatMessage chat = listChats.get(position);

        String userId = SharedPreferenceUtilities.getUID(activity.getApplicationContext());

        // If the current user received the message, the row names the sender; if they sent it, the
        // recipient. A message involving neither also shows the recipient.
        if (chat.toUserId.equals(userId))
        {
            holder.textViewListItemChatRoommateName.setText(chat.fromUserName);
            otherUserId = chat.fromUserId;

        } else if (chat.fromUserId.equals(userId))
        {
            holder.textViewListItemChatRoommateName.setText(chat.toUserName);
            otherUserId = chat.toUserId;
        }else
        {
            holder.textViewListItemChatRoommateName.setText(chat.toUserName);
            otherUserId = chat.toUserId;
        }

        // Create a format that will display our chosen date in this format.
        SimpleDateFormat simpleDate = new SimpleDateFormat("HH:mm dd-M-yyyy");
        // The pattern gives 24-hour time, then the day, the month without zero padding, and a
        // four-digit year.
        String stringDate = simpleDate.format(chat.dateStamp);


        // Messages over 40 characters are cut to the first 40 plus "...", so a 55-character
        // message shows as 43 characters. One of exactly 40 shows whole.
        if (chat.message.length() > 40)
        {
            String messageSnippet = chat.message.substring(0, 40) + "...";

            holder.textViewListItemChatListMessageSnippet.setText(messageSnippet);
        }
        else
        {
            holder.textViewListItemChatListMessageSnippet.setText(chat.message);
        }

        holder.textViewListItemChatListDate.setText(stringDate);

        holder.itemView.setOnClickListener(v->{
            ((NoApartmentMainActivity) activity).startMessagingUser(otherUserId);
        });

        File localFileChatList = null;
        try {
            // Each bind creates a new temp file for this row's photo download.
            localFileChatList = File.createTempFile("rooommiesProfilePhoto", "jpg");
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The path is copied into a string because the file variable is reassigned in the try and
        // so can't be captured by the lambda.
        String filePathChatList = localFileChatList.getPath();

        FirebaseStorage storage = FirebaseStorage.getInstance();

        // The photo path is built from otherUserId as set by the branch above for this row.
        StorageReference storageRefChatList = storage.getReference()
                .child("userPhotos/" + otherUserId + "/profilePicture.jpg");

        // The row remembers whose photo it waits for, so a late download for an earlier bind of
        // this recycled row is dropped.
        String photoUserId = otherUserId;
        holder.itemView.setTag(photoUserId);
        storageRefChatList.getFile(localFileChatList).addOnSuccessListener(taskSnapshot -> {
            File localFile = new File(filePathChatList);
            if (localFile.exists() && photoUserId.equals(holder.itemView.getTag())) {
                Bitmap myBitmap = BitmapFactory.decodeFile(localFile.getAbsolutePath());
                holder.circleImageViewListItemChatListAll.setImageBitmap(myBitmap);
            }
        }).addOnFailureListener(exception -> {
            // On failure the blank placeholder is put back, again only if the row still waits for
            // this same user.
            if (photoUserId.equals(holder.itemView.getTag())) {
                holder.circleImageViewListItemChatListAll.setImageDrawable(drawable);
            }
        });

        holder.itemView.setOnClickListener(v->{
            // The other user is worked out again at tap time because the shared field may by now
            // hold another row's id. Here a message not addressed to the current user opens a chat
            // with its recipient.
            if (chat.toUserId.equals(SharedPreferenceUtilities.getUID(activity.getApplicationContext())))
            {
                otherUserId = chat.fromUserId;
            }
            else
            {
                otherUserId = chat.toUserId;
            }

            ((NoApartmentMainActivity) activity).openFragment(new ChatWithPersonFragment(otherUserId, "NoApartmentMainActivity"));
        });


    }

    @Override
    public int getItemCount() {
        // A null list yields zero rows instead of an exception.
        if (listChats != null)
        {
            return listChats.size();
        }

        return 0;
    }

    public static class CustomViewHolder extends RecyclerView.ViewHolder
    {
        TextView textViewListItemChatRoommateName;
        TextView textViewListItemChatListMessageSnippet;
        TextView textViewListItemChatListDate;
        CircleImageView circleImageViewListItemChatListAll;
        CircleImageView circleImageViewListItemChatOnlineStatus;

        public CustomViewHolder(@NonNull View itemView)
        {
            super(itemView);

            textViewListItemChatRoommateName = itemView.findViewById(R.id.textViewListItemChatRoommateName);
            textViewListItemChatListMessageSnippet = itemView.findViewById(R.id.textViewListItemChatListMessageSnippet);
            textViewListItemChatListDate = itemView.findViewById(R.id.textViewListItemChatListDate);
            circleImageViewListItemChatListAll = itemView.findViewById(R.id.circleImageViewListItemChatListAll);
            circleImageViewListItemChatOnlineStatus = itemView.findViewById(R.id.circleImageViewListItemChatOnlineStatus);
        }
    }
}
