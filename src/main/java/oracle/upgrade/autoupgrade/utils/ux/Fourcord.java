/*
 * Immutable, serializable four-value tuple read by position, with helpers that render a column as
 * a percentage cell.
 */
package oracle.upgrade.autoupgrade.utils.ux;

import java.io.Serializable;

public class Fourcord<A,B,C,D> implements Serializable {

    private static final long serialVersionUID = 8263550163426473124L;

    private final A key;
    private final B value0;
    private final C value1;
    private final D value2;

    private Fourcord(A key, B value0, C value1, D value2) {
        this.key = key;
        this.value0 = value0;
        this.value1 = value1;
        this.value2 = value2;
    }

    public static <A,B,C,D> Fourcord<A,B,C,D> newInstance(A key, B value0, C value1, D value2) {
        return new Fourcord<>(key, value0, value1, value2);
    }

    public A col0() {
        return key;
    }

    public B col1() {
        return value0;
    }

    public C col2() {
        return value1;
    }

    public D col3() {
        return value2;
    }

    /**
     * Pads the value's string form to three characters, left-aligned, then appends "% "; e.g. 7
     * gives "7  % " and 100 gives "100% ".
     */
    public String col1Percentage(){
        return String.format("%-3s%% ", value0);
    }

    public String col2Percentage(){
        return String.format("%-3s%% ", value1);
    }

    public String col3Percentage(){
        return String.format("%-3s%% ", value2);
    }
}
