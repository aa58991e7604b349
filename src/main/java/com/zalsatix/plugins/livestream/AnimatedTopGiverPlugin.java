/*
 * Plays a fade animation on the top giver layout about once a minute, but only after the gate it
 * builds releases the runnable, with a data condition handed to that gate. onCreateView loads the
 * animation and starts the loop, and updateTopGiverViewData marks data as received and passes that
 * to the gate. onResume rebuilds the loop and onPause drops its pending run. The animation
 * listener controls visibility: the layout is shown while the animation plays and set to GONE when
 * it ends, so it stays hidden between runs.
 */
package com.zalsatix.plugins.livestream;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.zalsatix.eventbrowser.IliFragment;
import com.zalsatix.eventbrowser.R;
import com.zalsatix.utils.ConditionalGate;

import java.lang.ref.WeakReference;

public class AnimatedTopGiverPlugin extends TopGiverPlugin {

    private Animation topGiverAnim;

    private Handler animHandler;
    private Runnable animate;
    /**
     * Milliseconds between animation starts: each run posts the next one 60000 ms later.
     */
    private long animInterval = 60000;

    /**
     * This flag is only ever set to true, so after the first data update every later
     * startAnimation call hands the gate a condition that is already met.
     */
    private boolean validDataReceived;
    private static final String VALID_DATA_LOCK = "validDataLock";
    private ConditionalGate conditionalGate;

    public AnimatedTopGiverPlugin(){
        setDoNotChangeRootVisibility(true);
    }

    @Override
    public void onCreateView(IliFragment iliFragment, LayoutInflater inflater, View view, Bundle savedInstanceState) {
        super.onCreateView(iliFragment, inflater, view, savedInstanceState);
        initAnimations(iliFragment);
    }

    protected void initAnimations(IliFragment iliFragment) {
        setupAnimation(iliFragment);
        startAnimation(iliFragment);
    }

    protected void setupAnimation(IliFragment iliFragment) {
        // Declare animation
        topGiverAnim = AnimationUtils.loadAnimation(iliFragment.getContext(), R.anim.fade_in_center_fade_out_left);
        topGiverAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                topGiverLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                topGiverLayout.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {}
        });

        topGiverLayout.setVisibility(View.VISIBLE);
        // The layout ends INVISIBLE rather than GONE, so it keeps its place in the parent but is
        // not drawn until the first animation start shows it.
        topGiverLayout.setVisibility(View.INVISIBLE);
    }

    protected void startAnimation(IliFragment iliFragment){
        // A new handler and runnable are built on every call, including from onResume. The
        // previous pair is stopped first, as onPause removes callbacks only from the most recent
        // pair.
        if (animHandler != null) {
            animHandler.removeCallbacks(animate);
        }
        animHandler = new Handler();
        animate = new Runnable() {
            @Override
            public void run() {
                // Animate
                topGiverLayout.startAnimation(topGiverAnim);
                // Schedule next execution
                animHandler.postDelayed(animate , animInterval);
            }
        };

        // The runnable only posts itself from inside run, so its first run has to come from the
        // gate. The condition is seeded with the flag's current value.
        conditionalGate = new ConditionalGate(animate, new WeakReference<>(iliFragment.getActivity()), true);
        conditionalGate.addCondition(VALID_DATA_LOCK, validDataReceived);
        conditionalGate.start();
    }

    @Override
    public void updateTopGiverViewData(Object[] data) {
        super.updateTopGiverViewData(data);

        validDataReceived = true;
        if(conditionalGate != null) {
            try {
                conditionalGate.updateCondition(VALID_DATA_LOCK, validDataReceived);
            }catch (ConditionalGate.MapModificationException e){
                conditionalGate.addCondition(VALID_DATA_LOCK, validDataReceived);
            }
        }
    }

    @Override
    public void onResume(IliFragment iliFragment) {
        super.onResume(iliFragment);
        startAnimation(iliFragment);
    }

    @Override
    public void onPause(IliFragment iliFragment) {
        super.onPause(iliFragment);
        // This drops pending runs on the latest handler only. An animation already playing on the
        // layout is not stopped here.
        animHandler.removeCallbacks(animate);
    }
}
