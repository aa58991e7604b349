/*
 * Keeps a replaceable binding for each of the app's screens and helpers: activity classes,
 * fragment classes, view, player, color and analytics classes, and factory objects for side bars,
 * web requests, square comparators and loggers. Setters swap a binding, and getters either return
 * it or build something from it. For activities the Class object itself is returned and nothing is
 * instantiated here. For fragments and helper classes every getter call reflectively builds a
 * fresh instance and returns null when reflection fails. Most setters for instantiated classes
 * first build one throwaway instance and keep the new class only if that works, so a binding takes
 * effect for getter calls made after its setter returns.
 */
package com.zalsatix.eventbrowser.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ListView;

import androidx.appcompat.graphics.drawable.DrawerArrowDrawable;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import com.zalsatix.datastructure.Node;
import com.zalsatix.eventbrowser.authentication.AppLockActivity;
import com.zalsatix.eventbrowser.authentication.AuthenticationActivity;
import com.zalsatix.eventbrowser.authentication.CancelAccountActivity;
import com.zalsatix.eventbrowser.authentication.LoginFragment;
import com.zalsatix.eventbrowser.authentication.SignUpFragment;
import com.zalsatix.eventbrowser.authentication.utils.UserDataRequired;
import com.zalsatix.eventbrowser.authentication.verification.smsvalidation.SMSVerificationFragment;
import com.zalsatix.eventbrowser.balance.BalanceActivity;
import com.zalsatix.eventbrowser.balance.BalanceFragment;
import com.zalsatix.eventbrowser.balance.RechargeFragment;
import com.zalsatix.eventbrowser.balance.subscription.PhoneSubscriptionFragment;
import com.zalsatix.eventbrowser.balance.subscription.SubscriptionFragment;
import com.zalsatix.eventbrowser.balance.subscription.SubscriptionLockActivity;
import com.zalsatix.eventbrowser.chat.ChatActivity;
import com.zalsatix.eventbrowser.chat.ChatFragment;
import com.zalsatix.eventbrowser.chat.FloatingChatFragment;
import com.zalsatix.eventbrowser.livestream.AnimationFragment;
import com.zalsatix.eventbrowser.livestream.EmoticonsFragment;
import com.zalsatix.eventbrowser.livestream.InAppStreamingActivity;
import com.zalsatix.eventbrowser.livestream.LiveStreamActivity;
import com.zalsatix.eventbrowser.livestream.LiveStreamFragment;
import com.zalsatix.eventbrowser.livestream.VideoUtils.BaseVideoPlayer;
import com.zalsatix.eventbrowser.livestream.VideoUtils.MultiVideoManager;
import com.zalsatix.eventbrowser.livestream.VideoUtils.NativeMediaPlayer;
import com.zalsatix.eventbrowser.page.FavoritesFragment;
import com.zalsatix.eventbrowser.page.FollowingFragment;
import com.zalsatix.eventbrowser.page.HiddenPageActivity;
import com.zalsatix.eventbrowser.page.PageActivity;
import com.zalsatix.eventbrowser.page.PageFragment;
import com.zalsatix.eventbrowser.page.SquaresComparator;
import com.zalsatix.eventbrowser.page.SquaresComparatorFactory;
import com.zalsatix.eventbrowser.page.sidebar.GenerateSideBarItems;
import com.zalsatix.eventbrowser.page.sidebar.SideBarAdapter;
import com.zalsatix.eventbrowser.page.sidebar.SideBarItem;
import com.zalsatix.eventbrowser.profile.ProfileActivity;
import com.zalsatix.eventbrowser.splash.SplashActivity;
import com.zalsatix.eventbrowser.tiledetail.TileActivity;
import com.zalsatix.eventbrowser.tiledetail.TileFragment;
import com.zalsatix.eventbrowser.tilelist.TileListActivity;
import com.zalsatix.eventbrowser.tilelist.TileListFragment;
import com.zalsatix.model.Page;
import com.zalsatix.network.IliWebRequester;
import com.zalsatix.network.RequestMethods;
import com.zalsatix.utils.AnalyticsTracker;
import com.zalsatix.utils.IliColorUtil;
import com.zalsatix.utils.IliLogger;
import com.zalsatix.utils.IliLoggerMethods;
import com.zalsatix.view.IliVideoView;

import java.util.ArrayList;

/**
 * All state lives in instance fields with defaults from their initializers, and there is no static
 * state, so two dispatcher objects never see each other's bindings. The class is final, so
 * customising it means calling its setters rather than subclassing it.
 */
public final class IliDispatcher {

    /**
     * Activity slots hold Class objects that their getters hand back unchanged. No code here ever
     * instantiates an activity class, so an activity setter cannot check its argument and stores
     * whatever it is given, including null.
     */
    private Class<? extends SplashActivity> splashActivityClass = SplashActivity.class;
    private Class<? extends PageActivity> pageActivityClass = PageActivity.class;
    private Class<? extends AuthenticationActivity> authActivityClass = AuthenticationActivity.class;
    private Class<? extends BalanceActivity> balanceActivityClass = BalanceActivity.class;
    private Class<? extends ChatActivity> chatActivityClass = ChatActivity.class;
    private Class<? extends LiveStreamActivity> liveStreamActivityClass = LiveStreamActivity.class;
    private Class<? extends ProfileActivity> profileActivityClass = ProfileActivity.class;
    private Class<? extends TileActivity> tileActivityClass = TileActivity.class;
    private Class<? extends TileListActivity> tileListActivityClass = TileListActivity.class;
    private Class<? extends CancelAccountActivity> cancelAccountActivityClass = CancelAccountActivity.class;
    private Class<? extends SubscriptionLockActivity> subscriptionLockActivityClass = SubscriptionLockActivity.class;
    /**
     * This slot, hiddenPageActivity and inAppStreamingActivity have both a getter and a setter.
     * cancelAccountActivityClass has only a getter, so it always returns the default
     * CancelAccountActivity.
     */
    private Class<? extends AppLockActivity> appLockActivity = AppLockActivity.class;
    private Class<? extends HiddenPageActivity> hiddenPageActivity = HiddenPageActivity.class;
    private Class<? extends InAppStreamingActivity> inAppStreamingActivity = InAppStreamingActivity.class;

