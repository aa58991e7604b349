/*
 * Store subscription screen built on the shared balance base fragment. It tags itself with the
 * SUBSCRIBE product type, installs an in-app transactions plugin and sets its title. It lists
 * SkuDetails items through an adapter that maps each item's title, description, price and SKU into
 * the purchase list. After a successful purchase it restarts the app from the splash activity in a
 * cleared task.
 */
package com.zalsatix.eventbrowser.balance.subscription;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.zalsatix.billing.lib.SkuDetails;
import com.zalsatix.eventbrowser.IliApplication;
import com.zalsatix.eventbrowser.R;
import com.zalsatix.eventbrowser.balance.BalanceMethodBaseFragment;
import com.zalsatix.eventbrowser.balance.InAppBillingMetaData;
import com.zalsatix.eventbrowser.balance.PurchaseItemsAdapter;
import com.zalsatix.eventbrowser.balance.StoreProductType;
import com.zalsatix.model.coins.CoinsStats;
import com.zalsatix.plugins.balance.InappTransactionsPlugin;
import com.zalsatix.utils.AnalyticsTracker;

public class SubscriptionFragment extends BalanceMethodBaseFragment<SkuDetails>
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The tag and plugin are set between super.onCreate and onCreateEnd, so they are in place
		// before the base class finishes its creation step.
		initializeTag(StoreProductType.SUBSCRIBE);
		// The same plugin instance is stored with setPlugin and then registered with addPlugin.
		setPlugin(new InappTransactionsPlugin(this));
		addPlugin(getPlugin());
		super.onCreateEnd(savedInstanceState);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		setTitle(getString(R.string.subscribe_from_store));
	}

	@Override
	public  void onSuccess(final CoinsStats stats, final String transactionData, AnalyticsTracker.PurchaseMetadata purchaseMetadata)
	{
		super.onSuccess(stats, transactionData, purchaseMetadata);
		// NEW_TASK together with CLEAR_TASK empties the current task and starts the splash
		// activity as its new root, so Back cannot return to the store. This activity is then
		// finished explicitly.
		startActivity(new Intent(getActivity(), IliApplication.getInstance().getDispatcher().getSplashActivityClass()).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
		getActivity().finish();
	}

	@Override
	public PurchaseItemsAdapter getAdapter()
	{
		return new PurchaseItemsAdapter<SkuDetails>(this)
		{
			@Override
			public String getValue(SkuDetails object)
			{
				return object.getTitle();
			}

			@Override
			public String getDescription(SkuDetails object)
			{
				return object.getDescription();
			}

			@Override
			public String getPrice(SkuDetails object)
			{
				return object.getPrice();
			}

			@Override
			public String getId(SkuDetails object)
			{
				// The SKU string serves as the item id.
				return object.getSku();
			}

			@Override
			public AnalyticsTracker.PurchaseMetadata getPurchaseMetadata(SkuDetails container)
			{
				// Purchase metadata for analytics is built from the same SkuDetails item.
				return new InAppBillingMetaData(container);
			}
		};
	}
}
