/*
 * When the keyboard action is sent, reads and trims the field's text. It opens DisplayUser with an
 * empty user id, the query in upper case as the title, and a search url with the query encoded. An
 * empty query opens nothing.
 */
package com.ixtalio.firstapp;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

/**
 * A search field; submitting opens DisplayUser as a plain feed, as a tag does.
 */
public class Search extends ActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyApp.getInstance().setTracker("Search");
        setContentView(R.layout.activity_search);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle(R.string.action_search);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        EditText searchField = (EditText) findViewById(R.id.search_field);
        searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                String query = textView.getText().toString().trim();
                if (!query.isEmpty()) {
                    Intent intent = new Intent(Search.this, DisplayUser.class);
                    Bundle extras = new Bundle();
                    // An empty userID makes MyUtil.grabData pick the "content" layout instead of a
                    // profile.
                    extras.putString("userID", "");
                    extras.putString("title", query.toUpperCase());
                    // Uri.encode escapes spaces and reserved characters, so "red dress" becomes
                    // the single path segment red%20dress.
                    extras.putString("url", "https://www.outfits.example/json/search/" + Uri.encode(query));
                    intent.putExtras(extras);
                    startActivity(intent);
                }
                // Every action counts as handled, whether or not a query was sent.
                return true;
            }
        });
    }
}
