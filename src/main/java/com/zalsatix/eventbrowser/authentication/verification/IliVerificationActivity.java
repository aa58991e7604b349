/*
 * Runs the verification of several fields, one pager page per field, and then submits the result.
 * Each page calls back through ClickListener: a check starts a VerifyTokenSecret request and a
 * resend starts a RequestResendOfToken request. At most one of each runs per field, tracked in
 * maps keyed by field id. A confirmed check stores the returned secret and moves the pager to an
 * unverified page; once the secret map is as large as the token map, submitToServer starts the
 * task matching the validation type. Pending requests are cancelled in onPause, and the field,
 * token and secret maps are saved so a recreated screen keeps its progress.
 */
package com.zalsatix.eventbrowser.authentication.verification;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import androidx.viewpager.widget.ViewPager;

import com.zalsatix.eventbrowser.IliActivity;
import com.zalsatix.eventbrowser.R;
import com.zalsatix.eventbrowser.authentication.AuthTaskAsynch;
import com.zalsatix.eventbrowser.authentication.AuthenticationType;
import com.zalsatix.eventbrowser.authentication.CancelAsyncTask;
import com.zalsatix.eventbrowser.authentication.SubscribeAsyncTask;
import com.zalsatix.eventbrowser.profile.ProfileAsyncTask;
import com.zalsatix.model.dynamicauthentication.Field;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import me.relex.circleindicator.CircleIndicator;

public class IliVerificationActivity extends IliActivity implements ClickListener, OnRequestFinished{

    private static final String TAG = IliVerificationActivity.class.getName();
    private ViewPager mViewPager;
    private FragmentVerificationAdapter mFragmentVerificationAdapter;
    /**
     * The four task fields double as a running flag: a field is non-null from submitToServer until
     * onSignupLoginUpdateFinished clears it.
     */
    private AuthTaskAsynch authTaskAsynch;
    private CancelAsyncTask cancelAsyncTask;
    private ProfileAsyncTask profileAsyncTask;
    private SubscribeAsyncTask subscribeAsyncTask;

    private ValidationType mValidationType;
    private Field[] mFields;
    /**
     * Field id to token id, as handed over in startIntent; its keys decide which fields get pages.
     */
    private HashMap<String, String> fieldIdsTokens;
    /**
     * Field id to the secret returned by a confirmed check; a key present here means that field is
     * verified.
     */
    private HashMap<String, String> fieldIdTokenSecret;
    /**
     * Passed unchanged to the submission tasks.
     */
    private HashMap<String, Object> fieldIdUserInput;
    /**
     * Holds one pending check per field id; a key present here means a check for that field is in
     * flight.
     */
    private HashMap<String, VerifyTokenSecret> verificationAsyncTasks;
    private HashMap<String, RequestResendOfToken> requestResendOfTokensTasks;

    private Integer smsVerificationCodeLength;

    private static final String fields_Tokens_Ids_Pair = "fields_Tokens_Ids_Pair";
    private static final String validationType_key = "validationType";
    private static final String fields_key = "Fields";
    private static final String fieldId_token_secret_key = "fieldIdTokenSecret";
    private static final String fieldId_user_input_key = "fieldIdUserInput";
    private static final String sms_verification_code_length = "verificationCodeLength";


    /**
     * Packs everything the screen needs into extras; onCreate reads them back under the same keys.
     */
    public static void startIntent(Context context, VerificationFields fieldsTokenPair, HashMap<String, Object> userInputPair, Field[] fields, ValidationType validationType) {
        Intent verificationActivityIntent = new Intent(context, IliVerificationActivity.class);
        verificationActivityIntent.putExtra(fieldId_user_input_key, userInputPair);
        verificationActivityIntent.putExtra(fields_Tokens_Ids_Pair, fieldsTokenPair.getTokens());
        verificationActivityIntent.putExtra(sms_verification_code_length, fieldsTokenPair.getVerificationCodeLength());
        verificationActivityIntent.putExtra(fields_key, fields);
        Log.e(TAG , "sending in itent fields" + (fields == null));
        verificationActivityIntent.putExtra(validationType_key, validationType);
        context.startActivity(verificationActivityIntent);
    }


    /**
     * True when no submission task is pending, so onSendCodeListener does not start a second one.
     */
    private boolean noTaskRunning() {
        return (authTaskAsynch == null && profileAsyncTask == null && cancelAsyncTask == null && subscribeAsyncTask == null);
    }

