/*
 * Immutable holder for one social sign-in: the seven strings are fixed in the constructor and only
 * read back through getters. It is the argument type of tempSignupWithSocialMedia in
 * RequestMethods.
 */
package com.zalsatix.model.jsonobjects;

/**
 * Profile data from a social network sign-in.
 */
public class SocialAuthParams {
    private final String socialId;
    private final String type;
    private final String email;
    private final String firstName;
    private final String lastName;
    private final String dateOfBirth;
    private final String gender;

    /**
     * Stores each argument as given with no checks, so any of them may be null; dateOfBirth and
     * gender stay raw strings.
     */
    public SocialAuthParams(String socialId, String type, String email, String firstName, String lastName,
                            String dateOfBirth, String gender) {
        this.socialId = socialId;
        this.type = type;
        this.email = email;
        this.firstName = firstName;
        this.lastName = lastName;
        this.dateOfBirth = dateOfBirth;
        this.gender = gender;
    }

    public String getSocialId() {
        return socialId;
    }

    public String getType() {
        return type;
    }

    public String getEmail() {
        return email;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getDateOfBirth() {
        return dateOfBirth;
    }

    public String getGender() {
        return gender;
    }
}
