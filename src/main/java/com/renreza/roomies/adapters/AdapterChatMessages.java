/*
 * Shows the messages of one conversation as chat bubbles, one row per ChatMessage. Every row gets
 * the message text. A row whose sender is the signed-in user also gets the outgoing bubble
 * background and is anchored again with a ConstraintSet, so it sits 12 dp from the end with 64 dp
 * free at the start. Because getItemViewType returns the position, RecyclerView never moves a
 * holder from one position to another. That is why the outgoing changes can stay without being
 * reset for incoming rows.
 */
package com.renreza.roomies.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.renreza.roomies.R;
import com.renreza.roomies.models.ChatMessage;
import com.renreza.roomies.util.SharedPreferenceUtilities;
import com.renreza.roomies.util.Utilities;

import java.util.ArrayList;

public class AdapterChatMessages extends RecyclerView.Adapter<AdapterChatMessages.CustomViewHolder> {
    private final Activity activity;
    private final ArrayList<ChatMessage> listChats;
    FirebaseDatabase mFirebaseDatabase;
    DatabaseReference databaseReferenceUsers;

    public AdapterChatMessages(Activity activity, ArrayList<ChatMessage> listChats) {
        this.activity = activity;
        this.listChats = listChats;
    }

    @NonNull
    @Override
    public CustomViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_chat_list_messages_with_person, parent, false);
        return new CustomViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull CustomViewHolder holder, int position) {

        mFirebaseDatabase = FirebaseDatabase.getInstance();
        databaseReferenceUsers = mFirebaseDatabase.getReference("users");

        ChatMessage message = listChats.get(position);

        holder.textViewListItemChatMessageUserMessage.setText(message.message);
        // Messages from anyone else keep the background and constraints from the row layout.
        if (message.fromUserId.equals(SharedPreferenceUtilities.getUID(activity.getApplicationContext()))) {
            holder.textViewListItemChatMessageUserMessage.setBackground(activity.getDrawable(R.drawable.shape_bg_outgoing_bubble));
            ConstraintSet constraintSet = new ConstraintSet();
            ConstraintLayout constraintLayout = holder.itemView.findViewById(R.id.constraintLayoutListItemChatListMessagesWithPerson);
            constraintSet.clone(constraintLayout);
            // Both horizontal constraints are cleared before being connected again, so the links
            // from the layout file cannot keep pulling the bubble toward the start.
            constraintSet.clear(R.id.textViewListItemChatMessageUserMessage, ConstraintSet.START);
            constraintSet.clear(R.id.textViewListItemChatMessageUserMessage, ConstraintSet.END);
            constraintSet.connect(R.id.textViewListItemChatMessageUserMessage, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END,
                    Utilities.dpToPx(12, activity.getApplicationContext()));
            constraintSet.connect(R.id.textViewListItemChatMessageUserMessage, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START,
                    Utilities.dpToPx(64, activity.getApplicationContext()));
            // Until applyTo runs, the edits exist only in the cloned ConstraintSet and change
            // nothing on screen.
            constraintSet.applyTo(constraintLayout);
        }
    }

    @Override
    public int getItemCount() {
        if (listChats != null) {
            return listChats.size();
        }
        return 0;
    }

    @Override
    public int getItemViewType(int position) {
        // Each position is its own view type, so the pool hands a holder back only to the position
        // it was made for. An outgoing-styled row is therefore never rebound to an incoming
        // message. The cost is that no views are reused across positions.
        return position;
    }

    public static class CustomViewHolder extends RecyclerView.ViewHolder {
        TextView textViewListItemChatMessageUserMessage;

        public CustomViewHolder(@NonNull View itemView) {
            super(itemView);
            textViewListItemChatMessageUserMessage = itemView.findViewById(R.id.textViewListItemChatMessageUserMessage);
        }
    }
}