    /**
     * Fragment slots are instantiated with newInstance on every getter call, so each caller gets
     * its own fragment object. Each one therefore needs an accessible zero-argument constructor,
     * which the validating setters test before storing.
     */
    private Class<? extends PageFragment> pageFragmentClass = PageFragment.class;
    /**
     * Nothing in this class reassigns this slot, so getFavoritesInstance always builds a plain
     * FavoritesFragment.
     */
    private Class<? extends FavoritesFragment> favoritesPageFragmentClass = FavoritesFragment.class;
    /**
     * Its setter stores without the trial construction the other fragment setters do, so an
     * unbuildable class is only noticed when getFollowingInstance returns null.
     */
    private Class<? extends FollowingFragment> followingPageFragmentClass = FollowingFragment.class;
    private Class<? extends LoginFragment> loginFragmentClass = LoginFragment.class;
    private Class<? extends SignUpFragment> signUpFragmentClass = SignUpFragment.class;
    private Class<? extends BalanceFragment> balanceFragmentClass = BalanceFragment.class;
    private Class<? extends ChatFragment> chatFragmentClass = ChatFragment.class;
    /**
     * No setter in this class reassigns this slot, so getFloatingChatFragmentInstance always
     * builds a FloatingChatFragment.
     */
    private Class<? extends FloatingChatFragment> floatingChatFragment = FloatingChatFragment.class;
    private Class<? extends LiveStreamFragment> liveStreamFragmentClass = LiveStreamFragment.class;
    private Class<? extends AnimationFragment> animationFragmentClass = AnimationFragment.class;
    private Class<? extends EmoticonsFragment> emoticonsFragmentClass = EmoticonsFragment.class;
    private Class<? extends TileFragment> tileFragmentClass = TileFragment.class;
    private Class<? extends TileListFragment> tileListFragmentClass = TileListFragment.class;
    private Class<? extends RechargeFragment> rechargeFragmentClass = RechargeFragment.class;
    private Class<? extends SMSVerificationFragment> smsVerificationFragmentClass = SMSVerificationFragment.class;
    private Class<? extends SubscriptionFragment> subscriptionFragmentClass = SubscriptionFragment.class;
    private Class<? extends PhoneSubscriptionFragment> phoneSubscriptionFragmentClass= PhoneSubscriptionFragment.class;

    /**
     * Held as a class rather than an object, so getColorUtilInstance returns a new IliColorUtil on
     * each call instead of a shared one.
     */
    private Class<? extends IliColorUtil> colorUtilClass = IliColorUtil.class;
    /**
     * Holds the factory's class, not a view class. getVideoViewInstance builds a new factory
     * object on every call and then asks it for the view.
     */
    private Class<? extends IliVideoView.VideoViewFactory> videoViewFactoryClass = IliVideoView.VideoViewFactory.class;
    /**
     * The declared bound is BaseVideoPlayer.VideoPlayerFactory, but the default is the
     * NativeMediaPlayer factory, so players come from NativeMediaPlayer's factory until
     * setVideoPlayerFactory succeeds with another class.
     */
    private Class<? extends BaseVideoPlayer.VideoPlayerFactory> videoPlayerFactoryClass = NativeMediaPlayer.NativeMediaPlayerFactory.class;

    /**
     * These factory slots hold ready-made objects rather than classes. The same factory object is
     * reused for every create call until its setter replaces it, so any state a factory keeps is
     * shared by all its callers.
     */
    private SideBarAdapter.SideBarAdapterFactory sideBarAdapterFactory = new SideBarAdapter.SideBarAdapterFactory();
    /**
     * Like colorUtilClass, this is a class slot, and getAnalyticsTrackerInstance makes a new
     * tracker per call.
     */
    private Class<? extends AnalyticsTracker> analyticsTracker = AnalyticsTracker.class;
    private SquaresComparatorFactory squaresComparatorFactory = new SquaresComparatorFactory();
    private IliWebRequester.IliWebRequesterFactory iliWebRequesterFactory = new IliWebRequester.IliWebRequesterFactory();
    private IliLogger.IliLoggerFactory iliLoggerFactory = new IliLogger.IliLoggerFactory();
    /**
     * Shared instance returned as-is by getProfileDataRequired. It is not a factory, so every
     * caller sees the same object.
     */
    private UserDataRequired profileDataRequired = new UserDataRequired();
    /**
     * Unlike the other factory slots, this factory object is handed out directly by
     * getGenerateSideBarItems instead of having create called here.
     */
    private GenerateSideBarItems.GenerateSideBarItemsFactory generateSideBarItemsFactory = new GenerateSideBarItems.GenerateSideBarItemsFactory();




