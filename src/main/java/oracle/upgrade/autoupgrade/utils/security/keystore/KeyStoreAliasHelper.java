/*
 * Builds keystore alias strings made of a password group, a SID and an optional container name,
 * and uses them to look up passwords. The static getAlias takes explicit values, while the
 * instance getAlias reads them from the configuration and the TDE context. secretThenDb bundles
 * the SECRET and TDE aliases as SQL*Plus substitutions for &secret and &pw.
 */
package oracle.upgrade.autoupgrade.utils.security.keystore;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import oracle.commons.pojo.CommonConfig;
import oracle.commonx.processes.ExecutionEnv;

/**
 * The KeyStoreAliasHelper is in charge of providing the correct alias used to fetch a correct password
 * from the key store.
 */
public class KeyStoreAliasHelper {

    /**
     * Unlike tdeContext, this field is not null-checked at construction.
     */
    private final CommonConfig upgcfg;

    private final TdeContext tdeContext;

    // Reduce visibility
    KeyStoreAliasHelper(final TdeContext tdeContext, final CommonConfig upgcfg) {
        this.upgcfg = upgcfg;
        this.tdeContext = Objects.requireNonNull(tdeContext);
    }

    public static String getAlias(final PasswordGroup group, final String oracleSid, final String conName) {
        // A null conName leaves no suffix, e.g. SID orcl gives <group>.orcl, and container pdb1
        // gives <group>.orcl.pdb1.
        final String optConName = conName == null ? "" : String.format(".%s", conName);

        switch (group) {
            case SECRET:
                return String.format("%s.%s%s", PasswordGroup.SECRET, oracleSid, optConName);
            case TDE:
                return String.format("%s.%s%s", PasswordGroup.TDE, oracleSid, optConName);
            case PWD:
                return String.format("%s.%s%s", PasswordGroup.PWD, oracleSid, conName);
            case RMAN:
                return String.format("%s.%s%s", PasswordGroup.RMAN, oracleSid, conName);
            default:
                throw new IllegalStateException(group.name());
        }
    }

    /**
     * SECRET is always keyed on the target CDB, whatever selectDB is. For TDE, an isolated PDB
     * name overrides selectDB and is joined to the source SID. Otherwise SOURCE uses the SID and
     * any other selectDB uses the target CDB.
     */
    public String getAlias(final PasswordGroup group, final ExecutionEnv.SelectDB selectDB) {
        switch (group) {
            case SECRET:
                return String.format("%s.%s", PasswordGroup.SECRET, upgcfg.getTargetCdb());

            case TDE:
                final Optional<String> isoPdbSourceNameO = tdeContext.getIsoPdbName();
                return isoPdbSourceNameO.isPresent()
                        ? String.format("%s.%s.%s", PasswordGroup.TDE, upgcfg.getSid(), isoPdbSourceNameO.get())
                        : String.format("%s.%s", PasswordGroup.TDE, selectDB == ExecutionEnv.SelectDB.SOURCE ? upgcfg.getSid() : upgcfg.getTargetCdb());

            // Any group other than SECRET and TDE is rejected here.
            default:
                throw new IllegalStateException(group.name());
        }
    }


    /**
     * The SECRET entry comes first and is always resolved against TARGET_CDB. Only the &pw entry
     * follows the selectDB argument.
     */
    public List<SqlplusReplacement> secretThenDb(final ExecutionEnv.SelectDB selectDB) {

        final List<SqlplusReplacement> sqlReplacements = new ArrayList<>();

        sqlReplacements.add(SqlplusReplacement.keystoreReplacement("&secret", getAlias(PasswordGroup.SECRET, ExecutionEnv.SelectDB.TARGET_CDB)));

        sqlReplacements.add(SqlplusReplacement.keystoreReplacement("&pw", getAlias(PasswordGroup.TDE, selectDB)));

        return sqlReplacements;
    }
}
