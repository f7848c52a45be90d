/*
 * Immutable, serializable three-value tuple read by position; col1Percentage and col2Percentage
 * render a value left-aligned in three characters followed by "% ", e.g. 50 gives "50 % ".
 */
package oracle.upgrade.autoupgrade.utils.ux;

import java.io.Serializable;

public class Threecord<X,Y,Z> implements Serializable {

    private static final long serialVersionUID = -1255380196905127758L;

    private final X key;
    private final Y value0;
    private final Z value1;

    private Threecord(X key, Y value0, Z value1) {
        this.key = key;
        this.value0 = value0;
        this.value1 = value1;
    }

    public static <X,Y,Z> Threecord<X,Y,Z> newInstance(X key, Y value0, Z value1) {
        return new Threecord<>(key, value0, value1);
    }

    public X col0() {
        return key;
    }

    public Y col1() {
        return value0;
    }

    public Z col2() {
        return value1;
    }

    public String col1Percentage(){
        return String.format("%-3s%% ", value0);
    }

    public String col2Percentage(){
        return String.format("%-3s%% ", value1);
    }
}
