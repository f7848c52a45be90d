/*
 * Holds, for one container name, its components keyed by string together with its MiscPdbInfo, all
 * final fields set once by the package-private constructor.
 */
package oracle.upgrade.commons.dbinspector.tools;

import java.util.Map;

import oracle.upgrade.commons.pojos.Component;

/**
 * A record of the components installed in a ContainerDB.
 *
 */
public class ComponentUnit {
    final String conName;
    final Map<String, Component> componentMap;
    final MiscPdbInfo miscPdbInfo;

    ComponentUnit(String conName, Map<String, Component> componentMap,
                  MiscPdbInfo miscPdbInfo) {
        this.conName = conName;
        this.componentMap = componentMap;
        this.miscPdbInfo = miscPdbInfo;
    }
}
