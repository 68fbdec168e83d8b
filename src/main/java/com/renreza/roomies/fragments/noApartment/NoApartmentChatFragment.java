/*
 * Shows one row per conversation of the signed-in user, read live from the chats node under the
 * UID kept in shared preferences. onCreateView builds the chat list over chatMessages and
 * registers a value listener that rebuilds that list on every change and notifies the adapter;
 * onDestroyView removes the same listener. The floating button opens a bottom sheet whose roommate
 * list is set up over a fresh, empty list, and getRoommates then shows the sheet's no-roommates
 * label. setupRecyclerViewChats runs before the listener is added, because onDataChange uses
 * adapterChatAll.
 */
package com.renreza.roomies.fragments.noApartment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.renreza.roomies.R;
import com.renreza.roomies.adapters.AdapterRoommates;
import com.renreza.roomies.adapters.noApartment.AdapterNoApartmentChatAll;
import com.renreza.roomies.models.ChatMessage;
import com.renreza.roomies.models.User;
import com.renreza.roomies.util.SharedPreferenceUtilities;

import java.util.ArrayList;

public class NoApartmentChatFragment extends Fragment {
    TextView bottomSheetDialogStartNewChatNoRoommatesYetTextView;
    RecyclerView recyclerViewChatsAll;
    RecyclerView recyclerViewBottomSheetDialogStartNewChatRoommates;
    AdapterNoApartmentChatAll adapterChatAll;
    AdapterRoommates adapterRoommates;
    DatabaseReference databaseChatsReference, databaseUsersReference;
    FirebaseDatabase firebaseDatabase;
    /**
     * Replaced on every tap of the floating button, so dismissDialog always acts on the most
     * recently opened sheet.
     */
    public BottomSheetDialog dialog;
    ArrayList<User> listRoommates;
    /**
     * The listener clears and refills this list in place rather than replacing it, then notifies
     * adapterChatAll, which was built over it.
     */
    public ArrayList<ChatMessage> chatMessages;
    FloatingActionButton floatingActionButtonStartNewChat;
    ValueEventListener listenerChats;

    public NoApartmentChatFragment() {
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_chat, container, false);

        firebaseDatabase = FirebaseDatabase.getInstance();

        // Under chats/<uid>, each child is one conversation, and each conversation's children are
        // its messages, as the nested loop below reads them.
        databaseChatsReference = firebaseDatabase.getReference("chats").child(SharedPreferenceUtilities.getUID(getContext()));
        databaseUsersReference = FirebaseDatabase.getInstance().getReference("users");

        recyclerViewChatsAll = (RecyclerView) rootView.findViewById(R.id.recyclerViewFragmentChat);
        floatingActionButtonStartNewChat = (FloatingActionButton) rootView.findViewById(R.id.floatingActionButtonStartNewChat);
        // Each tap builds a new sheet and finds its views again, overwriting the fields that
        // setupRecyclerViewRoommates and getRoommates use.
        floatingActionButtonStartNewChat.setOnClickListener(view -> {
            dialog = new BottomSheetDialog(requireContext());
            dialog.setContentView(R.layout.bottom_sheet_dialog_start_new_chat);
            recyclerViewBottomSheetDialogStartNewChatRoommates = (RecyclerView) dialog.findViewById(R.id.recyclerViewBottomSheetDialogStartNewChatRoommates);
            bottomSheetDialogStartNewChatNoRoommatesYetTextView = (TextView) dialog.findViewById(R.id.bottomSheetDialogStartNewChatNoRoommatesYetTextView);
            ImageButton imageButtonBottomSheetDialogStartNewChatCloseDialog = (ImageButton) dialog.findViewById(R.id.imageButtonBottomSheetDialogStartNewChatCloseDialog);
            imageButtonBottomSheetDialogStartNewChatCloseDialog.setOnClickListener(view1 -> dialog.dismiss());

            // The list must exist before setupRecyclerViewRoommates, which builds the adapter over
            // it.
            this.listRoommates = new ArrayList<>();
            this.setupRecyclerViewRoommates();

            // Runs after the sheet's label view is found above; before that the field is null.
            this.getRoommates();
            dialog.show();
        });

        this.chatMessages = new ArrayList<>();
        this.setupRecyclerViewChats();
        // Kept so that onDestroyView can stop this live read.
        listenerChats = databaseChatsReference.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // Each snapshot holds the whole chats node, so clearing first keeps rows from
                // being duplicated on every change.
                chatMessages.clear();
                for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                    // Only the last message of each conversation is shown
                    int index = 0;
                    for (DataSnapshot chatMessageSnapshot : snapshot.getChildren()) {
                        // The index counts children in snapshot order; only the one at childCount
                        // - 1 is taken. With 3 messages, index 2 is added. An empty conversation
                        // compares 0 with -1, so it adds no row.
                        if (index == snapshot.getChildrenCount() - 1) {
                            // Fields are mapped by name onto ChatMessage.
                            ChatMessage chatMessage = chatMessageSnapshot.getValue(ChatMessage.class);
                            chatMessages.add(chatMessage);
                            break;
                        }
                        index++;
                    }
                }
                // The whole list was rebuilt, so the full data set is reported as changed.
                adapterChatAll.notifyDataSetChanged();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
            }
        });

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Removes the listener stored in onCreateView, so this view's chat reads stop once the
        // view is gone.
        databaseChatsReference.removeEventListener(listenerChats);
    }

    public void getRoommates() {
        // Only reveals the label; listRoommates stays empty, so the sheet shows an empty list
        // under it.
        bottomSheetDialogStartNewChatNoRoommatesYetTextView.setVisibility(View.VISIBLE);
    }

    public void dismissDialog() {
        dialog.dismiss();
    }

    /**
     * Needs recyclerViewBottomSheetDialogStartNewChatRoommates, which is only set once a sheet has
     * been opened.
     */
    public void setupRecyclerViewRoommates() {
        adapterRoommates = new AdapterRoommates(getActivity(), listRoommates);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerViewBottomSheetDialogStartNewChatRoommates.setLayoutManager(layoutManager);
        recyclerViewBottomSheetDialogStartNewChatRoommates.setItemAnimator(new DefaultItemAnimator());
        recyclerViewBottomSheetDialogStartNewChatRoommates.setAdapter(adapterRoommates);
    }

    public void setupRecyclerViewChats() {
        adapterChatAll = new AdapterNoApartmentChatAll(getActivity(), chatMessages);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerViewChatsAll.setLayoutManager(layoutManager);
        recyclerViewChatsAll.setItemAnimator(new DefaultItemAnimator());
        recyclerViewChatsAll.setAdapter(adapterChatAll);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }
}
