/*
 * Guards the app behind a local password, and also lets the user set or remove that password, with
 * the mode taken from two intent extras. Entered text is trimmed, has an id from the preferences
 * manager appended, and is SHA-1 hashed to a lowercase hex string; that string is what gets stored
 * and compared. Setting stores the hash and marks the app locked. Checking compares the input
 * against the stored hash, and in delete mode also clears the hash and the lock. Every success
 * leaves through continueToApp, which restarts the dispatcher's splash activity and finishes this
 * one.
 */
package com.zalsatix.eventbrowser.authentication;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.zalsatix.datastructure.Node;
import com.zalsatix.eventbrowser.IliActivity;
import com.zalsatix.eventbrowser.IliApplication;
import com.zalsatix.eventbrowser.R;
import com.zalsatix.model.Page;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class AppLockActivity extends IliActivity {

    /**
     * True when the entered text should become the new password; false, which is also the value
     * when no extras arrive, means the input is checked against the stored hash.
     */
    private boolean shouldAddNewPassword;
    /**
     * Only honoured in check mode, and only after the entered password matches.
     */
    private boolean shouldDeletePassword;

    private Toolbar my_toolbar;
    private TextView textView_passwordLockSetting;
    private TextView textView_forgotLockPassword;
    private EditText editText_passwordLockEntry;
    private Button button_appLockNext;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.activateSearchFeature(false);
        super.initNode((Node) null);
        IliApplication.getInstance().getDispatcher().getProfileDataRequired().loginRequired(this, true);
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            shouldAddNewPassword = bundle.getBoolean("shouldAddNewPassword");
            shouldDeletePassword = bundle.getBoolean("shouldDeletePassword");
        }

        // The layout must be set before setUpViews, since its findViewById lookups return null
        // without it.
        setContentView(R.layout.activity_app_lock);
        setUpViews();


        // Use the custom Toolbar
        setToolbar(my_toolbar);
        // The action bar is styled from the cached home node, whose model must be a Page for the
        // cast below.
        node = IliApplication.getInstance().getCacheTree().getHomeNode();


        super.styleActionBar((Page) node.getModel());

        textView_forgotLockPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A forgotten password cannot be recovered on this screen; the user is logged out
                // and cached data is cleared instead.
                IliApplication.getInstance().logoutAndClearCache(AppLockActivity.this);
            }
        });
        button_appLockNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empty or all-space input never reaches sha1Hash, which would throw
                // IllegalArgumentException on an empty string.
                if (canProceedToConfirm()) {
                    if (shouldAddNewPassword) {
                        try {
                            String inputText = editText_passwordLockEntry.getText().toString().trim();
                            String hashed = sha1Hash(inputText);
                            // The hash is written before the lock flag is raised, so this path
                            // never marks the app locked without a stored hash.
                            IliApplication.getInstance().getPreferencesManager().storeHashedAppPass(hashed);
                            IliApplication.getInstance().getPreferencesManager().setIsAppLocked(true);
                            continueToApp();
                        } catch (NoSuchAlgorithmException e) {
                            // On a hashing failure nothing is stored and the screen stays open
                            // without a message.
                            e.printStackTrace();
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }

                    } else {
                        try {
                            // With no stored hash, the comparison below fails and the
                            // incorrect-password toast is shown.
                            String storedHashedPassword = IliApplication.getInstance().getPreferencesManager().getHashedAppPass();
                            String inputText = editText_passwordLockEntry.getText().toString().trim();
                            String hashed = sha1Hash(inputText);
                            // a password set before was hashed with each character outside Latin-1 as '?'
                            String hashedBefore = sha1Hash(new String(inputText.getBytes("iso-8859-1"), "iso-8859-1"));
                            // Either hash unlocks, so a password stored under the older Latin-1
                            // encoding keeps working; for pure Latin-1 input both hashes are the
                            // same string.
                            if (storedHashedPassword != null && (storedHashedPassword.equals(hashed) || storedHashedPassword.equals(hashedBefore))) {
                                if (shouldDeletePassword) {
                                    // delete the password
                                    IliApplication.getInstance().getPreferencesManager().setIsAppLocked(false);
                                    IliApplication.getInstance().getPreferencesManager().removeHashedAppPass();
                                }
                                continueToApp();
                            } else {
                                Toast.makeText(AppLockActivity.this, getResources().getString(R.string.incorrectPassword), Toast.LENGTH_LONG).show();

                            }
                        } catch (NoSuchAlgorithmException e) {
                            e.printStackTrace();
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    Toast.makeText(AppLockActivity.this, getResources().getString(R.string.incorrectPassword), Toast.LENGTH_LONG).show();

                }
            }
        });
    }

    private void continueToApp() {
        // CLEAR_TOP and NEW_TASK restart the splash flow, which receives unlockSuccess=true;
        // finish() removes this screen so Back cannot return to it.
        Intent i = new Intent(this, IliApplication.getInstance().getDispatcher().getSplashActivityClass());
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.putExtra("unlockSuccess", true);
        startActivity(i);
        finish();
    }

    public String sha1Hash(String toHash) throws NoSuchAlgorithmException, UnsupportedEncodingException, IllegalArgumentException {
        // The id from getUniqueId is appended, so the stored hash depends on it as well as on the
        // password; if that id changes, stored hashes no longer match.
        String secret = IliApplication.getInstance().getPreferencesManager().getUniqueId();
        String hash = null;
        // Null or empty input throws instead of hashing the appended id alone.
        if (toHash != null && toHash.length() > 0) {
            toHash += secret;
            MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
            // Latin-1 text keeps the bytes it always had; other text takes UTF-8, which keeps
            // every character apart
            byte[] bytes = toHash.getBytes(StandardCharsets.ISO_8859_1.newEncoder().canEncode(toHash) ? "iso-8859-1" : "UTF-8");
            sha1.update(bytes, 0, bytes.length);
            // SHA-1 gives 20 bytes, which convertToHex turns into 40 hex characters.
            byte[] sha1hash = sha1.digest();
            hash = convertToHex(sha1hash);
        } else {
            throw new IllegalArgumentException("Invalid text");
        }
        return hash;
    }

    private String convertToHex(byte[] data) {
        StringBuilder buf = new StringBuilder();
        for (byte b : data) {
            // Each byte yields two lowercase hex digits, high nibble first; the mask drops the
            // sign bits that >>> brings in from the promoted int. Example: byte 0xA3 gives 0xA
            // then 0x3, so 'a' then '3'.
            int halfbyte = (b >>> 4) & 0x0F;
            int two_halfs = 0;
            // The do-while runs exactly twice, because two_halfs is 0 and then 1 when tested.
            do {
                buf.append((0 <= halfbyte) && (halfbyte <= 9) ? (char) ('0' + halfbyte) : (char) ('a' + (halfbyte - 10)));
                halfbyte = b & 0x0F;
            } while (two_halfs++ < 1);
        }
        return buf.toString();
    }

    private boolean canProceedToConfirm() {
        String newPassword = editText_passwordLockEntry.getText().toString().trim();
        // Spaces alone count as empty because the text is trimmed, matching the trim used before
        // hashing.
        return !newPassword.isEmpty();
    }


    // helper method for updating views so that the same view can be used for two slightly different purposes
    private void updateViews() {
        // Check mode clears any typed text and shows the forgot-password link; add mode only
        // changes the prompt, so the link keeps its layout visibility.
        if (!shouldAddNewPassword) {
            editText_passwordLockEntry.setText("");
            textView_passwordLockSetting.setText(getResources().getString(R.string.enterPassword));
            textView_forgotLockPassword.setVisibility(View.VISIBLE);
        } else {
            textView_passwordLockSetting.setText(getResources().getString(R.string.newPasswordEntry));
        }
    }


    private void setUpViews() {
        my_toolbar = (Toolbar) findViewById(R.id.my_toolbar);
        textView_passwordLockSetting = (TextView) findViewById(R.id.textView_passwordLockSetting);
        textView_forgotLockPassword = (TextView) findViewById(R.id.textView_forgotLockPassword);
        editText_passwordLockEntry = (EditText) findViewById(R.id.editText_passwordLockEntry);
        button_appLockNext = (Button) findViewById(R.id.button_appLockNext);

        // Called only after every view has been found, since it writes to them.
        updateViews();
    }
}
