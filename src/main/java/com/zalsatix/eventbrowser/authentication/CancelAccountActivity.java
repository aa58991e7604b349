package com.zalsatix.eventbrowser.authentication;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.zalsatix.datastructure.Node;
import com.zalsatix.eventbrowser.IliActivity;
import com.zalsatix.eventbrowser.IliApplication;
import com.zalsatix.eventbrowser.R;
import com.zalsatix.eventbrowser.authentication.verification.OnRequestFinished;
import com.zalsatix.eventbrowser.authentication.verification.ValidationAsync;
import com.zalsatix.eventbrowser.authentication.verification.ValidationType;
import com.zalsatix.model.dynamicauthentication.ProfileData;
import com.zalsatix.model.dynamicauthentication.ProfilePage;
import com.zalsatix.network.NetworkResponseHandler;

import java.util.HashMap;

/**
 * The activity that handles the cancellation of the account of the user by filling a form,
 * the form is the one is returned from {@link FetchProfileFromServer}
 */

public class CancelAccountActivity
        extends IliActivity
        implements OnRequestFinished, ValidationAsync.EmptyTokenListener {

    /**
     * holds the information regarding the form to be filled for the user to cancel his account
     */
    private ProfilePage profilePage;

    /**
     * The button that sends the data of the form to be verified during the filling if all the fields
     */
    protected TextView submit;

    /**
     * A {@link ProgressDialog} for starting/stopping a progress bar dialog
     */
    private ProgressDialog progress;

    private ProfileData dynamicProfileData;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.initNode((Node) null);
        setContentView(R.layout.activity_cancel_account);
        submit = findViewById(R.id.submit_cancel_account);
        Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);
        setToolbar(toolbar, getResources().getString(R.string.cancelAccountTitle));
        super.styleActionBar();
        super.activateSearchFeature(false);
        submit.setEnabled(false);
        submit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                initProgressDialog();
                submit.setEnabled(false);
                onSubmit();
            }
        });

        // Submit stays disabled until this fetch returns a page, because onSubmit reads
        // profilePage fields.
        new FetchProfileFromServer().getProfilePage();

        onCreateEnd(savedInstanceState);
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Re-enables submit (once the profile page has loaded) and closes any progress dialog on
        // return.
        onSignupLoginUpdateFinished();
    }


    /**
     * The submit click handler that verifies if all necessary fields are filled and sends all the
     * data to the server.
     */
    protected void onSubmit() {

        HashMap<String, Object> requestParams = new HashMap<>();
        //setting the verification for the fields and implementing the verification request

        ValidationAsync validationAsync = new ValidationAsync(profilePage.getFields(), requestParams,
                ValidationType.CANCEL, this, this, this);

        validationAsync.requestVerification();
    }


    private void initProgressDialog() {

        // Guarded so repeated clicks do not stack dialogs; cancelProgressDialog clears the field
        // so the next submit can show a new one.
        if (progress == null) {
            progress = new ProgressDialog(this, R.style.AppSpecializedDialogs);
            progress.setMessage(getResources().getString(R.string.loadingMessage));
            progress.show();
        }
    }

    private void cancelProgressDialog() {

        if (progress != null) {
            progress.dismiss();
        }
        progress = null;
    }

    @Override
    public void onSignupLoginUpdateFinished() {
        submit.setEnabled(profilePage != null);
        cancelProgressDialog();
    }

    @Override
    public void onEmptyToken(HashMap<String, Object> retData) {
        // Runs when validation ends with an empty token; the account is then cancelled with no
        // extra request parameters.
        new CancelAsyncTask(CancelAccountActivity.this).cancelAccount();
    }

    /**
     * Asynch task class that fetches the main the information of the user, the fields that need to be filled to cancel his
     * account and builds an form {@link ProfilePage} out of it.
     */
    private class FetchProfileFromServer {

        /**
         * A {@link ProgressBar} for starting/stopping a progress bar dialog
         */
        private ProgressBar loadingWheel;

        void onPreExecute() {

            loadingWheel = new ProgressBar(CancelAccountActivity.this);
            loadingWheel.setVisibility(View.VISIBLE);
        }


        void getProfilePage() {
            onPreExecute();
            IliApplication.getInstance().getIliRequester().getProfilePage(new NetworkResponseHandler<ProfilePage>() {
                @Override
                public void onSuccess(ProfilePage profilePage) {
                    handleResult(profilePage);
                }

                @Override
                public void handleCommonErrorBehaviour() {
                    hideLoadingWheel();
                }

                @Override
                public void onRequestAddedToQueue(int requestId) {
                }
            });
        }


        void handleResult(ProfilePage profilePage) {
            hideLoadingWheel();

            CancelAccountActivity.this.profilePage = profilePage;
            submit.setEnabled(true);
        }

        void hideLoadingWheel() {
            loadingWheel.setVisibility(View.GONE);
        }
    }


}