    /**
     * Stores the class without any check. Passing null makes getSplashActivityClass return null.
     */
    public void setSplashActivityClass(Class<? extends SplashActivity> splashActivityClass){
        this.splashActivityClass = splashActivityClass;

    }

    /**
     * Validate-then-store. Builds one instance of the candidate and discards it, then keeps the
     * class only if that worked and returns true. Example: a subclass whose only constructor is
     * private gives IllegalAccessException, so it is logged, false is returned and
     * pageFragmentClass stays as it was. A null argument throws NullPointerException at the
     * newInstance call before anything is stored.
     */
    public boolean setPageFragmentClass(Class<? extends PageFragment> pageFragmentClass){
        try {
            // The throwaway instance runs the constructor once at set time, so constructor side
            // effects happen here as well as on each later getter call. An exception thrown by the
            // constructor itself is not one of the two caught types and propagates out of the
            // setter, leaving the old binding in place.
            pageFragmentClass.newInstance();
            // The assignment comes after construction, so any failure above leaves the previous
            // class bound.
            this.pageFragmentClass = pageFragmentClass;
            return true;
        } catch (IllegalAccessException e){
            // Reached when the constructor or class is not accessible from this package, for
            // example a private constructor or a non-public class.
            Log.e("DISPATCHER SETTER", "PAGE FRAGMENT CLASS DOES NOT HAVE PUBLIC CONSTRUCTOR");
            Log.e("DISPATCHER SETTER", pageFragmentClass.getName(), e);

        } catch (InstantiationException e){
            // Reached when the class cannot be instantiated at all: an abstract class, or one with
            // no zero-argument constructor.
            Log.e("DISPATCHER SETTER", "PAGE FRAGMENT CLASS DOES NOT HAVE ZERO-ARGUMENT CONSTRUCTOR");
            Log.e("DISPATCHER SETTER", pageFragmentClass.getName(), e);
        }
        // False always means the binding did not change, and the reason is only in the log under
        // the DISPATCHER SETTER tag.
        return false;
    }

    /**
     * Plain store with no check, like every activity setter here.
     */
    public void setAuthenticationActivityClass(Class<? extends AuthenticationActivity> authActivityClass){
        this.authActivityClass = authActivityClass;
    }

    /**
     * Same validate-then-store steps as setPageFragmentClass. True means loginFragmentClass now
     * holds the argument, and false means it kept its previous value.
     */
    public boolean setLoginFragmentClass(Class<? extends LoginFragment> loginFragmentClass){
        try {
            loginFragmentClass.newInstance();
            this.loginFragmentClass = loginFragmentClass;
            return true;
        } catch (IllegalAccessException e){
            Log.e("DISPATCHER SETTER", "LOGIN FRAGMENT CLASS DOES NOT HAVE PUBLIC CONSTRUCTOR");
            Log.e("DISPATCHER SETTER", loginFragmentClass.getName(), e);
        } catch (InstantiationException e){
            Log.e("DISPATCHER SETTER", "LOGIN FRAGMENT CLASS DOES NOT HAVE ZERO-ARGUMENT CONSTRUCTOR");
            Log.e("DISPATCHER SETTER", loginFragmentClass.getName(), e);
        }
        return false;
    }

    /**
     * Same validate-then-store steps as setPageFragmentClass, applied to the sign-up slot.
     */
    public boolean setSignUpFragmentClass(Class<? extends SignUpFragment> signUpFragmentClass){
        try {
            signUpFragmentClass.newInstance();
            this.signUpFragmentClass = signUpFragmentClass;
            return true;
        } catch (IllegalAccessException e){
            Log.e("DISPATCHER SETTER", "SIGNUP FRAGMENT CLASS DOES NOT HAVE PUBLIC CONSTRUCTOR");
            Log.e("DISPATCHER SETTER", signUpFragmentClass.getName(), e);
        } catch (InstantiationException e){
            Log.e("DISPATCHER SETTER", "SIGNUP FRAGMENT CLASS DOES NOT HAVE ZERO-ARGUMENT CONSTRUCTOR");
            Log.e("DISPATCHER SETTER", signUpFragmentClass.getName(), e);
        }
        return false;
    }

    /**
     * Plain store; a null or unusable class is only noticed by whoever launches the returned
     * activity.
     */
    public void setBalanceActivityClass(Class<? extends BalanceActivity> balanceActivityClass){
        this.balanceActivityClass = balanceActivityClass;

    }

    /**
     * Validate-then-store for the balance fragment slot. Returns false and keeps the old class on
     * either reflection failure.
     */
    public boolean setBalanceFragmentClass(Class<? extends BalanceFragment> balanceFragmentClass){
        try {
            balanceFragmentClass.newInstance();
            this.balanceFragmentClass = balanceFragmentClass;
            return true;
        } catch (IllegalAccessException e){
            Log.e("DISPATCHER SETTER", "BALANCE FRAGMENT CLASS DOES NOT HAVE PUBLIC CONSTRUCTOR");
            Log.e("DISPATCHER SETTER", balanceFragmentClass.getName(), e);
        } catch (InstantiationException e){
            Log.e("DISPATCHER SETTER", "BALANCE FRAGMENT CLASS DOES NOT HAVE ZERO-ARGUMENT CONSTRUCTOR");
            Log.e("DISPATCHER SETTER", balanceFragmentClass.getName(), e);
        }
        return false;
    }

    /**
     * Plain store for the chat activity slot; the floating chat fragment slot is not affected.
     */
    public void setChatActivityClass(Class<? extends ChatActivity> chatActivityClass){
        this.chatActivityClass = chatActivityClass;
    }

