/*
 * Supplies a CommonConfig in which no setting carries data: string, list, map, path and object
 * getters return null, Optional getters return an empty Optional, boolean queries return false,
 * and the path-map mutators ignore their arguments. It keeps no state, so instances are
 * interchangeable and calls may come in any order. Code that reads settings from it must handle
 * null results; for example getPathMap() yields null rather than an empty map, so iterating it
 * without a check throws NullPointerException.
 */
package oracle.commonx.jobManager.monitor;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import oracle.commons.pojo.CommonConfig;
import oracle.commons.pojo.CommonWorkOption;
import oracle.commons.pojo.Directory;
import oracle.commonx.pojos.Container;
import oracle.commonx.pojos.UserAction;
import oracle.commonx.pojos.pojos.DbCpu;
import oracle.commonx.utils.pojos.RACPojo;

/**
 * Default configuration that returns empty values for every setting.
 */
class DoNothingConfig implements CommonConfig {

	@Override
	public String getSid() {
		return null;
	}

	@Override
	public String getDbName() {
		return null;
	}

	@Override
	public String getDbUniqueName() {
		return null;
	}

	@Override
	public boolean isCdb() {
		return false;
	}

	@Override
	public String getLogDir() {
		return null;
	}

	/**
	 * Only the Optional-typed getters differ from the null pattern: they return Optional.empty(),
	 * so callers of these can test isPresent() without a null check.
	 */
	@Override
	public Optional<String> getOptionalTargetCdb() {
		return Optional.empty();
	}

	/**
	 * The container name is never read, so every name, including null, gives an empty result.
	 */
	@Override
	public Optional<Container> getContainer(String conName) {
		return Optional.empty();
	}

	@Override
	public Optional<Container> getInitialContainer(String conName) {
		return Optional.empty();
	}

	@Override
	public String getCustomEnv() {
		return null;
	}

	@Override
	public CommonWorkOption getCommonWorkOption() {
		return null;
	}

	/**
	 * Every boolean query answers false whatever the argument.
	 */
	@Override
	public boolean isContainerRoot(String conName) {
		return false;
	}

	@Override
	public String getTraceDir() {
		return null;
	}

	@Override
	public Path getPath(Directory dir) {
		return null;
	}

	/**
	 * addPath stores nothing, so after addPath(dir, p) a later getPath(dir) still returns null and
	 * this map stays null.
	 */
	@Override
	public Map<Directory, String> getPathMap() {
		return null;
	}

	@Override
	public void clearPathMap() {
	}

	@Override
	public void addPath(Directory pathName, Path pathValue) {
	}

	/**
	 * List getters return null, not an empty list, so a for-each over the result throws
	 * NullPointerException.
	 */
	@Override
	public List<Container> getPdbList() {
		return null;
	}

	@Override
	public List<Container> getContainerList() {
		return null;
	}

	@Override
	public boolean isIncludeCDBRoot() {
		return false;
	}

	@Override
	public String getStartTime() {
		return null;
	}

	@Override
	public boolean isRestoration() {
		return false;
	}

	@Override
	public DbCpu getCpu() {
		return null;
	}

	@Override
	public String getSourceHome() {
		return null;
	}

	@Override
	public String getSourceVersion() {
		return null;
	}

	@Override
	public String getSourceCompatible() {
		return null;
	}

	@Override
	public String getSourceBase() {
		return null;
	}

	@Override
	public String getSourceOracleBaseConfig() {
		return null;
	}

	@Override
	public String getSourceTnsAdminDir() {
		return null;
	}

	@Override
	public String getSourceLdapAdminDir() {
		return null;
	}

	@Override
	public RACPojo getSourceCluster() {
		return null;
	}

	@Override
	public Optional<String> getSourceService() {
		return Optional.empty();
	}

	@Override
	public String getTargetHome() {
		return null;
	}

	@Override
	public String getTargetVersion() {
		return null;
	}

	@Override
	public String getTargetBase() {
		return null;
	}

	@Override
	public String getTargetOracleBaseConfig() {
		return null;
	}

	@Override
	public String getTargetTnsAdminDir() {
		return null;
	}

	@Override
	public String getTargetLdapAdminDir() {
		return null;
	}

	@Override
	public UserAction getBeforeAction() {
		return null;
	}

	@Override
	public UserAction getAfterAction() {
		return null;
	}

	@Override
	public UserAction getRevertBeforeAction() {
		return null;
	}

	@Override
	public UserAction getRevertAfterAction() {
		return null;
	}

	@Override
	public boolean isClassicPreupgrade() {
		return false;
	}

	@Override
	public List<String> getIgnoreErrorsAry() {
		return null;
	}

	@Override
	public String getWinCredential() {
		return null;
	}
}
