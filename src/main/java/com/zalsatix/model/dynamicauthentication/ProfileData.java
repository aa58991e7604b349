/*
 * Holds the profile field payloads and finds one of them by id.
 */
package com.zalsatix.model.dynamicauthentication;

public class ProfileData {

    private FieldPayload[] fields;

    public FieldPayload[] getFields() {
        return fields;
    }

    /**
     * Compares the decimal text of each id, so id 7 matches "7". Returns null when nothing
     * matches, and fields must be non-null.
     */
    public FieldPayload getFieldById(String id){
        for (int i = 0; i < fields.length; i++) {
            if (("" + fields[i].getId()).equals(id)) {
                return fields[i];
            }
        }
        return null;
    }
}
