package oracle.upgrade.commons.pojos;

import java.io.Serializable;
import java.util.Map;

/**
 * An initialization parameter of a database, with what the target release says of it: obsolete,
 * deprecated or renamed (with the values that change with the new name), and the minimum value
 * the upgrade needs.
 */
public class Parameter implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;
    private final String value;
    private final String type;
    private final boolean isDefault;
    private final boolean specified;
    private final boolean obsoleted;
    private final boolean deprecated;
    private final boolean renamed;
    private final String renamedToName;
    private final Map<String, String> newValue;
    /**
     * Not final, unlike the other fields: setMinValue can change the minimum after construction; 0
     * means no minimum.
     */
    private long minValue;

    /**
     * @param newValue the old values mapped to the values they become under the new name
     * @param minValue the minimum value, 0 for none
     */
    public Parameter(final String name, final String value, final String type, final boolean isDefault,
            final boolean specified, final boolean obsoleted, final boolean deprecated, final boolean renamed,
            final String renamedToName, final Map<String, String> newValue, final long minValue) {
        this.name = name;
        this.value = value;
        this.type = type;
        this.isDefault = isDefault;
        this.specified = specified;
        this.obsoleted = obsoleted;
        this.deprecated = deprecated;
        this.renamed = renamed;
        this.renamedToName = renamedToName;
        // The map is stored as passed, so later changes the caller makes to it show through
        // getNewValue.
        this.newValue = newValue;
        this.minValue = minValue;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public String getType() {
        return type;
    }

    public boolean isDefault() {
        return isDefault;
    }

    public boolean isSpecified() {
        return specified;
    }

    public boolean isObsoleted() {
        return obsoleted;
    }

    public boolean isDeprecated() {
        return deprecated;
    }

    public boolean isRenamed() {
        return renamed;
    }

    /**
     * @return the name in the target release, null when not renamed
     */
    public String getRenamedToName() {
        return renamedToName;
    }

    public Map<String, String> getNewValue() {
        return newValue;
    }

    /**
     * @return whether some values change with the new name
     */
    public boolean hasNewValues() {
        // Needs a non-null map; an empty map means no value changes with the new name.
        return !newValue.isEmpty();
    }

    public long getMinValue() {
        return minValue;
    }

    public void setMinValue(final long minValue) {
        this.minValue = minValue;
    }

    @Override
    public String toString() {
        // Only name and value, e.g. processes with value 300 prints "processes=300"; the other
        // fields are left out.
        return name + "=" + value;
    }
}