    private void setTasksNotRunning() {
        authTaskAsynch = null;
        profileAsyncTask = null;
        cancelAsyncTask = null;
        subscribeAsyncTask = null;
    }

    private void handlePreExecuteHelper(String fieldId) {
        // Shows the page's loading wheel and locks its controls while a request runs.
        mFragmentVerificationAdapter.getIliVerificationFragment(fieldId).onPreExecute();
    }


    private void handleExceptionHelper(String message, String fieldId) {
        mFragmentVerificationAdapter.getIliVerificationFragment(fieldId).onError(message);

    }

    public ValidationType getValidationType() {
        return mValidationType;
    }

    @Override
    public void onSendCodeListener(String fieldId, String authorizationCode) {
        // A field already verified needs no new request: the page is just told of success, and
        // submission starts if every field has a secret and no submission task is pending.
        if(fieldIdTokenSecret.containsKey(fieldId)){
            mFragmentVerificationAdapter.getIliVerificationFragment(fieldId).onSuccess();
            if(fieldIdsTokens.size() == fieldIdTokenSecret.size() && noTaskRunning()){
                submitToServer();
            }
            return;
        }
        // Repeated clicks while a check is pending are ignored rather than queued.
        if (verificationAsyncTasks.containsKey(fieldId)) {
            Log.e(TAG, "pending request just wait dude stop clicking");
            return;
        }
        VerifyTokenSecret verifyTask = new VerifyTokenSecret(this, fieldId, authorizationCode, fieldIdsTokens) {
            @Override
            void preExecute(String fieldId) {
                handlePreExecuteHelper(fieldId);
            }

            @Override
            void postExecute(String fieldId) {
                // Every completion is passed on as confirmed, with the secret the task holds.
                handleVerifyTokenResultResponse(fieldId, getTokenSecret(), true);
            }

            @Override
            void handleException(String ex, String fieldId) {
                handleVerifyTokenException(ex, fieldId);
            }
        };
        // Registered before verify(), so any click that arrives while the check runs sees it as
        // pending.
        verificationAsyncTasks.put(fieldId, verifyTask);
        verifyTask.verify();
    }

    private void handleVerifyTokenResultResponse(String fieldId, String tokenSecret, boolean confirmed) {
        IliVerificationFragment iliVerificationFragment = mFragmentVerificationAdapter.getIliVerificationFragment(fieldId);
        if (confirmed) {
            successfulTokenConfirmed(fieldId, tokenSecret);
        } else {
            iliVerificationFragment.onError(getString(R.string.error));
        }
        // Removed only after the result is handled, so a new check for this field can start
        // afterwards.
        verificationAsyncTasks.remove(fieldId);
    }

    private void handleVerifyTokenException(String ex, String fieldId) {
        handleExceptionHelper(ex, fieldId);
        verificationAsyncTasks.remove(fieldId);
    }

    @Override
    public void onResendTokenSecretListener(String fieldId) {

        // Only one resend runs per field at a time; a click while one is pending does nothing.
        if (!requestResendOfTokensTasks.containsKey(fieldId)) {
            String tokenId = fieldIdsTokens.get(fieldId);
            RequestResendOfToken resendTask = new RequestResendOfToken(this, fieldId, tokenId) {
                @Override
                void preExecute(String fieldId) {
                    handlePreExecuteHelper(fieldId);
                }

                @Override
                void postExecute(String fieldId) {
                    handleRequestResendResultResponse(fieldId);
                }

                @Override
                void handleException(String ex, String fieldId) {
                    handleResendRequestTokenException(ex, fieldId);
                }
            };

            requestResendOfTokensTasks.put(fieldId, resendTask);

            resendTask.requestResend();
        }
    }

    private void handleRequestResendResultResponse(String fieldId) {
        // onCancel hides the loading wheel and unlocks the page; a resend ends this way whether it
        // succeeds or fails.
        mFragmentVerificationAdapter.getIliVerificationFragment(fieldId).onCancel();
        requestResendOfTokensTasks.remove(fieldId);
    }

    private void handleResendRequestTokenException(String ex, String fieldId) {
        handleExceptionHelper(ex, fieldId);
        mFragmentVerificationAdapter.getIliVerificationFragment(fieldId).onCancel();
        requestResendOfTokensTasks.remove(fieldId);
    }

