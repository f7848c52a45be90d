/*
 * Records in the job context whether the database held by the dispatcher helper is a cluster
 * database, storing "Y" or "N" under the rac key.
 */
package oracle.upgrade.autoupgrade.dispatcher.helper.drainhelper.rac;

import java.sql.SQLException;

import oracle.commonx.lang.Language;
import oracle.commonx.processes.ExecutionEnv;
import oracle.upgrade.autoupgrade.dispatcher.helper.ContextValues;
import oracle.upgrade.autoupgrade.dispatcher.helper.DispatcherHelper;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;

public class CheckRAC extends RACWork {
    private final Language lang = Language.getInstance();

    /**
     * Kept separately from the one passed to RACWork so action can reach the database and logger
     * directly.
     */
    private final DispatcherHelper dispatcherHelper;

    public CheckRAC(DispatcherHelper dispatcherHelper, ExecutionEnv.SelectDB selectDb) {
        super(dispatcherHelper, selectDb);
        this.dispatcherHelper = dispatcherHelper;
    }

    @Override
    public void action() throws AutoUpgException {
        // When isRAC throws SQLException, the catch below adds no rac entry and action returns
        // without error.
        try {
            dispatcherHelper.getLogger().info(lang.entxt("CHECK_IF_IT_IS_RAC", dispatcherHelper.getDb()));
            if (dispatcherHelper.getDb().isRAC()) {
                addJobContext(ContextValues.rac.name(), "Y");
            } else {
                addJobContext(ContextValues.rac.name(), "N");
            }
        } catch (SQLException e) {
        }
    }
}
