/*
 * Sign-in screen whose two buttons each act in two steps. A tap restyles the buttons and shows or
 * hides the email field when the form is in the other mode or the username is empty. A tap in the
 * matching mode with a username typed validates the fields and hands them to Session.userRequest.
 * Sign-in passes a null email and sign-up passes the typed email, and Session.userRequest picks
 * the sign-in or register endpoint by whether the email is null. The progress bar goes along so
 * the request can show it and hide it again.
 */
package com.ixtalio.firstapp;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;

import com.andreabaccega.widget.FormEditText;

public class SignIn extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window feature is requested inside layout(), so layout() must run before
        // setContentView; Android rejects requestFeature once content has been added.
        layout();
        MyApp application = MyApp.getInstance();
        application.setTracker("Sign in");
        setContentView(R.layout.activity_sign_in);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating anything, so the menu has no items.
        return true;
    }

    private void layout() {
        overridePendingTransition(R.transition.open_main, R.transition.close_next);
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        if (getActionBar() != null) {
            // Alpha 0 makes the action bar fully transparent, and with the overlay feature the
            // content draws beneath it.
            getActionBar().setBackgroundDrawable(new ColorDrawable(Color.argb(0, 0, 0, 0)));
            getActionBar().setDisplayShowTitleEnabled(false);
        }
    }

    public void signInAction(View view)
    {
        toggleView("signin", view);
    }

    public void signUpAction(View view)
    {
        toggleView("signup", view);
    }

    /**
     * The type argument is either "signin" or "signup"; any other string takes the sign-up branch.
     */
    public void toggleView(String type, View view)
    {
        FormEditText emailElement = (FormEditText) findViewById(R.id.sign_in_email_address);
        FormEditText passwordElement = (FormEditText) findViewById(R.id.sign_in_password);
        FormEditText usernameElement = (FormEditText) findViewById(R.id.sign_in_username);
        Button signUpElement = (Button) findViewById(R.id.sign_up_button);
        Button signInElement = (Button) findViewById(R.id.sign_in_button);

        String sUsername = usernameElement.getText().toString();
        // Built on the application context, so the Session itself never holds this activity; the
        // activity is passed separately to userRequest.
        Session session = new Session(getApplicationContext());
        final ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressView);

        if (type.equals("signin")) {
            // The email field being visible means the form is in sign-up mode, so this tap only
            // switches the form to sign-in.
            if (sUsername.matches("") || emailElement.getVisibility()==View.VISIBLE) {
                signUpElement.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                signUpElement.setTextColor(getResources().getColor(R.color.grey_1000w));
                signInElement.setBackgroundColor(getResources().getColor(R.color.grey_1000w));
                signInElement.setTextColor(getResources().getColor(R.color.grey_800));

                emailElement.setVisibility(View.GONE);
                signUpElement.setText(view.getResources().getString(R.string.signup_text));
            } else {
                FormEditText[] allFields = { passwordElement, usernameElement };
                boolean allValid = true;
                for (FormEditText field: allFields) {
                    // testValidity is called before the && so every field runs its check and shows
                    // its own error, even after an earlier one fails.
                    allValid = field.testValidity() && allValid;
                }
                if (allValid) {
                    // The null email makes Session post to the sign-in endpoint and send only the
                    // username and password.
                    session.userRequest(usernameElement.getText().toString(), passwordElement.getText().toString(), null, this, progressBar);
                }
            }
        } else {
            // Mirror of the sign-in case: a hidden email field means sign-in mode, so this tap
            // only reveals the field.
            if (sUsername.matches("") || emailElement.getVisibility()!=View.VISIBLE) {
                signUpElement.setBackgroundColor(getResources().getColor(R.color.grey_1000w));
                signUpElement.setTextColor(getResources().getColor(R.color.grey_800));
                signInElement.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                signInElement.setTextColor(getResources().getColor(R.color.grey_1000w));

                emailElement.setVisibility(View.VISIBLE);
                signUpElement.setText(view.getResources().getString(R.string.register_button));
            } else {
                FormEditText[] allFields = { passwordElement, usernameElement, emailElement };
                boolean allValid = true;
                for (FormEditText field: allFields) {
                    allValid = field.testValidity() && allValid;
                }
                if (allValid) {
                    // Passing the email makes Session post to the register endpoint with the extra
                    // registration fields.
                    session.userRequest(usernameElement.getText().toString(), passwordElement.getText().toString(), emailElement.getText().toString(), this, progressBar);
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Runs the leaving animation pair as this screen is paused.
        overridePendingTransition(R.transition.open_next, R.transition.close_main);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long as you
        // specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // Consumes the settings item without doing anything with it.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

}
