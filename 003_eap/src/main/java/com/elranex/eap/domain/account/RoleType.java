package com.elranex.eap.domain.account;

/**
 * The built-in roles, each with the role name it is stored under.
 */
public enum RoleType {

    /**
     * Renaming a typeName changes which stored role the constant refers to.
     */
    SYSTEM_ADMIN("administrator"),
    OPERATOR("operator"),
    OBSERVER("observer");

    private final String typeName;

    RoleType(String typeName) {
        this.typeName = typeName;
    }

    public String getTypeName() {
        return typeName;
    }
}
