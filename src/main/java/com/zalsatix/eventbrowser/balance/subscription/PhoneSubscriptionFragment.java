/*
 * Shows a phone-number subscription screen. When the view is built it requests the user's profile.
 * When the profile arrives, it inflates the fields whose role is "login phone number", prefills
 * them from the stored profile data and enables the subscribe button. Pressing the button asks for
 * confirmation with the price; on OK the form values are gathered into a send map and a SUBSCRIBE
 * validation request starts. The validation callbacks either re-enable the button or, when the
 * token is empty, run the phone subscribe task. profilePage, profileData and phoneNumberField are
 * set only after the profile callback, so submitting depends on it having run.
 */
package com.zalsatix.eventbrowser.balance.subscription;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.zalsatix.eventbrowser.IliFragment;
import com.zalsatix.eventbrowser.R;
import com.zalsatix.eventbrowser.authentication.SubscribeAsyncTask;
import com.zalsatix.eventbrowser.authentication.utils.UserFormSubmitHelper;
import com.zalsatix.eventbrowser.authentication.verification.OnRequestFinished;
import com.zalsatix.eventbrowser.authentication.verification.ValidationAsync;
import com.zalsatix.eventbrowser.authentication.verification.ValidationType;
import com.zalsatix.eventbrowser.profile.FetchProfileFromServer;
import com.zalsatix.eventbrowser.profile.OnFetchProfile;
import com.zalsatix.inflaters.FieldInflater;
import com.zalsatix.model.dynamicauthentication.Field;
import com.zalsatix.model.dynamicauthentication.FieldPayload;
import com.zalsatix.model.dynamicauthentication.ProfileData;
import com.zalsatix.model.dynamicauthentication.ProfilePage;
import com.zalsatix.view.CompoundPhoneNumberLayout;

import java.util.HashMap;

public class PhoneSubscriptionFragment extends IliFragment implements OnFetchProfile, OnRequestFinished, ValidationAsync.EmptyTokenListener
{
	private LinearLayout parentView;
	private Button button_phoneSubscribe;
	private ProfilePage profilePage;
	/**
	 * Fields with the "login phone number" role. They are set in initUICustomFields and passed
	 * again to the validation request on submit.
	 */
	private Field[] phoneNumberField;
	private ProfileData profileData;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View root = inflater.inflate(R.layout.fragment_phone_subscribe, container, false);

		parentView = (LinearLayout) root.findViewById(R.id.linearLayout_phoneSubscribe);
		button_phoneSubscribe = (Button) root.findViewById(R.id.button_phoneSubscribe);

		// Results come back through onFetchProfilePostExecute, the only place that sets
		// profilePage and profileData.
		FetchProfileFromServer fetchProfile = new FetchProfileFromServer(getContext(), this);
		fetchProfile.fetchProfile();

		button_phoneSubscribe.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Nothing is sent until the user confirms in the dialog.
				showAlertDialog();
			}
		});
		return root;
	}

	private void showAlertDialog()
	{
		String price = getResources().getString(R.string.phoneSubscriptionPrice);
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.AppSpecializedDialogs);
		// subscribe_confirm is a format string, and the price string fills its argument.
		builder.setMessage(getResources().getString(R.string.subscribe_confirm, price));
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				onSubmit();
			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// Cancel only closes the dialog; the button stays enabled and no request is made.
				dialog.dismiss();
			}
		});
		builder.show();
	}

	@Override
	public void onFetchProfilePostExecute(ProfilePage profilePage, ProfileData profileData)
	{
		this.profileData = profileData;
		this.profilePage = profilePage;

		initUICustomFields();

	}

	private void initUICustomFields()
	{
		// Enabled here once the profile is loaded, because onSubmit reads profilePage and
		// phoneNumberField.
		button_phoneSubscribe.setEnabled(true);
		FieldInflater fieldInflater = new FieldInflater(getContext(), getChildFragmentManager(), false, false);
		phoneNumberField = profilePage.getFieldByRole("login phone number");
		View[] inflatedFields = fieldInflater.inflateAll(phoneNumberField, parentView);

		for (int i = 0; i < inflatedFields.length; i++)
		{
			// Each inflated view carries its field id as its tag, which is used to look up the
			// user's saved value in profileData.
			FieldPayload fieldPayload = profileData.getFieldById(inflatedFields[i].getTag().toString());

			if (fieldPayload != null && fieldPayload.getPayload() != null)
			{
				// Prefilling depends on the widget type. Text views copy the payload. Checkboxes
				// parse it, so only "true" in any letter case checks them. Spinners select the
				// first matching item. Phone layouts take the payload as text.
				if (inflatedFields[i] instanceof EditText)
					((EditText) inflatedFields[i]).setText(fieldPayload.getPayload());
				if (inflatedFields[i] instanceof CheckBox)
					((CheckBox) inflatedFields[i]).setChecked(Boolean.parseBoolean(fieldPayload.getPayload()));
				if (inflatedFields[i] instanceof Spinner)
				{
					Spinner spinner = (Spinner) inflatedFields[i];
					// Each adapter item is compared with String.equals, so only an equal String
					// item matches; if none matches, the spinner keeps its current selection.
					for (int j = 0; j < spinner.getAdapter().getCount(); j++)
						if (fieldPayload.getPayload().equals(spinner.getAdapter().getItem(j)))
						{
							spinner.setSelection(j);
							break;
						}
				}
				if (inflatedFields[i] instanceof CompoundPhoneNumberLayout)
					((CompoundPhoneNumberLayout) inflatedFields[i]).setText(fieldPayload.getPayload());

				// Inserting at index i keeps the fields in order at the top of parentView, ahead
				// of views already in the layout.
				parentView.addView(inflatedFields[i], i);
			} else
			{
				// With no saved value, a spinner is reset to its first item.
				if (inflatedFields[i] instanceof Spinner)
					((Spinner) inflatedFields[i]).setSelection(0);

				parentView.addView(inflatedFields[i], i);
			}
		}
	}

	private void onSubmit()
	{
		// Disabled to block repeat submits. onSignupLoginUpdateFinished enables it again, either
		// just below when no send map is built or from the request callbacks.
		button_phoneSubscribe.setEnabled(false);

		HashMap<String, Field> fieldMap = new HashMap<String, Field>();
		Field[] fields = profilePage.getFields();
		// Keys are each field id turned into a string, so id 7 becomes "7".
		for (Field field : fields)
			fieldMap.put("" + field.getId(), field);

		HashMap<String, Object> sendMap = UserFormSubmitHelper.createSendMap(parentView, getContext(), fieldMap);
		// A null send map ends the submit without a request. The button is re-enabled through the
		// same callback a finished request uses.
		if (sendMap == null)
		{
			onSignupLoginUpdateFinished();
			return;
		}

		// This fragment is passed as both the finish listener and the empty-token listener.
		ValidationAsync validationAsync = new ValidationAsync(phoneNumberField, sendMap, ValidationType.SUBSCRIBE, getContext(), this, this);
		validationAsync.requestVerification();
	}

	@Override
	public void onSignupLoginUpdateFinished()
	{
		button_phoneSubscribe.setEnabled(true);
	}

	@Override
	public void onEmptyToken(HashMap<String, Object> valueMap)
	{
		// Runs the phone subscription directly with the collected values; this fragment again
		// receives the finish callback.
		SubscribeAsyncTask subscribeAsyncTask = new SubscribeAsyncTask(getContext(), null, valueMap, this);
		subscribeAsyncTask.phoneSubscribe();
	}
}
