/*
 * Enumerates progress event kinds, each with a numeric code: general events 0 to 5, check events
 * in the 100s, fixup events in the 200s and 301 for WRITESTATUSJSON. isCheckEvent and isFixupEvent
 * test membership by comparing codes, so codes must stay distinct across constants.
 */
package oracle.upgrade.autoupgrade.utils.pojos;

public enum ProgressEventType {
    COMMONEVENT(0), UPDATEPERCENTAGE(1), WRITEJSONFILE(2), SETJOBNO(3), SETJOBSTAGEQUEUE(4), RESUMEPROGRESS(5), CHECKSTART(101), CHECKFINSH(
	    102), CHECKFAILED(103), CHECKEXECUTIONERROR(
		    104), FIXUPSTART(201), FIXUPFINSH(202), FIXUPEXECUTIONERROR(203), WRITESTATUSJSON(301);

	private int val;

	ProgressEventType(int val) {
		this.val = val;
	}

	public int getVal() {
		return val;
	}

	public boolean isCheckEvent() {
		return (this.val == CHECKSTART.val || this.val == CHECKFINSH.val || this.val == CHECKFAILED.val
				|| this.val == CHECKEXECUTIONERROR.val);
	}

	public boolean isFixupEvent() {
		return (this.val == FIXUPSTART.val || this.val == FIXUPFINSH.val || this.val == FIXUPEXECUTIONERROR.val);
	}
}
