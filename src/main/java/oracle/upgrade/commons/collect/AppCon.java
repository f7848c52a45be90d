package oracle.upgrade.commons.collect;

import java.util.ArrayList;
import java.util.List;

import oracle.commonx.pojos.Container;

/**
 * An application root with the application PDBs that belong to it.
 */
public class AppCon {

    private final Container appRoot;
    private final List<Container> appPdbs = new ArrayList<>();

    public AppCon(Container appRoot) {
        this.appRoot = appRoot;
    }

    public Container getAppRoot() {
        return appRoot;
    }

    /**
     * App PDBs are kept in the order they are added, and duplicates are not checked.
     */
    public void add(Container appPdb) {
        appPdbs.add(appPdb);
    }
}
