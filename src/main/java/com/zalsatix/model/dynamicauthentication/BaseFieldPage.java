/*
 * Base for a page of form fields: it looks fields up by role and asks subclasses which fields need
 * verification.
 */
package com.zalsatix.model.dynamicauthentication;

import java.io.Serializable;
import java.util.ArrayList;

public abstract class BaseFieldPage implements Serializable {

    protected Field[] fields;

    public Field[] getFields() {
        return fields;
    }

    /**
     * Returns a one-element array holding the first field whose role matches, or an empty array.
     * role must be non-null.
     */
    public Field[] getFieldByRole(String role) {
        for (int i = 0; i < fields.length; i++) {
            if (role.equals(fields[i].getRole())) {
                return new Field[] {fields[i]};
            }
        }
        return new Field[] {};
    }


    public boolean hasVerification(){
        ArrayList<Field> fields = getVerificationFields();
        return fields.size() > 0;
    }

    public abstract ArrayList<Field> getVerificationFields();


}
