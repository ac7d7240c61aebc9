package com.pelbezo.punku.domain;

import java.util.ArrayList;
import java.util.List;

/**
 * Base for int-keyed ORMLite entities. Identity and equality go by id, and id 0 means not yet
 * stored.
 */
public abstract class Entity {

    protected Entity() {
        super();
    }

    protected abstract void setId(int id);

    public abstract int getId();

    public boolean isNew() {
        return getId() == 0;
    }

    protected List<String> validationResults = new ArrayList<String>();

    public abstract List<String> validate();

    /**
     * Clears earlier results first. Validity is read from validationResults, not from what
     * validate() returns, which may be null.
     */
    public boolean isValid() {
        validationResults.clear();
        validate();

        return validationResults.size() == 0;
    }

    /**
     * Every unsaved entity has id 0, so only stored instances compare by id.
     */
    public boolean sameIdentityAs(Entity other) {
        return !this.isNew() && other.getId() == this.getId();
    }

    @Override
    public boolean equals(Object object) {
        boolean ret = false;
        if (this == object) {
            ret = true;
        } else if (object == null || !(object instanceof Entity)) {
            ret = false;
        } else {
            ret = sameIdentityAs((Entity)object);
        }
        return ret;
    }

    /* The precomputed hash code value. */
    private Integer requestedHashCode;

    @Override
    public int hashCode() {
        // An unsaved entity hashes to 0 ^ 31 = 31, cached on the first call. A stored one hashes
        // its id the same way, so instances equal by id hash alike.
        if (this.isNew()) {
            if (requestedHashCode == null) {
                requestedHashCode = Integer.valueOf(this.getId() ^ 31);
            }
            return requestedHashCode.intValue();
        }
        return this.getId() ^ 31;
    }

    @Override
    public String toString() {
        return String.valueOf(getId());
    }

    public List<String> getValidationResults() {
        return validationResults;
    }
}
