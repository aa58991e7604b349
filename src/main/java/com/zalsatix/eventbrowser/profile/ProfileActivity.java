/*
 * Shows and edits the user's profile. onCreate sets up the toolbar and starts
 * FetchProfileFromServer. When the page definition and stored data arrive,
 * onFetchProfilePostExecute keeps them and builds the UI: the background, a styled submit button,
 * and dynamic fields inflated from the page and prefilled from the data. Submit shows a progress
 * dialog, disables the button and hands the collected form map to ValidationAsync. This activity
 * listens for the empty-token case, which sends the update through ProfileAsyncTask, and for the
 * finished callback, which re-enables the button and dismisses the dialog.
 */
package com.zalsatix.eventbrowser.profile;

import android.app.ProgressDialog;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import androidx.appcompat.widget.Toolbar;

import com.zalsatix.datastructure.Node;
import com.zalsatix.eventbrowser.IliActivity;
import com.zalsatix.eventbrowser.IliApplication;
import com.zalsatix.eventbrowser.R;
import com.zalsatix.eventbrowser.authentication.utils.LayeredBackgroundForActivity;
import com.zalsatix.eventbrowser.authentication.utils.UserFormSubmitHelper;
import com.zalsatix.eventbrowser.authentication.verification.OnRequestFinished;
import com.zalsatix.eventbrowser.authentication.verification.ValidationAsync;
import com.zalsatix.eventbrowser.authentication.verification.ValidationType;
import com.zalsatix.inflaters.FieldInflater;
import com.zalsatix.model.dynamicauthentication.Field;
import com.zalsatix.model.dynamicauthentication.FieldPayload;
import com.zalsatix.model.dynamicauthentication.ProfileData;
import com.zalsatix.model.dynamicauthentication.ProfilePage;
import com.zalsatix.view.CompoundPhoneNumberLayout;
import com.squareup.picasso.Picasso;

import java.util.HashMap;

