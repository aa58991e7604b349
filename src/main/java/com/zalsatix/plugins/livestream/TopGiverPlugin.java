/*
 * Shows the live stream's highest contributor (picture, nickname and total) in a controller area
 * of its own. onAddPlugin stores the LiveStream model, onCreateView inflates the views hidden, and
 * onResume starts a 15-second Handler loop. Each tick asks for a one-entry top-giver list, then
 * for that person's picture URL and nickname. The picture is downloaded on a worker thread and the
 * results are posted back to updateTopGiverViewData. Tapping the crown and picture toggles the
 * nickname and contribution panel.
 */
package com.zalsatix.plugins.livestream;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalsatix.datastructure.Node;
import com.zalsatix.eventbrowser.IliApplication;
import com.zalsatix.eventbrowser.IliFragment;
import com.zalsatix.eventbrowser.R;
import com.zalsatix.eventbrowser.livestream.LiveStreamFragment;
import com.zalsatix.model.LiveStream;
import com.zalsatix.model.top_giver.TopPeople;
import com.zalsatix.network.NetworkResponseHandler;
import com.zalsatix.view.IliVideoView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.net.URL;

public class TopGiverPlugin extends LiveStreamBasePlugin{

	protected RelativeLayout topGiverLayout;
	private Handler fetchDataHandler;
	private Runnable fetchTopGiver;
	private LiveStream liveStream;
	/**
	 * Delay in milliseconds between two top-giver polls.
	 */
	private long fetchInterval = 15000;// milliseconds
	private final static  String TAG = TopGiverPlugin.class.getName();
	private ViewGroup nickAndContribLayout;
	private ViewGroup crownAndPicLayout;
	/**
	 * False until the first update reveals the layout; after that, or once a caller sets it to
	 * true, updates leave the root visibility alone.
	 */
	private boolean doNotChangeRootVisibility;
	
	@Override
	public void onCreateView(IliFragment iliFrag, LayoutInflater inflater,
			View view, Bundle savedInstanceState) {
		// Unlike the bar plugins, this one fills a dedicated container, which stays GONE until
		// data arrives.
		topGiverLayout = (RelativeLayout) ((IliVideoView) view.findViewById(LiveStreamFragment.VIDEO_PLAYER_ID)).getMediaControllers().findViewById(R.id.mediaControllerTopGiverLayout);
		inflater.inflate(R.layout.top_person, topGiverLayout, true);
		topGiverLayout.setVisibility(View.GONE);
		crownAndPicLayout = (ViewGroup) topGiverLayout.findViewById(R.id.crownAndProfilePicLayout);
		nickAndContribLayout = (ViewGroup) topGiverLayout.findViewById(R.id.nickAndContributionLayout);
		initListeners();
	}

