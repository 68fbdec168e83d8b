/*
 * Shows one conversation between the signed-in user and toUserId, and sends new messages into it.
 * The target id and the host name come from the constructor or from the arguments, and the host
 * name decides whose toolbar and bottom navigation are changed. One read of the recipient's user
 * record sets toUser and the toolbar title. A live read of chats/<uid>/<toUserId> rebuilds the
 * list and rebinds the adapter on every change. sendMessage writes each message twice, once under
 * each participant, so both sides see it; the live read is stopped in onDestroyView.
 */
package com.renreza.roomies.fragments.chat;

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
import com.renreza.roomies.activities.NoApartmentMainActivity;
import com.renreza.roomies.adapters.AdapterChatMessages;
import com.renreza.roomies.models.ChatMessage;
import com.renreza.roomies.models.User;
import com.renreza.roomies.util.SharedPreferenceUtilities;
import com.renreza.roomies.util.Utilities;

import java.util.ArrayList;
import java.util.Date;

public class ChatWithPersonFragment extends Fragment {
    /**
     * Empty until the constructor sets it or onCreate reads it back from the arguments.
     */
    public String toUserId = "";
    public String activity = "";
    FirebaseDatabase firebaseDatabase;
    DatabaseReference databaseReferenceUser;
    DatabaseReference databaseReferenceChats;
    RecyclerView recyclerViewChatMessages;
    EditText editTextChatMessageWithPersonMessageText;
    /**
     * A blank User until the recipient's record loads; sendMessage reads its fullName even before
     * then.
     */
    User toUser;
    AdapterChatMessages adapterChatMessages;
    ArrayList<ChatMessage> listChatMessages;
    Query queryChatMessages;
    ValueEventListener listenerChatMessages;

    public ChatWithPersonFragment() {

    }

    /**
     * activity picks which host's toolbar and bottom navigation are adjusted. Any other value
     * leaves both as they are. Both are kept in the arguments too, so a fragment that the system
     * recreates with the empty constructor reads them back in onCreate.
     */
    public ChatWithPersonFragment(String toUserId, String activity) {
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
        // Runs on every creation, so both fields come from the arguments whichever constructor was
        // used.
        if (getArguments() != null) {
            toUserId = getArguments().getString("toUserId");
            activity = getArguments().getString("activity");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_chat_message_with_person, container, false);

        firebaseDatabase = FirebaseDatabase.getInstance();
        toUser = new User();

        // The title first shows only the bare prefix; the recipient's first name is appended once
        // the user read returns.
        if (activity.equals("MainActivity")) {
            ((MainActivity) getContext()).setToolbarTitle("Chat Message: ");
            ((MainActivity) getContext()).bottomNavigationMainActivity.setVisibility(View.GONE);
        } else if (activity.equals("NoApartmentMainActivity")) {
            ((NoApartmentMainActivity) getContext()).setToolbarTitle("Chat Message: ");
            ((NoApartmentMainActivity) getContext()).bottomNavigationGuestMainActivity.setVisibility(View.GONE);
        }
        databaseReferenceUser = firebaseDatabase.getReference("users").child(toUserId);
        databaseReferenceUser.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // The screen may be gone by now, and a deleted user has no record; the blank User
                // then stays.
                if (!isAdded() || !snapshot.exists()) return;
                toUser = snapshot.getValue(User.class);
                // Only the MainActivity host gets the name. The first space-separated word is
                // used, so a fullName of "First Last" gives "Chat Message: First".
                if (activity.equals("MainActivity")) {
                    ((MainActivity) getActivity()).setToolbarTitle("Chat Message: " + toUser.fullName.split(" ")[0]);

                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });
        // chats/<uid>/<toUserId> is the sender's copy of this conversation; sendMessage later
        // points this field at a single message.
        databaseReferenceChats = firebaseDatabase.getReference("chats").child(SharedPreferenceUtilities.getUID(getContext())).child(toUserId);

