/*
 * Adds a share button to the video player's media controller bar. Tapping it opens the system
 * chooser to send the stream's share link as plain text. onCreateView finds the player and its
 * controller layout, inflates the button at a given index or at the end, and wires the click
 * listener. onRemovePlugin detaches the button and onInjectPlugin rebuilds it at the end; pause
 * and resume do nothing.
 */
package com.zalsatix.plugins.livestream;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.zalsatix.eventbrowser.IliFragment;
import com.zalsatix.eventbrowser.R;
import com.zalsatix.eventbrowser.livestream.LiveStreamFragment;
import com.zalsatix.view.IliVideoView;

public class SharePlugin extends LiveStreamBasePlugin{

	private LinearLayout share;
	private ViewGroup parentView;
	private IliVideoView videoView;
	
	
	@Override
	public void onCreateView(IliFragment iliFragment, LayoutInflater inflater,
			View view, int position, Bundle savedInstanceState) {
		// The player is kept in a field because the click listener reads the share URL from it at
		// tap time, not when the view is created.
		videoView = (IliVideoView) view.findViewById(LiveStreamFragment.VIDEO_PLAYER_ID);
		parentView = (ViewGroup) videoView.getMediaControllers().findViewById(R.id.mediaControllerViewStubLayout);
		LiveStreamFragment liveStreamFrag = (LiveStreamFragment) iliFragment;
		// Position -1, used by the four-argument overload, appends the button; a non-negative
		// value inserts it at that child index, so 0 puts it first. Inflating with a null root
		// returns the LinearLayout itself, which is why explicit layout params are supplied.
		if(position>-1) {
			share = (LinearLayout) inflater.inflate(R.layout.plugin_share, null);
			parentView.addView(share, position, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
		} else {
			// When the view is attached to its root, inflate returns the parent rather than the
			// new view, so the button is looked up again by its id.
			inflater.inflate(R.layout.plugin_share, parentView, true);
			share = (LinearLayout) parentView.findViewById(R.id.share);
		}
		initListeners(liveStreamFrag);
	}
	
	@Override
	public void onCreateView(IliFragment iliFragment, LayoutInflater inflater, View view, Bundle savedInstanceState){
		onCreateView(iliFragment,  inflater, view, -1, savedInstanceState);
	}
	
	
	private void initListeners(final LiveStreamFragment liveStreamFrag){
		share.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// The message resource becomes the subject and the player's URL becomes the text;
				// the chooser gets its own title resource.
				Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
				sharingIntent.setType("text/plain");
				sharingIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
				String shareBody = liveStreamFrag.getString(R.string.shareMsg);
				String url = videoView.getShareUrl();
				sharingIntent.putExtra(Intent.EXTRA_SUBJECT, shareBody);
				sharingIntent.putExtra(Intent.EXTRA_TEXT, url);
				liveStreamFrag.startActivity(Intent.createChooser(sharingIntent, liveStreamFrag.getResources().getString(R.string.share_video)));  
			}
		});
	}
	

	@Override
	public void onPause(IliFragment iliFragment) {
		
	}

	@Override
	public void onResume(IliFragment iliFragment) {
		
	}
	
	@Override
	public void onRemovePlugin(IliFragment iliFragment) {
		// Assumes onCreateView has run, since parentView and share are only set there.
		parentView.removeView(share);
	}

	@Override
	public void onInjectPlugin(IliFragment iliFragment, int position) {
		// The requested position is ignored: the button is always rebuilt through the -1 path and
		// so is appended.
		onCreateView(iliFragment, iliFragment.getLayoutInflater(null), iliFragment.getView(), null);
		onResume(iliFragment);
		
	}
	
}
