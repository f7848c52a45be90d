package oracle.upgrade.autoupgrade.noncdbtopdb.converttopdb;

/**
 * Enum {@code ReuseDataFileStage} describes stages that we follow when we are
 * using data files of standby server.
 */
public enum ReuseDataFileStage {
	/**
	 * The expected order across runs is STOP, then RESULT (manual step reported and job aborted),
	 * then CONTINUE (resumed and completed).
	 */
	STOP, RESULT, CONTINUE
}