        listChatMessages = new ArrayList<>();
        recyclerViewChatMessages = (RecyclerView) view.findViewById(R.id.recyclerViewFragmentChatMessageWithPerson);
        setupRecyclerViewChatMessages();
        // Kept so that onDestroyView can stop this live read.
        queryChatMessages = databaseReferenceChats.orderByChild("dateStamp");
        // The query is held in its own field, so pointing databaseReferenceChats elsewhere in
        // sendMessage does not affect removing this listener.
        listenerChatMessages = queryChatMessages.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                listChatMessages.clear();
                for (DataSnapshot dataSnapshot : snapshot.getChildren()) {
                    ChatMessage chatMessage = dataSnapshot.getValue(ChatMessage.class);
                    listChatMessages.add(chatMessage);
                }
                // Builds a new adapter on each change instead of notifying the old one, and this
                // also scrolls to the last message.
                setupRecyclerViewChatMessages();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });


        editTextChatMessageWithPersonMessageText = view.findViewById(R.id.editTextChatMessageWithPersonMessageText);

        editTextChatMessageWithPersonMessageText.setOnEditorActionListener((v, actionId, event) -> {
            // Every editor action is consumed, whether or not it sends.
            if ((actionId & EditorInfo.IME_MASK_ACTION) == EditorInfo.IME_ACTION_DONE) {
                sendMessage();
            }
            return true;
        });

        // Tapping the drawable at the right end of the field sends the message
        editTextChatMessageWithPersonMessageText.setOnTouchListener((v, event) -> {
            boolean result = false;
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // Counts as a tap on the right-hand drawable when the touch falls within its width
                // plus 30 px of the field's right edge: with a right edge of 1000 and a drawable
                // 60 wide, an x of 910 or more sends.
                if (event.getRawX() >= (editTextChatMessageWithPersonMessageText.getRight() - editTextChatMessageWithPersonMessageText.getCompoundDrawables()[2].getBounds().width() - 30)) {
                    sendMessage();
                    result = true;
                }
            }
            // Returning false for other touches lets the field handle them normally, such as
            // placing the cursor.
            return result;
        });

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        queryChatMessages.removeEventListener(listenerChatMessages);
    }

    public void clearMessageEditText() {
        editTextChatMessageWithPersonMessageText.setText("");
        editTextChatMessageWithPersonMessageText.clearFocus();
    }

    public void sendMessage() {
        // Hiding the keyboard can throw, for example when nothing has focus; the exception is only
        // printed and the message is still sent.
        try {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Collapses every run of whitespace, line breaks included, to one space, so "hi \n  there"
        // becomes "hi there"; leading or trailing whitespace stays as a single space.
        String message = editTextChatMessageWithPersonMessageText.getText().toString().replaceAll("\\s+", " ");
        if (!Utilities.isEmpty(message)) {
            ChatMessage chatMessage = new ChatMessage();
            chatMessage.fromUserName = SharedPreferenceUtilities.getFullName(getContext());
            chatMessage.fromUserId = SharedPreferenceUtilities.getUID(getContext());
            chatMessage.message = message;
            chatMessage.toUserId = toUserId;
            // Takes whatever toUser holds at this moment; before the recipient's record loads,
            // this is the blank User's fullName.
            chatMessage.toUserName = toUser.fullName;
            // Both copies are keyed by one push() key, unique to this message; later keys sort
            // after earlier ones.
            chatMessage.dateStamp = new Date();
            String chatMessageKey = firebaseDatabase.getReference("chats").push().getKey();
            // Store the message in both the sender's and the recipient's chat
            databaseReferenceChats = firebaseDatabase.getReference("chats")
                    .child(SharedPreferenceUtilities.getUID(getContext())).child(toUserId)
                    .child(chatMessageKey);
            // databaseReferenceChats now points at this one message, not at the conversation; the
            // live read uses queryChatMessages, so it keeps working.
            databaseReferenceChats.setValue(chatMessage);
            // The two setValue calls are independent, so one copy can be stored without the other.
            firebaseDatabase.getReference("chats")
                    .child(toUserId).child(SharedPreferenceUtilities.getUID(getContext()))
                    .child(chatMessageKey)
                    .setValue(chatMessage);
            // The sent message reaches listChatMessages through the live read's rebuild, once
            // Firebase raises the change for this local write.
            adapterChatMessages.notifyDataSetChanged();
            clearMessageEditText();
        }
    }

    public void setupRecyclerViewChatMessages() {

        // Each call makes a new adapter, bound to the same listChatMessages.
        adapterChatMessages = new AdapterChatMessages(getActivity(), listChatMessages);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerViewChatMessages.setLayoutManager(layoutManager);
        recyclerViewChatMessages.setItemAnimator(new DefaultItemAnimator());
        // Targets the last message, so the newest one is visible after each rebuild.
        recyclerViewChatMessages.scrollToPosition(listChatMessages.size() - 1);
        recyclerViewChatMessages.setAdapter(adapterChatMessages);


    }
}
