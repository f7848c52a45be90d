/*
 * A recommendation-level check that flags a TDE keystore located inside the source Oracle home
 * during an in-place upgrade. Three early exits return SUCCESS: when the upgrade is not in place,
 * when TDE is not in use for the container, and when the keystore's derived status is one that
 * no_keystore_files.statusFailure accepts. The remaining case compares the wallet directory from
 * KeyStoreUtils with the source home path. The class is generic over the common config, stage,
 * context and job types and passes them through to CommonCheck.
 */
package oracle.upgrade.commons.dbinspector.checks;

import java.sql.SQLException;

import oracle.commons.annotations.CheckInfo;
import oracle.commons.boot.StageMapper;
import oracle.commons.context.Constants;
import oracle.commons.pojo.CommonConfig;
import oracle.commons.pojo.CommonJob;
import oracle.commons.pojo.CommonWorkOption;
import oracle.commons.pojo.StageMethods;
import oracle.commonx.utils.wallet.KeyStoreDetails;
import oracle.commonx.utils.wallet.KeyStoreUtils;
import oracle.upgrade.commons.dbinspector.tools.CommonChecksEngine;
import oracle.upgrade.commons.dbinspector.tools.Severity;
import oracle.upgrade.commons.pojos.Action;

@CheckInfo(
        contact     = "checkowner_d",
        fixable     = false,
        lastModified = "03/26/21"
)
public class oracle_home_keystore<CONFIG extends CommonConfig,
        STAGE extends Enum<STAGE> & StageMethods,
        CONTEXT extends Enum<CONTEXT>,
        JOB extends CommonJob<STAGE, CONTEXT, JOB>>
		extends CommonCheck<CONFIG, STAGE, CONTEXT, JOB>
{

    public oracle_home_keystore(CommonChecksEngine<CONFIG, STAGE, CONTEXT, JOB> engine)
    {
        super(engine);
        
        PDBCompatible = true;
        fixable       = false;
        minIncVersion = Constants.NONE;
        maxExcVersion = Constants.NONE;
        stage         = StageMapper.CommonStage.PRECHECKS;
        severity      = Severity.RECOMMEND;
        // runScope is set to CommonRunScope.ALL.
        runScope      = CommonRunScope.ALL;
    }

    @Override
    public Action checkCode(String oh, String conname) throws SQLException
    {
    	CommonWorkOption workOption = config.getCommonWorkOption();
        if (!workOption.isInPlaceUpgrade())
        {
            return Action.newJavaResult("SUCCESS");
        }

        if (!engine.isTdeInUse(conname))
        {
            return Action.newJavaResult("SUCCESS");
        }
        
        KeyStoreDetails details = KeyStoreUtils.getKeyStoreDetailsForDb(sql, logger);
        // Keystore details are read from the database through the shared sql and logger handles. A
        // status accepted by no_keystore_files.statusFailure means there is nothing to inspect.
        if ( no_keystore_files.statusFailure(details.getDerivedStatus()) )
        {
            return Action.newJavaResult("SUCCESS");
        }  

        // This is a plain substring test. For example, a wallet directory of /u01/db1/admin/wallet
        // contains a source home of /u01/db1 and yields FAILURE.
        if (details.getWalletDir().contains(config.getSourceHome()))
        {
            return Action.newJavaResult("FAILURE");
        }
        
        return Action.newJavaResult("SUCCESS");
    }

}
