/*
 * An error-level check for users and roles whose names become reserved between the source version
 * and the high version. reservedUserRolesList builds a quoted, comma-separated IN list from the
 * engine's name list, and both checkCode and fixUpCode call it before querying SYS.USER$.
 * checkCode reports the names found whose spare1 has bit 256 clear. When run is true, fixUpCode
 * drops every listed user (type# 1) and role (type# 0) in one multi-statement call.
 */
package oracle.upgrade.commons.dbinspector.checks;

import java.sql.SQLException;
import java.util.List;

import oracle.commons.annotations.CheckInfo;
import oracle.commons.context.Constants;
import oracle.upgrade.commons.dbinspector.tools.ChecksEngine;
import oracle.upgrade.commons.dbinspector.tools.Severity;
import oracle.upgrade.commons.dbinspector.tools.UpgradeCheck;
import oracle.upgrade.commons.helpers.UpgradeUtilities;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(
		contact="checkowner_a",
		fixable=false,
		lastModified="10/10/18")
public class oracle_reserved_users extends UpgradeCheck {

	public oracle_reserved_users(ChecksEngine engine) {
		super(engine);
		PDBCompatible	= true;
		fixable			= false;
		minIncVersion   = Constants.NONE;
		maxExcVersion   = Constants.NONE;
		stage			= Stage.PRECHECKS;
		severity	= Severity.ERROR;
	}

	@Override
	public Action checkCode(String oh, String conName)
			throws SQLException {
		String query;
		// Always load the up-to-date list of roles
		StringBuilder sb = reservedUserRolesList();
		// An empty list means no name falls in the version window. Returning here also avoids
		// sending an empty "in ()" clause.
		if ( sb.length() == 0 )
			return Action.newJavaResult("SUCCESS");

		String listUsers = sb.toString();
		// Only rows with bit 256 of spare1 clear are reported.
		query = "SELECT NAME from SYS.USER$ WHERE name in ("+listUsers+") and bitand(spare1, 256) = 0;";
		List<String> reservedUsersRoles = sql.quickSQL(conName, query);
		if ( reservedUsersRoles.size() == 0 )
			return Action.newJavaResult("SUCCESS");

		// Each name is bracketed and followed by a space, for example "[A] [B] ", and then '#' and
		// the database version are appended.
		String reservedUsersRolesStr = "";
		for (String rur : reservedUsersRoles)
			reservedUsersRolesStr = reservedUsersRolesStr + "[" + rur + "] ";   

		return Action.newJavaResult(reservedUsersRolesStr +"#"+ engine.val("DB_VERSION_4_DOTS"));
	}

	@Override
	public Action fixUpCode(String oh, String conName, boolean run)
			throws SQLException {
		StringBuilder sb = null;
		StringBuilder userAndRoles = null;
		String dropCode = null;

		if (run) {
			String listUsers;
			sb = reservedUserRolesList();
			if (sb.length() == 0) return Action.newJavaFix();
			listUsers = sb.toString();
			// Rows with type# 1 are dropped as users with CASCADE.
			String rollQuery = "SELECT NAME from SYS.USER$ WHERE name in ("+listUsers+") AND type#=1;";
			userAndRoles = new StringBuilder();
			// On a CDB the session setting is placed before every DROP in the same script.
			if (uc.isCdb()) {
				dropCode = "alter session set \"_oracle_script\"=true;\n";
				userAndRoles.append(dropCode);
			}
			List<String> reservedUsers = sql.quickSQL(conName, rollQuery);
			if (reservedUsers.size() > 0) {
				for (String user : reservedUsers) {
					userAndRoles.append("DROP USER ").append(user).append(" CASCADE").append(";").append(Constants.NEW_LINE);
				}
			}
			// Rows with type# 0 are dropped with DROP ROLE.
			String userQuery = "SELECT NAME from SYS.USER$ WHERE name in ("+listUsers+") AND type#=0;";
			List<String> reservedRoles = sql.quickSQL(conName, userQuery);
			if (reservedRoles.size() > 0) {
				for (String role : reservedRoles) {
					userAndRoles.append("DROP ROLE ").append(role).append(";").append(Constants.NEW_LINE);
				}
			}
			if (userAndRoles.length() != 0) {
				// Deletes the final character of the script, then sends all statements in a single
				// quickSQL call.
				userAndRoles.deleteCharAt(userAndRoles.length()-1);
				sql.quickSQL(conName, userAndRoles.toString());
			}
		}
		return Action.newJavaFix();
	}
	private StringBuilder reservedUserRolesList() throws SQLException {
		StringBuilder sb = new StringBuilder();
		for (String name : engine.getUsersRoles()) {
			String first_version_reserved = engine.getUserOrRoleVersion(name);
			String dbver = engine.val("DB_VERSION_4_DOTS");
			String highver = engine.val("C_ORACLE_HIGH_VERSION_4_DOTS");
			if ( UpgradeUtilities.cmpVersions(dbver, first_version_reserved) == -1 &&
					UpgradeUtilities.cmpVersions(highver,first_version_reserved) >= 0) {
				
				// Single quotes inside a name are doubled, so O'X becomes 'O''X' in the list.
				sb.append("'");
				StringBuilder tmpName = new StringBuilder();
				for (int i = 0; i < name.length(); i++)
					if (name.charAt(i) != '\'') {
						tmpName.append(name.charAt(i));
					} else {
						tmpName.append("''");
					}
				sb.append(tmpName);
				sb.append("',");
			}
		}
		// Remove last comma
		if ( sb.length() != 0) sb.deleteCharAt(sb.length()-1);
		return sb;
	}

}
