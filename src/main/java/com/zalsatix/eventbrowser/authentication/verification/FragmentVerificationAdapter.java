/*
 * Builds the pages of the verification pager, one per field that has a token. The constructor
 * keeps, in array order, only those fields whose id appears as a key of the field-id-to-token map,
 * and it stores that token on the field. getItem picks a fragment by field type and hands it the
 * field through its arguments. instantiateItem and destroyItem keep a map from field id to the
 * fragment currently attached, which the activity uses to reach a page by id.
 */
package com.zalsatix.eventbrowser.authentication.verification;

import android.os.Bundle;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.zalsatix.eventbrowser.IliApplication;
import com.zalsatix.model.dynamicauthentication.Field;

import java.util.ArrayList;
import java.util.HashMap;

class FragmentVerificationAdapter extends FragmentPagerAdapter {
    private static final String TAG = FragmentVerificationAdapter.class.getName();
    private ArrayList<Field> mFields;
    /**
     * Holds only pages between instantiateItem and destroyItem, so a lookup for a page the pager
     * does not currently hold returns null.
     */
    private HashMap<String, IliVerificationFragment> verificationFragments;

    FragmentVerificationAdapter(FragmentManager fragmentManager, Field[] fieldArray, HashMap<String, String> fieldIdstoken) {
        super(fragmentManager);
        mFields = new ArrayList<>();
        for (Field f : fieldArray) {
            for (String fieldId : fieldIdstoken.keySet()) {
                // Ids are compared as strings because the map keys are the string form of each
                // field id; for example, field 7 matches key "7".
                if (fieldId.equals(""+f.getId())) {
                    f.setToken(fieldIdstoken.get(fieldId));

                    mFields.add(f);
                }
            }

        }
        verificationFragments = new HashMap<>();
    }

    @Override
    public Fragment getItem(int position) {
        IliVerificationFragment rtn;
        Field currentField = mFields.get(position);
        if ("email".equals(currentField.getType())) {
            rtn = new EmailVerificationFragment();
        } else if ("phone number".equals(currentField.getType())) {
            rtn = IliApplication.getInstance().getDispatcher().getSMSVerificationFragmentInstance();
        } else {
            rtn = null;  //TODO throw exception?
        }
        setBundle(rtn, currentField);
        return rtn;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        // The superclass returns either a new fragment from getItem or one the FragmentManager
        // already holds, such as one restored after recreation, so registering here covers both
        // cases.
        IliVerificationFragment registeredFragment = (IliVerificationFragment) super.instantiateItem(container, position);
        Field currentField = mFields.get(position);
        verificationFragments.put(""+currentField.getId(), registeredFragment);
        return registeredFragment;
    }


    @Override
    public int getCount() {
        return mFields.size();
    }

    /**
     * setArguments is overridden in the fragment base class to also read the field out of the
     * bundle.
     */
    private static IliVerificationFragment setBundle(IliVerificationFragment fragment, Field field) {
        Bundle fragmentBundle = new Bundle();
        fragmentBundle.putSerializable(IliVerificationFragment.FIELD_KEY, field);
        fragment.setArguments(fragmentBundle);
        return fragment;
    }

    public IliVerificationFragment getIliVerificationFragment(String fieldId) {
        return verificationFragments.get(fieldId);
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        super.destroyItem(container, position, object);

        String fieldKey = ""+mFields.get(position).getId();
        verificationFragments.remove(fieldKey);
    }


    public Integer getPositionFromFieldId(String fieldId) {
        if (fieldId == null) {
            return null;
        }
        // Linear scan in page order; it returns null for a null or unknown id, for example "9"
        // when no field 9 has a page.
        for (int i = 0; i < mFields.size(); i++) {
            if (fieldId.equals(""+mFields.get(i).getId())) {
                return i;
            }
        }
        return null;
    }

    public String getFieldIdFromPosition(int position) {
        return ""+mFields.get(position).getId();
    }


}
