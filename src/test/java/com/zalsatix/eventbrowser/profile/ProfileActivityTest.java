/*
 * Drives the member's profile screen and the side menu's picture menu through the running app
 * against the stub backend, checking both what the server stores and what the app caches. Each
 * test signs in through Members.signedIn, then reaches either the profile form or the header
 * picture's popup. Form fields are found by their tags. openProfileForm and pictureMenu are shared
 * steps; the first waits until the form holds the server's data before anything reads it. Camera
 * and gallery answers are fed back with shadowOf(main).receiveResult after the app has started the
 * matching intent.
 */
package com.zalsatix.eventbrowser.profile;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.google.gson.JsonObject;
import com.zalsatix.eventbrowser.IliApplication;
import com.zalsatix.eventbrowser.R;
import com.zalsatix.eventbrowser.authentication.Members;
import com.zalsatix.eventbrowser.page.PageActivity;
import com.zalsatix.eventbrowser.page.sidebar.ProfileItem;
import com.zalsatix.host.AppHost;
import com.zalsatix.stubserver.BackendServer;
import com.zalsatix.stubserver.Users;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Collections;
import org.junit.runner.RunWith;

@RunWith(com.zalsatix.AppTestRunner.class)
public class ProfileActivityTest {

    /** The profile screen from the side menu, once its form is filled from the server. */
    static LinearLayout openProfileForm(PageActivity main) {
        Members.clickSideMenuItem(main, ProfileItem.class);
        // The side menu tap only starts an intent; launchNext returns the ProfileActivity that tap
        // started, and the form is read from it.
        ProfileActivity profile = AppHost.launchNext(ProfileActivity.class);
        LinearLayout form = profile.findViewById(R.id.main_body_layout_profile_page);
        // The field tagged 3 appears only once the form is built from the server's profile, so
        // waiting on it keeps callers from reading an empty layout.
        AppHost.waitFor("the profile form", () -> form.findViewWithTag("3") != null);
        return form;
    }

    @Test
    public void profileFormShowsAndSavesTheMembersFields() throws Exception {
        // The member's stored password is secret1, which the second submit below relies on as the
        // old password.
        PageActivity main = Members.signedIn("ada@example.org", "secret1");
        LinearLayout form = openProfileForm(main);
        assertEquals("ada", ((EditText) form.findViewWithTag("3")).getText().toString());
        assertEquals("Sweden", ((Spinner) form.findViewWithTag("7")).getSelectedItem());

        ((EditText) form.findViewWithTag("2")).setText("secret9");
        ((EditText) form.findViewWithTag("2_confirm")).setText("secret9");
        ((EditText) form.findViewWithTag("2_old")).setText("secret2");
        // The new password and its confirmation match, but the old password given is wrong, so
        // this submit is refused with the toast below.
        form.getRootView().findViewById(R.id.submit_profile_page).performClick();
        Members.waitForToast("Your current password is not correct.");

        ((EditText) form.findViewWithTag("2_old")).setText("secret1");
        ((EditText) form.findViewWithTag("3")).setText("Countess");
        ((EditText) form.findViewWithTag("5")).setText("Lovelace");
        // With the right old password the same submit goes through, carrying the new password and
        // the two changed names.
        form.getRootView().findViewById(R.id.submit_profile_page).performClick();
        Members.waitForToast("Your profile has been updated.");

        // The change is checked in three places: the stub server's user record, the app's cached
        // profile, and a fresh login with the new password.
        Users.User ada = BackendServer.start().users().get(IliApplication.getInstance().getPreferencesManager().getLoginId());
        assertEquals("Countess", ada.fields.get("nickName").getAsString());
        assertEquals("Lovelace", IliApplication.getInstance().getCacheTree().getProfile().getLastName());
        assertEquals("Countess", IliApplication.getInstance().getCacheTree().getProfile().getNickname());
        JsonObject login = new JsonObject();
        login.addProperty("1", "ada@example.org");
        login.addProperty("2", "secret9");
        // The login answers with the same user id only if secret9 reached the server as the
        // member's password.
        assertEquals(ada.id, Members.call("POST", Members.AUTH + "user_data/login/" + Members.APP, login).get("userId").getAsString());
    }

    /** The header of the side menu: the picture opens the menu to change or remove it. */
    private static void pictureMenu(PageActivity main, int item) {
        ListView menu = main.findViewById(R.id.left_drawer);
        // Index 0 of the drawer's adapter is the header holding the profile picture; getView
        // builds that view, and its picture's click listener is what opens the popup.
        menu.getAdapter().getView(0, null, menu).findViewById(R.id.profile_picture).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The popup's listener is called directly with the item at this index: 0 to change the
        // picture, 1 to remove it in the tests below.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(item));
    }

    @Test
    public void profilePictureUploadAndRemovalReachTheCachedProfile() throws Exception {
        PageActivity main = Members.signedIn("ada@example.org", "secret1");
        Users.User ada = BackendServer.start().users().get(IliApplication.getInstance().getPreferencesManager().getLoginId());
        // Granting the camera permission up front means no permission request stands between the
        // menu choice and the capture intent.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        pictureMenu(main, 0);
        AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
        // Entry 0 of the source dialog is the camera, as the capture intent checked next shows.
        choice.getListView().performItemClick(null, 0, 0);
        Intent camera = AppHost.nextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The camera app writes its photo where the app asked, and answers.
        File photo = new File(main.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "temp.jpg");
        try (OutputStream out = new FileOutputStream(photo)) {
            // An 8 by 8 bitmap compressed into the file gives the app real image data to upload.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // An empty result intent suffices here, since the photo is read from the file the app
        // named.
        shadowOf(main).receiveResult(camera, Activity.RESULT_OK, new Intent());
        // Done when the server holds an image and the cached profile's image URL is that same
        // string.
        AppHost.waitFor("the picture in the cached profile", () -> ada.fields.has("image")
                && ada.fields.get("image").getAsString().equals(IliApplication.getInstance().getCacheTree().getProfile().getImageURL()));

        pictureMenu(main, 1);
        // Removal is checked on both sides: the server field is gone and the cached URL is null.
        AppHost.waitFor("the picture gone from the cached profile", () -> !ada.fields.has("image")
                && IliApplication.getInstance().getCacheTree().getProfile().getImageURL() == null);
    }

    /** A gallery whose image has no file path (its data column is null): the user is told that the photo could not be used. */
    @Test
    public void galleryImageWithoutAFilePathIsReportedAsAPhotoError() throws Exception {
        PageActivity main = Members.signedIn("ada@example.org", "secret1");
        // Entry 1 of the same dialog picks from the gallery, so the permission to read images is
        // granted first.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        pictureMenu(main, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        Intent pick = AppHost.nextStartedActivity();
        Uri image = Uri.parse("content://com.example.gallery/images/7");
        // A one-row cursor whose DATA column is null, registered for the picked URI, is what the
        // app's query for the file path gets back.
        RoboCursor row = new RoboCursor();
        row.setColumnNames(Collections.singletonList(MediaStore.Images.Media.DATA));
        row.setResults(new Object[][]{{null}});
        shadowOf(main.getContentResolver()).setCursor(image, row);
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(image));
        Members.waitForToast(main.getString(R.string.photoUploadError));
    }
}
