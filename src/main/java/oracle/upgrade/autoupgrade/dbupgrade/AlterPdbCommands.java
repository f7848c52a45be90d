/*
 * Holds one ALTER SYSTEM statement that disables all PL/SQL warnings, together with the parameter
 * name "plsql_warnings" and an ALTER SYSTEM prefix ending in "=" that needs a value appended to
 * form a complete statement.
 */
package oracle.upgrade.autoupgrade.dbupgrade;

public enum AlterPdbCommands {

	PLSQL_WARNINGS(
		"ALTER SYSTEM SET PLSQL_WARNINGS='DISABLE:ALL';",
		"plsql_warnings",
		"ALTER SYSTEM SET PLSQL_WARNINGS="
		);

	private final String alterSystem;
	private final String originalValue;
	private final String resetSystem;

	private AlterPdbCommands (
		String alterSystem, 
		String originalValue, 
		String resetSystem
		)
	{
		this.alterSystem = alterSystem;
		this.originalValue = originalValue;
		this.resetSystem = resetSystem;
	}

	public String getAlterSystem () {
		return alterSystem;
	}
	
	public String getOriginalValue () {
		return originalValue;
	}
	
	public String getResetSystem () {
		return resetSystem;
	}
}
