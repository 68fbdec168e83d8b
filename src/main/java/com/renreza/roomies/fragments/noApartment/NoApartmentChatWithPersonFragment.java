/*
 * Shows and sends the messages between the signed-in user and one other user, identified by
 * toUserId. onCreate reads toUserId and activity back from the arguments. onCreateView then loads
 * the other user's record once for the name, and registers a live query on chats/<me>/<toUserId>
 * ordered by dateStamp that rebuilds listChatMessages and the adapter on each change;
 * onDestroyView removes that query's listener. sendMessage writes each message under one push key
 * to both chats/<me>/<them> and chats/<them>/<me>, so the live query picks up the sender's copy.
 * The keyboard's Done action or a touch on the field's right-hand drawable triggers sending.
 */
package com.renreza.roomies.fragments.noApartment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.renreza.roomies.R;
import com.renreza.roomies.activities.MainActivity;
import com.renreza.roomies.adapters.AdapterChatMessages;
import com.renreza.roomies.models.ChatMessage;
import com.renreza.roomies.models.User;
import com.renreza.roomies.util.SharedPreferenceUtilities;
import com.renreza.roomies.util.Utilities;

import java.util.ArrayList;
import java.util.Date;

public class NoApartmentChatWithPersonFragment extends Fragment {
    /**
     * The empty defaults are replaced in onCreate whenever arguments are present.
     */
    public String toUserId = "";
    public String activity = "";
    RecyclerView recyclerViewChatMessages;
    EditText editTextChatMessageWithPersonMessageText;
    FirebaseDatabase firebaseDatabase;
    DatabaseReference databaseReferenceChats, databaseReferenceUser;
    ArrayList<ChatMessage> listChatMessages;
    AdapterChatMessages adapterChatMessages;
    User toUser;
    Query queryChatMessages;
    ValueEventListener listenerChatMessages;

    public NoApartmentChatWithPersonFragment() {
    }

    /**
     * activity equal to "MainActivity" enables the toolbar and bottom-navigation changes, which
     * cast the context to MainActivity. Both are kept in the arguments too, so a fragment that the
     * system recreates with the empty constructor reads them back in onCreate.
     */
    public NoApartmentChatWithPersonFragment(String toUserId, String activity) {
        this.toUserId = toUserId;
        this.activity = activity;
        Bundle arguments = new Bundle();
        arguments.putString("toUserId", toUserId);
        arguments.putString("activity", activity);
        setArguments(arguments);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are null only for an instance made with the empty constructor and never given
        // arguments; the fields then keep their current values.
        if (getArguments() != null) {
            toUserId = getArguments().getString("toUserId");
            activity = getArguments().getString("activity");
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_chat_message_with_person, container, false);

        firebaseDatabase = FirebaseDatabase.getInstance();
        // A blank User until the single read returns. sendMessage reads toUser.fullName, so a
        // message sent earlier carries the blank User's name.
        toUser = new User();

        // Only in MainActivity: a generic title is shown and the bottom navigation is hidden until
        // the name arrives.
        if (activity.equals("MainActivity")) {
            ((MainActivity) getContext()).setToolbarTitle("Chat Message: ");
            ((MainActivity) getContext()).bottomNavigationMainActivity.setVisibility(View.GONE);
        }

        databaseReferenceUser = firebaseDatabase.getReference("users").child(toUserId);
        databaseReferenceUser.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // The screen may be gone by now, and a deleted user has no record; the blank User
                // then stays.
                if (!isAdded() || !dataSnapshot.exists()) return;
                toUser = dataSnapshot.getValue(User.class);
                // The title takes the part of fullName before the first space; a fullName of "A B"
                // gives "Chat Message: A".
                if (activity.equals("MainActivity")) {
                    ((MainActivity) getActivity()).setToolbarTitle("Chat Message: " + toUser.fullName.split(" ")[0]);
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });

        // Path chats/<my uid>/<toUserId>, the same place where sendMessage writes the sender's
        // copy.
        databaseReferenceChats = firebaseDatabase.getReference("chats").child(SharedPreferenceUtilities.getUID(getContext()))
                .child(toUserId);

        listChatMessages = new ArrayList<>();
        recyclerViewChatMessages = (RecyclerView) rootView.findViewById(R.id.recyclerViewFragmentChatMessageWithPerson);
        // Called once here so that adapterChatMessages exists before any message is sent or any
        // data arrives.
        this.setupRecyclerViewChatMessages();

