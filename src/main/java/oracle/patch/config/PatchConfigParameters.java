/*
 * Declares the patch-only configuration parameters as public static constants, next to the ones
 * inherited from the common parameters. The gear reads every static ConfigParameter field of this
 * class to build its parameter list.
 */
package oracle.patch.config;

import static oracle.commonx.utils.pojos.ConfigParameter.newOptionalLocalParameter;
import static oracle.commonx.utils.pojos.ConfigParameter.newRequiredOverridableParameter;

import oracle.commons.config.CommonConfigParameters;
import oracle.commonx.utils.pojos.ConfigParameter;

/**
 * The configuration parameters of the patch utility: the common ones and those only patching
 * has.
 */
public final class PatchConfigParameters extends CommonConfigParameters {

    /**
     * The private constructor keeps the class a holder of constants only.
     */
    private PatchConfigParameters() {
    }

    public static final ConfigParameter patchNode = newOptionalLocalParameter("patch_node", "localhost");
    /**
     * Unlike the other four entries here, target_base is required and overridable rather than
     * optional and local with a default value.
     */
    public static final ConfigParameter targetBase = newRequiredOverridableParameter("target_base", true);
    public static final ConfigParameter folder = newOptionalLocalParameter("folder", "N/A");
    public static final ConfigParameter dbAvailability = newOptionalLocalParameter("db_availability", "OFFLINE");
    public static final ConfigParameter method = newOptionalLocalParameter("method", "OUTOFPLACE");
}
