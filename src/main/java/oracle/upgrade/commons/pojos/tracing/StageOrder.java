/*
 * How one stage relates to another, with helpers that sort the four results into two groups.
 */
package oracle.upgrade.commons.pojos.tracing;

public enum StageOrder {
    AFTER,BEFORE,SAME,UNDEFINED;

    public boolean isSameOrAfter(){
        return this == SAME || this == AFTER;
    }

    public boolean isBeforeOrUndefined(){
        return this == BEFORE || this == UNDEFINED;
    }
}
