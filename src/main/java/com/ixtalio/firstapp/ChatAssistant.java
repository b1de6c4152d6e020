/*
 * Runs a per-user support chat on Firebase, where each user's messages live under a child node
 * named by their username. setupUsername reads that name from the "PremiumChats" preference file
 * or, on first use, from Session. onStart binds a ChatListAdapter to the newest 50 messages and
 * listens to the connection state, and onStop removes both, so the two methods must stay paired.
 * sendMessage pushes a Chat for non-empty input. Once the adapter holds more than 20 messages for
 * a non-premium user, payUp shows a subscribe dialog and stops the input box from taking focus.
 */
package com.ixtalio.firstapp;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;
import com.ixtalio.firstapp.chatUtil.Chat;
import com.ixtalio.firstapp.chatUtil.ChatListAdapter;

import me.drakeet.materialdialog.MaterialDialog;

public class ChatAssistant extends ActionBarActivity {

    private Premium premium;

    /**
     * Root database address; mFirebaseRef is the current user's child under it.
     */
    private static final String FIREBASE_URL = "https://YOUR-FIREBASE-APP.firebaseio.com/";

    private Firebase mFirebaseRef;
    private ValueEventListener mConnectedListener;
    private ChatListAdapter mChatListAdapter;
    private String mUsername;
    private TextView hi_loading;
    /**
     * Set by payUp so the dialog appears at most once per activity instance, although the observer
     * runs on every data change.
     */
    private boolean premiumPopUp = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.transition.open_main, R.transition.close_next);

        MyApp application = MyApp.getInstance();
        application.setTracker("Chat");
        setContentView(R.layout.activity_chat_assistant);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle(R.string.ask_hint);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Firebase.setAndroidContext(this);

        premium = new Premium(this);

        // Make sure we have a mUsername
        setupUsername();

        TextView help = (TextView) findViewById(R.id.hi_help);
        help.setText("Hi " + mUsername + ", we are here to help");

        // mUsername must be set before this line because it names the child node. onStart needs
        // mFirebaseRef.
        mFirebaseRef = new Firebase(FIREBASE_URL).child(mUsername);

        hi_loading = (TextView) findViewById(R.id.hi_loading);

        EditText inputText = (EditText) findViewById(R.id.messageInput);
        inputText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // Sends only on the key-down of a hardware Enter, which arrives as IME_NULL.
                // Returning true consumes every editor action, so other IME actions do nothing.
                if (actionId == EditorInfo.IME_NULL && keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                    sendMessage();
                }
                return true;
            }
        });

        findViewById(R.id.sendButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendMessage();
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();

        // Set up the ListView
        final ListView listView = (ListView) findViewById(R.id.list);

        final LinearLayout tutorial = (LinearLayout) findViewById(R.id.tutorial);

        // limitToLast(50) limits the query to the newest 50 messages. Each onStart builds a fresh
        // adapter, which onStop then cleans up.
        mChatListAdapter = new ChatListAdapter(mFirebaseRef.limitToLast(50), this, R.layout.chat_message, mUsername);
        listView.setAdapter(mChatListAdapter);

        mChatListAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                super.onChanged();

                // The tutorial shows only while the conversation is empty, and in that case the
                // loading text is hidden too.
                if(mChatListAdapter.getCount() > 0) {
                    tutorial.setVisibility(View.GONE);
                } else {
                    tutorial.setVisibility(View.VISIBLE);
                    hi_loading.setVisibility(View.GONE);
                }

                // For example, 21 messages from a non-premium user, with no popup shown yet, calls
                // payUp. At 20 or fewer messages, or after the first popup, nothing happens.
                if(mChatListAdapter.getCount() > 20 && !premium.mIsPremium && !premiumPopUp) {
                    payUp();
                }

                // Scrolls to the newest message after each change.
                listView.setSelection(mChatListAdapter.getCount() - 1);
            }
        });

        // ".info/connected" is Firebase's built-in boolean for this client's link to the server.
        // The returned listener is kept so onStop can remove the same one.
        mConnectedListener = mFirebaseRef.getRoot().child(".info/connected").addValueEventListener(new ValueEventListener() {

            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                Log.d("FIREBASE_DEBUG",  String.valueOf(dataSnapshot.getValue()));
                // Only true hides the loading text; false leaves it as it is.
                boolean connected = (Boolean) dataSnapshot.getValue();
                if (connected) {
                    hi_loading.setVisibility(View.GONE);
                }
            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {
                Log.d("FIREBASE_DEBUG",  firebaseError.getDetails());
            }
        });
    }

    public void payUp() {
        // Built in code as a message with a full-width buy button 14 dp below it, inside a dialog
        // that closes on an outside touch.
        final MaterialDialog alertDialog = new MaterialDialog(this);
        alertDialog.setCanceledOnTouchOutside(true);

        final MyUtil myUtil = new MyUtil();
        final Session session = new Session(this);

        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setOrientation(LinearLayout.VERTICAL);

        TextView message = new TextView(this);
        Button buy = new Button(this);

        buy.setTextColor(getResources().getColor(R.color.grey_1000w));
        buy.setBackgroundColor(getResources().getColor(R.color.red_600));
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        layoutParams.setMargins(0, myUtil.getDP(14, this), 0, 0);
        buy.setLayoutParams(layoutParams);

        linearLayout.addView(message);
        linearLayout.addView(buy);

        message.setText(R.string.please_buy_to_chat);
        buy.setText(R.string.please_buy_button_simple);

        buy.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                premium.subscribe(session);
            }
        });

        alertDialog.setContentView(linearLayout);

        alertDialog.show();

        EditText et = (EditText) findViewById(R.id.messageInput);
        // Makes the message box unfocusable so no more text can be typed into it.
        et.setFocusable(false);

        premiumPopUp = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        overridePendingTransition(R.transition.open_next, R.transition.close_main);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Must name the same path and listener that onStart added. The adapter built in onStart is
        // cleaned up here because the next onStart creates a new one.
        mFirebaseRef.getRoot().child(".info/connected").removeEventListener(mConnectedListener);
        mChatListAdapter.cleanup();
    }

    private void setupUsername() {
        // The username is copied into these preferences on first run and reused afterwards, so a
        // later change to the Session username does not move the chat to another node.
        SharedPreferences prefs = getApplication().getSharedPreferences("PremiumChats", Context.MODE_PRIVATE);
        mUsername = prefs.getString("username", null);
        if (mUsername == null) {
            Session session = new Session(getApplicationContext());
            mUsername = session.getKeyUsername(session.pref);
            prefs.edit().putString("username", mUsername).commit();
        }
    }

    private void sendMessage() {
        EditText inputText = (EditText) findViewById(R.id.messageInput);

        String input = inputText.getText().toString();
        // Current epoch milliseconds, stored as the message's creation time.
        Long creationDate = System.currentTimeMillis();

        // Avatar address built from mUsername.
        String profilePic = "https://www.shop.example/photo/" + mUsername + "/_t";

        // Empty input sends nothing; whitespace-only text is still sent.
        if (!input.equals("")) {
            Chat chat = new Chat(input, mUsername, profilePic, creationDate, false);

            // push() creates a child with a unique, time-ordered key, so messages keep their send
            // order.
            mFirebaseRef.push().setValue(chat);
            inputText.setText("");
        }
    }
}
