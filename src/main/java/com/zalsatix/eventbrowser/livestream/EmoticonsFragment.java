/*
 * Shows a grid of a live stream's emoticons with names, prices and animated icons, along with the
 * user's coin balance and a button to buy more. The host activity must implement Callback: picking
 * an emoticon reports it and asks the host to close this panel, and the close button asks the
 * same. The balance label starts as a placeholder and is filled in two asynchronous steps, a
 * user-stats request followed by loading the balance configuration for the currency name.
 * setArguments must run before the grid is built, because the adapter reads the liveStream set
 * there.
 */
package com.zalsatix.eventbrowser.livestream;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.zalsatix.datastructure.Node;
import com.zalsatix.eventbrowser.IliApplication;
import com.zalsatix.eventbrowser.IliFragment;
import com.zalsatix.eventbrowser.R;
import com.zalsatix.eventbrowser.balance.BalanceConfig;
import com.zalsatix.eventbrowser.balance.BalanceConfigUser;
import com.zalsatix.model.Emoticon;
import com.zalsatix.model.LiveStream;
import com.zalsatix.model.coins.CoinsStats;
import com.zalsatix.model.dynamicauthentication.GeneralResponse;
import com.zalsatix.network.NetworkResponseHandler;

public class EmoticonsFragment extends IliFragment {

	public static final String INTENT_NODE = "node";
	private EmoticonsAdapter adapter;
	private GridView emoticonsGrid;
	private LiveStream liveStream;

	/**
	 * Implemented by the hosting activity; both methods are reached by casting getActivity().
	 */
	public interface Callback {
		void clickedEmoticon(Emoticon emoticon);
		boolean closeEmoticons();
	}

	@Override
	public void setArguments(Bundle args) {
		super.setArguments(args);
		// The bundle must hold a Node under INTENT_NODE whose model is a LiveStream.
		Node node = (Node) args.getSerializable(INTENT_NODE);
		liveStream = (LiveStream) node.getModel();
	}

	private TextView viewCoins;
	private TextView buyCoins;

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_emoticons, container,
				false);
		onCreateViewEnd(inflater, view, savedInstanceState);
		return view;
	}

	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		adapter = new EmoticonsAdapter();
		emoticonsGrid = (GridView) view.findViewById(R.id.emoticons_grid);
		emoticonsGrid.setAdapter(adapter);
		emoticonsGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
									long id) {
				// getItem returns null, so the emoticon is read from the tag that getView stores
				// on each cell; it is reported before the panel is closed.
				Emoticon emoticon = (Emoticon) view.getTag();
				((Callback) getActivity()).clickedEmoticon(emoticon);
				((Callback) getActivity()).closeEmoticons();
			}
		});
		final Resources res = getActivity().getResources();
		// The dots stay until the stats request succeeds; a failure is only logged, so the
		// placeholder remains.
		String coinsString = res.getString(R.string.coins)+": "+"...";
		viewCoins = ((TextView)view.findViewById(R.id.view_coins));
		viewCoins.setText(coinsString);
		IliApplication.getInstance().getIliRequester().getUserStats(new NetworkResponseHandler<CoinsStats>() {
			@Override
			public void onRequestAddedToQueue(int requestId) {

			}

			@Override
			public void onServerFailed(GeneralResponse.Error err) {
				super.onServerFailed(err);
				Log.e("GET COINS", err.message!= null ? err.message: "error getting coins");
			}

			@Override
			public void handleCommonErrorBehaviour() {

			}

			@Override
			public void onSuccess(CoinsStats coinsStats) {
				setViewCoins(coinsStats.getCoins());
			}
		});
		buyCoins = (TextView) view.findViewById(R.id.buy_coins);
		// The button names the configured main purchasable currency, or the plain coins string
		// when no configuration is available.
		IliApplication.getInstance().loadBalanceConfiguration(new BalanceConfigUser() {
			@Override
			public void onConfigReady(BalanceConfig config) {
				String buttonText;
				if(config == null){
					buttonText = String.format(res.getString(R.string.buyX), getString(R.string.coins));
				} else {
					buttonText = String.format(res.getString(R.string.buyX), config.getMainPurchasableCurrency().getName());
				}

				buyCoins.setText(buttonText);
			}
		});
		buyCoins.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Context context = getContext();
				// The tap can arrive after the fragment has detached, when getContext returns
				// null; it is then ignored.
				if(context == null){
					return;
				}
				context.startActivity(new Intent(getContext(), IliApplication.getInstance().getDispatcher().getBalanceActivityClass()));
			}
		});
		view.findViewById(R.id.emoticons_close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((Callback) getActivity()).closeEmoticons();
			}
		});
		// An empty listener makes the bottom area clickable, so taps on it are consumed rather
		// than passed to views behind it.
		view.findViewById(R.id.bottom_layout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

			}
		});
		// Likewise, taps on the balance label are consumed and do nothing.
		viewCoins.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

			}
		});
		onViewCreatedEnd(view, savedInstanceState);
	}

	/**
	 * Returns early when the label is not yet created or the fragment has no activity. Otherwise
	 * the label is rewritten once the balance configuration is ready; for example, 120 coins with
	 * a currency named "Gems" reads "Gems: 120".
	 */
	public void setViewCoins(final Integer coins) {
		if(viewCoins == null){
			return;
		}
		if (viewCoins != null && getActivity() != null) {
			IliApplication.getInstance().loadBalanceConfiguration(new BalanceConfigUser() {
				@Override
				public void onConfigReady(BalanceConfig config) {
					String coinsName;
					if(config == null){
						coinsName = getString(R.string.coins);
					} else {
						coinsName = config.getMainPurchasableCurrency().getName();
					}
					String coinTextToShow = coinsName + ": " + String.valueOf(coins);
					viewCoins.setText(coinTextToShow);
				}
			});
		}
	}

	private class EmoticonsAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// Without a live stream the grid is empty; otherwise it shows one cell per element of
			// the emoticons array.
			if(liveStream == null) {
				return 0;
			} else {
				return liveStream.getEmoticons().length;
			}
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			// A recycled cell is reused, and a new one is inflated only when the grid offers none.
			if (view == null) {
				LayoutInflater vi = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = vi.inflate(R.layout.emoticon_item, null);
			}

			final SimpleDraweeView icon = (SimpleDraweeView) view.findViewById(R.id.emoticons_icon);
			final TextView name = (TextView) view.findViewById(R.id.emoticons_label);
			final TextView price = (TextView) view.findViewById(R.id.emoticons_price);

			Emoticon emoticon = liveStream.getEmoticons()[position];
			view.setTag(emoticon);

			// A new hierarchy is set on every bind, so recycled cells also get centre-inside
			// scaling.
			GenericDraweeHierarchyBuilder hierarchyBuilder = new GenericDraweeHierarchyBuilder(getResources());
			hierarchyBuilder.setActualImageScaleType(ScalingUtils.ScaleType.CENTER_INSIDE);
			icon.setHierarchy(hierarchyBuilder.build());



			// A failed image load can be retried by tapping it, and animated images start playing
			// on their own.
			DraweeController controller = Fresco.newDraweeControllerBuilder()
					.setUri(emoticon.getUrl())
					.setTapToRetryEnabled(true)
					.setAutoPlayAnimations(true)
					.build();
			icon.setController(controller);
			name.setText(emoticon.getName());
			// A zero price shows the "free" string instead of the number.
			if(emoticon.getPrice() != 0){
				price.setText("" + emoticon.getPrice());
			} else {
				price.setText(R.string.free);
			}
			return view;
		}
	}
}
