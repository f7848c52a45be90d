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
import oracle.commonx.utils.wallet.KeyStoreStatus;
import oracle.upgrade.commons.dbinspector.tools.CommonChecksEngine;
import oracle.upgrade.commons.dbinspector.tools.Severity;
import oracle.upgrade.commons.pojos.Action;

/**
 * This check is raised only when TDE is built with a password keystore or a keystore of unsupported type.
 * The check will be bypassed if the source DB already contains an autologin keystore.
 */
@CheckInfo(contact = "dwhite", fixable = false,
        lastModified = "03/01/21")
public class auto_login_keystore_required<CONFIG extends CommonConfig, STAGE extends Enum<STAGE> & StageMethods, CONTEXT extends Enum<CONTEXT>, JOB extends CommonJob<STAGE, CONTEXT, JOB>>
        extends CommonCheck<CONFIG, STAGE, CONTEXT, JOB> {

    public auto_login_keystore_required(CommonChecksEngine<CONFIG, STAGE, CONTEXT, JOB> engine) {
        super(engine);
        PDBCompatible = true;
        fixable = false;
        minIncVersion = Constants.NONE;
        maxExcVersion = Constants.NONE;
        stage = StageMapper.CommonStage.PRECHECKS;
        severity = Severity.ERROR;
        runScope = CommonRunScope.AUTOPATCH;
    }

    @Override
    public Action checkCode(String oh, String conName) throws SQLException {
        CommonWorkOption workOption = config.getCommonWorkOption();
        // Passes at once for a plugin that is not in place and happens before the upgrade.
        if ( !workOption.isInPlaceUpgrade() && workOption.pluginBeforeUpgrade()) {
            return Action.newJavaResult("SUCCESS");
        }

        //check if tde_configuration is set for the database in order to invoke the check.
        if (!engine.isTdeInUse(conName)) {
            return Action.newJavaResult("SUCCESS");
        }
        KeyStoreDetails details = KeyStoreUtils.getKeyStoreDetailsForDb(sql, logger);
        KeyStoreStatus status = details.getDerivedStatus();
        // No keystore files means nothing to require, so the check passes.
        if (no_keystore_files.statusFailure(status)) {
            //no keystore detected. So running the check is not required.
            return Action.newJavaResult("SUCCESS");
        }
        else if (status == KeyStoreStatus.PASSWORD_KEYSTORE || status == KeyStoreStatus.UNSUPPORTED_TYPE)  {
            logger.info(lang.entxt("WALLET_AUTO_LOGIN"));
            return Action.newJavaResult("FAILURE");
        }
        return Action.newJavaResult("SUCCESS");
    }
}
