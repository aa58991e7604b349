/*
 * Shows a countdown to the next free vote in the media controller bar, kept in step with the
 * server. onResume starts a Handler loop that asks for the user's stats every 15 seconds unless a
 * request is already pending. Each answer restarts a CountDownTimer whose ticks redraw the text
 * through updateCountDownToFreeCoins. currentRequestId is shared by the loop, the network
 * callbacks and onPause to stop requests from overlapping. onCreateView must run before any
 * update, since the timer views come from it.
 */
package com.zalsatix.plugins.livestream;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalsatix.eventbrowser.IliApplication;
import com.zalsatix.eventbrowser.IliFragment;
import com.zalsatix.eventbrowser.R;
import com.zalsatix.eventbrowser.livestream.LiveStreamFragment;
import com.zalsatix.model.coins.CoinsStats;
import com.zalsatix.model.dynamicauthentication.GeneralResponse;
import com.zalsatix.network.NetworkResponseHandler;
import com.zalsatix.view.IliVideoView;

import java.util.Locale;

public class TimerPlugin extends LiveStreamBasePlugin{
	private ViewGroup parentView;
	private LinearLayout timer;
	private CountDownTimer countDown;
	private Handler handler;
	private Runnable fetchCoinsAndVotingStats;
	/**
	 * Null means no stats request is in flight; it is set when the request is queued and cleared
	 * on success, on common error and on pause.
	 */
	private Integer currentRequestId = null;

	@Override
	public void onCreateView(IliFragment iliFragment, LayoutInflater inflater,
			View view, Bundle savedInstanceState) {
		onCreateView(iliFragment,  inflater, view, -1, savedInstanceState);
	}

	@Override
	public void onResume(IliFragment iliFragment) {
		// Each resume builds a fresh Handler and Runnable, replacing the previous pair; pause and
		// removal cancel only the current one.
		setVotingStatsEveryXamountOfSeconds();
	}

