/*
 * Builds the side-menu header: a 275dp square holding a tinted background picture, a circular
 * profile picture, and the user's full name and nickname. The login flag and the profile are read
 * once, in the constructor, and getView works from that snapshot. getView inflates the layout,
 * starts the asynchronous picture load, then fills in and colours the texts. Both the Picasso
 * callbacks and onProfilePictureChange pass bitmaps through setImage into setProfilePictures,
 * which puts the same bitmap in both image views and then reapplies the text colour.
 */
package com.zalsatix.eventbrowser.page.sidebar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalsatix.eventbrowser.IliActivity;
import com.zalsatix.eventbrowser.IliApplication;
import com.zalsatix.eventbrowser.R;
import com.zalsatix.eventbrowser.authentication.utils.UserDataRequired;
import com.zalsatix.eventbrowser.page.PageActivity;
import com.zalsatix.model.jsonobjects.getProfile.Profile;
import com.zalsatix.utils.IliBitmapUtils;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import de.hdodenhof.circleimageview.CircleImageView;

/**
 * This represent the header of the side menu.
 * It contains the user's profile picture, name and surname and a background picture
 */
public class ProfileWindowItem extends SideBarItem implements ProfilePicture
{
    /**
     * Captured at construction, so later profile changes show only when a new item is built.
     */
    private Profile profile;

    private Functionality functionality;

    /**
     * Read once. When false, the name and nickname stay hidden whatever the profile holds.
     */
    private boolean loggedIn;

    /**
     * Kept in a field because Picasso holds its targets only weakly; a local target could be
     * collected before the image arrives.
     */
    private Target sideProfilePicture;


    //VIEWS
    private View profileParentView;
    /**
     * Image and text views are null until getView runs, so methods that touch them check for null
     * first.
     */
    private CircleImageView profileCircularView;
    private ImageView imageView_squareBackground;
    private View view_transparency;
    private TextView fullNameView;
    private TextView nicknameView;
    /**
     * Overrides fontColor on both name views, because setupTextColor runs after the name setup.
     */
    private int actionbarTextColor;


    public ProfileWindowItem(PageActivity pageActivity, int backgroundColor,
                             int fontColor, Functionality functionality, int actionbarTextColor) {
        super(pageActivity, backgroundColor, fontColor);
        loggedIn = IliApplication.getInstance().getPreferencesManager().getLoggedIn();
        this.functionality = functionality;
        profile = IliApplication.getInstance().getCacheTree().getProfile();
        this.actionbarTextColor = actionbarTextColor;
    }

