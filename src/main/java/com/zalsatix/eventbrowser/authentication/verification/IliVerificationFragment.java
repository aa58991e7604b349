/*
 * Base class of each field's verification page. It inflates a shared frame with a status icon, a
 * loading wheel and a container that subclasses fill, and it keeps the Field it was given. The
 * activity drives the page through onPreExecute, onCancel, onSuccess and onError, which lock or
 * unlock the controls through the subclass's lockUi and show or hide the wheel. The status icon
 * reflects whether the hosting IliVerificationActivity holds a secret for this field, and it is
 * refreshed on resume and on success.
 */
package com.zalsatix.eventbrowser.authentication.verification;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.zalsatix.eventbrowser.IliFragment;
import com.zalsatix.eventbrowser.R;
import com.zalsatix.model.dynamicauthentication.Field;

public abstract class IliVerificationFragment extends IliFragment implements PageChangeListener {

    private static final String TAG = IliVerificationFragment.class.getName();
    /**
     * Set from the arguments in setArguments and restored in onCreate from saved state, so
     * getField works on a recreated page.
     */
    private Field mField;
    private ViewGroup mContainer;
    protected ImageView mImageView;
    private ProgressBar mLoadingWheel;

    public static final String FIELD_KEY = "fieldKey";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            mField = (Field) savedInstanceState.getSerializable(FIELD_KEY);
        }
    }

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
        mField = (Field) args.getSerializable(FIELD_KEY);
    }

    private EditText getInputView(ViewGroup group) {
        // Looks only at the first child of the specific container and returns the first EditText
        // among that child's direct children; any other layout gives null.
        if (mContainer != null && mContainer.getChildCount() > 0 && mContainer.getChildAt(0) instanceof ViewGroup) {
            ViewGroup childGroup = (ViewGroup) mContainer.getChildAt(0);
            for (int i = 0; i < childGroup.getChildCount(); i++) {
                View child = childGroup.getChildAt(i);
                if (child instanceof  EditText) {
                    return (EditText)child;
                }
            }
        }
        return null;
    }

    //PageChangeListener interface
    @Override
    public void onPageChanged() {
        EditText editTextView = getInputView(mContainer);
        // With an input, the input takes focus and the keyboard is requested; without one, the
        // keyboard is hidden for the whole window.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (editTextView != null) {
            editTextView.requestFocus();
            imm.showSoftInput(editTextView, InputMethodManager.SHOW_IMPLICIT);
        } else {
            imm.hideSoftInputFromWindow(getActivity().getWindow().getDecorView().getWindowToken(), 0);
        }
    }
    //end PageChangeListener interface

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes the icon each time the page resumes, since the field may have been verified in
        // the meantime.
        updateStatusGui();
    }

    /**
     * Subclasses enable or disable their own controls; the hooks below call this with true when a
     * request starts and with false when it ends.
     */
    public abstract void lockUi(boolean isLocking);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup rtn = (ViewGroup) inflater.inflate(R.layout.verification_fragment_container, container, false);

        mImageView = rtn.findViewById(R.id.verified_placeholder);
        mLoadingWheel = rtn.findViewById(R.id.verification_loading_wheel);
        // Subclasses inflate their own views into this container after calling this method.
        mContainer = rtn.findViewById(R.id.verification_specific_container);

        return rtn;
    }

    public Field getField() {
        return mField;
    }

    /**
     * Called by the activity just before a request for this field starts.
     */
    public void onPreExecute(){
        Log.d(TAG, "PreExecute");
        lockUi(true);
        mLoadingWheel.setVisibility(View.VISIBLE);
    }

    public void onCancel() {
        Log.d(TAG, "Cancel");
        mLoadingWheel.setVisibility(View.GONE);
        lockUi(false);
    }

    /**
     * The icon is refreshed here, after the activity has stored the secret, so it switches to the
     * verified state.
     */
    public void onSuccess() {
        Log.d(TAG, "Success");
        lockUi(false);
        updateStatusGui();
        mLoadingWheel.setVisibility(View.GONE);
    }

    public void onError(String errorMessage){
        Log.d(TAG, "Error");
        mLoadingWheel.setVisibility(View.GONE);
        lockUi(false);
    }

    protected void updateStatusGui() {
        if(isVerified()){
            mImageView.setImageResource(R.drawable.true_icon);
        }else{
            mImageView.setImageResource(R.drawable.false_icon);
        }
    }



    public boolean isVerified(){
        Activity a = getActivity();
        // Returns false when the page is detached or the activity is finishing. Otherwise it asks
        // the activity, keyed by the string form of the field id, so the host must be an
        // IliVerificationActivity.
        return ((a != null) && (!a.isFinishing()) && ((IliVerificationActivity)a).isVerified(""+mField.getId()));
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Saves the field so that onCreate can restore it when the page is recreated.
        savedInstanceState.putSerializable(FIELD_KEY, mField);
    }
}
