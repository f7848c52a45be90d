/*
 * For unplug/relocate work, tests whether the database link of the cloned PDB can be queried from
 * the target CDB. The check returns SUCCESS early when the work option is different, during a
 * deployment, for the container root, when the target CDB is not open, or when no cloned database
 * matches conName. Otherwise it selects the remote version over the link and reports
 * conName#linkName#message when the query returns no rows or raises an SQLException.
 */
package oracle.upgrade.commons.dbinspector.checks;

import java.sql.SQLException;
import java.util.List;
import java.util.Optional;

import oracle.commons.annotations.CheckInfo;
import oracle.commons.context.Constants;
import oracle.commons.context.Version;
import oracle.commonx.pojos.DeployMode;
import oracle.commonx.sql.ExecuteSql;
import oracle.upgrade.autoupgrade.config.UpgradeSettings;
import oracle.upgrade.autoupgrade.utils.pojos.ClonedDB;
import oracle.upgrade.autoupgrade.utils.pojos.DBLink;
import oracle.upgrade.autoupgrade.utils.pojos.WorkOption;
import oracle.upgrade.autoupgrade.utils.schema.Database;
import oracle.upgrade.commons.dbinspector.tools.ChecksEngine;
import oracle.upgrade.commons.dbinspector.tools.RunScope;
import oracle.upgrade.commons.dbinspector.tools.Severity;
import oracle.upgrade.commons.dbinspector.tools.UpgradeCheck;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * Database link check for unplug/relocate databases
 */
@CheckInfo(contact = "devnine", fixable = false, lastModified = "04/19/22")
public class dblink_isvalid extends UpgradeCheck {

	public dblink_isvalid(ChecksEngine engine) {
		super(engine);
        this.PDBCompatible = true;
        this.fixable = false;
        this.minIncVersion = Version.V12201;
        this.maxExcVersion = Constants.NONE;
        this.introducedInRelease = Version.V12201;
        this.stage = Stage.PRECHECKS;
        // The check runs only in the AUTOUPGRADE scope, and only from version V12201.
        this.runScope = RunScope.AUTOUPGRADE;
        this.severity = Severity.ERROR;
	}

	@Override
	public Action checkCode(String oh, String conName) {

		// -------------------------------------------------
		// Discard conditions for executing the check
		// -------------------------------------------------

		// Discard when not running an unplug/relocate
		if(this.uc.getWorkOption() != WorkOption.unplugRelocate) {
			return Action.newJavaResult("SUCCESS");
		}

		// Discard called During a deployment operation
		DeployMode depMode = UpgradeSettings.getInstance().getDepMode();

		// The deploy mode comes from the process-wide UpgradeSettings instance, not from this
		// check's config.
		if(depMode.isDeploy()) {
			return Action.newJavaResult("SUCCESS");
		}

		// Discard for the container root
		if(this.uc.isContainerRoot(conName)) {
			this.logger.info(this.lang.txt("DBLV_M2"));
			return Action.newJavaResult("SUCCESS");
		}

		// Connect to the target CDB
		Database dbClient = Database.useTargetCDB(this.logger, this.uc, this.stage.name());

		// A closed target CDB is logged with the container name and treated as SUCCESS rather than
		// as a failure.
		if(!dbClient.isDBOpen()) {
			this.logger.info(this.lang.txt("DBLV_M1", conName));
            return Action.newJavaResult("SUCCESS");
		}

		// The remote database name is matched without regard to case, and the first match wins
		// when several cloned entries share it.
		Optional<ClonedDB> clonedDBOptional =  this.uc.getClonedDBs().stream()
			.filter(clonedDB -> {
				return clonedDB.getRemoteDbName().equalsIgnoreCase(conName);
			}).findFirst();

		if(!clonedDBOptional.isPresent()) {
			this.logger.info(this.lang.entxt("DBLV_M3"));
			return Action.newJavaResult("SUCCESS");
		}

		ClonedDB clonedDB = clonedDBOptional.get();
		DBLink   dbLink   = clonedDB.getDbLink();

		// -------------------------------------------------
		// Magic check code
		// -------------------------------------------------

        final String magicQuery = String.format("select version from v$instance@%s;", dbLink.getName());

        // The query runs through a connection to the target CDB, because the link is resolved
        // there.
        try {
	        ExecuteSql query = ExecuteSql.execFromTargetCDB(this.logger, this.uc);
	        List<String> list = query.quickSQL(magicQuery);

	        // An empty result means the link could not be queried
	        if(list.isEmpty()) {
	        	// The failure result has three '#'-separated fields: the container, the link name
	        	// and a localized message that includes the query text.
	        	String error = this.lang.txt("DBLV_M4", magicQuery);
	        	return Action.newJavaResult(String.join("#", conName, dbLink.getName(), error));
	        }
        } catch(SQLException err) {

        	// The exception and its stack are logged, followed by the container and link names,
        	// before the result is built.
        	this.logger.info(err.getMessage(), err);
        	this.logger.info(conName + " " + dbLink.getName());

        	// Capture the raising error in the output
        	String error = this.lang.txt("DBLV_M5", conName, err.getErrorCode(), magicQuery);
        	this.logger.info(error);
        	// On an SQLException, the message also carries the Oracle error code, in the same
        	// conName#link#message layout as the empty-result case.
        	return Action.newJavaResult(String.join("#", conName, dbLink.getName(), error));
        }

		// SUCCESS is reached only when the version query over the link returned at least one row.
		return Action.newJavaResult("SUCCESS");
	}
}