        // Children arrive ordered by their dateStamp child, so the list is in that order. The
        // query and listener are kept so that onDestroyView can stop this live read.
        queryChatMessages = databaseReferenceChats.orderByChild("dateStamp");
        listenerChatMessages = queryChatMessages
                .addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        // Each snapshot carries the whole conversation, so the list is emptied and
                        // refilled rather than appended to.
                        listChatMessages.clear();
                        for (DataSnapshot chatMessagesSnapshot : dataSnapshot.getChildren()) {
                            ChatMessage chatMessage = chatMessagesSnapshot.getValue(ChatMessage.class);
                            listChatMessages.add(chatMessage);
                        }

                        // Builds a new adapter and layout manager on each change instead of
                        // notifying the old adapter, which also scrolls to the newest message.
                        setupRecyclerViewChatMessages();
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {

                    }
                });

        editTextChatMessageWithPersonMessageText = (EditText) rootView.findViewById(R.id.editTextChatMessageWithPersonMessageText);
        editTextChatMessageWithPersonMessageText.setOnEditorActionListener((textView, actionId, keyEvent) -> {
            // Masks actionId down to its action bits, so only Done sends. Returning true consumes
            // every editor action, whether or not it sent.
            if ((actionId & EditorInfo.IME_MASK_ACTION) == EditorInfo.IME_ACTION_DONE) {
                this.sendMessage();
            }
            return true;
        });
        // A tap on the right-hand compound drawable sends the message
        editTextChatMessageWithPersonMessageText.setOnTouchListener((view, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // Compares the touch's raw screen x with the field's right edge minus the right
                // drawable's width and 30 more pixels. With right = 1000 and a 48-pixel drawable,
                // x ≥ 922 sends. Index 2 is the right drawable, which the layout must set.
                if(event.getRawX() >= (editTextChatMessageWithPersonMessageText.getRight() - editTextChatMessageWithPersonMessageText
                        .getCompoundDrawables()[2].getBounds().width()) - 30) {
                    this.sendMessage();
                    // The down event is consumed so it does not also move the cursor; any other
                    // touch returns false and the field handles it as usual.
                    return true;
                }
            }

            return false;
        });

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        queryChatMessages.removeEventListener(listenerChatMessages);
    }

    public void clearMessageEditText() {
        this.editTextChatMessageWithPersonMessageText.setText("");
        this.editTextChatMessageWithPersonMessageText.clearFocus();
    }

    public void sendMessage() {
        // Hiding the keyboard is best effort: any exception, such as no focused view, is printed
        // and sending continues.
        try {
            InputMethodManager inputMethodManager = (InputMethodManager) getContext()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);

            inputMethodManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Each run of whitespace, newlines included, collapses to one space, so "hi\n\n  there"
        // becomes "hi there".
        String message = editTextChatMessageWithPersonMessageText.getText().toString().replaceAll("\\s+", " ");

        if (!Utilities.isEmpty(message)) {
            ChatMessage chatMessage = new ChatMessage();
            chatMessage.fromUserName = SharedPreferenceUtilities.getFullName(getContext());
            chatMessage.fromUserId = SharedPreferenceUtilities.getUID(getContext());
            chatMessage.message = message;
            chatMessage.toUserId = this.toUserId;
            chatMessage.toUserName = this.toUser.fullName;
            // dateStamp is the field the live query orders by.
            chatMessage.dateStamp = new Date();
            // One push() key, unique to this message; later keys sort after earlier ones.
            String chatMessageKey = firebaseDatabase.getReference("chats").push().getKey();

            // The message is stored under both the sender's and the receiver's chat
            databaseReferenceChats = firebaseDatabase.getReference("chats")
                    .child(SharedPreferenceUtilities.getUID(getContext()))
                    .child(toUserId).child(chatMessageKey);
            // databaseReferenceChats now points at this single message; queryChatMessages was
            // built from the conversation path earlier and keeps listening there.
            databaseReferenceChats.setValue(chatMessage);

            // The receiver's copy uses the same push key, so both sides hold the message under
            // the same key.
            firebaseDatabase.getReference("chats")
                    .child(toUserId).child(SharedPreferenceUtilities.getUID(getContext())).child(chatMessageKey)
                    .setValue(chatMessage);

            // Notifies the adapter currently in place; the list itself is refilled by the live
            // listener when the write lands.
            adapterChatMessages.notifyDataSetChanged();
            clearMessageEditText();
        }
    }

    /**
     * Runs once from onCreateView and again after every data change, each time over the same
     * listChatMessages.
     */
    public void setupRecyclerViewChatMessages() {
        adapterChatMessages = new AdapterChatMessages(getActivity(), this.listChatMessages);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerViewChatMessages.setLayoutManager(layoutManager);
        recyclerViewChatMessages.setItemAnimator(new DefaultItemAnimator());
        // Scrolling is requested before the adapter is set, so the list opens at the last (newest)
        // message.
        recyclerViewChatMessages.scrollToPosition(listChatMessages.size() - 1);
        recyclerViewChatMessages.setAdapter(adapterChatMessages);
    }
}