	private void initListeners() {
		crownAndPicLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Any state other than VISIBLE, GONE or INVISIBLE, counts as hidden, so the tap
				// shows the panel.
				if(nickAndContribLayout.getVisibility() != View.VISIBLE)
					animateAndSetVisibility(true);
				else
					animateAndSetVisibility(false);
			}
		});
		
	}
	
	public void animateAndSetVisibility(boolean show) {
		if(show) {
			
			nickAndContribLayout.setVisibility(View.VISIBLE);
		} else {
			nickAndContribLayout.setVisibility(View.GONE);
		}
	}
	@Override
	public void onResume(IliFragment iliFrag) {
		setTopGiverEveryXamountOfSeconds();
	}

	@Override
	public void onPause(IliFragment iliFrag) {
		// Assumes onResume has already run, since the handler is created there.
		fetchDataHandler.removeCallbacks(fetchTopGiver);
	}
	
	@Override
	public void onAddPlugin(IliFragment iliFrag, Node node) throws Exception{
		// Rejects any other model type; without a LiveStream the loop would still run but send
		// nothing, because liveStream stays null.
		if(!(node.getModel() instanceof LiveStream))
			throw new Exception("This plugin only supports liveStreams and needs a liveStream Model");
		liveStream = (LiveStream) node.getModel();
			
	}
	
	@Override
	public void onRemovePlugin(IliFragment iliFrag) {
		fetchDataHandler.removeCallbacks(fetchTopGiver);
		// Removes the container itself from the controller tree, not just the content inflated
		// into it.
		ViewGroup parent = (ViewGroup)topGiverLayout.getParent();
		parent.removeView(topGiverLayout);
	}
	
	@Override
	public void onCreateView(IliFragment iliFrag, LayoutInflater inflater,
			View view, int playerPosition, Bundle savedInstanceState) {
		// The position is ignored because the content always goes into its own container.
		onCreateView(iliFrag, inflater, view, savedInstanceState) ;
	}

	private void setTopGiverEveryXamountOfSeconds(){
		 fetchDataHandler = new Handler();
		 fetchTopGiver = new Runnable() {
		        
		        @Override
		        public void run() {
		        	// No request id is tracked here, so a new pair of requests starts every tick
		        	// even if earlier ones are still outstanding.
		        	new TopGiverAsync().getTopGiverList();
		        	fetchDataHandler.postDelayed(this, fetchInterval);
		        }
		    };
		    fetchDataHandler.post( fetchTopGiver );
	}
	
	private class TopGiverAsync {

		/**
		 * Gets the top giver of the live stream, then their profile picture and nickname
		 */
		void getTopGiverList() {
			if (liveStream != null) {
				// The argument 1 asks for just the top entry.
				IliApplication.getInstance().getIliRequester().getTopGiverList(liveStream.getId(), 1, new NetworkResponseHandler<TopPeople>() {

					@Override
					public void onRequestAddedToQueue(int requestId) {
					}
					@Override
					public void onSuccess(final TopPeople list) {
						// An empty list leaves the views showing the previous giver.
						if (list.getCount() > 0) {

							final TopPeople.TopPerson topPerson = list.getList()[0];
							getProfilePicAndNicknameById(topPerson);

						}
					}

					@Override
					public void handleCommonErrorBehaviour() {
						
					}
				});
			}
		}


		void getProfilePicAndNicknameById(final TopPeople.TopPerson topPerson) {
			IliApplication.getInstance().getIliRequester().getProfilePicAndNicknameById(topPerson.getUserId(), new NetworkResponseHandler<String[]>() {


				@Override
				public void onRequestAddedToQueue(int requestId) {
				}
				@Override
				public void onSuccess(final String[] strings) {
					// The picture is downloaded on a thread of its own, since the response
					// arrives on the main thread; the views are filled back on the main thread.
					new Thread(new Runnable() {
					@Override
					public void run() {
					try{
						// Slot 0 holds the bitmap, or null when the URL is missing or empty; slot
						// 1 holds the nickname and slot 2 the total. Null slots are skipped later,
						// so the old value stays.
						final Object[] result = new Object[3];
						// Getting profile pic
						if(strings[0] != null && !strings[0].isEmpty()){
							URL profPicURL = new URL(strings[0]);
							// Any failure here, such as a malformed URL or a network error, falls
							// into the catch and nothing is posted.
							Bitmap profPic = BitmapFactory.decodeStream( profPicURL.openConnection().getInputStream());
							result[0] = profPic;
						}
						// Getting nickname 
						result[1] = strings[1];  
						// Getting contribution value
						result[2] = topPerson.getTotal();
						// The result is posted to the view's queue so the views are touched only
						// from the main thread.
						topGiverLayout.post(new Runnable() {
							@Override
							public void run() {
								handleResult(result);
							}
						});
					} catch (Exception e){
						Log.e(TAG , e.getMessage(), e);
					}
					}
					}).start();
				}
				@Override
				public void handleCommonErrorBehaviour() {
					
				}
			});
		}

		private void handleResult(Object[] obj) {
			updateTopGiverViewData(obj);
		}
	}
	

	public void updateTopGiverViewData(Object [] obj){
		// handleResult never passes null, so only an outside caller can hide the layout this way.
		if(obj == null) {//hide the top giver views
			topGiverLayout.setVisibility(View.GONE);
			return;
		}
		if(obj[0] != null){
			Log.e("Top Giver", obj[0].toString());
			CircleImageView profilePic = (CircleImageView) topGiverLayout.findViewById(R.id.personalCircularImage);
			profilePic.setImageBitmap((Bitmap) obj[0]);
		}
		if(obj[1] != null){
			Log.e("Top Giver", obj[1].toString());
			TextView nicknameTV = (TextView) topGiverLayout.findViewById(R.id.topPersonNick);
			nicknameTV.setText((String) obj[1]);
		}
		if(obj[2] != null){
			Log.e("Top Giver", obj[2].toString());
			TextView contributionTV = (TextView) topGiverLayout.findViewById(R.id.contribution);
			contributionTV.setText((String) obj[2]);
		}
		// Example: on the first filled update the flag is false and the layout is GONE, so the
		// layout is shown and the flag is set; later updates skip this block.
		if(!doNotChangeRootVisibility && topGiverLayout.getVisibility() != View.VISIBLE){
			doNotChangeRootVisibility = true;
			topGiverLayout.setVisibility(View.VISIBLE);
		}
	}
	
	public void setDoNotChangeRootVisibility(boolean doNotChange) {
		// Setting true stops updates from revealing the layout; setting false lets the next update
		// reveal it again if it is not visible.
		this.doNotChangeRootVisibility = doNotChange;
	}
	
}
