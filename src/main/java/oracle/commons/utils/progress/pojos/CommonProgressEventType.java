package oracle.commons.utils.progress.pojos;

/**
 * The kinds of progress events. Check events use values 101 to 104, fixup events 201 to 203.
 */
public enum CommonProgressEventType {
    COMMONEVENT(0), UPDATEPERCENTAGE(1), WRITEJSONFILE(2), SETJOBNO(3), SETJOBSTAGEQUEUE(4), RESUMEPROGRESS(5),
    CHECKSTART(101), CHECKFINSH(102), CHECKFAILED(103), CHECKEXECUTIONERROR(104),
    FIXUPSTART(201), FIXUPFINSH(202), FIXUPEXECUTIONERROR(203), WRITESTATUSJSON(301);

    private final int val;

    CommonProgressEventType(final int val) {
        this.val = val;
    }

    public boolean isCheckEvent() {
        return val > 100 && val < 200;
    }

    public boolean isFixupEvent() {
        return val > 200 && val < 300;
    }
}
