/*
 * Per-task lifecycle states; ComposedState counts FINISHED, ERROR and SKIPPED as done.
 */
package oracle.upgrade.autoupgrade.utils.dbstate.stage;

public enum TaskState
{
	QUEUED,
	STARTED,
	FINISHED,
	ERROR,
	SKIPPED;
}
