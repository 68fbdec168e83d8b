/*
 * Shows the signed-in user's chat list and a sheet for starting a new chat with a roommate. A live
 * read of the user's node under "chats" rebuilds chatMessages with the last message of each
 * conversation and refreshes adapterChatAll, so setupRecyclerViewChats must run before that
 * listener is attached. The floating button builds a fresh bottom sheet and binds an empty
 * roommate list. getRoommates then fills that list with one read of the users who share the stored
 * apartment id, and rebinds the adapter. The live read is stopped in onDestroyView.
 */
package com.renreza.roomies.fragments.chat;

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
import com.renreza.roomies.adapters.AdapterChatAll;
import com.renreza.roomies.adapters.AdapterRoommates;
import com.renreza.roomies.models.ChatMessage;
import com.renreza.roomies.models.User;
import com.renreza.roomies.util.SharedPreferenceUtilities;

import java.util.ArrayList;

public class ChatFragment extends Fragment {
    FloatingActionButton floatingActionButtonStartNewChat;
    /**
     * Null until the floating button is first tapped; each tap replaces it with a new sheet, and
     * dismissDialog closes only the latest one.
     */
    public BottomSheetDialog dialog;
    RecyclerView recyclerViewBottomSheetDialogStartNewChatRoommates;
    RecyclerView recyclerViewChatsAll;
    TextView bottomSheetDialogStartNewChatNoRoommatesYetTextView;
    /**
     * Roommates shown in the sheet, not counting the current user; a new list is made on every tap
     * of the floating button.
     */
    ArrayList<User> listRoommates;
    FirebaseDatabase firebaseDatabase;
    DatabaseReference databaseUsersReference;
    DatabaseReference databaseChatsReference;
    AdapterRoommates adapterRoommates;
    /**
     * One entry per conversation, each the last message under that conversation's node; cleared
     * and refilled on every change.
     */
    public ArrayList<ChatMessage> chatMessages;
    AdapterChatAll adapterChatAll;
    ValueEventListener listenerChats;


    public ChatFragment() {
        // Required empty public constructor
    }


    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_chat, container, false);

        firebaseDatabase = FirebaseDatabase.getInstance();
        // Points at chats/<uid>, whose children are conversations and whose grandchildren are
        // messages.
        databaseChatsReference = firebaseDatabase.getReference("chats")
                .child(SharedPreferenceUtilities.getUID(getContext()));
        databaseUsersReference = FirebaseDatabase.getInstance().getReference("users");
        recyclerViewChatsAll = (RecyclerView) view.findViewById(R.id.recyclerViewFragmentChat);
        floatingActionButtonStartNewChat = view.findViewById(R.id.floatingActionButtonStartNewChat);
        floatingActionButtonStartNewChat.setOnClickListener(view1 -> {
            dialog = new BottomSheetDialog(requireContext());
            dialog.setContentView(R.layout.bottom_sheet_dialog_start_new_chat);
            // The sheet's views are looked up before setupRecyclerViewRoommates runs, because it
            // binds to this RecyclerView.
            recyclerViewBottomSheetDialogStartNewChatRoommates = (RecyclerView) dialog.findViewById(R.id.recyclerViewBottomSheetDialogStartNewChatRoommates);
            bottomSheetDialogStartNewChatNoRoommatesYetTextView = (TextView) dialog.findViewById(R.id.bottomSheetDialogStartNewChatNoRoommatesYetTextView);
            ImageButton imageButton = (ImageButton) dialog.findViewById(R.id.imageButtonBottomSheetDialogStartNewChatCloseDialog);
            imageButton.setOnClickListener(view2 -> {
                dialog.dismiss();
            });
            // A new list for each sheet, so roommates from an earlier opening are not carried
            // over; it is bound empty first and filled later by the asynchronous read.
            listRoommates = new ArrayList<>();
            setupRecyclerViewRoommates();
            getRoommates();
            dialog.show();
        });

        chatMessages = new ArrayList<>();
        setupRecyclerViewChats();
        // Kept so that onDestroyView can stop this live read.
        listenerChats = databaseChatsReference.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                chatMessages.clear();
                // Keep only the last message of each conversation
                for (DataSnapshot dataSnapshot : snapshot.getChildren()) {
                    int i = 0;
                    for (DataSnapshot dataSnapshotT : dataSnapshot.getChildren()) {
                        // Counts children to reach the last one in the snapshot's order: with 3
                        // messages, i goes 0, 1, 2 and the third is added. A conversation with no
                        // children adds nothing.
                        if (i != dataSnapshot.getChildrenCount() - 1) {
                            i++;
                        } else {
                            ChatMessage chatMessage = dataSnapshotT.getValue(ChatMessage.class);
                            chatMessages.add(chatMessage);
                            break;
                        }

                    }

                }
                // Runs once after the whole snapshot has been walked, so the list is redrawn once
                // per change.
                adapterChatAll.notifyDataSetChanged();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        databaseChatsReference.removeEventListener(listenerChats);
    }

    public void getRoommates() {
        // Reads the users whose apartmentId equals the stored one, just once, so later changes to
        // users appear only when the sheet is opened again.
        databaseUsersReference.orderByChild("apartmentId").equalTo(SharedPreferenceUtilities.getApartmentId(getContext())).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                listRoommates.clear();
                if (snapshot.exists()) {
                    for (DataSnapshot dataSnapshot : snapshot.getChildren()) {
                        User user = dataSnapshot.getValue(User.class);
                        // The current user also matches the apartment query, so that record is
                        // skipped here.
                        if (!user.userId.equals(SharedPreferenceUtilities.getUID(getContext()))) {
                            listRoommates.add(user);
                        }

                    }
                    // The hint is shown whenever no roommate is left, both when the query returns
                    // nothing and when it returns only the current user.
                    if (listRoommates.size() >= 1) {
                        bottomSheetDialogStartNewChatNoRoommatesYetTextView.setVisibility(View.GONE);
                    } else {
                        bottomSheetDialogStartNewChatNoRoommatesYetTextView.setVisibility(View.VISIBLE);
                    }
                    // A new adapter is bound to the filled list, rather than notifying the one
                    // made for the empty binding.
                    setupRecyclerViewRoommates();
                } else {
                    bottomSheetDialogStartNewChatNoRoommatesYetTextView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });
    }

    /**
     * Needs a sheet that the floating button has already built.
     */
    public void dismissDialog() {
        dialog.dismiss();
    }


    public void setupRecyclerViewRoommates() {

        adapterRoommates = new AdapterRoommates(getActivity(), listRoommates);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerViewBottomSheetDialogStartNewChatRoommates.setLayoutManager(layoutManager);
        recyclerViewBottomSheetDialogStartNewChatRoommates.setItemAnimator(new DefaultItemAnimator());
        recyclerViewBottomSheetDialogStartNewChatRoommates.setAdapter(adapterRoommates);


    }

    /**
     * Called before the live read is attached, because its callback notifies adapterChatAll;
     * recyclerViewChatsAll must already have been found.
     */
    public void setupRecyclerViewChats() {

        adapterChatAll = new AdapterChatAll(getActivity(), chatMessages);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerViewChatsAll.setLayoutManager(layoutManager);
        recyclerViewChatsAll.setItemAnimator(new DefaultItemAnimator());
        recyclerViewChatsAll.setAdapter(adapterChatAll);


    }
}
