/*
 * Lists room notes with their name, the author's name and the creation date, and opens the
 * NoteDetails screen for a note when its row is tapped, passing only the note's id.
 */
package com.renreza.roomies.adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.renreza.roomies.R;
import com.renreza.roomies.activities.details.NoteDetails;
import com.renreza.roomies.models.RoomNote;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

/**
 * The list is held by reference; the adapter only reads it by position and never changes it.
 */
public class AdapterRoomNotes extends RecyclerView.Adapter<AdapterRoomNotes.CustomViewHolder> {

    private final Activity activity;
    private final ArrayList<RoomNote> listRoomNotes;

    public AdapterRoomNotes(Activity activity, ArrayList<RoomNote> listRoomNotes) {
        this.activity = activity;
        this.listRoomNotes = listRoomNotes;
    }

    @NonNull
    @Override
    public CustomViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_room_notes, parent, false);
        return new CustomViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull CustomViewHolder holder, @SuppressLint("RecyclerView") final int position) {
        final RoomNote roomNote = listRoomNotes.get(position);

        // Formatted on each bind as day-month-year with two-digit day and month, using a new
        // SimpleDateFormat every time.
        String dateCreatedFormatted = new SimpleDateFormat("dd-MM-yyyy").format(roomNote.dateCreated);

        holder.textViewListItemRoomNoteName.setText(roomNote.noteName);
        holder.textViewListItemRoomNoteByUserName.setText(roomNote.createdByUserName);
        holder.textViewListItemRoomNoteDateCreated.setText(dateCreatedFormatted);

        // The whole row is the tap target. The listener captures this note object, not the
        // position, so it opens the note the row showed when it was bound.
        holder.itemView.setOnClickListener(view -> {
            Intent intent = new Intent(activity, NoteDetails.class);
            // The id is passed under the key noteId, which NoteDetails must read under the same
            // name.
            intent.putExtra("noteId", roomNote.noteId);
            activity.startActivity(intent);
        });
    }

    @Override
    public int getItemCount() {
        // A null list yields zero rows.
        return listRoomNotes != null ?  listRoomNotes.size() : 0;
    }

    public static class CustomViewHolder extends RecyclerView.ViewHolder {
        public TextView textViewListItemRoomNoteName, textViewListItemRoomNoteDateCreated, textViewListItemRoomNoteByUserName;

        public CustomViewHolder(@NonNull View itemView) {
            super(itemView);

            textViewListItemRoomNoteName = itemView.findViewById(R.id.textViewListItemRoomNoteName);
            textViewListItemRoomNoteDateCreated = itemView.findViewById(R.id.textViewListItemRoomNoteDateCreated);
            textViewListItemRoomNoteByUserName = itemView.findViewById(R.id.textViewListItemRoomNoteByUserName);
        }
    }
}
