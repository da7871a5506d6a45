/*
 * Holds an action's id and handler class name as an immutable pair, compared on both values with
 * null matching null.
 */
package ats.sop.cfg;

import java.util.Objects;

import lombok.Data;

@Data
public final class ActionEntry {
    private static final int HASH_CODE = 3;
    private final String id;
    private final String handleClass;

    /**
     * Construct with id and class name.
     * @param id id
     * @param className class name
     */
    public ActionEntry(String id, String className) {
        this.id = id;
        handleClass = className;
    }

    /**
     * Every instance returns 3, so hashed collections put all entries in one bucket and tell them
     * apart through equals alone.
     */
    @Override
    public int hashCode() {
        return HASH_CODE;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        ActionEntry other = (ActionEntry) obj;
        if (!Objects.equals(id, other.id)) {
            return false;
        }
        return Objects.equals(handleClass, other.handleClass);
    }
}
