/*
 * Chain link that validates the user config file as a whole and records every prefix that defines
 * a sid. It logs the parsed content, hands it to the examiner, then scans each property key, which
 * must have the form prefix.param, collecting non-global prefixes that carry a sid key. For
 * prefixes that list containers under the pdb parameter it forbids giving a nested parameter in
 * both plain and per-container form. It also rejects two prefixes with the same source home and
 * sid. The collected prefixes become the gear's dirty prefixes for PrefixesCalculator; the link
 * runs on the first execution or when Windows credentials are loaded.
 */
package oracle.commonx.config.links;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import oracle.commons.config.CommonConfigParameters;
import oracle.commons.config.CommonGear;
import oracle.commons.config.parser.FileParser;
import oracle.commons.context.Constants;
import oracle.commons.examiner.Examiner;
import oracle.commonx.config.CLILink;
import oracle.commonx.io.StdUtil;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.utils.errors.ConfigurationError;
import oracle.commonx.utils.pojos.ConfigParameter;

public class UserConfigGlobalValidator<GEAR extends CommonGear<?, ?, ?, ?>> extends CLILink<GEAR> {
    private final Language lang = Language.getInstance();
    private FileParser parser = null;
    /**
     * Filled by duplicatePrefixes in the order the parser's property names are enumerated.
     */
    private final List<String> prefixes = new ArrayList<>();
    /**
     * May be null; then no prefix counts as having containers and the nested-format check does
     * nothing.
     */
    private final ConfigParameter pdbConfigParameter;

    public UserConfigGlobalValidator(final ConfigParameter pdbConfigParameter) {
        this.pdbConfigParameter = pdbConfigParameter;
    }

    @Override
    public void process(GEAR gear) {
        UpgLogger logger = gear.getLogger();
        // skip on later runs unless Windows credentials are loaded
        if (!gear.isFirstExecution() && !gear.isLoadWinCredential()) {
            logger.info(lang.entxt("SKIP", this.getClass().getName()));
            nextLink(gear);
            return;
        }
        logger.debug(this.getClass().getName());
        parser = gear.getConfigFileParser();
        if (parser == null) {
            logger.error(lang.entxt("UCF_INV_FILE", gear.getUserConfigFile()), lang.txt("UCF_INV_FILE", gear.getUserConfigFile()));
            throw new ConfigurationError(lang.txt("UCF_INV_FILE", gear.getUserConfigFile()));
        }
        final String configContent = String.join(Constants.NEW_LINE, parser.toString());
        logger.info(lang.entxt("UCF_DEFINITION", configContent));
        Examiner.getExaminer().addConfigFile(configContent);
        if (gear.isDebug()) {
            StdUtil.println(parser.toString());
        }

        duplicatePrefixes(logger, gear);

        // find source prefixes << with pdb param
        final List<String> prefixesWithPDBs = prefixes.stream()
                .filter(prefix -> pdbConfigParameter != null)
                .filter(prefix -> parser.getPropertyValue(prefix, pdbConfigParameter.getName()) != null)
                .collect(Collectors.toList());

        // get nested params for validation
        final List<ConfigParameter> nestedParams = gear.getAllParams().stream()
                .filter(ConfigParameter::isNested)
                .collect(Collectors.toList());

        // Both checks read prefixes, so they must follow duplicatePrefixes; uniqueSources receives
        // every sid prefix, not only those with containers.
        nestedAndNonNestedFormatSamePrefix(nestedParams, prefixesWithPDBs, logger);
        uniqueSources(prefixes, logger);

        gear.setDirtyPrefixes(prefixes);

        nextLink(gear);
    }

