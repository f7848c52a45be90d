/*
 * Models one configuration setting that can hold a global value and one local value per prefix,
 * and resolves which value applies. Static factories fix the combination of global, local,
 * optional, overridable and derivable flags through the private Builder. setGlobalValue and
 * setValue store values and throw ConfigurationError when the parameter does not allow that scope.
 * getValue then falls back from the local value to an overridable global value and then to the
 * default. The string "N/A" marks "no value" throughout, both as a default and as a stored value;
 * isRequired and logParameter build on the same resolution.
 */
package oracle.upgrade.autoupgrade.utils.pojos;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiPredicate;

import oracle.upgrade.autoupgrade.config.ConfigParameters;
import oracle.upgrade.autoupgrade.config.SettingsGear;
import oracle.commonx.utils.errors.ConfigurationError;
import oracle.commonx.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.commonx.pojos.DeployMode;

public class ConfigParameter {
    private final String name;
    private final boolean global;
    private final boolean local;
    /**
     * Keyed by prefix, the part before the dot in getLocalKey; a stored "N/A" counts as unset.
     */
    private final Map<String, String> localValues = new HashMap<>();
    /**
     * Optionality is decided per deploy mode and prefix at query time rather than fixed at build
     * time; see getOptionalPredicate.
     */
    private final BiPredicate<SettingsGear, String> optional;
    private final boolean localOverridable;
    /**
     * When true, isRequired returns false even for a non-optional parameter.
     */
    private final boolean derivable;
    private final boolean nested;
    /**
     * Never null: the constructor replaces a null default with "N/A".
     */
    private final String defaultValue;
    /**
     * Only setGlobalValue writes this; null until then, and getters treat null like "N/A".
     */
    private String globalValue;
    private boolean processed = false;

    private ConfigParameter(final Builder builder) {
        this.name = builder.name;
        this.global = builder.global;
        this.local = builder.local;
        // Must stay after the name assignment, because getOptionalPredicate branches on name and
        // would throw NullPointerException on a null name.
        this.optional = getOptionalPredicate(builder.optional);
        this.localOverridable = builder.localOverridable;
        this.derivable = builder.derivable;
        this.nested = builder.nested;
        // Substituting "N/A" lets every getter and logParameter call equals on defaultValue
        // without a null check.
        if (builder.defaultValue != null) {
            this.defaultValue = builder.defaultValue;
        } else {
            this.defaultValue = "N/A";
        }
    }

    public static ConfigParameter newOptionalGlobalParameter(final String name, final String defaultValue) {
        return new ConfigParameter.Builder(name).setGlobal(true).setLocal(false).setOptional(true)
                .setLocalOverridable(false).setDerivable(false).setDefaultValue(defaultValue).build();
    }

    public static ConfigParameter newRequiredGlobalParameter(final String name) {
        return new ConfigParameter.Builder(name).setGlobal(true).setLocal(false).setOptional(false)
                .setLocalOverridable(false).setDerivable(false).setDefaultValue(null).build();
    }

    public static ConfigParameter newOptionalLocalParameter(final String name, final String defaultValue) {
        return new ConfigParameter.Builder(name).setGlobal(false).setLocal(true).setOptional(true)
                .setLocalOverridable(false).setDerivable(false).setDefaultValue(defaultValue).build();
    }

    /**
     * Only this factory turns on nested; the flag is only exposed through isNested.
     */
    public static ConfigParameter newOptionalLocalNestedParameter(final String name, final String defaultValue) {
        return new ConfigParameter.Builder(name).setGlobal(false).setLocal(true).setNested().setOptional(true)
                .setLocalOverridable(false).setDerivable(false).setDefaultValue(defaultValue).build();
    }

    public static ConfigParameter newRequiredLocalParameter(final String name, final String defaultValue) {
        return new ConfigParameter.Builder(name).setGlobal(false).setLocal(true).setOptional(false)
                .setLocalOverridable(false).setDerivable(false).setDefaultValue(defaultValue).build();
    }

    /**
     * Overridable: for a prefix with no local value, getValue returns the global value if one is
     * set, otherwise the default.
     */
    public static ConfigParameter newOptionalOverridableParameter(final String name, final String defaultValue) {
        return new ConfigParameter.Builder(name).setGlobal(true).setLocal(true).setOptional(true)
                .setLocalOverridable(true).setDerivable(false).setDefaultValue(defaultValue).build();
    }

    /**
     * Both scopes but not overridable, so getValue never inherits the global value; a prefix with
     * no local value resolves to "N/A".
     */
    public static ConfigParameter newOptionalNonInheritedParameter(final String name) {
        return new ConfigParameter.Builder(name).setGlobal(true).setLocal(true).setOptional(true)
                .setLocalOverridable(false).setDerivable(false).setDefaultValue(null).build();
    }

