/*
 * Lets the user choose an image through the system content picker, copies its bytes into a new
 * file in the app cache and previews it. On upload it starts TempServices with the title,
 * description and type as intent extras, while the file's path travels through the static
 * __filePath. The type extra, read once in onCreate, sets the screen title and decides whether the
 * text fields show. The service starts only after a copy has succeeded.
 */
package com.ixtalio.firstapp;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Picks a photo for a new outfit ("product") or the profile ("profile"), copies it to a file and
 * starts TempServices to upload it.
 */
public class AddNewPhoto extends ActionBarActivity {

    /**
     * Request code matched in onActivityResult so that other results are ignored.
     */
    private static final int PICK_PHOTO = 1;
    /**
     * The picked photo's file, read by TempServices when its upload runs.
     */
    public static String __filePath;
    private String type;
    /**
     * Becomes true only after a copy finishes, so a cancelled or failed pick leaves it false.
     */
    private boolean photoPicked = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyApp.getInstance().setTracker("AddNewPhoto");
        setContentView(R.layout.activity_add_new_photo);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Callers such as MyUtil.addProduct must set this extra, because a missing one makes the
        // equals call below throw.
        type = getIntent().getStringExtra("type");
        setTitle(type.equals("profile") ? R.string.menu_profile : R.string.menu_add);
        // A profile photo has no title or description
        if (type.equals("profile")) {
            findViewById(R.id.photo_title).setVisibility(View.GONE);
            findViewById(R.id.photo_description).setVisibility(View.GONE);
        }
    }

    public void pickPhoto(View view) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        startActivityForResult(intent, PICK_PHOTO);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PICK_PHOTO && resultCode == RESULT_OK && data != null && data.getData() != null) {
            // The millisecond timestamp gives each pick its own cache file instead of reusing one
            // name.
            File file = new File(getCacheDir(), "upload_" + System.currentTimeMillis() + ".jpg");
            try {
                InputStream in = getContentResolver().openInputStream(data.getData());
                OutputStream out = new FileOutputStream(file);
                byte[] buffer = new byte[8192];
                int read;
                // Copies in 8 KB chunks; read returns -1 at the end of the stream, and only the
                // bytes read are written, so the last partial chunk is not padded.
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
                in.close();
                out.close();
                // The path is set only after both streams close, so the preview decode and the
                // later upload read a complete file.
                __filePath = file.getAbsolutePath();
                photoPicked = true;
                ((ImageView) findViewById(R.id.photo_preview)).setImageBitmap(BitmapFactory.decodeFile(__filePath));
            } catch (IOException e) {
                // On a failed copy, photoPicked and the preview keep their earlier state.
                Log.d("AddNewPhoto", String.valueOf(e));
            }
        }
    }

    // The upload starts only once a photo is picked; until then the picker opens
    public void uploadPhoto(View view) {
        if (!photoPicked) {
            pickPhoto(view);
            return;
        }
        Intent intent = new Intent(this, TempServices.class);
        intent.putExtra("title", ((EditText) findViewById(R.id.photo_title)).getText().toString());
        intent.putExtra("description", ((EditText) findViewById(R.id.photo_description)).getText().toString());
        intent.putExtra("type", type);
        // The service does the upload, and finish closes this screen right after starting it.
        startService(intent);
        finish();
    }
}
