package com.ixtalio.firstapp.chatUtil;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.firebase.client.Query;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.ixtalio.firstapp.MyApp;
import com.ixtalio.firstapp.R;

import java.text.SimpleDateFormat;

/**
 * Uses FirebaseListAdapter to display chat messages in a list.
 */
public class ChatListAdapter extends FirebaseListAdapter<Chat> {

	// The mUsername for this client. We use this to indicate which messages originated from this user
	private String mUsername;

	private ImageLoader imageLoader;


	final DisplayImageOptions options = new DisplayImageOptions.Builder()
			.cacheInMemory(true)
			.cacheOnDisk(true)
			.build();

	public ChatListAdapter(Query ref, Activity activity, int layout, String mUsername) {
		// Passing Chat.class makes each child of the query deserialize into a Chat.
		super(ref, Chat.class, layout, activity);
		this.mUsername = mUsername;
		MyApp.getInstance().setTracker("PremiumChat");
	}

	/**
	 * Bind an instance of the <code>Chat</code> class to our view. This method is
	 * called by <code>FirebaseListAdapter</code> when there is a data change, and
	 * we are given an instance of a View that corresponds to the layout that we passed
	 * to the constructor, as well as a single <code>Chat</code> instance that represents
	 * the current data to bind.
	 *
	 * @param view A view instance corresponding to the layout we passed to the constructor.
	 * @param chat An instance representing the current state of a chat message
	 */
	@Override
	protected void populateView(View view, Chat chat){
		// Map a Chat object to an entry in our listview
		String author = chat.getAuthor();
		// 12-hour clock in the default locale and time zone, e.g. 1:05 PM.
		SimpleDateFormat sdfDate = new SimpleDateFormat("h:mm a");
		// A stored message without a creation date shows no time.
		String strDate = chat.getCreationDate() == null ? "" : sdfDate.format(chat.getCreationDate());

		TextView tv = (TextView) view.findViewById(R.id.timestamp);
		tv.setText(strDate);
		TextView authorText = (TextView) view.findViewById(R.id.author);
		View indicator = view.findViewById(R.id.indicator);
		authorText.setText(author);
		// If the message was sent by this user, color it differently
		if (author != null && author.equals(mUsername)) {
			// The author text and the indicator always share one color, so both change together.
			authorText.setTextColor(view.getResources().getColor(R.color.grey_800));
			indicator.setBackgroundColor(view.getResources().getColor(R.color.grey_800));
		} else {
			authorText.setTextColor(view.getResources().getColor(R.color.red_600));
			indicator.setBackgroundColor(view.getResources().getColor(R.color.red_600));
		}
		((TextView) view.findViewById(R.id.message)).setText(chat.getMessage());

	}
}
