// Stand-in for socialauth-android's SocialAuthAdapter (sign-in service, not served). No provider can
// be reached here: authorize() hands back the profile that the provider answered with, which only a
// test sets through answerWith(); with none it reports an error, as a failed sign-in does.
package org.brickred.socialauth.android;

import android.content.Context;
import android.os.Bundle;

import org.brickred.socialauth.Profile;

import java.util.EnumSet;
import java.util.Set;

public class SocialAuthAdapter {
    public enum Provider {
        TWITTER, FACEBOOK, GOOGLEPLUS
    }

    private static Profile providerAnswer;

    private final DialogListener listener;
    private final Set<Provider> providers = EnumSet.noneOf(Provider.class);
    private Profile userProfile;

    public SocialAuthAdapter(DialogListener listener) {
        this.listener = listener;
    }

    /** What the provider answers with on the next sign-in (null: no answer). */
    public static void answerWith(Profile profile) {
        providerAnswer = profile;
    }

    /**
     * The logo is ignored in this stub; socialauth-android shows it beside the provider in its
     * sign-in dialog.
     */
    public void addProvider(Provider provider, int logo) {
        providers.add(provider);
    }

    public void authorize(Context context, Provider provider) {
        if (!providers.contains(provider) || providerAnswer == null) {
            listener.onError(new SocialAuthError("Sign-in with " + provider + " is not available", null));
            return;
        }
        userProfile = providerAnswer;
        userProfile.setProviderId(provider.name().toLowerCase());
        Bundle values = new Bundle();
        values.putString("provider", provider.name().toLowerCase());
        listener.onComplete(values);
    }

    public Profile getUserProfile() {
        return userProfile;
    }
}