    /**
     * Validate-then-store for the chat fragment slot only. The floating chat slot has no setter
     * and keeps its default.
     */
    public boolean setChatFragmentClass(Class<? extends ChatFragment> chatFragmentClass){
        try {
            chatFragmentClass.newInstance();
            this.chatFragmentClass = chatFragmentClass;
            return true;
        } catch (IllegalAccessException e){
            Log.e("DISPATCHER SETTER", "CHAT FRAGMENT CLASS DOES NOT HAVE PUBLIC CONSTRUCTOR");
            Log.e("DISPATCHER SETTER", chatFragmentClass.getName(), e);
        } catch (InstantiationException e){
            Log.e("DISPATCHER SETTER", "CHAT FRAGMENT CLASS DOES NOT HAVE ZERO-ARGUMENT CONSTRUCTOR");
            Log.e("DISPATCHER SETTER", chatFragmentClass.getName(), e);
        }
        return false;
    }

    /**
     * Plain store for the live stream activity slot.
     */
    public void setLiveStreamActivityClass(Class<? extends LiveStreamActivity> liveStreamActivityClass){
        this.liveStreamActivityClass = liveStreamActivityClass;
    }

    /**
     * Validate-then-store for the live stream fragment slot, with the same log lines and return
     * values as the other fragment setters.
     */
    public boolean setLiveStreamFragmentClass(Class<? extends LiveStreamFragment> liveStreamFragmentClass){
        try {
            liveStreamFragmentClass.newInstance();
            this.liveStreamFragmentClass = liveStreamFragmentClass;
            return true;
        } catch (IllegalAccessException e){
            Log.e("DISPATCHER SETTER", "LIVESTREAM FRAGMENT CLASS DOES NOT HAVE PUBLIC CONSTRUCTOR");
            Log.e("DISPATCHER SETTER", liveStreamFragmentClass.getName(), e);
        } catch (InstantiationException e){
            Log.e("DISPATCHER SETTER", "LIVESTREAM FRAGMENT CLASS DOES NOT HAVE ZERO-ARGUMENT CONSTRUCTOR");
            Log.e("DISPATCHER SETTER", liveStreamFragmentClass.getName(), e);
        }
        return false;
    }

    /**
     * Validate-then-store for the animation fragment slot.
     */
    public boolean setAnimationFragmentClass(Class<? extends AnimationFragment> animationFragmentClass){
        try {
            animationFragmentClass.newInstance();
            this.animationFragmentClass = animationFragmentClass;
            return true;
        } catch (IllegalAccessException e){
            Log.e("DISPATCHER SETTER", "ANIMATION FRAGMENT CLASS DOES NOT HAVE PUBLIC CONSTRUCTOR");
            Log.e("DISPATCHER SETTER", animationFragmentClass.getName(), e);
        } catch (InstantiationException e){
            Log.e("DISPATCHER SETTER", "ANIMATION FRAGMENT CLASS DOES NOT HAVE ZERO-ARGUMENT CONSTRUCTOR");
            Log.e("DISPATCHER SETTER", animationFragmentClass.getName(), e);
        }
        return false;
    }

    /**
     * Validate-then-store for the emoticons fragment slot.
     */
    public boolean setEmoticonsFragmentClass(Class<? extends EmoticonsFragment> emoticonsFragmentClass){
        try {
            emoticonsFragmentClass.newInstance();
            this.emoticonsFragmentClass = emoticonsFragmentClass;
            return true;
        } catch (IllegalAccessException e){
            Log.e("DISPATCHER SETTER", "EMOTICONS FRAGMENT CLASS DOES NOT HAVE PUBLIC CONSTRUCTOR");
            Log.e("DISPATCHER SETTER", emoticonsFragmentClass.getName(), e);
        } catch (InstantiationException e){
            Log.e("DISPATCHER SETTER", "EMOTICONS FRAGMENT CLASS DOES NOT HAVE ZERO-ARGUMENT CONSTRUCTOR");
            Log.e("DISPATCHER SETTER", emoticonsFragmentClass.getName(), e);
        }
        return false;
    }
    /**
     * Plain store with no check; the getter below returns exactly what was stored.
     */
    public void setAppLockActivity(Class<? extends AppLockActivity> appLockActivity){
        this.appLockActivity=appLockActivity;
    }
    public Class<? extends AppLockActivity> getAppLockActivityClass(){
        return appLockActivity;
    }
    /**
     * Plain store and plain read; the hidden page class is never instantiated here.
     */
    public void setHiddenPageActivity(Class<? extends HiddenPageActivity> hiddenPageActivity){this.hiddenPageActivity = hiddenPageActivity;}
    public Class<? extends HiddenPageActivity> getHiddenPageActivity(){return hiddenPageActivity;}

    /**
     * Plain store for the profile activity slot.
     */
    public void setProfileActivityClass(Class<? extends ProfileActivity> profileActivityClass){
        this.profileActivityClass = profileActivityClass;
    }

    /**
     * Plain store for the tile activity slot; the tile fragment slot is validated separately.
     */
    public void setTileActivityClass(Class<? extends TileActivity> tileActivityClass) {
        this.tileActivityClass = tileActivityClass;
    }


    /**
     * Plain store; getInAppStreamingActivity below returns the same Class object.
     */
    public void setInAppStreamingActivity(Class<? extends InAppStreamingActivity> inAppStreamingActivity) {
        this.inAppStreamingActivity = inAppStreamingActivity;
    }

