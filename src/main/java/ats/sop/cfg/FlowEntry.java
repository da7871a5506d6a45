/*
 * Records one transition from a current action to a target action under a token. Two entries are
 * equal when all three strings match, with null matching null.
 */
package ats.sop.cfg;

import java.util.Objects;

import lombok.Data;

@Data
public class FlowEntry {
    @SuppressWarnings("checkstyle:DeclarationOrder")
    private static final int HASH_CODE = 7;
    private static final int HASH_INDEX = 53;
    private final String curAction;
    private final String targetAction;
    private final String token;

    /**
     * Construct with actions and token.
     * @param curAction current action
     * @param targetAction target action
     * @param token token
     */
    public FlowEntry(String curAction,
                        String targetAction,
                        String token) {
        this.curAction = curAction;
        this.targetAction = targetAction;
        this.token = token;
    }

    /**
     * Folds the fields in order, starting from seed 7 and multiplying by 53 each time; with all
     * fields null the result is 53*(53*(53*7)) = 1042139, and real string hashes simply wrap on
     * int overflow.
     */
    @Override
    public int hashCode() {
        int hash = HASH_CODE;
        hash = HASH_INDEX * hash + Objects.hashCode(curAction);
        hash = HASH_INDEX * hash + Objects.hashCode(targetAction);
        hash = HASH_INDEX * hash + Objects.hashCode(token);
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Exact class comparison means a subclass instance never equals a FlowEntry, which keeps
        // equals symmetric.
        if (getClass() != obj.getClass()) {
            return false;
        }
        FlowEntry other = (FlowEntry) obj;
        if (!Objects.equals(curAction, other.curAction)) {
            return false;
        }
        if (!Objects.equals(targetAction, other.targetAction)) {
            return false;
        }
        return Objects.equals(token, other.token);
    }
}
