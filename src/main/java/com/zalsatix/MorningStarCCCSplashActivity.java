/*
 * Splash screen for this app, with all its behaviour inherited from SplashActivity.
 */
package com.zalsatix;

import com.zalsatix.eventbrowser.splash.SplashActivity;

public class MorningStarCCCSplashActivity extends SplashActivity {

}