    public Class<? extends InAppStreamingActivity> getInAppStreamingActivity() {
        return inAppStreamingActivity;
    }

    /**
     * Validate-then-store for the tile fragment slot.
     */
    public boolean setTileFragmentClass(Class<? extends TileFragment> tileFragmentClass){
        try {
            tileFragmentClass.newInstance();
            this.tileFragmentClass = tileFragmentClass;
            return true;
        } catch (IllegalAccessException e){
            Log.e("DISPATCHER SETTER", "TILE FRAGMENT CLASS DOES NOT HAVE PUBLIC CONSTRUCTOR");
            Log.e("DISPATCHER SETTER", tileFragmentClass.getName(), e);
        } catch (InstantiationException e){
            Log.e("DISPATCHER SETTER", "TILE FRAGMENT CLASS DOES NOT HAVE ZERO-ARGUMENT CONSTRUCTOR");
            Log.e("DISPATCHER SETTER", tileFragmentClass.getName(), e);
        }
        return false;
    }

    /**
     * Plain store for the tile list activity slot.
     */
    public void setTileListActivityClass(Class<? extends TileListActivity> tileListActivityClass){
        this.tileListActivityClass = tileListActivityClass;
    }

    /**
     * Validate-then-store for the tile list fragment slot.
     */
    public boolean setTileListFragmentClass(Class<? extends TileListFragment> tileListFragmentClass){
        try {
            tileListFragmentClass.newInstance();
            this.tileListFragmentClass = tileListFragmentClass;
            return true;
        } catch (IllegalAccessException e){
            Log.e("DISPATCHER SETTER", "TILELIST FRAGMENT CLASS DOES NOT HAVE PUBLIC CONSTRUCTOR");
            Log.e("DISPATCHER SETTER", tileListFragmentClass.getName(), e);
        } catch (InstantiationException e){
            Log.e("DISPATCHER SETTER", "TILELIST FRAGMENT CLASS DOES NOT HAVE ZERO-ARGUMENT CONSTRUCTOR");
            Log.e("DISPATCHER SETTER", tileListFragmentClass.getName(), e);
        }
        return false;
    }

    /**
     * Validate-then-store for the recharge fragment slot. Only the log wording differs from the
     * other fragment setters.
     */
    public boolean setRechargeFragmentClass(Class<? extends RechargeFragment> rechargeFragmentClass){
        try {
            rechargeFragmentClass.newInstance();
            this.rechargeFragmentClass = rechargeFragmentClass;
            return true;
        } catch (IllegalAccessException e){
            Log.e("DISPATCHER SETTER", "RechargeFragment FRAGMENT CLASS DOES NOT HAVE PUBLIC CONSTRUCTOR");
            Log.e("DISPATCHER SETTER", rechargeFragmentClass.getName(), e);
        } catch (InstantiationException e){
            Log.e("DISPATCHER SETTER", "RechargeFragment FRAGMENT CLASS DOES NOT HAVE ZERO-ARGUMENT CONSTRUCTOR");
            Log.e("DISPATCHER SETTER", rechargeFragmentClass.getName(), e);
        }
        return false;
    }

    /**
     * Validate-then-store, but both failures go to printStackTrace instead of the DISPATCHER
     * SETTER log tag. The return value and the unchanged slot on failure behave as in the other
     * validating setters.
     */
    public boolean setSubscriptionFragmentClass(Class<? extends SubscriptionFragment> subscriptionFragmentClass) {
        try {
            subscriptionFragmentClass.newInstance();
            this.subscriptionFragmentClass = subscriptionFragmentClass;
            return true;
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        }
        return false;
    }
    /**
     * Same as setSubscriptionFragmentClass for the phone subscription slot: a trial build, store
     * on success, and a stack trace plus false on either reflection failure.
     */
    public boolean  setPhoneSubscriptionFragment(Class<? extends PhoneSubscriptionFragment> phoneSubscriptionFragmentClass){
        try {
            phoneSubscriptionFragmentClass.newInstance();
            this.phoneSubscriptionFragmentClass = phoneSubscriptionFragmentClass;
            return true;
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        }
        return false;

    }
    /**
     * Plain store for the subscription lock activity slot.
     */
    public void setSubscriptionLockActivityClass(Class<? extends SubscriptionLockActivity> subscriptionLockActivityClass){
        this.subscriptionLockActivityClass = subscriptionLockActivityClass;
    }



    /**
     * Validate-then-store for the SMS verification fragment slot.
     */
    public boolean setSMSVerificationFragmentClass(Class<? extends SMSVerificationFragment> smsVerificationFragmentClass){
        try {
            smsVerificationFragmentClass.newInstance();
            this.smsVerificationFragmentClass = smsVerificationFragmentClass;
            return true;
        } catch (IllegalAccessException e){
            Log.e("DISPATCHER SETTER", "SMSVERIFICATION FRAGMENT CLASS DOES NOT HAVE PUBLIC CONSTRUCTOR");
            Log.e("DISPATCHER SETTER", smsVerificationFragmentClass.getName(), e);
        } catch (InstantiationException e){
            Log.e("DISPATCHER SETTER", "SMSVERIFICATION FRAGMENT CLASS DOES NOT HAVE ZERO-ARGUMENT CONSTRUCTOR");
            Log.e("DISPATCHER SETTER", smsVerificationFragmentClass.getName(), e);
        }
        return false;
    }

