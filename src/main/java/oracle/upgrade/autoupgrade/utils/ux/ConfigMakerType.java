package oracle.upgrade.autoupgrade.utils.ux;

/**
 * Kind of file to write; the names must match the first task option exactly.
 */
public enum ConfigMakerType {

    config,
    settings,
    auto_config
}
