/*
 * Contract for objects that report progress as an int and may accept updates.
 */
package oracle.upgrade.autoupgrade.utils.dbstate.stage;

public interface Quantifiable {
	public abstract int getProgress();
	public abstract void updateProgress(final int progress);
}