    @Override
    public View getView() {

        LayoutInflater inflater = (LayoutInflater) pageActivity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With no parent, the inflated root has no layout params, which is why they may need to be
        // created below.
        profileParentView = inflater.inflate(R.layout.drawer_list_picture, null);

        ViewGroup.LayoutParams params = profileParentView.getLayoutParams();
        if (params == null) {
            // AbsListView params are used because the header is returned as a row of the side-menu
            // ListView.
            params = new AbsListView.LayoutParams(IliActivity.dpToPixels(275), IliActivity.dpToPixels(275));
        }
        // Size is forced even when params already existed, so the header is always 275dp by 275dp.
        params.width = IliActivity.dpToPixels(275);
        params.height = IliActivity.dpToPixels(275);
        profileParentView.setLayoutParams(params);


        imageView_squareBackground = (ImageView) profileParentView.findViewById(R.id.imageView_squareBackground);
        //apply a filter over the background image
        int color = pageActivity.getActionbarBackgroundColor();
        view_transparency = profileParentView.findViewById(R.id.view_transparency);
        // Tints the background with the action bar colour at alpha 205 out of 255 (about 80%
        // opaque). For example, 0xFF3366CC becomes argb(205, 0x33, 0x66, 0xCC).
        view_transparency.setBackgroundColor(Color.argb(205, Color.red(color), Color.green(color), Color.blue(color)));

        profileCircularView = (CircleImageView) profileParentView.findViewById(R.id.profile_picture);
        profileCircularView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                UserDataRequired userDataRequired = new UserDataRequired();
                // The picture menu opens only when loginRequired returns true.
                if (userDataRequired.loginRequired(pageActivity, false))
                    pageActivity.showChangeProfilePictureMenu(v);
            }
        });

        nicknameView = (TextView) profileParentView.findViewById(R.id.nickname);
        fullNameView = (TextView) profileParentView.findViewById(R.id.fullName);

        //SET UP PICTURES AND TEXTS
        setupProfileAndBackgroundPics();
        setupFullName();
        setupNickname();
        setupTextColor();


        if (typeface != null) {
            fullNameView.setTypeface(typeface);
            nicknameView.setTypeface(typeface);

        }


        return profileParentView;


    }

    /**
     * Set the title, for the side menu header: it gets the name and surname from the cached
     * profile and builds a formatted string if possible
     */
    private void setupFullName()
    {

        String name = null;
        String surname = null;

        // A null or empty part counts as missing. For example, first name "Ana" with no last name
        // builds "Ana " and trims to "Ana"; if both are missing, " " trims to "" and the view is
        // hidden.
        if (profile.getFirstName() != null && !profile.getFirstName().isEmpty() && loggedIn)
        {
            name = profile.getFirstName();
        }

        if (profile.getLastName() != null && !profile.getLastName().isEmpty() && loggedIn)
        {
            surname = profile.getLastName();
        }


        StringBuilder fullNameStringBuilder = new StringBuilder();

        if (name != null)
        {
            fullNameStringBuilder.append(name);
        }

        // The separator is always appended; the trim below removes it when either part is missing.
        fullNameStringBuilder.append(" ");

        if (surname != null)
        {

            fullNameStringBuilder.append(surname);

        }


        String fullName = fullNameStringBuilder.toString().trim();

        if (fullName.isEmpty())
        {
            fullNameView.setVisibility(View.GONE);
        }
        else
        {
            fullNameView.setVisibility(View.VISIBLE);

            fullNameView.setText(fullName);
            fullNameView.setTextColor(fontColor);

        }

    }

    /**
     * Set the nick name, for the side menu header:
     * it gets the string from the cached profile and show it if is not null
     */
    private void setupNickname()
    {
        String nickname = null;

        // An empty nickname is treated like a null one and hides the view.
        if (profile.getNickname() != null && !profile.getNickname().isEmpty() && loggedIn)
        {
            nickname = profile.getNickname();

        }


        if (nickname == null)
        {
            nicknameView.setVisibility(View.GONE);
        }
        else
        {
            nicknameView.setVisibility(View.VISIBLE);

            nicknameView.setText(nickname);
            nicknameView.setTextColor(fontColor);
            nicknameView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

        }

    }

    /**
     * Set the colour of the texts to the actionbar text colour
     */
    private void setupTextColor()
    {
        // Guards calls made before getView has created the views.
        if (fullNameView == null || nicknameView == null)
            return;

        fullNameView.setTextColor(actionbarTextColor);
        nicknameView.setTextColor(actionbarTextColor);
    }


    private void setupProfileAndBackgroundPics()
    {
        // Reads the profile from the cache again instead of using the profile field.
        String url = IliApplication.getInstance().getCacheTree().getProfile().getImageURL();
        ///Download picture for side menu
        sideProfilePicture = new Target()
        {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from)
            {
                setImage(bitmap);


            }

            // On failure the placeholder set in onPrepareLoad stays visible.
            @Override
            public void onBitmapFailed(Drawable errorDrawable)
            {

            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable)
            {
                // While loading, a default picture decoded at about 100x100 is shown in both
                // views.
                setImage(IliBitmapUtils.decodeSampledBitmapFromResource(pageActivity.getResources(), R.drawable.profile, 100, 100));

            }
        };


        Picasso.with(pageActivity).load(url).into(sideProfilePicture);
    }


    /**
     * After download the pictures from profile, set in the circular view and the rectangle view
     * @param circularViewBitmap the picture for the circular view
     * @param squareViewBitmap the picture for the square background, ignored if null
     */
    private void setProfilePictures(Bitmap circularViewBitmap, Bitmap squareViewBitmap)
    {
        // Images are set only when both views exist, but the text colour is still reapplied below.
        if (profileCircularView != null && imageView_squareBackground != null)
        {
            profileCircularView.setImageBitmap(circularViewBitmap);
            if (squareViewBitmap != null)
                imageView_squareBackground.setImageBitmap(squareViewBitmap);

        }

        setupTextColor();

    }

    /**
     * A tap on the header row does nothing; only the circular picture has its own listener.
     */
    @Override
    public void onClick(View view)
    {

    }

    @Override
    public void onProfilePictureChange(Bitmap bitmap)
    {
        // A null bitmap falls back to the default profile picture.
        if(bitmap == null){
            bitmap = IliBitmapUtils.decodeSampledBitmapFromResource(pageActivity.getResources(), R.drawable.profile, 100, 100);
        }
        setImage(bitmap);

    }

    /**
     * Passes the same bitmap to both the circular view and the square background.
     */
    private Bitmap setImage(Bitmap bitmap){
        setProfilePictures(bitmap, bitmap);
        return bitmap;
    }

}
