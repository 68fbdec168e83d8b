/*
 * Lists join requests with the sender's name, the room name and a profile photo, and each row has
 * a button that opens the request's detail screen. Binding first shows a default person icon. It
 * then downloads the sender's photo from Firebase Storage into a new temporary file and swaps the
 * photo in when the download finishes. The row's tag holds the id of the request it is bound to.
 * The download callback checks that tag before touching the image, because rows are recycled while
 * downloads are still running.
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
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.storage.FirebaseStorage;
import com.renreza.roomies.R;
import com.renreza.roomies.activities.userProfile.settings.JoinRequestDetailsActivity;
import com.renreza.roomies.models.JoinRequest;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class AdapterJoinRequests extends RecyclerView.Adapter<AdapterJoinRequests.CustomViewHolder> {

    private final Activity activity;
    private final ArrayList<JoinRequest> listJoinRequests;

    public AdapterJoinRequests(Activity activity, ArrayList<JoinRequest> listJoinRequests) {

        this.activity = activity;
        this.listJoinRequests = listJoinRequests;
    }

    @NonNull
    @Override
    public CustomViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_join_requests, parent, false);
        return new CustomViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull CustomViewHolder holder, int position) {
        final JoinRequest joinRequest = listJoinRequests.get(position);

        // The placeholder is resolved by name at runtime and set before the download starts. A
        // recycled row therefore never keeps the previous sender's photo while the new one loads,
        // and it keeps the icon if the download fails.
        int imageResId = activity.getResources().getIdentifier("@drawable/ic_baseline_person_24", null, activity.getPackageName());
        Drawable image = activity.getResources().getDrawable(imageResId, null);
        holder.listItemJoinRequestsRoommateCircleImageView.setImageDrawable(image);

        File localFile = null;

        try {
            // Each bind creates a fresh, uniquely named file in the default temporary directory as
            // the download target.
            localFile = File.createTempFile("userPhoto", "jpg");
        } catch (IOException e) {
            e.printStackTrace();
        }

        // localFile is assigned inside the try block, so it is not effectively final; its path is
        // copied into a final variable for the success lambda to use.
        final String localFilePath = localFile.getPath();
        // The row remembers which request it shows, so a late download for a request the recycled
        // row no longer shows is dropped.
        holder.itemView.setTag(joinRequest.joinRequestId);
        // The photo is read from userPhotos/<sender user id>/profilePicture.jpg. Failures are
        // ignored by the empty listener, which leaves the placeholder in place.
        FirebaseStorage.getInstance().getReference().child("userPhotos/" + joinRequest.byUserId + "/profilePicture.jpg").getFile(localFile).addOnSuccessListener(taskSnapshot -> {
            File localFileProfilePicture = new File(localFilePath);
            // The tag check drops a stale bitmap. For example, a row shows request A, is scrolled
            // away and rebound to request B, and then A's download finishes; A's photo is not
            // shown on B's row.
            if (localFileProfilePicture.exists() && joinRequest.joinRequestId.equals(holder.itemView.getTag())) {
                Bitmap bitmap = BitmapFactory.decodeFile(localFileProfilePicture.getAbsolutePath());

                holder.listItemJoinRequestsRoommateCircleImageView.setImageBitmap(bitmap);
            }
        }).addOnFailureListener(e -> { });

        holder.listItemJoinRequestsByUserNameTextView.setText(joinRequest.byUserName);
        holder.listItemJoinRequestsRoomNameTextView.setText(joinRequest.joinRequestRoomName);

        holder.listItemJoinRequestsViewJoinRequestButton.setOnClickListener(view -> {
            Intent intent = new Intent(activity, JoinRequestDetailsActivity.class);
            // Only the id is passed, under the key joinRequestId, which the receiving activity
            // must read under the same name.
            intent.putExtra("joinRequestId", joinRequest.joinRequestId);

            activity.startActivity(intent);
            // Called right after startActivity so the new screen slides in from the right while
            // this one slides out to the left.
            activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        });
    }

    @Override
    public int getItemCount() {
        // A null list yields zero rows.
        return listJoinRequests != null ? listJoinRequests.size() : 0;
    }

    public static class CustomViewHolder extends RecyclerView.ViewHolder {

        public TextView listItemJoinRequestsByUserNameTextView, listItemJoinRequestsRoomNameTextView;
        public Button listItemJoinRequestsViewJoinRequestButton;
        public CircleImageView listItemJoinRequestsRoommateCircleImageView;

        public CustomViewHolder(@NonNull View itemView) {
            super(itemView);

            listItemJoinRequestsByUserNameTextView = itemView.findViewById(R.id.listItemJoinRequestsByUserNameTextView);
            listItemJoinRequestsRoomNameTextView = itemView.findViewById(R.id.listItemJoinRequestsRoomNameTextView);
            listItemJoinRequestsViewJoinRequestButton = itemView.findViewById(R.id.listItemJoinRequestsViewJoinRequestButton);
            listItemJoinRequestsRoommateCircleImageView = itemView.findViewById(R.id.listItemJoinRequestsRoommateCircleImageView);
        }
    }
}
