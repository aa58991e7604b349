/*
 * Fetches what the profile screen needs in two chained requests: first the page definition, then,
 * only after it succeeds, the stored profile data. When both have arrived, the OnFetchProfile
 * callback gets them together. The caller's Context is held weakly, so a request is not started
 * once the context is gone. A ProgressBar is created before the first request and hidden on
 * completion or in either handler's common-error hook. Server failures also show the server's
 * message as a long toast while the context is alive.
 */
package com.zalsatix.eventbrowser.profile;

import android.content.Context;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.zalsatix.eventbrowser.IliApplication;
import com.zalsatix.model.dynamicauthentication.GeneralResponse;
import com.zalsatix.model.dynamicauthentication.ProfileData;
import com.zalsatix.model.dynamicauthentication.ProfilePage;
import com.zalsatix.network.NetworkResponseHandler;

import java.lang.ref.WeakReference;

public class FetchProfileFromServer {
    private WeakReference<Context> contextWeakReference;
    private OnFetchProfile onFetchProfile;
    /**
     * Set by onPreExecute; hideLoadingWheel uses it without a null check.
     */
    private ProgressBar loadingWheel;

    public FetchProfileFromServer(Context context, OnFetchProfile onFetchProfile) {
        this.onFetchProfile = onFetchProfile;
        this.contextWeakReference = new WeakReference<>(context);
    }

    protected void onPreExecute() {
        if (contextWeakReference.get() != null) {
            loadingWheel = new ProgressBar(contextWeakReference.get());
            loadingWheel.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The single public entry point; one call starts the whole two-request chain.
     */
    public void fetchProfile() {
        getProfilePage();
    }

    private void getProfilePage() {
        if (contextWeakReference.get() != null) {
            onPreExecute();
            IliApplication.getInstance().getIliRequester().getProfilePage(new NetworkResponseHandler<ProfilePage>() {
                @Override
                public void onSuccess(ProfilePage response) {
                    // The second request is made only here, and the page is captured by the inner
                    // handler so both results can be delivered at once.
                    tempGetProfileData(response);
                }

                @Override
                public void handleCommonErrorBehaviour() {
                    hideLoadingWheel();
                }

                @Override
                public void onServerFailed(GeneralResponse.Error error) {
                    // The base handler runs first, and the toast is shown only if the context
                    // still exists.
                    super.onServerFailed(error);
                    Context context = contextWeakReference.get();
                    if (context != null) {
                        Toast.makeText(context, error.getMessage(context), Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void onRequestAddedToQueue(int requestId) {

                }
            });
        }
    }

    private void tempGetProfileData(final ProfilePage profilePage) {
        if (contextWeakReference.get() != null) {
            IliApplication.getInstance().getIliRequester().tempGetProfileData(new NetworkResponseHandler<ProfileData>() {
                @Override
                public void onSuccess(ProfileData response) {
                    // Packed by position as [page, data]; handleResult casts index 0 and index 1,
                    // so this order must match.
                    handleResult(new Object[]{profilePage, response});
                }

                @Override
                public void handleCommonErrorBehaviour() {
                    hideLoadingWheel();
                }

                @Override
                public void onServerFailed(GeneralResponse.Error error) {
                    super.onServerFailed(error);
                    Context context = contextWeakReference.get();
                    if (context != null) {
                        Toast.makeText(context, error.getMessage(context), Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void onRequestAddedToQueue(int requestId) {

                }
            });
        }
    }

    private void handleResult(Object[] responses) {
        // The wheel is hidden before the callback, so the callback sees the loading state already
        // ended.
        hideLoadingWheel();
        ProfilePage profilePage = (ProfilePage) responses[0];
        ProfileData profileData = (ProfileData) responses[1];
        onFetchProfile.onFetchProfilePostExecute(profilePage, profileData);
    }

    private void hideLoadingWheel() {
        loadingWheel.setVisibility(View.GONE);
    }
}
