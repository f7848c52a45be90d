/*
 * Runs only on the first execution: it checks every configured prefix semantically, then fills
 * each prefix's UpgradeConfigBuilder with a crafter chosen by deploy mode. Errors from both phases
 * go into one map keyed by prefix, which CommonConfigUtils.evaluateErrors checks after each phase.
 * Parameter values are printed between the semantic check and that first evaluation. Later
 * executions log a skip message and pass the gear straight on. After building, unused-property
 * warnings are logged and the next link runs.
 */
package oracle.upgrade.autoupgrade.config.links;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.commonx.config.CLILink;
import oracle.commonx.config.CommonConfigUtils;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.pojos.DeployMode;
import oracle.upgrade.autoupgrade.config.UpgradeSemanticParser;
import oracle.upgrade.autoupgrade.config.UpgradeSettingsGear;
import oracle.upgrade.autoupgrade.config.crafter.Crafteable;
import oracle.upgrade.autoupgrade.config.crafter.FullUpgCreator;
import oracle.upgrade.autoupgrade.config.crafter.HalfUpgCreator;
import oracle.upgrade.commons.pojos.UpgradeConfigBuilder;

public class UserConfigAssembler extends CLILink<UpgradeSettingsGear> {
    private final Language lang = Language.getInstance();
    /**
     * Set from the gear on every process call; evaluateErrors reads it, so it must be assigned
     * before either phase.
     */
    private UpgLogger logger;

    @Override
    public void process(UpgradeSettingsGear gear) {
        logger = gear.getLogger();
        if (!gear.isFirstExecution()){
            logger.info(lang.entxt("SKIPPING_LINK",this.getClass().getName()));
            nextLink(gear);
            return;
        }

        logger.debug(this.getClass().getName());

        Map<String, UpgradeConfigBuilder> map = gear.getBuilderMap();
        Map<String,List<String>> errors = new HashMap<>();

        //cross check compatibilities
        for (Map.Entry<String, UpgradeConfigBuilder> e: map.entrySet()){
            String prefix = e.getKey();
            UpgradeSemanticParser parser = new UpgradeSemanticParser(prefix, gear);
            parser.analyze();
            if (!parser.isValid())
                errors.put(prefix, parser.errors());
        }
        CommonConfigUtils.printParameterValues(gear);
        // Semantic errors are evaluated before any builder is populated.
        evaluateErrors(errors);

        //populate builders
        for (Map.Entry<String, UpgradeConfigBuilder> e: map.entrySet()){
            String prefix = e.getKey();
            UpgradeConfigBuilder builder = e.getValue();

            // The crafter type depends only on the gear's deploy mode, so every prefix in one run
            // gets the same kind of crafter.
            Crafteable parser = createCrafterForEntry(gear.getDeployMode());
            parser.craft(prefix, builder, gear);
            if (!parser.isValid())
                errors.put(prefix, parser.errors());
        }

        // The map is not cleared between phases, and put replaces any earlier list a prefix had
        // from the semantic phase.
        evaluateErrors(errors);
        gear.getConfigFileParser().getProperties().printWarningForUnusedProperties(logger);

        nextLink(gear);
    }

    /**
     * DEPLOY, FAST_DEPLOY, FIXUPS, ANALYZE and CREATE_HOME get a FullUpgCreator, while UPGRADE and
     * POSTFIXUPS get a HalfUpgCreator; any other mode throws IllegalArgumentException with no
     * message.
     */
    private Crafteable createCrafterForEntry(DeployMode option) {
        switch(option){
            case DEPLOY:
            case FAST_DEPLOY:
            case FIXUPS:
            case ANALYZE:
            case CREATE_HOME:
                return new FullUpgCreator();

            case UPGRADE:
            case POSTFIXUPS:
                return new HalfUpgCreator();

            default:
                throw new IllegalArgumentException();
        }
    }

    private void evaluateErrors(Map<String, List<String>> errors){
        CommonConfigUtils.evaluateErrors(errors, logger);
    }
}
