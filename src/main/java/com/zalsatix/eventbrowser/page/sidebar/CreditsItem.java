/*
 * Sidebar entry that shows a balance row and, on tap, opens the balance screen or, for a
 * logged-out user, the authentication screen.
 */
package com.zalsatix.eventbrowser.page.sidebar;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalsatix.eventbrowser.IliApplication;
import com.zalsatix.eventbrowser.R;
import com.zalsatix.eventbrowser.balance.BalanceConfig;
import com.zalsatix.eventbrowser.balance.BalanceConfigUser;
import com.zalsatix.eventbrowser.page.PageActivity;

public class CreditsItem extends SideBarItem {
	private View creditsView;
	/**
	 * Read once in the constructor, so a login that happens after this item is built only takes
	 * effect when a new item is created.
	 */
	private boolean loggedIn;

	public CreditsItem(PageActivity pageActivity, int backgroundColor, int fontColor ){
		super(pageActivity, backgroundColor, fontColor);
		loggedIn = IliApplication.getInstance().getPreferencesManager().getLoggedIn();
	}

	public View getView(){
		// Final so the configuration callback below can set the label.
		final TextView text;
		LayoutInflater inflater = (LayoutInflater)pageActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		creditsView = inflater.inflate(R.layout.drawer_list_item, null);
		ImageView icon = (ImageView) creditsView.findViewById(R.id.icon);
		applyColorFilter(icon);
		text = (TextView) creditsView.findViewById(R.id.title);
		icon.setImageResource(R.drawable.side_item_balance);
		creditsView.setBackgroundColor(backgroundColor);
		text.setTextColor(fontColor);
		// An empty balance_sidebar resource means the label comes from the balance configuration
		// instead. That label is set in a callback, which may run after this view is returned. A
		// null configuration falls back to the generic balance string, otherwise the main
		// purchasable currency's name is shown.
		if (pageActivity.getString(R.string.balance_sidebar).isEmpty()) {
			IliApplication.getInstance().loadBalanceConfiguration(new BalanceConfigUser() {
				@Override
				public void onConfigReady(BalanceConfig configuration) {
					if (configuration == null) {
						text.setText(R.string.balance);
					} else {
						text.setText(configuration.getMainPurchasableCurrency().getName());
					}

				}
			});
		} else {
			text.setText(R.string.balance_sidebar);
		}

		if ( typeface != null ){
			text.setTypeface(typeface);
		}
		return creditsView;
	}
	public void onClick(View v){
		// A logged-out user is sent to sign in instead, and the balance screen is not opened.
		if(!loggedIn){
			sendToAuthenticationActivity();
            return;
		}
		Intent intent = new Intent(pageActivity, IliApplication.getInstance().getDispatcher().getBalanceActivityClass());
		pageActivity.startActivity(intent);
	}
	public void sendToAuthenticationActivity() {
		Intent intent = new Intent(pageActivity, IliApplication.getInstance().getDispatcher().getAuthenticationActivityClass());
		pageActivity.startActivity(intent);
	}
}