    /**
     * The trial build makes a factory, not a view, so success only proves the factory has an
     * accessible zero-argument constructor. Its create method is not exercised until
     * getVideoViewInstance.
     */
    public boolean setVideoView(Class<? extends IliVideoView.VideoViewFactory> videoViewFactoryClass){
        try {
            videoViewFactoryClass.newInstance();
            this.videoViewFactoryClass = videoViewFactoryClass;
            return true;
        } catch (IllegalAccessException e){
            Log.e("DISPATCHER SETTER", "VIDEO VIEW FACTORY CLASS DOES NOT HAVE PUBLIC CONSTRUCTOR");
            Log.e("DISPATCHER SETTER", videoViewFactoryClass.getName(), e);
        } catch (InstantiationException e){
            Log.e("DISPATCHER SETTER", "VIDEO VIEW FACTORY CLASS DOES NOT HAVE ZERO-ARGUMENT CONSTRUCTOR");
            Log.e("DISPATCHER SETTER", videoViewFactoryClass.getName(), e);
        }
        return false;
    }

    /**
     * Like setVideoView, this checks only that the factory class can be built. Whether its create
     * works with a given manager and surface is not tested here.
     */
    public boolean setVideoPlayerFactory(Class<? extends BaseVideoPlayer.VideoPlayerFactory> videoPlayerFactoryClass){
        try {
            videoPlayerFactoryClass.newInstance();
            this.videoPlayerFactoryClass = videoPlayerFactoryClass;
            return true;
        } catch (IllegalAccessException e){
            Log.e("DISPATCHER SETTER", "VIDEO PLAYER FACTORY CLASS DOES NOT HAVE PUBLIC CONSTRUCTOR");
            Log.e("DISPATCHER SETTER", videoPlayerFactoryClass.getName(), e);
        } catch (InstantiationException e){
            Log.e("DISPATCHER SETTER", "VIDEO PLAYER FACTORY CLASS DOES NOT HAVE ZERO-ARGUMENT CONSTRUCTOR");
            Log.e("DISPATCHER SETTER", videoPlayerFactoryClass.getName(), e);
        }
        return false;
    }

    /**
     * Validate-then-store for the color utility class. The throwaway IliColorUtil built here is
     * discarded.
     */
    public boolean setColorUtilClass(Class<? extends IliColorUtil> colorUtilClass){
        try {
            colorUtilClass.newInstance();
            this.colorUtilClass = colorUtilClass;
            return true;
        } catch (IllegalAccessException e){
            Log.e("DISPATCHER SETTER", "COLOR UTIL CLASS DOES NOT HAVE PUBLIC CONSTRUCTOR");
            Log.e("DISPATCHER SETTER", colorUtilClass.getName(), e);
        } catch (InstantiationException e){
            Log.e("DISPATCHER SETTER", "COLOR UTIL CLASS DOES NOT HAVE ZERO-ARGUMENT CONSTRUCTOR");
            Log.e("DISPATCHER SETTER", colorUtilClass.getName(), e);
        }
        return false;
    }

    /**
     * Validate-then-store. The trial run constructs one AnalyticsTracker that is thrown away, so
     * any work its constructor does runs once extra at set time.
     */
    public boolean setAnalyticsTrackerClass(Class<? extends AnalyticsTracker> analyticsTracker){
        try {
            analyticsTracker.newInstance();
            this.analyticsTracker = analyticsTracker;
            return true;
        } catch (IllegalAccessException e){
            Log.e("DISPATCHER SETTER", "ANALYTICS TRACKER CLASS DOES NOT HAVE PUBLIC CONSTRUCTOR");
            Log.e("DISPATCHER SETTER", analyticsTracker.getName(), e);
        } catch (InstantiationException e){
            Log.e("DISPATCHER SETTER", "ANALYTICS TRACKER CLASS DOES NOT HAVE ZERO-ARGUMENT CONSTRUCTOR");
            Log.e("DISPATCHER SETTER", analyticsTracker.getName(), e);
        }
        return false;
    }

    /**
     * Replaces the shared object for all later callers of getProfileDataRequired. Null is stored
     * as given.
     */
    public void setProfileDataRequired(UserDataRequired profileDataRequired) {
        this.profileDataRequired = profileDataRequired;
    }

    /**
     * Activity getters return the slot as it stands, which is the default class unless a setter
     * replaced it, or null if null was set.
     */
    public Class<? extends SplashActivity> getSplashActivityClass() {
        return splashActivityClass;
    }

    public Class<? extends PageActivity> getPageActivityClass() {
        return pageActivityClass;
    }

    public Class<? extends AuthenticationActivity> getAuthenticationActivityClass() {
        return authActivityClass;
    }

    public Class<? extends BalanceActivity> getBalanceActivityClass() {
        return balanceActivityClass;
    }

    public Class<? extends ChatActivity> getChatActivityClass() {
        return chatActivityClass;
    }

    public Class<? extends LiveStreamActivity> getLiveStreamActivityClass() {
        return liveStreamActivityClass;
    }

    public Class<? extends ProfileActivity> getProfileActivityClass() {
        return profileActivityClass;
    }

    public Class<? extends TileActivity> getTileActivityClass() {
        return tileActivityClass;
    }

    public Class<? extends TileListActivity> getTileListActivityClass() {
        return tileListActivityClass;
    }

    public Class<? extends CancelAccountActivity> getCancelAccountActivityClass() {
        return cancelAccountActivityClass;
    }


    public Class<? extends SubscriptionLockActivity> getSubscriptionLockActivityClass() {
        return subscriptionLockActivityClass;
    }

