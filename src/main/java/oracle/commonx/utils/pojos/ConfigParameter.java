/*
 * Describes one configuration setting that can be defined once for all entries (global), per entry
 * under a prefix (local), or both, and works out which value applies. Instances come only from the
 * static factories, which set the scope, optional, overridable and derivable flags through the
 * private Builder. Values are then supplied with setGlobalValue and setValue; each logs and throws
 * ConfigurationError when the parameter lacks that scope. getValue falls back from the local value
 * to the global one (only when overridable) and then to the default, and the string "N/A" marks
 * "not set" throughout. isRequired decides whether a missing value matters, and reset clears the
 * stored values and the processed flag together.
 */
package oracle.commonx.utils.pojos;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiPredicate;

import oracle.commons.boot.BootSettings;
import oracle.commons.config.CommonGear;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.pojos.DeployMode;
import oracle.commonx.utils.errors.ConfigurationError;

public class ConfigParameter {
    private final String name;
    private final boolean global;
    private final boolean local;
    /**
     * Local values keyed by entry prefix; setting the same prefix again replaces the earlier
     * value.
     */
    private final Map<String, String> localValues = new HashMap<>();
    /**
     * Tested with the gear and prefix at check time; fixed at construction from the builder flag
     * and, for two names, the deploy mode.
     */
    private final BiPredicate<CommonGear<?,?,?,?>, String> optional;
    /**
     * Takes effect only when global and local are both true; see isOverridable.
     */
    private final boolean localOverridable;
    /**
     * When true, isRequired returns false for every prefix that passes its scope checks.
     */
    private final boolean derivable;
    private final boolean nested;
    /**
     * Never null: "N/A" stands in when the builder had no default, so the equals calls on it below
     * are always safe.
     */
    private final String defaultValue;
    /**
     * Null until setGlobalValue is called; both null and "N/A" count as unset.
     */
    private String globalValue;
    private boolean processed = false;

    private ConfigParameter(Builder builder) {
        this.name = builder.name;
        this.global = builder.global;
        this.local = builder.local;
        // getOptionalPredicate reads this.name, so name must be assigned before this call;
        // otherwise name.equals would throw NullPointerException.
        this.optional = getOptionalPredicate(builder.optional);
        this.localOverridable = builder.localOverridable;
        this.derivable = builder.derivable;
        this.nested = builder.nested;
        // Replacing null with "N/A" lets getters return the marker rather than null when nothing
        // is set.
        if (builder.defaultValue != null) {
            this.defaultValue = builder.defaultValue;
        } else {
            this.defaultValue = "N/A";
        }
    }

    /**
     * Global only, optional, with a default; getGlobalValue returns the default while no global
     * value is set.
     */
    public static ConfigParameter newOptionalGlobalParameter(String name, String defaultValue) {
        return new Builder(name).setGlobal(true).setLocal(false).setOptional(true).setLocalOverridable(false)
                .setDerivable(false).setDefaultValue(defaultValue).build();
    }

    public static ConfigParameter newRequiredGlobalParameter(String name) {
        return new Builder(name).setGlobal(true).setLocal(false).setOptional(false).setLocalOverridable(false)
                .setDerivable(false).setDefaultValue(null).build();
    }

    public static ConfigParameter newOptionalLocalParameter(String name, String defaultValue) {
        return new Builder(name).setGlobal(false).setLocal(true).setOptional(true).setLocalOverridable(false)
                .setDerivable(false).setDefaultValue(defaultValue).build();
    }

    /**
     * Same as newOptionalLocalParameter except that isNested reports true.
     */
    public static ConfigParameter newOptionalLocalNestedParameter(String name, String defaultValue) {
        return new Builder(name).setGlobal(false).setLocal(true).setNested().setOptional(true).setLocalOverridable(false)
                .setDerivable(false).setDefaultValue(defaultValue).build();
    }

    /**
     * Required, yet still takes a default, which getValue returns for any prefix that has no local
     * value.
     */
    public static ConfigParameter newRequiredLocalParameter(String name, String defaultValue) {
        return new Builder(name).setGlobal(false).setLocal(true).setOptional(false).setLocalOverridable(false)
                .setDerivable(false).setDefaultValue(defaultValue).build();
    }

    public static ConfigParameter newOptionalOverridableParameter(String name, String defaultValue) {
        return new Builder(name).setGlobal(true).setLocal(true).setOptional(true).setLocalOverridable(true)
                .setDerivable(false).setDefaultValue(defaultValue).build();
    }

    /**
     * Global and local but not overridable, so getValue never falls back to the global value; with
     * no default, unset lookups give "N/A".
     */
    public static ConfigParameter newOptionalNonInheritedParameter(String name) {
        return new Builder(name).setGlobal(true).setLocal(true).setOptional(true).setLocalOverridable(false)
                .setDerivable(false).setDefaultValue(null).build();
    }

