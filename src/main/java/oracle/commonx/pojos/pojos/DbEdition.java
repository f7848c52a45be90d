/*
 * Enumerates database editions, each with a display name and a short prefix; each prefix matches
 * its constant name except CORE_EE and CORE_SE, whose prefixes use a space instead.
 */
package oracle.commonx.pojos.pojos;

public enum DbEdition {

    EE("Enterprise Edition", "EE"),

    SE("Standard Edition", "SE"),

    SE2("Standard Edition 2", "SE2"),

    XE("Express Edition", "XE"),

    PO("Personal Edition", "PO"),

    HP("EE High Performance", "HP"),

    XP("EE Extreme Performance", "XP"),

    CORE_EE("CORE Enterprise Edition", "CORE EE"),

    CORE_SE("CORE Standard Edition", "CORE SE"),

    FREE("Free", "FREE");

    private final String val;

    private final String prefix;

    DbEdition(String val, String prefix) {
        this.val = val;
        this.prefix = prefix;
    }

    public String getVal() {
        return this.val;
    }

    public String getPrefix() {
        return this.prefix;
    }
}
