/*
 * Lists the kinds of upgrade job and answers the CommonWorkOption questions about each by
 * comparing against fixed sets of constants. getTransitionStage maps some modes to a Stage, and
 * pluginBeforeUpgrade is derived from that mapping, so changing a mapping also changes that
 * answer.
 */
package oracle.upgrade.autoupgrade.utils.pojos;

import java.util.Optional;

import oracle.commons.pojo.CommonWorkOption;
import oracle.upgrade.commons.pojos.tracing.Stage;

public enum WorkOption implements CommonWorkOption {

    noncdb20,
    noncdb2pdb,
    sameverpdb,

    unplugPlug,

    normal,

    unplugRelocate,

    proactiveFixups,

    pdbUpgrade,

    standbyDeploy;

    @Override
    public boolean pluginBeforeUpgrade() {
        final Optional<Stage> transitionStage = this.getTransitionStage();
        return transitionStage.isPresent() && (transitionStage.get() == Stage.DRAIN || transitionStage.get() == Stage.CLONEPDB);
    }

    /**
     * True only for noncdb2pdb, normal and proactiveFixups.
     */
    public boolean requiresUpgradeService() {
        return switch (this) {
            case noncdb2pdb, normal, proactiveFixups -> true;
            default -> false;
        };
    }

    @Override
    public boolean isNonCDBConversion() {
        return this == noncdb2pdb || this == noncdb20 || this == sameverpdb;
    }

    @Override
    public boolean isUnplug() {
        return this == unplugPlug || this == unplugRelocate;
    }

    @Override
    public boolean isInPlaceUpgrade() {
        return this == normal || this == proactiveFixups;
    }

    @Override
    public boolean isSameVerPdb() {
        return this == sameverpdb;
    }

    @Override
    public boolean isPlugOperation() {
        // Covers the five constants of the two groups: noncdb2pdb, noncdb20, sameverpdb,
        // unplugPlug and unplugRelocate.
        return this.isNonCDBConversion() || this.isUnplug();
    }

    @Override
    public boolean isProactiveFixups() {
        return this == proactiveFixups;
    }

    @Override
    public boolean isPdbUpgrade() {
        return this == pdbUpgrade;
    }

    /**
     * normal, proactiveFixups, pdbUpgrade and standbyDeploy fall to null and so give an empty
     * Optional.
     */
    public Optional<Stage> getTransitionStage() {
        final Stage stage = switch (this) {
            case noncdb2pdb, sameverpdb -> Stage.NONCDBTOPDB;
            case noncdb20, unplugPlug -> Stage.DRAIN;
            case unplugRelocate -> Stage.CLONEPDB;
            default -> null;
        };
        return Optional.ofNullable(stage);
    }

    @Override
    public boolean isUnplugRelocate() {
        return this == unplugRelocate;
    }

    @Override
    public boolean isNoncdb2pdb() {
        return this == noncdb2pdb;
    }

    @Override
    public boolean isStandbyDeploy() {
        return this == standbyDeploy;
    }

    @Override
    public boolean supportsRacRollingPatching() {
        return this == normal || this == proactiveFixups;
    }
}