    public static ConfigParameter newRequiredOverridableParameter(String name) {
        return newRequiredOverridableParameter(name, false);
    }

    public static ConfigParameter newRequiredOverridableParameter(String name, boolean derivable) {
        return new Builder(name).setGlobal(true).setLocal(true).setOptional(false).setLocalOverridable(true)
                .setDerivable(derivable).setDefaultValue(null).build();
    }

    /**
     * For "target_home" the parameter is optional only in ANALYZE, FIXUPS or DOWNLOAD mode, and
     * only when the run is not AutoUpgrade or the prefix defines a target version. For example, in
     * ANALYZE mode under AutoUpgrade with no target version for the prefix, the predicate is false
     * and the parameter becomes required. For "source_home" it is optional in upgrade,
     * post-fixups, CREATE_HOME or download modes. For any other name the builder flag is returned
     * and gear and prefix are ignored.
     */
    private BiPredicate<CommonGear<?, ?, ?, ?>, String> getOptionalPredicate(boolean optional) {
        if (name.equals("target_home")) {
            return (gear, prefix) -> {
                final DeployMode deployMode = gear.getDeployMode();
                final boolean isAnalyze = deployMode == DeployMode.ANALYZE;
                final boolean isFixups = deployMode == DeployMode.FIXUPS;
                final boolean isDownload = deployMode == DeployMode.DOWNLOAD;
                final boolean targetVersionNeeded = !BootSettings.isAutoUpgrade() || gear.isTargetVersionDefined(prefix);
                return (isAnalyze || isFixups || isDownload) && targetVersionNeeded;
            };
        } else if (name.equals("source_home")) {
            return (gear, prefix) -> {
                final DeployMode deployMode = gear.getDeployMode();
                return deployMode.isUpgradeOrPostFixups() || deployMode == DeployMode.CREATE_HOME || deployMode.isDownload();
            };
        } else {
            return (gear, prefix) -> optional;
        }
    }


    public String getName() {
        return name;
    }

    /**
     * Puts the name first, e.g. name "n" and container "c" give "n.c", the reverse of getLocalKey.
     */
    public String getName(String container) {
        return name + "." + container;
    }

    public boolean isGlobal() {
        return global;
    }

    public boolean isNested() {
        return nested;
    }

    public boolean isLocal() {
        return local;
    }

    /**
     * Logs the English text and the localized text, then throws; the value is stored as given, and
     * a later call replaces it.
     */
    public void setGlobalValue(String value, UpgLogger logger) {
        if (!isGlobal()) {
            Language lang = Language.getInstance();
            logger.error(lang.entxt("UCF_GLOBAL_DEFINITION_ERROR", getName(), getGlobalKey()),
                         lang.txt("UCF_GLOBAL_DEFINITION_ERROR", getName(), getGlobalKey()));
            throw new ConfigurationError(lang.txt("UCF_GLOBAL_DEFINITION_ERROR", getName(), getGlobalKey()));
        }
        this.globalValue = value;
    }

    /**
     * Unset overridable parameters return "N/A" rather than the default, so that getValue can tell
     * "no global value" apart and fall through to the default itself.
     */
    public String getGlobalValue() {
        if (!global) {
            return "N/A";
        }
        if (globalValue == null || globalValue.equals("N/A")) {
            return isOverridable() ? "N/A" : defaultValue;
        }
        return globalValue;
    }

    /**
     * Returns this so that several prefixes can be set in one chain.
     */
    public ConfigParameter setValue(String prefix, String value, UpgLogger logger) {
        if (!isLocal()) {
            Language lang = Language.getInstance();
            logger.error(lang.entxt("UCF_LOCAL_DEFINITION_ERROR", getName(), getLocalKey(prefix) ),
                         lang.txt("UCF_LOCAL_DEFINITION_ERROR", getName(), getLocalKey(prefix)));
            throw new ConfigurationError(lang.txt("UCF_LOCAL_DEFINITION_ERROR", getName(), getLocalKey(prefix)));
        }
        localValues.put(prefix, value);
        return this;
    }

    /**
     * Example: overridable, default "d", global "g", nothing set for "db1": the local value is
     * null, getGlobalValue gives "g", the parameter is overridable and "g" is not "N/A", so "g" is
     * returned. Without overridable, the same setup returns "d".
     */
    public String getValue(String prefix) {
        if (!local) {
            return "N/A";
        }
        String localValue = localValues.get(prefix);
        if (localValue == null || localValue.equals("N/A")) {
            String globalValue = getGlobalValue();
            if ((!isOverridable()) || globalValue.equals("N/A")) {
                return defaultValue;
            }
            return globalValue;
        }
        return localValue;
    }

    /**
     * Unlike getValue, this does not check the local flag; for non-local parameters the map stays
     * empty because setValue throws, so the answer is false.
     */
    public boolean isDefinedLocally(String prefix) {
        String localValue = localValues.get(prefix);
        return localValue != null && !localValue.equals("N/A");
    }