    public static ConfigParameter newRequiredOverridableParameter(final String name) {
        return newRequiredOverridableParameter(name, false);
    }

    /**
     * With derivable true, isRequired returns false even though optional is false.
     */
    public static ConfigParameter newRequiredOverridableParameter(final String name, final boolean derivable) {
        return new ConfigParameter.Builder(name).setGlobal(true).setLocal(true).setOptional(false)
                .setLocalOverridable(true).setDerivable(derivable).setDefaultValue(null).build();
    }

    /**
     * For target_home, optional only in ANALYZE or FIXUPS mode when the target version parameter
     * resolves to something other than "N/A" for the same prefix. For source_home, optional
     * whenever the deploy mode reports upgrade or post fixups. Any other name ignores gear and
     * prefix and returns the builder flag, which is never consulted for those two names.
     */
    private BiPredicate<SettingsGear, String> getOptionalPredicate(final boolean optional) {
        if (name.equals("target_home")) {
            return (gear, prefix) -> {
                final DeployMode deployMode = gear.getDeployMode();
                final boolean isAnalyze = deployMode == DeployMode.ANALYZE;
                final boolean isFixups = deployMode == DeployMode.FIXUPS;
                final boolean isTargetVersionDefined = !ConfigParameters.targetVersion.getValue(prefix).equals("N/A");
                return (isAnalyze || isFixups) && isTargetVersionDefined;
            };

        } else if (name.equals("source_home")) {
            return (gear, prefix) -> {
                return gear.getDeployMode().isUpgradeOrPostFixups();
            };
        } else {
            return (gear, prefix) -> optional;
        }
    }

    public String getName() {
        return name;
    }

