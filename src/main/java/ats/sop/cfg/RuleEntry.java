/*
 * Describes one rule: its begin, end and finish actions, a token class name, and the action and
 * flow entries added after construction through the two add methods. Equality and hashing cover
 * all six fields, including the list contents in order.
 */
package ats.sop.cfg;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import lombok.Data;

@Data
public final class RuleEntry {
    @SuppressWarnings("checkstyle:DeclarationOrder")
    private static final int HASH_CODE = 7;
    private static final int HASH_INDEX = 53;
    private final String beginAction;
    private final String endAction;
    private final String tokenClass;
    private final String finish;
    private final List<ActionEntry> actions;
    private final List<FlowEntry> flows;

    /**
     * Construct with action and token.
     * @param start begin action
     * @param end end action
     * @param result token
     * @param finish finish action
     */
    public RuleEntry(String start, String end, String result, String finish) {
        // The start, end and result arguments are stored in beginAction, endAction and tokenClass;
        // both lists start empty and are filled only by the add methods.
        beginAction = start;
        endAction = end;
        tokenClass = result;
        this.finish = finish;
        actions = new ArrayList<>();
        flows = new ArrayList<>();
    }

    /**
     * Appends duplicates and nulls as given, and list order counts for equals.
     */
    public void addActionEntry(ActionEntry ae) {
        actions.add(ae);
    }

    public void addFlowEntry(FlowEntry ce) {
        flows.add(ce);
    }

    /**
     * Uses the same seed-7, multiplier-53 fold as FlowEntry; because the lists feed it, adding
     * entries after the rule is stored as a hash key changes its hash and can make it unfindable.
     */
    @Override
    public int hashCode() {
        int hash = HASH_CODE;
        hash = HASH_INDEX * hash + Objects.hashCode(beginAction);
        hash = HASH_INDEX * hash + Objects.hashCode(endAction);
        hash = HASH_INDEX * hash + Objects.hashCode(tokenClass);
        hash = HASH_INDEX * hash + Objects.hashCode(finish);
        hash = HASH_INDEX * hash + Objects.hashCode(actions);
        hash = HASH_INDEX * hash + Objects.hashCode(flows);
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
        if (getClass() != obj.getClass()) {
            return false;
        }
        RuleEntry other = (RuleEntry) obj;
        if (!Objects.equals(beginAction, other.beginAction)) {
            return false;
        }
        if (!Objects.equals(endAction, other.endAction)) {
            return false;
        }
        if (!Objects.equals(tokenClass, other.tokenClass)) {
            return false;
        }
        if (!Objects.equals(finish, other.finish)) {
            return false;
        }
        if (!Objects.equals(actions, other.actions)) {
            return false;
        }
        return Objects.equals(flows, other.flows);
    }

    /**
     * Prints every field except finish, with list elements shown through their own toString.
     */
    @Override
    public String toString() {
        return "RuleEntry(beginAction=" + getBeginAction() + ", endAction=" + getEndAction() + ", tokenClass="
                + getTokenClass() + ", actions=" + getActions() + ", flows=" + getFlows() + ")";
    }
}