    /**
     * A null prefix asks about the global section, where only a purely global parameter can be
     * required. A non-null prefix asks about an entry and needs local scope. Example: an
     * overridable required parameter gives false for a null prefix, because it is checked per
     * entry.
     */
    public boolean isRequired(CommonGear<?,?,?,?> gear, String prefix) {
        if (prefix == null && (!global || local)) {
            return false;
        }
        if(prefix != null && !local) {
            return false;
        }

        return !optional.test(gear, prefix) && !derivable;
    }

    public boolean isOverridable() {
        return global && local && localOverridable;
    }

    public String getGlobalKey() {
        return "global." + name;
    }

    public String getLocalKey(String prefix) {
        return prefix + "." + name;
    }

    /**
     * Example: prefix "p", name "n", suffix "s" give "p.n.s".
     */
    public String getLocalNestedKey(String prefix, String suffix) {
        return String.join(".",prefix,name,suffix);
    }

    /**
     * A null prefix logs the global state and a non-null prefix logs that entry's state; an
     * explicitly set value is never passed to the message, only its key.
     */
    public void logParameter(String localPrefix, UpgLogger logger) {
        Language lang = Language.getInstance();

        if (global && localPrefix == null) {
            String fullKeyGlobal = getGlobalKey();
            if (globalValue == null || globalValue.equals("N/A")) {
                // Example: an optional global with default "x" and no value logs NO_VAL_3 with
                // "x"; with default "N/A" it logs NO_VAL_2 with the key alone.
                if (getGlobalValue().equals(defaultValue) && !defaultValue.equals("N/A")) {
                    logger.info(lang.entxt("UCF_GLOBAL_PARAM_NO_VAL_3", fullKeyGlobal, getGlobalValue()));
                } else {
                    logger.info(lang.entxt("UCF_GLOBAL_PARAM_NO_VAL_2", fullKeyGlobal));
                }
            } else {
                logger.info(lang.entxt("UCF_GLOBAL_PARAM", fullKeyGlobal));
            }
        }

        if (local && localPrefix != null) {
            String localValue = localValues.get(localPrefix);
            String fullKeyLocal = getLocalKey(localPrefix);
            if (localValue == null || localValue.equals("N/A")) {
                // getValue may return an inherited global value here; unless that equals the
                // default, the key-only NO_VAL_2 message is used.
                if (getValue(localPrefix).equals(defaultValue) && !defaultValue.equals("N/A")) {
                    logger.info(lang.entxt("UCF_LOCAL_PARAM_NO_VAL_3", fullKeyLocal, getValue(localPrefix)));
                } else {
                    logger.info(lang.entxt("UCF_LOCAL_PARAM_NO_VAL_2", fullKeyLocal));
                }
            } else {
                logger.info(lang.entxt("UCF_LOCAL_PARAM", fullKeyLocal));
            }
        }
    }

    public void setProcessed() {
        this.processed = true;
    }

    public boolean isProcessed() {
        return processed;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    /**
     * Returns the mutable state to how construction left it; the flags, name and default are final
     * and stay as they are.
     */
    void reset() {
        processed = false;
        localValues.clear();
        globalValue = null;
    }

    @Override
    public String toString() {
        // Prints the predicate object itself, not the result of testing it.
        return "ConfigParameter{" +
                "name='" + name + '\'' +
                ", global=" + global +
                ", local=" + local +
                ", localValues=" + localValues +
                ", optional=" + optional +
                ", localOverridable=" + localOverridable +
                ", derivable=" + derivable +
                ", nested=" + nested +
                ", defaultValue='" + defaultValue + '\'' +
                ", globalValue='" + globalValue + '\'' +
                ", processed=" + processed +
                '}';
    }

    /**
     * Every flag starts false; the factories set each one explicitly except nested, which only
     * setNested can turn on.
     */
    private static class Builder {
        private final String name;
        private boolean optional;
        private boolean global;
        private boolean local;
        private boolean derivable;
        private boolean localOverridable;
        private boolean nested;
        private String defaultValue;


        Builder(String name) {
            this.name = name;
        }

        Builder setOptional(boolean optional) {
            this.optional = optional;
            return this;
        }

        Builder setGlobal(boolean global) {
            this.global = global;
            return this;
        }

        Builder setLocal(boolean local) {
            this.local = local;
            return this;
        }

        /**
         * Takes no argument and can only turn nesting on.
         */
        Builder setNested() {
            this.nested = true;
            return this;
        }

        Builder setDerivable(boolean derivable) {
            this.derivable = derivable;
            return this;
        }


        Builder setLocalOverridable(boolean localOverridable) {
            this.localOverridable = localOverridable;
            return this;
        }

        Builder setDefaultValue(String defaultValue) {
            this.defaultValue = defaultValue;
            return this;
        }

        ConfigParameter build() {
            return new ConfigParameter(this);
        }
    }
}