	@Override
	public void onPause(IliFragment iliFragment) {
		// Cancelling the queued request means its callbacks never fire, so the id is cleared here
		// and the poller asks again after the next resume.
		if(currentRequestId!=null) {
			IliApplication.getInstance().getIliRequester().cancelRequest(currentRequestId);
			resetRequestId();
		}
		// The handler is still null if pause arrives before any resume.
		if(handler != null)
			handler.removeCallbacks(fetchCoinsAndVotingStats);	
	}
	@Override
	public void onRemovePlugin(IliFragment iliFragment) {
		stopTimerPlugin();
		parentView.removeView(timer);
	}
	@Override
	public void onCreateView(IliFragment iliFragment, LayoutInflater inflater,
			View view, int position, Bundle savedInstanceState) {
		
		IliVideoView videoView = (IliVideoView) view.findViewById(LiveStreamFragment.VIDEO_PLAYER_ID);
		parentView = (ViewGroup) videoView.getMediaControllers().findViewById(R.id.mediaControllerViewStubLayout);
		// Same placement rule as the share button: -1 appends to the controller layout, a
		// non-negative value inserts at that index.
		if(position > -1) {
			timer = (LinearLayout) inflater.inflate(R.layout.timer_live_stream, null);
			parentView.addView(timer, position, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
		} else {
			inflater.inflate(R.layout.timer_live_stream, parentView, true);
			timer = (LinearLayout) parentView.findViewById(R.id.voteTimerLayout);
		}
	}
	
	public void setCounterToNextLike(long timeToNextLike) {
		Log.e("count",timeToNextLike+"");
		// Only one countdown may run, so the previous one is cancelled before a new one starts.
		if(countDown!=null) {
			countDown.cancel();
			countDown = null;
		}
		
		if(timeToNextLike<0) { // if for some reason server send a "-" value countdown wont work if less than 0
			timeToNextLike =0;
		}
		// The first text is drawn right away so the view is correct before the first tick arrives;
		// zero switches to the vote-now state. Example: 90000 ms shows 00:01:30, then one tick per
		// second.
		if(timeToNextLike ==0) {
			updateCountDownToFreeCoins(formatTime(timeToNextLike),true);
		} else {
			updateCountDownToFreeCoins(formatTime(timeToNextLike),false);
		}
		
			
		countDown = new CountDownTimer(timeToNextLike, 1000){

			@Override
			public void onTick(long millis) {
				String format = formatTime(millis);
				updateCountDownToFreeCoins(format,false);
			}
			// Nothing happens at the end of the countdown; the vote-now state appears only once a
			// later poll reports zero remaining.
			@Override
			public void onFinish(){	
			}
		}.start();
	}
	/**
	 * Formats a time in milliseconds as hh:mm:ss.
	 */
	public String formatTime(long milliseconds) {
		// The cast binds to milliseconds before the division, so values above Integer.MAX_VALUE
		// (about 24.8 days) wrap. Example: 3723000 ms gives 01:02:03.
		int hour = (int) milliseconds / (60*60*1000);
		// Hours are subtracted before minutes are taken, so with 3723000 ms the remainder is
		// 123000, giving 2 minutes and then 3 seconds.
		milliseconds -= hour*60*60*1000;
		int min = (int) (milliseconds / (60*1000));
		milliseconds -= min*60*1000;
		int sec = (int) milliseconds / 1000;

		// The default locale decides the digits used, so the output is not always ASCII.
		String h = String.format(Locale.getDefault(),"%02d", hour);
		String m = String.format(Locale.getDefault(),"%02d", min);
		String s = String.format(Locale.getDefault(),"%02d", sec);
		return h+":"+m+":"+s;
	}
	/**
	 * Clears the pending marker so the next loop tick may send a new request.
	 */
	private synchronized void resetRequestId(){
		currentRequestId=null;
	}
	private void setVotingStatsEveryXamountOfSeconds() {
		handler = new Handler();
		fetchCoinsAndVotingStats = new Runnable() {
			
			@Override
			public void run() {
				//check if already has an active request
				if(currentRequestId == null) {
					// The handler stores the request id when the request is queued; success and
					// common error both clear it again.
					IliApplication.getInstance().getIliRequester().getUserStats(new NetworkResponseHandler<CoinsStats>() {
						@Override
						public void onSuccess(CoinsStats stats) {
							resetRequestId();
							// The remaining time arrives as a string of seconds and may be
							// fractional, e.g. "12.5" becomes 12500 ms; a non-numeric value makes
							// parseDouble throw.
							double timeInSeconds = Double.parseDouble(stats.getTimeRemaining());
							long milliseconds = (long) (timeInSeconds*1000);
							setCounterToNextLike(milliseconds);
						}
						@Override
						public void handleCommonErrorBehaviour() {
							resetRequestId();
						}
						@Override
						public void onRequestAddedToQueue(int requestId) {
							currentRequestId = requestId;
						}
						@Override
						public void onServerFailed(GeneralResponse.Error error){
							super.onServerFailed(error);
							Log.e("Coins and timer",error.message!=null? error.message:"error getting coins and timer");
						}
					});
				}
				//schedule new task in 15 seconds
				handler.postDelayed( this, 15000);
			}
		};
		// The first fetch runs as soon as the main queue reaches it, without waiting 15 seconds.
		handler.post( fetchCoinsAndVotingStats );
	}
	private void stopTimerPlugin() {
		if(handler != null)
			handler.removeCallbacks(fetchCoinsAndVotingStats);	
	}
	 /**
	  * The timer views must already be inflated. When isTimeUp is true the text argument is
	  * ignored and only the vote-now label is shown.
	  */
	 public void updateCountDownToFreeCoins(String text,boolean isTimeUp) {
		TextView timerTxtView = (TextView) timer.findViewById(R.id.voteTimer);
		TextView textView_nextVoteIn = (TextView) timer.findViewById(R.id.textView_freeVoteIn);
		TextView textView_voteNow = (TextView) timer.findViewById(R.id.textView_voteNow);
		
		if(isTimeUp) {//voteNow
			textView_voteNow.setVisibility(View.VISIBLE);
			timerTxtView.setVisibility(View.GONE);
			textView_nextVoteIn.setVisibility(View.GONE);
		} else {//voteInTimer
			textView_voteNow.setVisibility(View.GONE);
			timerTxtView.setVisibility(View.VISIBLE);
			textView_nextVoteIn.setVisibility(View.VISIBLE);
			timerTxtView.setText(text);
		}
	}
}