    /**
     * Appends the container after a dot, e.g. name "target_home" with container "PDB1" gives
     * "target_home.PDB1".
     */
    public String getName(final String container) {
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
     * For a non-global parameter, logs the English and localized messages, then throws
     * ConfigurationError, leaving globalValue unchanged. Any value, including null or "N/A", is
     * stored as given and later treated as unset by the getters.
     */
    public void setGlobalValue(final String value, final UpgLogger logger) {
        if (!isGlobal()) {
            final Language lang = Language.getInstance();
            logger.error(lang.entxt("UCF_GLOBAL_DEFINITION_ERROR", this.getName(), getGlobalKey()),
                    lang.txt("UCF_GLOBAL_DEFINITION_ERROR", this.getName(), getGlobalKey()));
            throw new ConfigurationError(
                    lang.txt("UCF_GLOBAL_DEFINITION_ERROR", this.getName(), getGlobalKey()));
        }
        globalValue = value;
    }

    /**
     * When unset, an overridable parameter returns "N/A" rather than its default, so getValue can
     * tell there is no global value to inherit. Example: an optional global parameter with default
     * "10" returns "10", but an overridable one with default "10" returns "N/A", and getValue then
     * falls back to "10".
     */
    public String getGlobalValue() {
        if (!global) {
            return "N/A";
        }
        if ((globalValue == null) || globalValue.equals("N/A")) {
            return isOverridable() ? "N/A" : defaultValue;
        }
        return globalValue;
    }

    /**
     * Uses the same guard as setGlobalValue for local scope; a later call with the same prefix
     * replaces the earlier value, and the return of this allows chaining.
     */
    public ConfigParameter setValue(final String prefix, final String value, final UpgLogger logger) {
        if (!isLocal()) {
            final Language lang = Language.getInstance();
            logger.error(lang.entxt("UCF_LOCAL_DEFINITION_ERROR", this.getName(), getLocalKey(prefix)),
                    lang.txt("UCF_LOCAL_DEFINITION_ERROR", this.getName(), getLocalKey(prefix)));
            throw new ConfigurationError(
                    lang.txt("UCF_LOCAL_DEFINITION_ERROR", this.getName(), getLocalKey(prefix)));
        }
        localValues.put(prefix, value);
        return this;
    }

    /**
     * Example: an overridable parameter with default "5" and global value "8" yields "3" for a
     * prefix whose local value is "3". It yields "8" for a prefix with no local value. It yields
     * "5" for such a prefix once the global value is unset. A non-local parameter always yields
     * "N/A".
     */
    public String getValue(final String prefix) {
        if (!local) {
            return "N/A";
        }
        final String localValue = localValues.get(prefix);
        if ((localValue == null) || localValue.equals("N/A")) {
            final String globalValue = getGlobalValue();
            if (isOverridable() && !globalValue.equals("N/A")) {
                return globalValue;
            }
            return defaultValue;
        }
        return localValue;
    }

    /**
     * True only for a value actually stored for this prefix; an inherited global value or a
     * default does not count.
     */
    public boolean isDefinedLocally(final String prefix) {
        final String localValue = localValues.get(prefix);
        return localValue != null && !localValue.equals("N/A");
    }

    /**
     * A null prefix means the global scope, where only purely global parameters (global and not
     * local) can be required. A non-null prefix means local scope, where non-local parameters
     * never are. Example: a required overridable parameter asked with a null prefix returns false,
     * so its requirement is checked per prefix instead.
     */
    public boolean isRequired(final SettingsGear gear, final String prefix) {
        if (prefix == null && (!global || local)) {
            return false;
        }
        if (prefix != null && !local) {
            return false;
        }
        return !optional.test(gear, prefix) && !derivable;
    }

    /**
     * A parameter with both scopes but localOverridable false is not overridable, and its global
     * value is never inherited.
     */
    public boolean isOverridable() {
        return global && local && localOverridable;
    }

    public String getGlobalKey() {
        return "global." + name;
    }

    public String getLocalKey(final String prefix) {
        return prefix + "." + name;
    }

    /**
     * Joins with dots, e.g. prefix "upg1", name "n" and suffix "s" give "upg1.n.s".
     */
    public String getLocalNestedKey(final String prefix, final String suffix) {
        return String.join(".", prefix, name, suffix);
    }

    /**
     * A null prefix logs the global scope and a non-null one logs the local scope. An explicitly
     * stored value logs only the key. An unset value that resolves to a real default logs NO_VAL_3
     * with that value. Otherwise it logs NO_VAL_2, including when a local value is inherited from
     * a global value different from the default.
     */
    public void logParameter(final String localPrefix, final UpgLogger logger) {
        final Language lang = Language.getInstance();
        if (global && (localPrefix == null)) {
            final String fullKeyGlobal = getGlobalKey();
            if ((globalValue == null) || globalValue.equals("N/A")) {
                if (getGlobalValue().equals(defaultValue) && !defaultValue.equals("N/A")) {
                    logger.info(lang.entxt("UCF_GLOBAL_PARAM_NO_VAL_3", fullKeyGlobal, getGlobalValue()));
                } else {
                    logger.info(lang.entxt("UCF_GLOBAL_PARAM_NO_VAL_2", fullKeyGlobal));
                }
            } else {
                logger.info(lang.entxt("UCF_GLOBAL_PARAM", fullKeyGlobal));
            }
        }
        if (local && (localPrefix != null)) {
            final String localValue = localValues.get(localPrefix);
            final String fullKeyLocal = getLocalKey(localPrefix);
            if ((localValue == null) || localValue.equals("N/A")) {
                if (getValue(localPrefix).equals(defaultValue) && !defaultValue.equals("N/A")) {
                    logger.info(
                            lang.entxt("UCF_LOCAL_PARAM_NO_VAL_3", fullKeyLocal, getValue(localPrefix)));
                } else {
                    logger.info(lang.entxt("UCF_LOCAL_PARAM_NO_VAL_2", fullKeyLocal));
                }
            } else {
                logger.info(lang.entxt("UCF_LOCAL_PARAM", fullKeyLocal));
            }
        }
    }

    /**
     * One-way flag: nothing in this class clears it again.
     */
    public void setProcessed() {
        processed = true;
    }

    public boolean isProcessed() {
        return processed;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    @Override
    public String toString() {
        // The optional field prints the predicate object's default string, not whether the
        // parameter is optional.
        return "ConfigParameter{" + "name='" + name + '\'' + ", global=" + global + ", local=" + local
                + ", localValues=" + localValues + ", optional=" + optional + ", localOverridable="
                + localOverridable + ", derivable=" + derivable + ", nested=" + nested + ", defaultValue='"
                + defaultValue + '\'' + ", globalValue='" + globalValue + '\'' + ", processed=" + processed + '}';
    }

    /**
     * Used only by the static factories; booleans left unset are false, and a null defaultValue
     * becomes "N/A" in the constructor.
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

        Builder(final String name) {
            this.name = name;
        }

        Builder setOptional(final boolean optional) {
            this.optional = optional;
            return this;
        }

        Builder setGlobal(final boolean global) {
            this.global = global;
            return this;
        }

        Builder setLocal(final boolean local) {
            this.local = local;
            return this;
        }

        /**
         * Takes no argument, so nested can only be switched on.
         */
        Builder setNested() {
            this.nested = true;
            return this;
        }

        Builder setDerivable(final boolean derivable) {
            this.derivable = derivable;
            return this;
        }

        Builder setLocalOverridable(final boolean localOverridable) {
            this.localOverridable = localOverridable;
            return this;
        }

        Builder setDefaultValue(final String defaultValue) {
            this.defaultValue = defaultValue;
            return this;
        }

        ConfigParameter build() {
            return new ConfigParameter(this);
        }

    }
}
