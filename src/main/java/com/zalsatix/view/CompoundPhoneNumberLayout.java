/*
 * A compound phone-number field made of a country-code spinner and a number EditText, both found
 * among this layout's children. setup must run first: it looks up both children, attaches an empty
 * adapter and starts an asynchronous load of the country list, which is then sorted and used to
 * preselect the SIM or default country. getText joins the selected code and the typed number into
 * an E.164 string when it can, while setText and setCountryCode go the other way, picking the
 * spinner entry from a number or a code.
 */
package com.zalsatix.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.zalsatix.eventbrowser.R;
import com.zalsatix.eventbrowser.utils.CountriesInfoUtil;
import com.zalsatix.model.jsonobjects.CountryInfo;

import java.io.IOException;
import java.io.InputStream;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class CompoundPhoneNumberLayout extends LinearLayout {
	/**
	 * Region that setup falls back to when given null; setText also parses numbers without a
	 * leading "+" against the stored region.
	 */
	public static final String DEFAULT_REGION_IF_NOT_PROVIDED = "US";

	private static final String TAG = CompoundPhoneNumberLayout.class.getName();
	private String hint;
	private EditText phoneNumber;
	private Spinner spinner_phone_code;
	private String defaultRegion;
	private TelephonyManager telephonyManager;
	private CountryCodesAdapter countryCodesAdapter;
	private CountriesInfoUtil.OnCountryInfoReturned callback;

	/**
	 * No constructor looks up the children or builds the adapter; until setup runs, phoneNumber
	 * and the spinner are null.
	 */
	public CompoundPhoneNumberLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CompoundPhoneNumberLayout(Context context) {
		super(context);
	}

	public CompoundPhoneNumberLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	/**
	 * The number field and spinner must already exist under their ids, so this runs after
	 * inflation. disableCodeSelection only disables the spinner; the number stays editable.
	 */
	public void setup(String defaultRegion, boolean disableCodeSelection) {
		if (defaultRegion == null) {
			defaultRegion = DEFAULT_REGION_IF_NOT_PROVIDED;
		}
		Log.i(TAG, "DefaultRegion: " + defaultRegion);
		this.defaultRegion = defaultRegion;
		this.hint = "";

		phoneNumber = (EditText) findViewById(R.id.phone_number_edit_text);
		spinner_phone_code = (Spinner) findViewById(R.id.spinner_phone_code);
		// ArrayAdapter keeps this list instance, which is also stored as countryInfos, so
		// refilling it in setCountryInfos changes what the spinner shows.
		countryCodesAdapter = new CountryCodesAdapter(getContext(), R.layout.spinner_country_code_item, R.id.textView_country_letters, new ArrayList<CountryInfo>());
		spinner_phone_code.setAdapter(countryCodesAdapter);
		spinner_phone_code.setEnabled(!disableCodeSelection);

		telephonyManager = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
		fetchAllCountryCodes();
	}

	private void fetchAllCountryCodes() {
		// The result may arrive after setup returns; until then the spinner is empty, getText
		// sends the number without a code, and setText or setCountryCode find no country and
		// return.
		CountriesInfoUtil.getInstance(getContext()).getCountryInfo(new CountriesInfoUtil.OnCountryInfoReturned() {
			@Override
			public void onResultReady(Map<String, CountryInfo> result) {
				// When the boolean resource is false, the entry keyed "333" is removed from the
				// returned map before it is listed.
				if (!getContext().getResources().getBoolean(R.bool.includeAlSahayina)) {
					result.remove("333");
				}
				List<CountryInfo> countryInfoList = new ArrayList<>(result.values());
				// Entries are ordered by alpha-2 code, e.g. "AR" before "ES", not by country name.
				Collections.sort(countryInfoList, new Comparator<CountryInfo>() {
					@Override
					public int compare(CountryInfo lhs, CountryInfo rhs) {
						return lhs.getAlpha2Code().compareTo(rhs.getAlpha2Code());
					}
				});
				countryCodesAdapter.setCountryInfos(countryInfoList);
				// The SIM country is preferred. The default region is used only when no SIM
				// country was read (null, or empty without a SIM card), and nothing is selected
				// when neither matches a listed country.
				String countryISO = getPhoneISO();
				if (countryISO == null || countryISO.isEmpty()) {
					countryISO = defaultRegion;
				}
				// The lookup ignores case, so a lowercase SIM value such as "es" matches an entry
				// stored as "ES".
				CountryInfo countryInfo = countryCodesAdapter.getFromAlpha2Code(countryISO);
				if (countryInfo == null) {
					return;
				}
				spinner_phone_code.setSelection(countryCodesAdapter.getPosition(countryInfo));
			}
		});
	}

	public void setInputType(int type) {
	    phoneNumber.setInputType(type);
    }

	public void setHint(String hint) {
		this.hint = hint;
		updateHints();
	}

	private void updateHints() {
		phoneNumber.setHint(hint);
	}

	private String getPhoneISO() {
		String countryISO = null;
		// A CDMA phone type, or no telephony service, yields null, which makes the caller fall
		// back to the default region.
		if (telephonyManager != null && telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) {
			countryISO = telephonyManager.getSimCountryIso();
			Log.d(TAG, "country ISO= " + countryISO);
		}
		return countryISO;
	}

	//  Color
	public void setHintTextColor(int color) {
		phoneNumber.setHintTextColor(color);
	}

	public void setTextColor(int color) {
		phoneNumber.setTextColor(color);
	}

	public void setTextSize(int textSize) {
		phoneNumber.setTextSize(textSize);
	}

	public void setBaseColor(int color) {
		colorEditText(phoneNumber, color);
	}

	/**
	 * From API 21 a tint list is set on the background. Older versions build a new drawable from
	 * the background's constant state and filter that one instead of the drawable in use; only
	 * without a constant state is the current background filtered in place.
	 */
	private void colorEditText(EditText editText, int color) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			ViewCompat.setBackgroundTintList(editText, ColorStateList.valueOf(color));
		} else {
			Drawable mDrawable = editText.getBackground();
			Drawable.ConstantState constantState = mDrawable.getConstantState();
			if (constantState != null) {
				mDrawable = mDrawable.getConstantState().newDrawable();
				mDrawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					editText.setBackground(mDrawable);
				} else {
					editText.setBackgroundDrawable(mDrawable);
				}
			} else {
				editText.getBackground().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
			}
		}
	}


	//Background drawable: the layout keeps one set before setup (e.g. from XML), when there is no
	//number field yet.
	@Override
	public void setBackgroundDrawable(Drawable background) {
		if (phoneNumber == null) {
			super.setBackgroundDrawable(background);
		} else {
			phoneNumber.setBackgroundDrawable(background);
		}
	}

	@Override
	public void setBackground(Drawable background) {
		if (phoneNumber == null) {
			super.setBackground(background);
		} else {
			phoneNumber.setBackground(background);
		}
	}

	//Phone info
	public String getText() {
		// Returns "" for an empty field. Otherwise the code is normalised to a leading "+", e.g.
		// "0034" and "612345678" become "+34612345678", and the result is then reformatted as
		// E.164 when the region parses. Before the country list has loaded, no code is selected and
		// the number goes without one.
		PhoneNumberUtil util = PhoneNumberUtil.getInstance();
		CountryInfo selected = (CountryInfo) spinner_phone_code.getSelectedItem();
		String countryCode = selected == null ? "" : selected.getPhoneNumberCountryCode();
		String localNumber = phoneNumber.getText().toString();

		if (localNumber == null || localNumber.isEmpty()) {
			return "";
		}

		// Only a non-empty code without "+" is changed: "0034" loses "00" and gains "+", while
		// "34" just gains "+".
		if (!countryCode.isEmpty() && !countryCode.startsWith("+")) {
			if (countryCode.startsWith("00")) {
				countryCode = countryCode.substring(2);
			}
			countryCode = "+" + countryCode;
		}
		String phoneNumber = countryCode + localNumber;
		//We now verify the phone number
		if (defaultRegion != null) {
			String regionCode = null;
			try {
				if (!countryCode.isEmpty()) {
					// The digits after "+" give the calling code, e.g. "+1" gives 1 and region
					// "US"; an unknown code maps to the library's unknown region "ZZ", so parsing
					// the local number fails and the plain concatenation is kept.
					int i = countryCode.indexOf("+");
					i = i < 0 ? 0 : i + 1;
					regionCode = util.getRegionCodeForCountryCode(Integer.valueOf(countryCode.substring(i)));
				}
			} catch (NumberFormatException e) {
			}
			// A non-numeric code threw NumberFormatException above and left regionCode null, so
			// the joined string is returned unformatted.
			if (regionCode != null) {
				try {
					Phonenumber.PhoneNumber ph = util.parse(localNumber, regionCode);
					phoneNumber = util.format(ph, PhoneNumberUtil.PhoneNumberFormat.E164);
					// An extension such as "12" is appended after "#", e.g. "+34612345678#12", the
					// same form setText writes into the field.
					if (ph.hasExtension()) {
						phoneNumber += "#" + ph.getExtension();
					}
				} catch (NumberParseException e) {
					phoneNumber = countryCode + localNumber;
				}
			}
		}
		Log.i(TAG, "Returned Number: " + phoneNumber);
		return phoneNumber;
	}

	/**
	 * A number with "+" keeps its own calling code; one without is read as a number of
	 * defaultRegion. The spinner moves to that code's region and the field gets the national
	 * significant number, e.g. "+34 612 345 678" selects ES and shows "612345678". An unlisted
	 * region or a parse error leaves both views unchanged.
	 */
	public void setText(String text) {
		PhoneNumberUtil util = PhoneNumberUtil.getInstance();

		try {
			Phonenumber.PhoneNumber ph = util.parse(text, defaultRegion);
			String regionCode = util.getRegionCodeForCountryCode(ph.getCountryCode()).toLowerCase();
			CountryInfo countryCode = countryCodesAdapter.getFromAlpha2Code(regionCode);
			if (countryCode == null) {
				return;
			}
			spinner_phone_code.setSelection(countryCodesAdapter.getPosition(countryCode));
			String number = util.getNationalSignificantNumber(ph);
			if (ph.hasExtension()) {
				number += "#" + ph.getExtension();
			}
			phoneNumber.setText(number);
		} catch (NumberParseException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Accepts "+34", "0034" or "34"; each is trimmed to "34", which maps to "es" and selects the
	 * ES entry when listed. Returns without change before setup or before the list has loaded.
	 */
	public void setCountryCode(String countryCodeString) {
		if (countryCodesAdapter == null) {
			return;
		}
		String countryCode = countryCodeString.startsWith("+") ? countryCodeString.substring(1) : countryCodeString;
		countryCode = countryCode.startsWith("00") ? countryCode.substring(2) : countryCode;
		PhoneNumberUtil util = PhoneNumberUtil.getInstance();
		String regionCode = util.getRegionCodeForCountryCode(Integer.parseInt(countryCode)).toLowerCase();
		CountryInfo countryInfo = countryCodesAdapter.getFromAlpha2Code(regionCode);
		if (countryInfo == null) {
			return;
		}
		spinner_phone_code.setSelection(countryCodesAdapter.getPosition(countryInfo));
	}

	public void attachOnInfoReturnedCallback(CountriesInfoUtil.OnCountryInfoReturned onCountryInfoReturned){
		callback = onCountryInfoReturned;
	}

	/**
	 * Rows show a flag, "+code" and "(alpha2)"; the closed spinner and its dropdown use the same
	 * row view.
	 */
	private class CountryCodesAdapter extends ArrayAdapter<CountryInfo> {

		private PhoneNumberUtil util;
		private List<CountryInfo> countryInfos;

		public CountryCodesAdapter(Context context, int resource, int textViewResourceId, List<CountryInfo> list) {
			super(context, resource, textViewResourceId, list);
			this.util = PhoneNumberUtil.getInstance();
			countryInfos = list;
		}

		public void setCountryInfos(List<CountryInfo> countries) {
			countryInfos.clear();
			countryInfos.addAll(countries);
			notifyDataSetChanged();
		}

		public List<CountryInfo> getCountryInfos() {
			return countryInfos;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return getRowView(position, convertView, parent);
		}

		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent) {
			return getRowView(position, convertView, parent);
		}

		/**
		 * Ids come from the hash of the alpha-2 code, so a country keeps its id wherever it sits
		 * in the list; a null item gets the position-based id.
		 */
		@Override
		public long getItemId(int position) {
			CountryInfo countryInfo = getItem(position);
			if (countryInfo == null) {
				return super.getItemId(position);
			}
			return countryInfo.getAlpha2Code().hashCode();
		}


		/**
		 * A given convertView is reused and only refilled. The flag is read from assets at
		 * "flags/<alpha-2 lowercase>.png", e.g. "flags/es.png"; a missing file is logged and no
		 * flag is set.
		 */
		private View getRowView(int position, View convertView, ViewGroup parent) {
			if (convertView == null)
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.spinner_country_code_item, parent, false);
			CountryInfo countryInfo = getItem(position);
			if (countryInfo != null) {
				ImageView imageView_flag = (ImageView) convertView.findViewById(R.id.imageView_flag);
				TextView textView_country_letters = (TextView) convertView.findViewById(R.id.textView_country_letters);
				TextView textView_country_code = (TextView) convertView.findViewById(R.id.textView_country_code);
				textView_country_code.setText("+" + NumberFormat.getInstance(Locale.getDefault()).format(Integer.valueOf(countryInfo.getPhoneNumberCountryCode())));
				textView_country_letters.setText("(" + countryInfo.getAlpha2Code() + ")");
				String file = "flags/" + countryInfo.getAlpha2Code().toLowerCase() + ".png";
				try {
					InputStream inputStream = getResources().getAssets().open(file);
					Drawable flag = Drawable.createFromStream(inputStream, null);
					imageView_flag.setImageDrawable(flag);
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			return convertView;
		}

		/**
		 * Linear search ignoring case; returns the first match, or null for a null code or when no
		 * entry matches.
		 */
		public CountryInfo getFromAlpha2Code(String alpha2Code) {
			if (alpha2Code == null) {
				return null;
			}
			CountryInfo countryInfo = null;
			for (CountryInfo info : countryInfos) {
				if (info.getAlpha2Code().toLowerCase().equals(alpha2Code.toLowerCase())) {
					countryInfo = info;
					break;
				}
			}
			return countryInfo;
		}
	}
}
