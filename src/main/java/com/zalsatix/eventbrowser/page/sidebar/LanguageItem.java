/*
 * Sidebar entry for switching the app language. Tapping it fills an inline accordion with one row
 * per language code from the settings, each shown in its own language, and tapping it again
 * collapses the accordion. Choosing a row stores the code, deletes the cached tree and
 * configuration, and restarts from the splash screen in a fresh task.
 */
package com.zalsatix.eventbrowser.page.sidebar;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalsatix.eventbrowser.IliApplication;
import com.zalsatix.eventbrowser.R;
import com.zalsatix.eventbrowser.page.PageActivity;
import com.zalsatix.model.Settings;

import java.util.Locale;

public class LanguageItem extends SideBarItem {
	private Settings settings;

	private LanguagesAdapter languagesAdapter;
	public LanguageItem(PageActivity pageActivity, Settings settings, int backgroundColor, int fontColor){
		super(pageActivity, backgroundColor, fontColor);
		// The adapter is created before settings is assigned; this works because the adapter reads
		// settings only when it counts or builds rows.
		languagesAdapter = getLanguagesAdapter();
		this.settings = settings;
	}
	protected LanguagesAdapter getLanguagesAdapter(){
		return new LanguagesAdapter();
	}

	public View getView(){

		LayoutInflater inflater = (LayoutInflater)pageActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.drawer_list_item,null);
		ImageView icon = (ImageView) view.findViewById(R.id.icon);
		applyColorFilter(icon);
		TextView text = (TextView) view.findViewById(R.id.title);
		icon.setImageResource(R.drawable.language);
		text.setText(R.string.language);
		view.setBackgroundColor(backgroundColor);
		text.setTextColor(fontColor);
		if(typeface != null){
			text.setTypeface(typeface);
		}
		return view;
	}
	public void onClick(View v){
		// The accordion container is looked up inside the clicked row; if it is absent,
		// setLinearLayout collapses instead.
		LinearLayout linearLayout = (LinearLayout) v.findViewById(R.id.inner_list_view);
		languagesAdapter.setLinearLayout(linearLayout);
	}

	/**
	 * Holds the accordion it last filled, so a second tap can empty it again.
	 */
	protected class LanguagesAdapter extends BaseAdapter implements AdapterView.OnItemClickListener{
		protected LinearLayout accordion;

		public int getCount() {
			return settings.getLanguageCodes().size();
		}

		public Object getItem(int position) {
			return settings.getLanguageCodes().get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		// create a new View for each item referenced by the Adapter
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses convertView when given; setLinearLayout always passes null, so each language
			// gets a freshly inflated row.
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater)pageActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.drawer_list_item,null);
			}
			ImageView icon = (ImageView) convertView.findViewById(R.id.icon);
			TextView text = (TextView) convertView.findViewById(R.id.title);
			String code = settings.getLanguageCodes().get(position);
			// Naming the language in its own locale shows, for example, the code "fr" as
			// "français".
			Locale locale = new Locale(code);
			String language = locale.getDisplayLanguage(locale);
			// onItemClick reads the code from this tag rather than from the position, because the
			// row click handler passes position 0.
			convertView.setTag(code);
			text.setText(language);
			// INVISIBLE rather than GONE keeps the icon's space, so the language names line up
			// with the main row's title.
			icon.setVisibility(View.INVISIBLE);
			convertView.setBackgroundColor(backgroundColor);
			text.setTextColor(fontColor);
			if(typeface != null){
				text.setTypeface(typeface);
			}
			return convertView;
		}


		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			chooseLanguage((String) view.getTag());
			pageActivity.closeDrawers();
		}

		protected void setLinearLayout(LinearLayout linearLayout){
			//Missing or already been set: collapse it
			if ( linearLayout == null ||  linearLayout.getTag() != null ){
				removeLinearLayout();
				return;
			}

			accordion = linearLayout;
			accordion.removeAllViews();
			for (int i = 0; i < getCount(); i++) {
				View view = getView(i, null, linearLayout);
				accordion.addView(view);
				view.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// Only the view matters here: the parent is null, and the position and id
						// are placeholders.
						onItemClick(null, v, 0, 0);

					}
				});
			}
			// The parent is switched to wrap_content so it can grow to fit the rows just added.
			ViewGroup.LayoutParams params = ((View)accordion.getParent()).getLayoutParams();
			params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
			((View)accordion.getParent()).setLayoutParams(params);
			accordion.invalidate();
			accordion.requestLayout();
			accordion.setBackgroundColor(backgroundColor);
			// The tag marks this layout as expanded, so the next call with it collapses the
			// accordion instead of refilling it.
			accordion.setTag("ALREADY SET");
		}
		/**
		 * Does nothing when no accordion is held. Otherwise it empties the accordion, clears its
		 * expanded tag and releases it.
		 */
		public void removeLinearLayout(){
			if ( accordion == null) {
			  return;
			}
			accordion.removeAllViews();
			accordion.setTag(null);
			accordion = null;
		}

		/**
		 * The cache tree and configuration are deleted so the splash screen reloads content in the
		 * new language. The flags clear the existing task, so no screen in the old language
		 * remains, and finish closes this activity.
		 */
		public void chooseLanguage(String langCode) {
			IliApplication app = IliApplication.getInstance();
			app.getPreferencesManager().setLanguageCode(langCode);
			IliApplication.getInstance().deleteCacheTree();
			IliApplication.getInstance().deleteConfiguration();
			final Intent intent = new Intent();
			intent.setClass(pageActivity, app.getDispatcher().getSplashActivityClass());
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			pageActivity.startActivity(intent);
			pageActivity.finish();
		}
	}
}
