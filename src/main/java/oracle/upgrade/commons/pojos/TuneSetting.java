/*
 * Names the tuning settings and pairs each one with an anchored regular expression for the values
 * it accepts.
 */
package oracle.upgrade.commons.pojos;

public enum TuneSetting {
    ACTIVE_NODES_LIMIT("^\\d+$"),
    DISTRIBUTED_UPGRADE("^(true|false)$"),
    QUERY_HINT_PARALLEL("^(\\d|no_hint)$"),
    MAKE_PDBS_AVAILABLE("^(true|false)$"),
    PROACTIVE_FIXUPS("^(true|false)$"),
    /**
     * Accepts 1 to 99 with no leading zero: "7" and "42" match, while "0", "07" and "100" do not.
     */
    UTLRP_PDB_IN_PARALLEL("^([1-9][0-9]{0,1})$"),
    UTLRP_THREADS_PER_PDB("^([1-9][0-9]{0,1})$");

    private final String allowedValues;
    TuneSetting(String allowedValues){
        this.allowedValues = allowedValues;
    }

    public String getAllowedValues(){
        return allowedValues;
    }

    /**
     * Matches the constant name case-insensitively, so "proactive_fixups" finds PROACTIVE_FIXUPS;
     * null or unknown text returns null.
     */
    public static TuneSetting contains(String setting){
        for(var t : TuneSetting.values()){
            if(t.name().equalsIgnoreCase(setting))
                return t;
        }
        return null;
    }
}
