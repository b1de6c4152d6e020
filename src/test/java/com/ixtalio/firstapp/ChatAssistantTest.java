/*
 * Drives the chat screen against a local Firebase server, with anna's node emptied before each
 * test. Tests type into the input and press send, and they push other authors' messages straight
 * to the node through the client. They then poll the ListView's adapter until the expected row
 * count appears. The tests cover ordering and colours, the sign-in gate, the message cap for
 * non-premium users, listener removal on stop, and messages with missing fields.
 */
package com.ixtalio.firstapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.firebase.client.Firebase;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import standin.FirebaseStandIn;

@RunWith(AppTestRunner.class)
public class ChatAssistantTest {

    /**
     * Handle on anna's node. Tests also write to it directly to act as another author.
     */
    private Firebase node;

    @Before
    public void emptyAnnasNode() throws Exception {
        // The server start is guarded to run once. The Android context must be set before any
        // Firebase reference is built.
        FirebaseStandIn.startOnce();
        Firebase.setAndroidContext(RuntimeEnvironment.getApplication());
        node = new Firebase("https://your-firebase-app.firebaseio.com/anna");
        // A one-element array lets the completion lambda set a flag that the waiting lambda can
        // read.
        boolean[] done = {false};
        node.removeValue((error, ref) -> done[0] = true);
        // Waiting for the removal callback keeps messages left by the previous test out of the row
        // counts.
        Wait.until(() -> done[0]);
    }

    @Test
    public void menuChatListsSentMessagesInOrder() throws Exception {
        Users.signIn("anna", "101");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_chat));
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ChatAssistant.class.getName(), intent.getComponent().getClassName());
        // Building the screen from the started intent runs it exactly as the menu launched it.
        ChatAssistant chat = Robolectric.buildActivity(ChatAssistant.class, intent).setup().get();
        View loading = chat.findViewById(R.id.hi_loading);
        Wait.until(() -> loading.getVisibility() == View.GONE);

        send(chat, "Hello");
        // The empty message must not be listed: three sends plus one outside message give three
        // rows, not four.
        send(chat, "");
        send(chat, "Second");
        writeOthersMessage();
        ListAdapter list = adapter(chat);
        Wait.until(() -> list.getCount() == 3);
        int[] colors = new int[3];
        for (int i = 0; i < 3; i++) {
            View row = list.getView(i, null, null);
            TextView author = row.findViewById(R.id.author);
            colors[i] = author.getCurrentTextColor();
            // For every row, the author's text colour must equal the colour of the row's
            // indicator.
            assertEquals(colors[i], ((ColorDrawable) row.findViewById(R.id.indicator).getBackground()).getColor());
            assertEquals(new String[] {"anna", "anna", "assistant"}[i], author.getText().toString());
            assertEquals(new String[] {"Hello", "Second", "Hi"}[i], text(row, R.id.message));
        }
        // Rows by the same author share a colour, and a different author gets another one.
        assertEquals(colors[0], colors[1]);
        assertNotEquals(colors[0], colors[2]);
        // The assistant's message has creationDate 0. Its timestamp is therefore epoch 0,
        // formatted as h:mm a in the default time zone.
        assertEquals(new SimpleDateFormat("h:mm a").format(0L), text(list.getView(2, null, null), R.id.timestamp));
    }

    @Test
    public void signedOutMenuChatOpensSignIn() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_chat));
        assertEquals(SignIn.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void pastTwentyMessagesNonPremiumGetsPayUp() throws Exception {
        Users.signIn("anna", "101");
        ChatAssistant chat = Robolectric.buildActivity(ChatAssistant.class).setup().get();
        // Twenty messages stay within the free allowance, so no dialog has appeared yet.
        for (int i = 1; i <= 20; i++) {
            send(chat, "m" + i);
        }
        Wait.until(() -> adapter(chat).getCount() == 20);
        assertNull(ShadowDialog.getLatestDialog());
        // The 21st message is still listed. After it, the pay-up dialog shows and the input stops
        // taking focus.
        send(chat, "m21");
        Wait.until(() -> adapter(chat).getCount() == 21);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertFalse(chat.findViewById(R.id.messageInput).isFocusable());
    }

    @Test
    public void stopDropsListenersAndRestartListensAgain() throws Exception {
        Users.signIn("anna", "101");
        ActivityController<ChatAssistant> controller = Robolectric.buildActivity(ChatAssistant.class).setup();
        send(controller.get(), "Hello");
        ListAdapter before = adapter(controller.get());
        Wait.until(() -> before.getCount() == 1);
        // Pausing and stopping must empty the adapter at once, before any wait.
        controller.pause().stop();
        assertEquals(0, before.getCount());
        writeOthersMessage();
        // The sleep and an empty Wait pass give any listener still attached a chance to deliver
        // the new message. The count staying at 0 shows that none is attached.
        Thread.sleep(500);
        Wait.until(() -> true);
        assertEquals(0, before.getCount());
        controller.restart().start().resume();
        // After the restart the listeners read the node again: anna's Hello plus the other
        // author's message make two rows.
        Wait.until(() -> adapter(controller.get()).getCount() == 2);
        // read back from the server into Chat
        View row = adapter(controller.get()).getView(0, null, null);
        assertEquals("anna: Hello", text(row, R.id.author) + ": " + text(row, R.id.message));
    }

    @Test
    public void messageWithoutDateIsListed() throws Exception {
        Map<String, Object> undated = new HashMap<>();
        undated.put("message", "Hi");
        // This message is written before sign-in and before the screen opens. It has no author and
        // no creationDate.
        node.push().setValue(undated);
        Users.signIn("anna", "101");
        ChatAssistant chat = Robolectric.buildActivity(ChatAssistant.class).setup().get();
        Wait.until(() -> adapter(chat).getCount() == 1);
        // A missing date gives an empty timestamp, not an error or a skipped row.
        assertEquals("", text(adapter(chat).getView(0, null, null), R.id.timestamp));
    }

    private void writeOthersMessage() {
        Map<String, Object> other = new HashMap<>();
        other.put("message", "Hi");
        other.put("author", "assistant");
        // Using epoch 0 keeps the expected formatted timestamp the same on every run.
        other.put("creationDate", 0L);
        node.push().setValue(other);
    }

    /**
     * The adapter is looked up on each call rather than kept, so callers see whatever adapter the
     * list holds at that moment.
     */
    private static ListAdapter adapter(ChatAssistant chat) {
        return ((ListView) chat.findViewById(R.id.list)).getAdapter();
    }

    private static void send(ChatAssistant chat, String text) {
        ((EditText) chat.findViewById(R.id.messageInput)).setText(text);
        // Sending goes through the button's click, the same path as a user's tap.
        chat.findViewById(R.id.sendButton).performClick();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
