/*
 * Each override runs the base class step first and then adds this app's part. The billing manager
 * it builds gets a null public key, so that manager's billingEnabled check returns false and its
 * billing calls either return quietly or throw.
 */
package com.zalsatix;

import android.content.Context;

import androidx.multidex.MultiDex;

import com.zalsatix.billing.IliBillingManager;
import com.zalsatix.eventbrowser.IliApplication;

/**
 * Application entry point. It installs MultiDex, starts Crashlytics and points the dispatcher at
 * this app's splash and in-app streaming screens.
 */
public class MorningStarCCCApplication extends IliApplication {
    /**
     * This is always null, so initializeBilling hands IliBillingManager no public key.
     */
    private final static String NULLIFY_THIS_IN_THE_SCRIPT = null;

    @Override
    public void onCreate() {
        super.onCreate();
        IliApplicationExtension.onCreate(this);
    }
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex must be installed here, after super.attachBaseContext and before onCreate, so
        // that classes in the secondary dex files can load.
        MultiDex.install(this);
    }

    @Override
    protected IliBillingManager initializeBilling() {
        return new IliBillingManager(this, NULLIFY_THIS_IN_THE_SCRIPT);
    }

    @Override
    public void fillDispatcher(String appId) {
        dispatcher.setSplashActivityClass(MorningStarCCCSplashActivity.class);
        dispatcher.setInAppStreamingActivity(MorningStarCCCInAppStreamingActivity.class);
        // The shared extension hook runs last, so it sees the two activity classes already set.
        IliApplicationExtension.fillDispatcher(dispatcher);
    }
}
