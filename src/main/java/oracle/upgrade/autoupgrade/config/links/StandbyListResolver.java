package oracle.upgrade.autoupgrade.config.links;

import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import oracle.commons.config.parser.FileParser;
import oracle.commonx.config.CLILink;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.pojos.Container;
import oracle.upgrade.autoupgrade.config.UpgradeConfigParameters;
import oracle.upgrade.autoupgrade.config.UpgradeSettingsGear;
import oracle.upgrade.commons.pojos.UpgradeConfigBuilder;

/**
 * StandbyListResolver
 * <p></p>
 * Config file parameters of interest are:
 * manage_standby_clause = STANDBYS=ALL | STANDBYS=NONE |
 * STANDBYS=ALL EXCEPT ( list_pdbs ) |
 * STANDBYS=( list_pdbs )
 * <p>
 * <p>
 * Stores the resulting standby pdb set in each builder
 */
public class StandbyListResolver extends CLILink<UpgradeSettingsGear> {
    //Language instance
    private final Language lang = Language.getInstance();

    /**
     * Resolves manage_standby_clause per prefix into the set of PDB names stored on the builder.
     * NONE, or any form not recognised, yields an empty set; a missing clause leaves the builder
     * unchanged.
     */
    @Override
    public void process(UpgradeSettingsGear gear) {
        UpgLogger logger = gear.getLogger();
        FileParser parser = gear.getConfigFileParser();

        //Check if need to execute
        if (!gear.isFirstExecution()) {
            logger.info(lang.entxt("SKIP", getClass().getName()));
            nextLink(gear);
            return;
        }
        logger.info(lang.entxt("START"));

        // All prefixes (backupXXX, smallXXX)
        Map<String, UpgradeConfigBuilder> map = gear.getBuilderMap();

        for (Map.Entry<String, UpgradeConfigBuilder> e : map.entrySet()) {
            final String prefix = e.getKey();
            final UpgradeConfigBuilder builder = e.getValue();
            //Standby pdb set for a prefix
            Set<String> standbyPdbSet = new HashSet<>();
            String rawManageStandbyClause =
                    parser.getPropertyValue(prefix, UpgradeConfigParameters.manageStandbysClause.getName());

            //Property might not be defined -> skip to next one
            if (rawManageStandbyClause == null) {
                continue;
            }

            // Whitespace runs collapse to one space, so "STANDBYS=ALL   EXCEPT" still matches the
            // prefix test below.
            String manageStandbyClause = rawManageStandbyClause.trim().replaceAll("\\s+", " ");
            logger.info("manage_standby_clause value " + manageStandbyClause);

            if (manageStandbyClause.equalsIgnoreCase("STANDBYS=NONE")) {
                // Set will be empty, move on
                continue;
            }

            if (manageStandbyClause.equalsIgnoreCase("STANDBYS=ALL")) {
                //Put all the pdbs into the set
                for (Container pdb : builder.getPdbList()) {
                    standbyPdbSet.add(pdb.getName());
                }
            } else if (manageStandbyClause.toUpperCase(Locale.ENGLISH).startsWith("STANDBYS=ALL EXCEPT")) {
                // Takes text between the first '(' and first ')'. A missing parenthesis makes
                // indexOf return -1 and substring throw.
                final String exclusionString = manageStandbyClause
                        .substring(manageStandbyClause.indexOf('(') + 1, manageStandbyClause
                                .indexOf(')'));

                Set<String> exclusionSet = new HashSet<>();
                StringTokenizer tokenizer = new StringTokenizer(exclusionString, ",");
                // Names are uppercased after stripping quotes, but PDB names are compared as
                // stored, so matches depend on stored names being uppercase. Spaces around commas
                // are trimmed.
                while (tokenizer.hasMoreElements()) {
                    //Remove leading and trailing quotes
                    exclusionSet.add(tokenizer.nextToken().trim()
                            .replaceAll("^'|'$", "").toUpperCase(Locale.ENGLISH));
                }

                for (Container pdb : builder.getPdbList()) {
                    if (!exclusionSet.contains(pdb.getName())) {
                        standbyPdbSet.add(pdb.getName());
                    }
                }

            } else if (manageStandbyClause.toUpperCase(Locale.ENGLISH).startsWith("STANDBYS=(")) {
                final String inclusionString = manageStandbyClause
                        .substring(manageStandbyClause.indexOf('(') + 1, manageStandbyClause
                                .indexOf(')'));

                Set<String> inclusionSet = new HashSet<>();
                StringTokenizer tokenizer = new StringTokenizer(inclusionString, ",");
                while (tokenizer.hasMoreElements()) {
                    //Remove leading and trailing quotes
                    inclusionSet.add(tokenizer.nextToken().trim()
                            .replaceAll("^'|'$", "").toUpperCase(Locale.ENGLISH));
                }

                for (Container pdb : builder.getPdbList()) {
                    if (inclusionSet.contains(pdb.getName())) {
                        standbyPdbSet.add(pdb.getName());
                    }
                }
            }
            // Stored even when empty, for example when the clause names no known PDB.
            builder.standbyPdbSet(standbyPdbSet);
        }
        logger.info(lang.entxt("END"));
        nextLink(gear);
    }
}
