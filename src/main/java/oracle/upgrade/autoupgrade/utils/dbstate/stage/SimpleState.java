/*
 * Holds a single progress number that callers set directly. newInstance() starts it at zero, and
 * updateProgress overwrites it without any range check, whereas ComposedState derives its value
 * from task states.
 */
package oracle.upgrade.autoupgrade.utils.dbstate.stage;

import java.io.Serializable;

public class SimpleState implements Quantifiable, Serializable
{
	private static final long serialVersionUID = -1867025833363015555L;
	private int progress;

	private SimpleState(final int progress)
	{
		this.progress=progress;
	}

	public static SimpleState newInstance(final int progress)
	{
		return new SimpleState(progress);
	}

	public static SimpleState newInstance()
	{
		return new SimpleState(0);
	}
	
	@Override
	public int getProgress() {
		return this.progress;
	}

	@Override
	public void updateProgress(int progress)
	{
		this.progress=progress;
	}

}
