/*
 * A fixed set of option names, each paired with the lowercase key text that getVal returns; for
 * example, TARGET_HOME gives "target_home".
 */
package oracle.upgrade.commons.pojos;

public enum PreupgradeOption {
    TARGET_VERSION("target_version"),
    TARGET_HOME("target_home"),
    TARGET_CDB("target_cdb"),
    INCLUSION_LIST("inclusion_list"),
    EXCLUSION_LIST("exclusion_list"),
    OH("oh"),
    DIR("dir"),
    SID("sid"),
    USER("user");

    private String val;
    PreupgradeOption(String val){
        this.val  = val;
    }

    public String getVal(){
        return val;
    }
}