public class ProfileActivity extends IliActivity implements ValidationAsync
        .EmptyTokenListener, OnRequestFinished, OnFetchProfile {
    /**
     * Boolean extra read in onCreate; it defaults to true when absent and is passed on to
     * FieldInflater.
     */
    public static final String INTENT_SHOW_OLD_PASSWORD = "OLD_PASSWORD_SHOW";

    private LinearLayout rootView;
    private ProgressDialog progress;
    private boolean showOldPassword;

    /**
     * Null until the fetch callback. initUI, onSubmit and onEmptyToken dereference it, and they
     * are reachable only after initUI has run.
     */
    private ProfilePage profilePage;
    private ProfileData dynamicProfileData;

    private Button submit;

    private LayeredBackgroundForActivity layeredBackgroundForActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.initNode((Node) null);

        setContentView(R.layout.profile_activity);

        rootView = (LinearLayout) findViewById(R.id.root_view);

        Toolbar myToolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(myToolbar);

        setToolbar(myToolbar, getResources().getString(R.string.profile));
        super.styleActionBar();
        super.activateSearchFeature(false);
        showOldPassword = getIntent().getBooleanExtra(INTENT_SHOW_OLD_PASSWORD, true);
        // Asynchronous: the body and submit button appear only when onFetchProfilePostExecute
        // calls initUI.
        new FetchProfileFromServer(this, this).fetchProfile();
        onCreateEnd(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resets submit state on every resume. submit is still null before the first fetch
        // completes, which is why the finished handler checks it.
        onSignupLoginUpdateFinished();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void initUI() {
        IliApplication application = IliApplication.getInstance();
        if (profilePage.getBackgroundImage() != null && !profilePage.getBackgroundImage().isEmpty()) {
            // Created once and then reused; keeping it in a field also gives Picasso's weakly held
            // target a strong reference.
            if (layeredBackgroundForActivity == null) {
                layeredBackgroundForActivity = new LayeredBackgroundForActivity(this, profilePage.getBackgroundColor());
            }
            Picasso.with(application).load(profilePage.getBackgroundImage()).into(layeredBackgroundForActivity);
        } else {
            // Without a background image, the page colour is used as a plain window background.
            getWindow().setBackgroundDrawable(new ColorDrawable(profilePage.getBackgroundColor()));
        }


        submit = (Button) findViewById(R.id.submit_profile_page);
        profilePage.getSubmit().copyStyleIntoView(submit);
        submit.setTextSize(15);
        submit.setTypeface(null, Typeface.BOLD);
        submit.setVisibility(View.VISIBLE);

        initUICustomFields();

        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog and the disabled button block a second submission until
                // onSignupLoginUpdateFinished restores them.
                initProgressDialog();
                submit.setEnabled(false);
                onSubmit();
            }
        });
    }

    private void initUICustomFields() {
        LinearLayout bodyLayout = (LinearLayout) findViewById(R.id.main_body_layout_profile_page);

        FieldInflater fieldInflater = new FieldInflater(this, getSupportFragmentManager(), showOldPassword, true);
        View[] inflated = fieldInflater.inflateAll(profilePage.getFields(), bodyLayout);

        for (int i = 0; i < inflated.length; i++) {
            // Each inflated view's tag must be non-null; its string form is the field id used to
            // find the stored payload.
            FieldPayload fieldPayload = dynamicProfileData.getFieldById(inflated[i].getTag().toString());
            if (fieldPayload != null && fieldPayload.getPayload() != null) {
                // The payload string is applied by view type. For example, "TRUE" checks a
                // CheckBox because parseBoolean ignores case, and any other value unchecks it.
                if (inflated[i] instanceof EditText) {
                    ((EditText) inflated[i]).setText(fieldPayload.getPayload());
                }
                if (inflated[i] instanceof CheckBox) {
                    ((CheckBox) inflated[i]).setChecked(Boolean.parseBoolean(fieldPayload.getPayload()));
                }
                if (inflated[i] instanceof Spinner) {
                    Spinner spinner = (Spinner) inflated[i];
                    for (int j = 0; j < spinner.getAdapter().getCount(); j++) {
                        // The payload is compared with each adapter item using equals, so only an
                        // item equal to that string matches. Without a match, the spinner keeps
                        // its current selection.
                        if (fieldPayload.getPayload().equals(spinner.getAdapter().getItem(j))) {
                            spinner.setSelection(j);
                            break;
                        }
                    }
                }
                if (inflated[i] instanceof CompoundPhoneNumberLayout) {
                    ((CompoundPhoneNumberLayout) inflated[i]).setText(fieldPayload.getPayload());
                }
                // Inserting view i at index i keeps the fields in page order ahead of any children
                // bodyLayout already holds.
                bodyLayout.addView(inflated[i], i);
            } else {
                // A field with no stored value gets its spinner reset to the first entry.
                if (inflated[i] instanceof Spinner) {
                    ((Spinner) inflated[i]).setSelection(0);
                }
                bodyLayout.addView(inflated[i], i);
            }
        }
    }

    private void onSubmit() {
        LinearLayout bodyLayout = (LinearLayout) findViewById(R.id.main_body_layout_profile_page);

        HashMap<String, Field> fieldsHashMap = new HashMap<>();
        for (Field field : profilePage.getFields()) {
            // Keys are ids as strings, for example id 7 becomes "7", the same form
            // ProfileAsyncTask uses to read values back.
            fieldsHashMap.put("" + field.getId(), field);
        }

        HashMap<String, Object> hashMap = UserFormSubmitHelper.createSendMap(bodyLayout, this, fieldsHashMap);
        // A null map from the helper ends the submission at once and restores the button and
        // dialog.
        if(hashMap == null) {
            onSignupLoginUpdateFinished();
            return;
        }

        ValidationAsync validationAsync = new ValidationAsync(
                profilePage.getFields(),
                hashMap,
                ValidationType.UPDATE,
                this,
                this,
                this
        );
        // The result comes back through this activity's onEmptyToken and
        // onSignupLoginUpdateFinished, the listener interfaces it implements.
        validationAsync.requestVerification();
    }

    private void initProgressDialog() {
        // The guard prevents stacking dialogs; cancelProgressDialog clears the field so the next
        // submit creates a new one.
        if (progress == null) {
            progress = new ProgressDialog(this, R.style.AppSpecializedDialogs);
            progress.setMessage(getResources().getString(R.string.loadingMessage));
            progress.show();
        }
    }

    public void cancelProgressDialog() {
        if (progress != null) {
            progress.dismiss();
        }
        progress = null;
    }

    @Override
    public void onEmptyToken(HashMap<String, Object> hashMap) {
        // Uses the constructor without a token map, so tokenTokenSecret is null in the request.
        ProfileAsyncTask profileAsyncTask = new ProfileAsyncTask(this, hashMap, profilePage.getFields());
        profileAsyncTask.tempUpdateProfile();
    }

    @Override
    public void onSignupLoginUpdateFinished() {
        if (submit != null) {
            submit.setEnabled(true);
        }
        cancelProgressDialog();
    }

    @Override
    public void onFetchProfilePostExecute(ProfilePage page, ProfileData data) {
        // Both are stored before initUI because it reads both the page and the data.
        this.profilePage = page;
        this.dynamicProfileData = data;

        initUI();
    }
}
