/*
 * Builds input views for a dynamic form from Field descriptions. Each field type (email, text,
 * number, phone number, select, check or date) maps to an EditText, Spinner, CheckBox or compound
 * phone layout, and the field's style is copied onto the view. inflateAll goes through the fields
 * in order. It skips the login password under social login, and a login password can gain confirm
 * and current-password copies whose tags end in the two suffixes. A country select and a phone
 * field are linked through instance state: inflating a phone field sets hasWiredCountryCode, and
 * the country spinner's listener then pushes the matching calling code into every phone layout
 * under the same parent. Date fields open a picker dialog through the FragmentManager given to the
 * constructor.
 */
package com.zalsatix.inflaters;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.widget.CompoundButtonCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.zalsatix.eventbrowser.IliApplication;
import com.zalsatix.eventbrowser.R;
import com.zalsatix.eventbrowser.utils.CountriesInfoUtil;
import com.zalsatix.model.dynamicauthentication.Field;
import com.zalsatix.model.jsonobjects.CountryInfo;
import com.zalsatix.view.CompoundPhoneNumberLayout;
import com.zalsatix.view.DatePicker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Class that helps in inflating {@link Field} into the View's UI
 */
public class FieldInflater {

    /**
     * Suffixes added to the tags of the extra password views so they can be told apart from the
     * primary one. For example, tag "pw" becomes "pw_confirm" or "pw_old".
     */
    public static final String confirmTagExt = "_confirm";
    public static final String oldTagExt = "_old";

    private Context context;
    private boolean showOldPassword;
    private boolean showConfirmPassword;
    /**
     * Maps a country's display value to its id. It is rebuilt each time a country select is
     * inflated and read by that spinner's listener.
     */
    private HashMap<String,Integer> mapCountryToId;
    /**
     * Set once any phone field is inflated by this instance and never reset. The country listener
     * checks it when an item is selected, so field order does not matter.
     */
    private boolean hasWiredCountryCode;
    /**
     * Worked out again on each inflateAll call and passed to each phone layout's setup.
     */
    private boolean isPhoneNumberReadOnly;
    /**
     * Used only to show the date picker.
     */
    private FragmentManager fragmentManager;

    /**
     * this Constructor need of the FragmentManager for date picker
     */

    public FieldInflater(Context context,
                         FragmentManager fragmentManager,
                         boolean showOldPassword,
                         boolean showConfirmPassword) {

        this.showOldPassword = showOldPassword;
        this.context = context;
        this.fragmentManager = fragmentManager;
        this.showConfirmPassword = showConfirmPassword;
    }

