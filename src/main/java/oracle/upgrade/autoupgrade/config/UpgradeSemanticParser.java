package oracle.upgrade.autoupgrade.config;

import java.util.ArrayList;
import java.util.List;

import oracle.commons.config.parser.FileEntry;
import oracle.commons.config.parser.FileParser;
import oracle.commonx.config.CommonConfigUtils;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.utils.pojos.ConfigParameter;

/**
 * Loads the values of one config entry, and the global values, into the config parameters, and
 * checks the entry as a whole: every key must name a known parameter in a scope it may have, the
 * required parameters must have a value, and the values must not contradict each other.
 */
public class UpgradeSemanticParser {
    private static final String GLOBAL = "global";
    private final Language lang = Language.getInstance();
    private final String prefix;
    private final UpgradeSettingsGear gear;
    private final List<String> errors = new ArrayList<>();

    public UpgradeSemanticParser(final String prefix, final UpgradeSettingsGear gear) {
        this.prefix = prefix;
        this.gear = gear;
    }

    public void analyze() {
        final FileParser parser = gear.getConfigFileParser();
        final UpgLogger logger = gear.getLogger();
        final List<ConfigParameter> params = gear.getAllParams();

        // Every parameter gets a value, "N/A" when the file has none, so nothing of an earlier
        // load remains; a value set by an earlier link (the node) is kept.
        for (final ConfigParameter param : params) {
            if (param.isGlobal()) {
                param.setGlobalValue(parser.getOrDefault(param.getGlobalKey(), "N/A"), logger);
            }
            if (param.isLocal() && !param.isProcessed()) {
                param.setValue(prefix, parser.getOrDefault(param.getLocalKey(prefix), "N/A"), logger);
            }
        }

        // Only global entries and entries with this prefix are checked; entries of other prefixes
        // are skipped.
        for (final FileEntry entry : parser.getUsableEntries()) {
            final boolean global = GLOBAL.equals(entry.getPrefix());
            if (!global && !prefix.equals(entry.getPrefix())) {
                continue;
            }
            final ConfigParameter param = findParameter(params, entry.getParam());
            if (param == null) {
                // Errors are collected instead of thrown, so one run reports every bad key.
                errors.add(lang.txt("USP_UNKNOWN_PARAM", entry.getKey()));
            } else if (global && !param.isGlobal()) {
                errors.add(lang.txt("UCF_GLOBAL_DEFINITION_ERROR", param.getName(), entry.getKey()));
            } else if (!global && !param.isLocal()) {
                errors.add(lang.txt("UCF_LOCAL_DEFINITION_ERROR", param.getName(), entry.getKey()));
            } else if (!global && !entry.getParam().equals(param.getName())) {
                // A nested value is kept under its whole key, e.g. upg1.target_pdb_name.pdb1.
                param.setValue(entry.getKey(), parser.getPropertyValue(entry.getKey()), logger);
            }
        }

        // Missing required parameters are added after the key checks.
        errors.addAll(CommonConfigUtils.findMissingParameters(gear, prefix));

        // pdbs and exclusion_list may not both be set on one entry.
        if (!UpgradeConfigParameters.pdbs.getValue(prefix).equals("N/A")
                && !UpgradeConfigParameters.exclusion_list.getValue(prefix).equals("N/A")) {
            errors.add(lang.txt("USP_PDBS_AND_EXCLUSION", UpgradeConfigParameters.pdbs.getLocalKey(prefix),
                    UpgradeConfigParameters.exclusion_list.getLocalKey(prefix)));
        }
        // Every error is logged here once; callers can read them again through errors().
        errors.forEach(logger::error);
    }

    /**
     * The parameter of that name, or the nested parameter the name starts with, or null.
     */
    private static ConfigParameter findParameter(final List<ConfigParameter> params, final String name) {
        for (final ConfigParameter param : params) {
            // The first match in list order wins. A nested name needs the dot, e.g.
            // target_pdb_name.pdb1 matches target_pdb_name but target_pdb_namex does not.
            if (param.getName().equals(name) || (param.isNested() && name.startsWith(param.getName() + "."))) {
                return param;
            }
        }
        return null;
    }

    public boolean isValid() {
        // Before analyze runs the list is empty, so this returns true.
        return errors.isEmpty();
    }

    public List<String> errors() {
        // This returns the live list, so changes the caller makes show up here.
        return errors;
    }
}
