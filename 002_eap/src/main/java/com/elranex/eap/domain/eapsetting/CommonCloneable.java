package com.elranex.eap.domain.eapsetting;

/**
 * Base of the setting objects that are copied into each AP's record. clone() is public and
 * throws no checked exception; the copy is shallow, so subclasses holding mutable members
 * override it to copy them too.
 */
public abstract class CommonCloneable implements Cloneable {

    /**
     * Public and free of the checked exception so callers need no try block; the result is Object,
     * so callers cast it.
     */
    @Override
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            // cannot happen: this class implements Cloneable
            throw new IllegalStateException(e);
        }
    }
}
