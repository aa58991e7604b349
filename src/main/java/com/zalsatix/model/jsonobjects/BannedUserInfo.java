package com.zalsatix.model.jsonobjects;

/**
 * Ban state of a chat user: status "allowed", or the ban kind in bannedType.
 */
public class BannedUserInfo {
    /**
     * Any status other than "allowed" means a ban of the kind in bannedType.
     */
    private String status;
    private String bannedType;

    public String getStatus() {
        return status;
    }

    public String getBannedType() {
        return bannedType;
    }
}