    /**
     * validations:
     * SID EXISTENCE, duplicates in prefixes
     */
    private void duplicatePrefixes(UpgLogger logger, GEAR gear) {
        Enumeration<?> properties = parser.getProperties().propertyNames();
        boolean foundSid = false;
        while (properties.hasMoreElements()) {
            // \w* stops at the first dot and may be empty, so "a.b.c" gives prefix "a" and param
            // "b.c", ".sid" gives prefix "", and "sid" or "my-db.sid" fail the match and abort
            // validation.
            Pattern prefixPattern = Pattern.compile("^(\\w*)\\.(.*)$");
            Matcher prefixMatcher = prefixPattern.matcher(((String) properties.nextElement()).trim());
            if (!prefixMatcher.matches()) {
                throw new ConfigurationError(lang.txt("UCF_NO_PREFIX", gear.getUserConfigFile()));
            }
            String prefix = prefixMatcher.group(1);
            String param = prefixMatcher.group(2);
            // "global" in any letter case is never recorded as a prefix.
            if (prefix.equalsIgnoreCase("global")) {
                continue;
            }

            // Only the sid key, compared case-insensitively, registers a prefix, so prefixes
            // without a sid never enter the list.
            if (!param.equalsIgnoreCase(CommonConfigParameters.sid.getName())) {
                continue;
            }

            // Property keys are distinct, so a repeat only arises from keys that differ in case or
            // surrounding spaces, such as "db.sid" and "db.SID".
            if (prefixes.contains(prefix)) {
                logger.error(lang.entxt("UCF_DUPLICATE_ENT", gear.getUserConfigFile()), lang.txt("UCF_DUPLICATE_ENT", gear.getUserConfigFile()));
                throw new ConfigurationError(lang.txt("UCF_DUPLICATE_ENT", gear.getUserConfigFile()));
            }

            // save for later use
            foundSid = true;
            prefixes.add(prefix);
        }

        // A file with no sid at all is rejected unless password-loading mode is on.
        if (!foundSid && !gear.isLoadPassword()) {
            throw new ConfigurationError(lang.txt("UCF_NO_SID", gear.getUserConfigFile()));
        }
    }

    /**
     * test for nested & non-nested parameter
     * 
     * @param nestedParams - nested parameters, which can also be given per container in CFG
     * @param prefixesWithPDBs prefixes to look in
     * @param logger - UpgLogger
     */
    private void nestedAndNonNestedFormatSamePrefix(final List<ConfigParameter> nestedParams, final List<String> prefixesWithPDBs,
            final UpgLogger logger) {
        for (String prefix : prefixesWithPDBs) {
            // Container names are lower-cased, trimmed and split on commas with any surrounding
            // spaces, so "a, b" yields the containers "a" and "b".
            String[] containers = parser.getPropertyValue(prefix, pdbConfigParameter.getName()).toLowerCase(Locale.ENGLISH).trim().split("\\s*,\\s*");
            for (String container : containers) {
                for (ConfigParameter cParameter : nestedParams) {
                    // non-nested form of the key
                    final String key1 = prefix + "." + cParameter.getName();
                    // nested form of the key for this container
                    final String key2 = prefix + "." + cParameter.getName(container);
                    // Both lookups are made for every container and nested parameter, so the first
                    // prefix that has both key forms fails with the two keys named.
                    final boolean key1Found = parser.containsKey(key1);
                    final boolean key2Found = parser.containsKey(key2);
                    // only duplicate names are checked here
                    if (key1Found && key2Found) {
                        logger.error(lang.entxt("UCF_M2", key1, key2), lang.txt("UCF_M2", key1, key2));
                        throw new ConfigurationError(lang.txt("UCF_M2", key1, key2));
                    }
                }
            }
        }
    }

    /**
     * test for uniq base and sid
     * 
     * @param prefixesWithPDBs prefixes to look in
     * @param logger UpgLogger
     */
    private void uniqueSources(final List<String> prefixesWithPDBs, final UpgLogger logger) {
        Set<String> entries = new HashSet<>();
        for (String prefix : prefixesWithPDBs) {
            String sourceHome = parser.getPropertyValue(prefix, CommonConfigParameters.sourceHome.getName());
            String sid = parser.getPropertyValue(prefix, CommonConfigParameters.sid.getName());
            // Missing values concatenate as "null", so two prefixes that both lack a source home
            // still collide when their sids match.
            String entry = sourceHome + sid;
            if (entries.contains(entry)) {
                logger.error(lang.entxt("UCF_M3", sid, sourceHome), lang.txt("UCF_M3", sid, sourceHome));
                throw new ConfigurationError(lang.txt("UCF_M3", sid, sourceHome));
            }
            entries.add(entry);
        }
    }
}