    public View[] inflateAll(Field[] fieldsToInflate,
                             final ViewGroup parent) {

        // When the fields link country and phone, country info is requested up front with no
        // callback, and phone layouts are set up with the read-only flag.
        if (CountriesInfoUtil.hasCountryPhoneWiring(fieldsToInflate)) {
            CountriesInfoUtil.getInstance(parent.getContext()).getCountryInfo(null);
            isPhoneNumberReadOnly = true;
        } else {
            isPhoneNumberReadOnly = false;
        }

        // Read once per call, so a change during inflation has no effect.
        boolean isSocialMediaLogin = IliApplication.getInstance().getPreferencesManager().getSocialMediaLogin();

        List<View> inflatedViews = new ArrayList<>(fieldsToInflate.length);

        for (Field currField : fieldsToInflate) {

            String role = currField.getRole();

            // when logging in with social media no login password field is displayed
            if (role.equalsIgnoreCase("login password") && isSocialMediaLogin)
                continue;

            View inflatedView = inflate(currField, parent);

            /* a password field is followed by a confirm copy (when showConfirmPassword is set)
            and by a copy for the currently used password (when showOldPassword is set and the user is logged in)
             */
            inflatedViews.add(inflatedView);
            // Views are added in the order primary, confirm, old. For example, with both flags
            // set, a logged-in user and an EditText password, one field yields three views hinted
            // "new X", "confirm new X" and "currently used X".
            if(currField.getRole().equalsIgnoreCase("login password")){

                if(inflatedView instanceof EditText){
                    if (showConfirmPassword){
                        EditText newPassword = (EditText)inflatedView;
                        if (this.showOldPassword){
                            // The primary hint gets the "new" wording only when the
                            // current-password copy is also shown.
                            newPassword.setHint(String.format(context.getString(R.string.newX),newPassword.getHint()));
                        }
                        // Each copy is a fresh inflate of the same Field, so it gets the same
                        // style and password input type.
                        EditText retypePassword  = (EditText) inflate(currField, parent);
                        retypePassword.setTag(retypePassword.getTag() + confirmTagExt);
                        if (this.showOldPassword) {
                            retypePassword.setHint(String.format(context.getString(R.string.confirmNewX),retypePassword.getHint()));
                        } else {
                            retypePassword.setHint(String.format(context.getString(R.string.confirmX),retypePassword.getHint()));
                        }
                        inflatedViews.add(retypePassword);
                    }
                    if (this.showOldPassword && IliApplication.getInstance().getPreferencesManager().getLoggedIn()){
                        // if not logged in, then showOldPassword will not add an additional field
                        EditText oldPassword = (EditText) inflate(currField, parent);
                        oldPassword.setTag(oldPassword.getTag() + oldTagExt);
                        oldPassword.setHint(String.format(context.getString(R.string.currentlyUsedX),oldPassword.getHint()));
                        inflatedViews.add(oldPassword);
                    }

                } else if (inflatedView instanceof CheckBox){
                    CheckBox theOne = (CheckBox)inflatedView;
                    // A checkbox password gets the "new" wording whatever the flags are.
                    theOne.setText(String.format(context.getString(R.string.newX),theOne.getText()));
                    if (showConfirmPassword) {
                        CheckBox confirm = (CheckBox)inflate(currField,parent);
                        confirm.setTag(confirm.getTag() + confirmTagExt);
                        confirm.setText(String.format(context.getString(R.string.confirmNewX),confirm.getText()));
                        inflatedViews.add(confirm);
                    }
                    if (this.showOldPassword && IliApplication.getInstance().getPreferencesManager().getLoggedIn()){
                        CheckBox old = (CheckBox)inflate(currField,parent);
                        old.setTag(old.getTag() + oldTagExt);
                        old.setText(String.format(context.getString(R.string.currentlyUsedX),old.getText()));
                        inflatedViews.add(old);
                    }
                } else if (inflatedView instanceof Spinner){
                    // For a Spinner the hint is the Field title, which becomes its first item. The
                    // title is rewritten before each copy is inflated and keeps the last wording
                    // applied, because the Field is changed in place.
                    String hint = currField.getTitle();
                    if (showConfirmPassword){
                        currField.setTitle(String.format(context.getString(R.string.confirmNewX),hint));
                        Spinner usedPass = (Spinner)inflate(currField,parent);
                        usedPass.setTag(usedPass.getTag() + confirmTagExt);
                        inflatedViews.add(usedPass);
                    }
                    if (showOldPassword && IliApplication.getInstance().getPreferencesManager().getLoggedIn()) {
                        // if not logged in, then showOldPassword will not try to add an additional field

                        currField.setTitle(String.format(context.getString(R.string.currentlyUsedX), hint));
                        Spinner usedPass = (Spinner) inflate(currField, parent);
                        usedPass.setTag(usedPass.getTag() + oldTagExt);
                        inflatedViews.add(usedPass);
                    }
                } else {
                    // A password role works only with an EditText, CheckBox or Spinner. Any other
                    // view aborts the whole inflation.
                    throw new IllegalStateException("unsupported view type: " + inflatedView.getClass());
                }
            }
        }

        // The array keeps the order the views were added in, copies included.
        return inflatedViews.toArray(new View[0]);
    }