    /**
     * Builds a new fragment on each call, so callers never share a PageFragment through the
     * dispatcher. Returns null only for the two caught reflection failures, and a constructor that
     * throws propagates to the caller.
     */
    public PageFragment getPageFragmentInstance(){
        try {
            return pageFragmentClass.newInstance();
        } catch (InstantiationException e) {
            // Callers must handle null here; no logging happens on this path, unlike in the
            // setters.
            return null;
        } catch (IllegalAccessException e) {
            return null;
        }
    }

    /**
     * Because setFollowingPageFragmentClass does not validate, this is the first place an
     * unbuildable following class shows up, as a null return.
     */
    public FollowingFragment getFollowingInstance(){
        try {
            return followingPageFragmentClass.newInstance();
        } catch (InstantiationException e) {
            return null;
        } catch (IllegalAccessException e) {
            return null;
        }
    }

    /**
     * Stores without the trial build used by setFavorites-like slots elsewhere. Null is accepted
     * and then makes getFollowingInstance throw NullPointerException, since that exception is not
     * caught there.
     */
    public void setFollowingPageFragmentClass(Class<? extends FollowingFragment> followingPageFragmentClass) {
        this.followingPageFragmentClass = followingPageFragmentClass;
    }

    /**
     * Always builds the default FavoritesFragment, because its slot is never reassigned.
     */
    public FavoritesFragment getFavoritesInstance(){
        try {
            return favoritesPageFragmentClass.newInstance();
        } catch (InstantiationException e) {
            return null;
        } catch (IllegalAccessException e) {
            return null;
        }
    }

    /**
     * Fresh LoginFragment per call, or null on a caught reflection failure.
     */
    public LoginFragment getLoginFragmentInstance(){
        try {
            return loginFragmentClass.newInstance();
        } catch (InstantiationException e) {
            return null;
        } catch (IllegalAccessException e) {
            return null;
        }
    }

    /**
     * Fresh SignUpFragment per call, or null on a caught reflection failure.
     */
    public SignUpFragment getSignUpFragmentInstance(){
        try {
            return signUpFragmentClass.newInstance();
        } catch (InstantiationException e) {
            return null;
        } catch (IllegalAccessException e) {
            return null;
        }
    }

    public BalanceFragment getBalanceFragmentInstance(){
        try {
            return balanceFragmentClass.newInstance();
        } catch (InstantiationException e) {
            return null;
        } catch (IllegalAccessException e) {
            return null;
        }
    }

    public ChatFragment getChatFragmentInstance(){
        try {
            return chatFragmentClass.newInstance();
        } catch (InstantiationException e) {
            return null;
        } catch (IllegalAccessException e) {
            return null;
        }
    }

    /**
     * Always builds the default FloatingChatFragment, because nothing here reassigns its slot.
     */
    public FloatingChatFragment getFloatingChatFragmentInstance(){
        try {
            return floatingChatFragment.newInstance();
        } catch (InstantiationException e) {
            return null;
        } catch (IllegalAccessException e) {
            return null;
        }
    }

    /**
     * Fresh LiveStreamFragment per call; the class was vetted by its setter unless it is still the
     * default.
     */
    public LiveStreamFragment getLiveStreamFragmentInstance(){
        try {
            return liveStreamFragmentClass.newInstance();
        } catch (InstantiationException e) {
            return null;
        } catch (IllegalAccessException e) {
            return null;
        }
    }

    public AnimationFragment getAnimationFragmentInstance(){
        try {
            return animationFragmentClass.newInstance();
        } catch (InstantiationException e) {
            return null;
        } catch (IllegalAccessException e) {
            return null;
        }
    }

    public EmoticonsFragment getEmoticonsFragmentInstance(){
        try {
            return emoticonsFragmentClass.newInstance();
        } catch (InstantiationException e) {
            return null;
        } catch (IllegalAccessException e) {
            return null;
        }
    }

    /**
     * Fresh TileFragment per call, or null on a caught reflection failure.
     */
    public TileFragment getTileFragmentInstance(){
        try {
            return tileFragmentClass.newInstance();
        } catch (InstantiationException e) {
            return null;
        } catch (IllegalAccessException e) {
            return null;
        }
    }

    public TileListFragment getTileListFragmentInstance(){
        try {
            return tileListFragmentClass.newInstance();
        } catch (InstantiationException e) {
            return null;
        } catch (IllegalAccessException e) {
            return null;
        }
    }
    /**
     * Fresh RechargeFragment per call, or null on a caught reflection failure.
     */
    public RechargeFragment getRechargeFragmentInstance(){
        try {
            return rechargeFragmentClass.newInstance();
        } catch (InstantiationException e) {
            return null;
        } catch (IllegalAccessException e) {
            return null;
        }
    }

    /**
     * Fresh SubscriptionFragment per call. Failures here return null silently, while its setter
     * prints stack traces.
     */
    public SubscriptionFragment getSubscriptionFragmentInstance(){
        try {
            return subscriptionFragmentClass.newInstance();
        } catch (InstantiationException e) {
            return null;
        } catch (IllegalAccessException e) {
            return null;
        }
    }
    /**
     * Same null-on-failure rule as the other fragment getters, for the phone subscription slot.
     */
    public PhoneSubscriptionFragment getPhoneSubscriptionFragment(){
        try {
            return phoneSubscriptionFragmentClass.newInstance();
        } catch (InstantiationException e) {
            return null;
        } catch (IllegalAccessException e) {
            return null;
        }

    }

