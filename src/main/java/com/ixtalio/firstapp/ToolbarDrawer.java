/*
 * Builds the navigation drawer for a host activity passed to init, after that activity has set a
 * layout holding the drawer views. The header shows a random background and the app name, or the
 * saved user name with the user's photo when logged in. Five items are added, and each click
 * starts an activity; the items that need an account open SignIn while logged out. The drawer and
 * profile fields are shared by init, the insets callback and updateDrawerProfile. The insets
 * callback adds the user's profile once, when a login is noticed after init.
 */
package com.ixtalio.firstapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.heinrichreimersoftware.materialdrawer.DrawerView;
import com.heinrichreimersoftware.materialdrawer.structure.DrawerItem;
import com.heinrichreimersoftware.materialdrawer.structure.DrawerProfile;
import com.heinrichreimersoftware.materialdrawer.widget.ScrimInsetsFrameLayout;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

public class ToolbarDrawer extends ActionBarActivity {

    private DrawerView drawer;
    private final MyUtil util = new MyUtil();
    private DrawerProfile profile;
    /**
     * Set once the insets callback has added the user profile, so later inset changes do not add
     * it again.
     */
    private Boolean hasProfileUpdated = false;

    public ToolbarDrawer() {

    }

    public void init(final Context mContext, final Activity activity, final Toolbar toolbar) {
        // labelRes is the resource id of the app label; its text is the header name for users who
        // are not logged in.
        final int stringId = mContext.getApplicationInfo().labelRes;
        final String name = mContext.getString(stringId); //get the application name

        TypedArray images = activity.getResources().obtainTypedArray(R.array.loading_images);
        // Math.random is in [0, 1), so the index runs from 0 to length - 1; with 4 images and a
        // random value of 0.8 the choice is 3.
        int choice = (int) (Math.random() * images.length());
        // profile_bg1 is the fallback when the chosen array entry is not a resource.
        Drawable bgImage = activity.getResources().getDrawable(images.getResourceId(choice, R.drawable.profile_bg1));
        // The TypedArray is recycled only after the drawable is read from it, since it cannot be
        // used once recycled.
        images.recycle();

        //Check if logged in
        final Session ses = new Session(mContext);
        String headerName = name;
        if (ses.isLoggedIn()) {
            headerName = Session.getKeyUsername(ses.pref);
        }
        // Copied to a final local so the insets callback can compare it with the name saved later.
        final String shownName = headerName;
        final DrawerLayout drawerLayout = (DrawerLayout) activity.findViewById(R.id.drawerLayout);
        drawer = (DrawerView) activity.findViewById(R.id.drawer);
        drawer.setBackgroundColor(activity.getResources().getColor(R.color.white));

        // Used as a hook to notice a login that happened after init: if init showed the app name
        // and the user has since signed in, the saved name differs and the user profile is added
        // on the next insets change.
        drawer.setOnInsetsCallback(new ScrimInsetsFrameLayout.OnInsetsCallback() {
            @Override
            public void onInsetsChanged(Rect rect) {
                if(ses.isLoggedIn()) {
                    if(!shownName.equals(Session.getKeyUsername(ses.pref))) {
                        if(!hasProfileUpdated) {
                            updateDrawerProfile(Session.getKeyUsername(ses.pref));
                            hasProfileUpdated = true;
                        }
                    }
                }
            }
        });

        // The same string resource is given for both the open and close drawer descriptions.
        ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(activity, drawerLayout, toolbar, R.string.app_id, R.string.app_id) {
            @Override
            public void onDrawerClosed(View view) {
                // Opening or closing the drawer makes the host activity rebuild its options menu.
                activity.invalidateOptionsMenu();
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                activity.invalidateOptionsMenu();
            }
        };
        // Set the drawer toggle as the DrawerListener
        drawerLayout.setDrawerListener(drawerToggle);
        // Syncs the toolbar icon with the drawer's current open or closed state.
        drawerToggle.syncState();
        // The drawer starts closed whatever state the layout restored.
        drawerLayout.closeDrawer(drawer);

        ImageView arrow = (ImageView) activity.findViewById(R.id.mdOpenProfileListIcon);
        TextView roundAvatar = (TextView) activity.findViewById(R.id.mdAvatarProfileCount);

        // Hides the library's profile-list arrow and profile-count badge in the drawer header.
        arrow.setVisibility(View.GONE);
        roundAvatar.setVisibility(View.GONE);

        profile = new DrawerProfile()
                .setBackground(bgImage)
                .setName(shownName)
                .setDescription(activity.getString(R.string.app_description));
        drawer.addProfile(profile);

        // When logged in, a second profile with the user's name and photo is added beside the
        // app-name profile.
        if(ses.isLoggedIn()) {
            updateDrawerProfile(shownName);
        }

        // Ids are 1 to 5 but are added in the order 1, 2, 5, then after the divider 3, 4; the
        // click switch keys on the id, not the position.
        drawer.addItem(new DrawerItem()
                .setImage(activity.getResources().getDrawable(R.drawable.ic_chat_black_24dp))
                .setTextPrimary(activity.getString(R.string.ask_hint))
                .setId(1));
        drawer.addItem(new DrawerItem()
                .setImage(activity.getResources().getDrawable(R.drawable.ic_shopping_basket_black_24dp))
                .setTextPrimary(activity.getString(R.string.title_activity_buy_request))
                .setId(2));
        drawer.addItem(new DrawerItem()
                .setImage(activity.getResources().getDrawable(R.drawable.ic_search_black_24dp))
                .setTextPrimary(activity.getString(R.string.action_search))
                .setId(5));
        drawer.addDivider();
        drawer.addItem(new DrawerItem()
                .setImage(activity.getResources().getDrawable(R.drawable.ic_camera_alt_black_24dp))
                .setTextPrimary(activity.getString(R.string.menu_add))
                .setId(3)); //add component
        drawer.addItem(new DrawerItem()
                .setImage(activity.getResources().getDrawable(R.drawable.ic_person_black_24dp))
                .setTextPrimary(activity.getString(R.string.menu_profile))
                .setId(4));

        drawer.setOnItemClickListener(new DrawerItem.OnItemClickListener() {
            @Override
            public void onClick(DrawerItem item, long id, int position) {
                // Highlights the tapped row before starting the activity for it.
                drawer.selectItem(position);
                Intent intent = new Intent(mContext, MainActivity.class);
                Bundle extras = new Bundle();
                switch((int) id){
                    // Ids 1 to 4 open SignIn unless the saved login flag is set.
                    case 1:
                        intent = new Intent(mContext,SignIn.class);
                        if(ses.isLoggedIn()) {
                            intent = new Intent(mContext, ChatAssistant.class);
                        }
                        break;
                    case 2:
                        intent = new Intent(mContext,SignIn.class);
                        if(ses.isLoggedIn()) {
                            intent = new Intent(mContext, BuyRequest.class);
                        }
                        break;
                    case 3:
                        intent = new Intent(mContext,SignIn.class);
                        if(ses.isLoggedIn()) {
                            intent = new Intent(mContext, AddNewPhoto.class);
                        }
                        // The "product" type is attached even when the intent falls back to
                        // SignIn.
                        extras.putString("type", "product");
                        intent.putExtras(extras);
                        break;
                    case 4:
                        intent = new Intent(mContext,SignIn.class);
                        if(ses.isLoggedIn()) {
                            intent = new Intent(mContext, DisplayUser.class);
                            // Extras carry the same user id, name and search URL the upload
                            // notification builds, so both routes open the same profile view.
                            String username = Session.getKeyUsername(ses.pref);
                            extras.putString("userID", Session.getKeyUserid(ses.pref));
                            extras.putString("username", Session.getKeyUsername(ses.pref));
                            extras.putString("title", username);
                            extras.putString("url","https://www.outfits.example/json/search/username:"+ username);
                            intent.putExtras(extras);
                        }
                        break;
                    // Search opens without a login check.
                    case 5:
                        intent = new Intent(mContext,Search.class);
                        break;
                    // Any other id goes to the main screen.
                    default:
                        intent = new Intent(mContext,MainActivity.class);
                        break;

                }
                activity.startActivity(intent);
            }
        });
    }

    /**
     * Each call adds a new profile to the drawer and points the profile field at it; the photo
     * arrives asynchronously and becomes that profile's background when loading completes.
     */
    public void updateDrawerProfile(String username) {
        profile = new DrawerProfile()
                .setName(username)
                .setDescription("outfits.example/"+username);
        drawer.addProfile(profile);

        String url = "https://www.outfits.example/photo/"+ username + "/sq";
        ImageLoader imageLoader = ImageLoader.getInstance();
        imageLoader.loadImage(url, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                profile.setBackground(new BitmapDrawable(loadedImage));
            }
        });
    }
}
