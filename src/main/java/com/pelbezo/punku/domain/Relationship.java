/*
 * Base class for persisted links keyed by a long id, where id 0 marks an instance not yet stored.
 * Equality and hashing follow the stored id, and validation messages collect in the protected list
 * that subclasses fill from validate().
 */
package com.pelbezo.punku.domain;

import java.util.ArrayList;
import java.util.List;

public abstract class Relationship {

    protected Relationship() {
        super();
    }

    protected abstract void setId(long id);

    public abstract long getId();

    public boolean isNew() {
        return getId() == 0;
    }

    protected List<String> validationResults = new ArrayList<String>();

    public abstract List<String> validate();

    /**
     * The list is cleared first so messages from an earlier run don't count; validate()'s return
     * value is ignored and only the list size decides.
     */
    public boolean isValid() {
        validationResults.clear();
        validate();

        return validationResults.size() == 0;
    }

    /**
     * Compares the full long ids of stored relationships; unsaved ones, all with id 0, equal only
     * themselves.
     */
    public boolean sameIdentityAs(Relationship other) {
        return !this.isNew() && other.getId() == this.getId();
    }

    @Override
    public boolean equals(Object object) {
        boolean ret = false;
        if (this == object) {
            ret = true;
        } else if (object == null || !(object instanceof Relationship)) {
            ret = false;
        } else {
            ret = sameIdentityAs((Relationship)object);
        }
        return ret;
    }

    /* The precomputed hash code value. */
    private Integer requestedHashCode;

    @Override
    public int hashCode() {
        if (this.isNew()) {
            if (requestedHashCode == null) {
                // Every unsaved instance hashes to 0 ^ 31 = 31, cached on the first call.
                requestedHashCode = Integer.valueOf((int)this.getId() ^ 31);
            }
            return requestedHashCode.intValue();
        }
        // The cast keeps the low 32 bits before the XOR: id 5 gives 5 ^ 31 = 26, and id 4294967301
        // (2^32 + 5) also gives 26, which hashing allows since equals compares the full long.
        return (int)this.getId() ^ 31;
    }

    @Override
    public String toString() {
        return String.valueOf(getId());
    }

    public List<String> getValidationResults() {
        return validationResults;
    }
}