    /**
     * Fresh SMSVerificationFragment per call, or null on a caught reflection failure.
     */
    public SMSVerificationFragment getSMSVerificationFragmentInstance(){
        try {
            return smsVerificationFragmentClass.newInstance();
        } catch (InstantiationException e) {
            return null;
        } catch (IllegalAccessException e) {
            return null;
        }
    }

    /**
     * Returns a new color utility object each call, so no state is shared between callers through
     * this getter.
     */
    public IliColorUtil getColorUtilInstance(){
        try {
            return colorUtilClass.newInstance();
        } catch (InstantiationException e) {
            return null;
        } catch (IllegalAccessException e) {
            return null;
        }
    }

    /**
     * Returns a new tracker per call. Anything a tracker keeps in instance fields is not shared
     * between two calls.
     */
    public AnalyticsTracker getAnalyticsTrackerInstance(){
        try {
            return analyticsTracker.newInstance();
        } catch (InstantiationException e) {
            return null;
        } catch (IllegalAccessException e) {
            return null;
        }
    }

    /**
     * Two steps: build a factory object from the stored class, then call its create with the given
     * context and attributes. Null here only means the factory could not be built; whatever create
     * returns, including null, is passed back unchanged. Example: after
     * setVideoView(MyFactory.class) succeeded, each call makes a new MyFactory and returns
     * MyFactory.create(context, attributeSet).
     */
    public IliVideoView getVideoViewInstance(Context context, AttributeSet attributeSet){
        try {
            return videoViewFactoryClass.newInstance().create(context, attributeSet);
        } catch (InstantiationException e) {
            return null;
        } catch (IllegalAccessException e) {
            return null;
        }
    }
    /**
     * Same two steps as getVideoViewInstance. The manager, surface, index and isMainVideo flag are
     * forwarded unchanged, so any range rules for index belong to the factory's create.
     */
    public BaseVideoPlayer getVideoPlayerInstance(MultiVideoManager manager, IliVideoView surface, int index, boolean isMainVideo){
        try {
            return videoPlayerFactoryClass.newInstance().create(manager, surface, index, isMainVideo);
        } catch (InstantiationException e) {
            return null;
        } catch (IllegalAccessException e) {
            return null;
        }
    }

    /**
     * Returns the factory object itself, so a caller that keeps it keeps using this object even
     * after setGenerateSideBarItems swaps the slot.
     */
    public GenerateSideBarItems.GenerateSideBarItemsFactory getGenerateSideBarItems(){
        return generateSideBarItemsFactory;
    }

    /**
     * Replaces the factory used by getSideBarAdapter from its next call on. No getter exposes the
     * stored factory.
     */
    public void setSideBarAdapter(SideBarAdapter.SideBarAdapterFactory sideBarAdapterFactory){
        this.sideBarAdapterFactory = sideBarAdapterFactory;
    }

    /**
     * Replaces the factory behind getIliWebRequester. A null factory makes that getter throw
     * NullPointerException.
     */
    public void setIliWebRequesterFactory(IliWebRequester.IliWebRequesterFactory iliWebRequesterFactory){
        this.iliWebRequesterFactory = iliWebRequesterFactory;
    }

    /**
     * Replaces the factory behind getSquareComparator from its next call on.
     */
    public void setSquaresComparatorFactory(SquaresComparatorFactory squaresComparatorFactory){
        this.squaresComparatorFactory = squaresComparatorFactory;
    }

    /**
     * Replaces the factory returned by getGenerateSideBarItems. Callers that already fetched the
     * old one are unaffected.
     */
    public void setGenerateSideBarItems(GenerateSideBarItems.GenerateSideBarItemsFactory generateSideBarItemsFactory){
        this.generateSideBarItemsFactory = generateSideBarItemsFactory;
    }

    /**
     * Forwards all six arguments, in the same order, to the current factory's create, so the
     * adapter's behaviour is fully decided by that factory.
     */
    public SideBarAdapter getSideBarAdapter(PageActivity pageActivity, ListView listView, Toolbar toolbar, DrawerLayout drawerLayout, ArrayList<SideBarItem> sideBarData, DrawerArrowDrawable drawerArrowDrawable){
        return sideBarAdapterFactory.create(pageActivity, listView, toolbar, drawerLayout, sideBarData, drawerArrowDrawable);
    }

    /**
     * Calls create on the current factory each time. Whether that yields a new requester or a
     * shared one is up to the factory.
     */
    public RequestMethods getIliWebRequester(){
        return iliWebRequesterFactory.create();
    }

    /**
     * Forwards the root node and page to the current comparator factory on each call.
     */
    public SquaresComparator getSquareComparator(Node rootNode, Page page){
        return squaresComparatorFactory.create(rootNode, page);
    }

    /**
     * Replaces the factory behind getIliLogger. Loggers already handed out keep working as they
     * were.
     */
    public void setIliLoggerFactory(IliLogger.IliLoggerFactory iliLoggerFactory) {
        this.iliLoggerFactory = iliLoggerFactory;
    }

    /**
     * Calls create on the current logger factory each call; the result is typed as the
     * IliLoggerMethods interface.
     */
    public IliLoggerMethods getIliLogger(){
        return iliLoggerFactory.create();
    }

    /**
     * Plain store with no check, like the other activity setters. getPageActivityClass returns
     * this class afterwards.
     */
    public void setPageActivityClass(Class<? extends PageActivity> pageActivityClass){
        this.pageActivityClass = pageActivityClass;
    }

    public UserDataRequired getProfileDataRequired() {
        return profileDataRequired;
    }

}