    /**
     * Inflates one {@link Field} into View.
     *
     * @throws UnsupportedOperationException
     *         when the Field type is unknown.
     */
    private View inflate(Field fieldToInflate,
                         final ViewGroup parent) {


        LayoutInflater inflater = LayoutInflater.from(this.context);
        View view;
        String currType = fieldToInflate.getType();
        String fieldRole = fieldToInflate.getRole();


        // A gender field with no title is given the title "Gender", and the Field itself is
        // changed.
        if(fieldRole.equals("gender") &&
                (fieldToInflate.getTitle() == null ||
                        fieldToInflate.getTitle().isEmpty())) {

            fieldToInflate.setTitle("Gender");
        }


        if (currType.equalsIgnoreCase("email")) {

            // Email, text, number and date fields are plain EditTexts made in code. Select, check
            // and phone views are inflated from layouts without being attached, so the caller adds
            // them to parent.
            view = new EditText(parent.getContext());
            ((EditText)view).setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS |
                    InputType.TYPE_CLASS_TEXT);

            fieldToInflate.copyStyleIntoView((EditText) view);

        } else if (currType.equalsIgnoreCase("custom") || currType.equalsIgnoreCase("text")) {

            view = new EditText(parent.getContext());
            fieldToInflate.copyStyleIntoView((EditText)view);
            // for these fields we want to make first letter uppercase
            if (fieldRole.equalsIgnoreCase("first name") || fieldRole.equalsIgnoreCase("last name")) {
                ((EditText) view).setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
            }

        } else if (currType.equalsIgnoreCase("number")) {

            view = new EditText(parent.getContext());
            ((EditText)view).setInputType(InputType.TYPE_NUMBER_FLAG_SIGNED |
                    InputType.TYPE_NUMBER_FLAG_DECIMAL|
                    InputType.TYPE_CLASS_NUMBER);

            fieldToInflate.copyStyleIntoView((EditText)view);

        } else if (currType.equalsIgnoreCase("phone number")) {

            // Marks this instance as having a phone field, so later country selections update its
            // code.
            hasWiredCountryCode = true;
            view = inflater.inflate(R.layout.compound_phone_number, parent, false);
            String isoCode = fieldToInflate.getDefaultRegion();

            ((CompoundPhoneNumberLayout)view).setup(isoCode, isPhoneNumberReadOnly);
            ((CompoundPhoneNumberLayout)view).setInputType(InputType.TYPE_CLASS_PHONE);

            fieldToInflate.copyStyleIntoView((CompoundPhoneNumberLayout)view);

        } else if (currType.equalsIgnoreCase("select")) {

            view = inflater.inflate(R.layout.template_spinner, parent, false);


            // The title comes first as a hint item. For example, title "Country" with values
            // "France" and "Spain" gives ["Country", "France", "Spain"], so value i sits at
            // position i + 1.
            String[] mergedValues = mergeHintWithValues(fieldToInflate);

            ArrayAdapter<String> simpleAdapter = new ArrayAdapter<String>(context,
                    android.R.layout.simple_spinner_item, mergedValues){
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    // Get the superclass implementation
                    TextView v = (TextView) super.getView(position, convertView, parent);
                    v.setTextColor(fieldToInflate.getFontColor());
                    v.setGravity(Gravity.LEFT);
                    v.setTextSize(14.0f);
                    // use the default font
                    v.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);

                    return v;
                }
            };
            simpleAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            ((Spinner)view).setAdapter(simpleAdapter);

            fieldToInflate.copyStyleIntoView((Spinner) view);

            if (fieldRole.equalsIgnoreCase("country")) {
                // if we have a phone number and a country selection, the phone number's country code
                // follows the selected country
                mapCountryToId = new HashMap<>();
                // If two values share a display text, the later id wins.
                for (Field.FieldValue currValue : fieldToInflate.getValues()) {
                    mapCountryToId.put(currValue.getValue(), currValue.getId());
                }

                final Spinner spinner = (Spinner) view;

                spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long id) {

                        // Without a phone field, selecting a country does nothing.
                        if (!hasWiredCountryCode) {
                            return;
                        }
                        String pickedCountry = (String) adapterView.getItemAtPosition(pos);

                        final Integer countryId = mapCountryToId.get(pickedCountry);

                        // A picked item with no id, such as the hint at position 0, resets every
                        // phone layout to the calling code of this select field's default region,
                        // or US if it has none. For example, "US" gives code 1, and an unknown
                        // region gives 0.
                        if (countryId == null) {
                            int count = parent.getChildCount();
                            for (int i = 0; i < count; ++i) {
                                View currChild = parent.getChildAt(i);
                                // Only the direct children of parent are searched, matched by the
                                // phone layout's id.
                                if (currChild.getId() == R.id.compound_phone_number_view) {
                                    CompoundPhoneNumberLayout compPhone = (CompoundPhoneNumberLayout) currChild;

                                    PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();

                                    String isoCode = fieldToInflate.getDefaultRegion();
                                    if (isoCode == null || isoCode.isEmpty()) {
                                        isoCode = "US"; // default value
                                    }

                                    int countryCode = phoneNumberUtil.getCountryCodeForRegion(isoCode);

                                    compPhone.setCountryCode("" + countryCode);

                                }
                            }
                            return;
                        }

                        CountriesInfoUtil.OnCountryInfoReturned callback = new CountriesInfoUtil.OnCountryInfoReturned() {
                            @Override
                            public void onResultReady(Map<String, CountryInfo> result) {
                                if (parent == null || parent.getChildCount() == 0) {
                                    // no views left to update
                                    return;
                                }

                                // Results are keyed by the id as a string: id 33 is looked up as
                                // "33". An unknown id leaves the phone layouts unchanged.
                                CountryInfo currCountryInfo = result.get("" + countryId);

                                if (currCountryInfo == null) {
                                    return;
                                }

                                String countryCode = currCountryInfo.getPhoneNumberCountryCode();

                                int count = parent.getChildCount();
                                for (int i = 0; i < count; ++i) {
                                    View currChild = parent.getChildAt(i);
                                    if (currChild.getId() == R.id.compound_phone_number_view) {
                                        CompoundPhoneNumberLayout compPhone = (CompoundPhoneNumberLayout) currChild;
                                        compPhone.setCountryCode(countryCode);
                                        compPhone.attachOnInfoReturnedCallback(this);
                                    }
                                }
                            }
                        };
                        // The phone layouts are updated only when the callback runs.
                        CountriesInfoUtil.getInstance(context).getCountryInfo(callback);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {
                    }
                });
            }

        } else if (currType.equalsIgnoreCase("check")) {

            view = inflater.inflate(R.layout.template_checkbox, parent, false);


            // Enables coloring the checkbox and text to be colored
            int[][] states = new int[][] {
                    new int[] { android.R.attr.state_checked },
                    new int[] {  }
            };

            int[] colors = new int[] {
                    fieldToInflate.getFontColor(),
                    fieldToInflate.getFontColor()
            };
            CompoundButtonCompat.setButtonTintList((CheckBox)view, new ColorStateList(states, colors));

            fieldToInflate.copyStyleIntoView((CheckBox)view);

        } else if (currType.equalsIgnoreCase("date")) {

            view = new EditText(parent.getContext());
            final EditText currentView = (EditText) view;
            fieldToInflate.copyStyleIntoView((EditText)view);

            ((EditText)view).setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean hasFocus) {
                    if(hasFocus){
                        displayDateDialog(currentView);
                    }
                }
            });

        } else {
            Log.e(getClass().toString(), "\n\n\nnot implemented yet\n\n\n");
            // An unknown type throws, and the exception passes on out of inflateAll.
            throw new UnsupportedOperationException("FieldInflater: unknown Field type: " + currType);
        }

        // password
        if(fieldRole != null && fieldRole.equalsIgnoreCase("login password")){
            // The password variation is OR'd into the input type already set, and only EditText
            // views get it.
            if(view instanceof EditText){
                ((EditText)view).setInputType(((EditText)view).getInputType() | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            }
        }

        return view;
    }

    private String[] mergeHintWithValues(Field currField) {

        Field.FieldValue[] values = currField.getValues();
        // The array is one longer than the values, to make room for the title hint.
        String[] mergedValues = new String[values.length + 1];

        int i = 0;
        mergedValues[i++] = currField.getTitle();

        for (Field.FieldValue currValue : values) {
            mergedValues[i++] = currValue.getValue();
        }

        return mergedValues;
    }

    private void displayDateDialog(final EditText currentView) {

        // A new picker is created each time the field gains focus.
        DatePicker datePicker = new DatePicker();

        DatePicker.ResultListener resultListener = new DatePicker.ResultListener() {
            @Override
            public void onDateSelected(int year, int month, int day) {
                // Writes day/month/year with no zero padding, using the month exactly as the
                // picker reports it.
                currentView.setText(day + "/" + month + "/" + year);
            }
        };

        datePicker.setResultListener(resultListener);
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // The picker is shown through a new transaction under the tag "DatePicker".
        datePicker.show(transaction, "DatePicker");
    }
}
