package com.zalsatix.model.dynamicauthentication;

/**
 * The user's saved value of one profile field, as text. The id is kept as a string so it is
 * matched against view tags and field ids in their string form.
 */
public class FieldPayload {

    /**
     * A string, so it compares with view tags without conversion.
     */
    private String id;
    private String payload;

    public String getId() {
        return id;
    }

    public String getPayload() {
        return payload;
    }
}
