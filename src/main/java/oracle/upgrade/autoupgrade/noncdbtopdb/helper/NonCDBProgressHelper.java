/*
 * Reports one job's progress through the progress object inherited from BackBone: percentage
 * updates, final success, or an error built from an exception.
 */
package oracle.upgrade.autoupgrade.noncdbtopdb.helper;

import oracle.commonx.lang.Language;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;

public class NonCDBProgressHelper extends BackBone {

    private final Language lang = Language.getInstance();

    public NonCDBProgressHelper(int jobId) {
        super(jobId);
    }

    /**
     * additionalInfo is accepted but unused; only the percentage is passed on.
     */
    public void update(int percentage, String additionalInfo) {
        this.progress.updateProgressPercentage(percentage);
    }

    public void writeStatusSuccess() {
        this.progress.updateProgressStatusSuccess();
    }

    public void writeStatusError(Exception aex) {
        // The exception message fills the first and last slots, with the localized NONE text in
        // the three slots between them.
        this.progress.updateProgressStatusError(aex.getMessage(), lang.txt("NONE"), lang.txt("NONE"), lang.txt("NONE"), true, aex.getMessage());
    }
}
