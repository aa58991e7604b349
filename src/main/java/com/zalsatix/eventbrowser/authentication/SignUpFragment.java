/*
 * Builds a sign-up form from a serialized SignupPage by inflating its fields and a styled submit
 * button. Tapping submit collects the values and passes them to ValidationAsync as a SIGNUP
 * validation. If the token is empty, onEmptyToken sends the map as a signUp AuthTaskAsynch. The
 * page is saved in onSaveInstanceState and restored in onCreate. The submit button is disabled
 * during a request and re-enabled by onSignupLoginUpdateFinished and on every resume.
 */
package com.zalsatix.eventbrowser.authentication;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.zalsatix.eventbrowser.IliFragment;
import com.zalsatix.eventbrowser.R;
import com.zalsatix.eventbrowser.authentication.utils.UserFormSubmitHelper;
import com.zalsatix.eventbrowser.authentication.verification.OnRequestFinished;
import com.zalsatix.eventbrowser.authentication.verification.ValidationAsync;
import com.zalsatix.eventbrowser.authentication.verification.ValidationType;
import com.zalsatix.inflaters.FieldInflater;
import com.zalsatix.model.dynamicauthentication.Field;
import com.zalsatix.model.dynamicauthentication.SignupPage;

import java.util.HashMap;

public class SignUpFragment extends IliFragment implements OnRequestFinished, ValidationAsync.EmptyTokenListener {
    public static final String SIGNUP_KEY = "signup";
    private SignupPage signupPage;
    private Button submit;

    @Override
    public void setArguments(Bundle args) {
        // Reads the page as soon as the arguments are set; args must not be null.
        super.setArguments(args);
        signupPage = (SignupPage) args.getSerializable(SIGNUP_KEY);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A saved page, when present, replaces the one from the arguments.
        if (savedInstanceState != null) {
            signupPage = (SignupPage) savedInstanceState.getSerializable(SIGNUP_KEY);
        }
        super.onCreateEnd(savedInstanceState);
    }

    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saving the page here is what lets onCreate restore it after the fragment is recreated.
        outState.putSerializable(SIGNUP_KEY, signupPage);
        super.onSaveInstanceStateEnd(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup content,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.sign_up_fragment, content, false);

        initUI(v);

        super.onCreateViewEnd(inflater, v, savedInstanceState);
        return v;
    }

    private void initUI(View view) {
        submit = (Button) view.findViewById(R.id.submit_signUp);

        // Needs a page with a submit entry and fields, since neither is checked for null.
        signupPage.getSubmit().copyStyleIntoView(submit);
        submit.setVisibility(View.VISIBLE);

        initUICustomFields(view);

        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onSubmit();
            }
        });
    }

    private void initUICustomFields(View view) {
        FieldInflater inflater = new FieldInflater(getContext(), getFragmentManager(), false, true);
        LinearLayout form = (LinearLayout) view.findViewById(R.id.main_body_signUp_page);
        View[] views = inflater.inflateAll(signupPage.getFields(), form);
        // Each view is inserted at index i, so the fields keep page order and sit ahead of
        // anything already in the layout.
        for (int i = 0; i < views.length; i++) {
            form.addView(views[i], i);
        }
    }

    @Override
    public void onResume() {
        // Runs after every pause, so a submit left disabled by an unfinished request becomes
        // tappable again.
        super.onResume();
        //re-enables the submit button when the fragment resumes, so it works if it is clicked again.
        onSignupLoginUpdateFinished();
    }

    private void onSubmit() {
        HashMap<String, Field> fieldHashMap = new HashMap<>();
        // Field ids become string keys so createSendMap can match each input view to its Field.
        for (Field field : signupPage.getFields()) {
            fieldHashMap.put(field.getId() + "", field);
        }

        HashMap<String, Object> map = UserFormSubmitHelper.createSendMap(
                (LinearLayout) getView().findViewById(R.id.main_body_signUp_page),
                getContext(),
                fieldHashMap);
        // A null map means the form was refused, with a toast; nothing is sent.
        if (map == null) {
            return;
        }

        // Disabled before validation so the form can't be sent twice while a request is running.
        submit.setEnabled(false);

        new ValidationAsync(signupPage.getFields(), map,
                ValidationType.SIGNUP, getContext(), this, this)
                .requestVerification();
    }

    public void onSignupLoginUpdateFinished() {
        submit.setEnabled(true);
    }

    /**
     * Called by ValidationAsync when the token is empty, this sends the form map as a sign-up
     * through a new AuthTaskAsynch bound to the activity.
     */
    @Override
    public void onEmptyToken(HashMap<String, Object> map) {
        new AuthTaskAsynch(getActivity()).authTask(AuthenticationType.signUp, map);
    }
}