    private void successfulTokenConfirmed(String fieldId, String servertokenSecret) {


        // Storing the secret first makes updateStatusGui, called from the page's onSuccess, show
        // the verified icon.
        fieldIdTokenSecret.put(fieldId, servertokenSecret);
        mFragmentVerificationAdapter.getIliVerificationFragment(fieldId).onSuccess();


        // Finds the first field without a secret in the map's iteration order, which need not
        // match page order, and scrolls to its page.
        for (String currentFieldId : fieldIdsTokens.keySet()) {
            if (!fieldIdTokenSecret.containsKey(currentFieldId)) {
                final Integer indexOfNextFrag = mFragmentVerificationAdapter.getPositionFromFieldId(currentFieldId);
                // The 1.5-second delay leaves the success state visible before the pager moves; a
                // null index, meaning no page has that id, causes no move.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        if (indexOfNextFrag != null) {
                            mViewPager.setCurrentItem(indexOfNextFrag, true);
                        }
                    }
                }, 1500);
                break;
            }
        }

        // The sizes match only once each field with a token has a secret; for example, 2 tokens
        // and 2 secrets start the submission.
        if(fieldIdTokenSecret.size() == fieldIdsTokens.size()){
            submitToServer();
        }
    }

    private void submitToServer(){
        // Each case keeps its task in a field, which makes noTaskRunning false until
        // onSignupLoginUpdateFinished; any other type throws.
        switch (mValidationType) {
            case LOGIN:
                authTaskAsynch = new AuthTaskAsynch(this);
                authTaskAsynch.authTask(AuthenticationType.customLogin, fieldIdUserInput, getFieldTokenSecret(fieldIdTokenSecret));
                break;
            case SIGNUP:
                authTaskAsynch = new AuthTaskAsynch(this);
                authTaskAsynch.authTask(AuthenticationType.signUp, fieldIdUserInput, getFieldTokenSecret(fieldIdTokenSecret));
                break;
            case UPDATE:
                profileAsyncTask = new ProfileAsyncTask(this, fieldIdUserInput, getFieldTokenSecret(fieldIdTokenSecret), mFields);
                profileAsyncTask.tempUpdateProfile();
                break;
            case CANCEL:
                cancelAsyncTask = new CancelAsyncTask(this);
                cancelAsyncTask.cancelAccount(getFieldTokenSecret(fieldIdTokenSecret));
                break;
            case SUBSCRIBE:
                subscribeAsyncTask = new SubscribeAsyncTask(this, getFieldTokenSecret(fieldIdTokenSecret), fieldIdUserInput, this);
                subscribeAsyncTask.phoneSubscribe();
                break;
            default:
                throw new RuntimeException("Unhandled verification type: " + mValidationType);
        }

    }

    /**
     * Example: tokens {"7":"tA"} and secrets {"7":"s1"} give {"tA":"s1"}.
     */
    private HashMap<String, String> getFieldTokenSecret(HashMap<String, String> fieldIdTokenServerTokenSecret) {
        HashMap<String, String> rtn = new HashMap<>();
        for (String id : fieldIdTokenServerTokenSecret.keySet()) {
            // re-keys each secret by the token of its field instead of the field id
            rtn.put(fieldIdsTokens.get(id), fieldIdTokenServerTokenSecret.get(id));
        }
        return rtn;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent receivedIntent = getIntent();
        // Intent extras take priority; the saved state is only read in this block when the intent
        // carries none.
        if (receivedIntent.getExtras() != null) {
            mValidationType = (ValidationType) receivedIntent.getSerializableExtra(validationType_key);
            // An array extra may come back typed as Object[] after passing through the intent, so
            // it is copied into a Field[] instead of being cast.
            Object[] rawFieldArrayList = (Object[]) receivedIntent.getSerializableExtra(fields_key);
            mFields = Arrays.copyOf(rawFieldArrayList, rawFieldArrayList.length, Field[].class);
            fieldIdsTokens = (HashMap<String, String>) receivedIntent.getSerializableExtra(fields_Tokens_Ids_Pair);
            fieldIdUserInput = (HashMap<String, Object>) receivedIntent.getSerializableExtra(fieldId_user_input_key);
            smsVerificationCodeLength = (Integer) receivedIntent.getSerializableExtra(sms_verification_code_length);
        
        } else if (savedInstanceState != null) {
            mValidationType = (ValidationType) savedInstanceState.getSerializable(validationType_key);
            mFields = (Field[]) savedInstanceState.getSerializable(fields_key);
            fieldIdsTokens = (HashMap<String, String>) savedInstanceState.getSerializable(fields_Tokens_Ids_Pair);
            fieldIdUserInput = (HashMap<String, Object>) savedInstanceState.getSerializable(fieldId_user_input_key);
            fieldIdTokenSecret = (HashMap<String, String>)savedInstanceState.getSerializable(fieldId_token_secret_key);
            smsVerificationCodeLength = (Integer) receivedIntent.getSerializableExtra(sms_verification_code_length);
        }

        setContentView(R.layout.verification_activity);
        mViewPager = findViewById(R.id.verification_view_pager);
        CircleIndicator indicator = (CircleIndicator) findViewById(R.id.verification_indicator);

        // Must come after the maps are read, since the adapter filters the fields by the token
        // map's keys.
        mFragmentVerificationAdapter = new FragmentVerificationAdapter(getSupportFragmentManager(), mFields, fieldIdsTokens);
        mViewPager.setAdapter(mFragmentVerificationAdapter);
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {
            }

            @Override
            public void onPageSelected(int i) {
                String fieldId = mFragmentVerificationAdapter.getFieldIdFromPosition(i);
                // Lets the newly shown page focus its input and show or hide the keyboard.
                mFragmentVerificationAdapter.getIliVerificationFragment(fieldId).onPageChanged();
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }
        });

        indicator.setViewPager(mViewPager);

        // A recreated screen keeps the secrets of the fields already verified.
        fieldIdTokenSecret = savedInstanceState != null
                ? (HashMap<String, String>) savedInstanceState.getSerializable(fieldId_token_secret_key) : new HashMap<String, String>();
        // Pending requests are never restored: onPause cancels them, so a recreated screen starts
        // with none.
        verificationAsyncTasks = new HashMap<>();
        requestResendOfTokensTasks = new HashMap<>();
    }

    public Integer getSmsVerificationCodeLength(){
        // Read from the intent, as onCreate does: a restored SMS page asks for it from onAttach,
        // while super.onCreate runs and before onCreate has read it.
        return (Integer) getIntent().getSerializableExtra(sms_verification_code_length);
    }


    @Override
    protected void onPause() {
        super.onPause();

        // Iterates over a copy of the keys because entries are removed inside the loop, which on
        // the live key set would throw ConcurrentModificationException.
        for (String fieldId : new ArrayList<>(verificationAsyncTasks.keySet())) {
            verificationAsyncTasks.get(fieldId).cancel();
            verificationAsyncTasks.remove(fieldId);
            // Unlocks the page and hides its wheel, so the page is usable again when the screen
            // resumes.
            mFragmentVerificationAdapter.getIliVerificationFragment(fieldId).onCancel();
        }

        for (String fieldId : new ArrayList<>(requestResendOfTokensTasks.keySet())) {
            requestResendOfTokensTasks.get(fieldId).cancel();
            requestResendOfTokensTasks.remove(fieldId);
            mFragmentVerificationAdapter.getIliVerificationFragment(fieldId).onCancel();
        }

    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Pending requests are not saved, but the secrets are, which is what lets a recreated
        // screen keep its verified fields.
        savedInstanceState.putSerializable(validationType_key, mValidationType);
        savedInstanceState.putSerializable(fields_key, mFields);
        savedInstanceState.putSerializable(fields_Tokens_Ids_Pair, fieldIdsTokens);
        savedInstanceState.putSerializable(fieldId_user_input_key, fieldIdUserInput);
        savedInstanceState.putSerializable(fieldId_token_secret_key, fieldIdTokenSecret);
        savedInstanceState.putSerializable(sms_verification_code_length, smsVerificationCodeLength);
       
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Each page calls this to choose its verified or unverified icon.
     */
    public boolean isVerified(String fieldId) {
        return fieldIdTokenSecret.containsKey(fieldId);
    }

    @Override
    public void onSignupLoginUpdateFinished() {
        // Clears all four task fields, so a later check on a verified field can submit again.
        setTasksNotRunning();
    }

}
