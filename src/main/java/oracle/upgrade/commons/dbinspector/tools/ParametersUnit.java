package oracle.upgrade.commons.dbinspector.tools;

import java.util.Map;

import oracle.upgrade.commons.pojos.Parameter;

/**
 * The parameters of one container, keyed by name.
 */
class ParametersUnit {
    /**
     * conName is the key under which SteadyData stores this map and the removed-parameter set
     * derived from it.
     */
    final String conName;
    final Map<String, Parameter> parameterMap;

    ParametersUnit(String conName, Map<String, Parameter> parameterMap) {
        this.conName = conName;
        this.parameterMap = parameterMap;
    }
}
