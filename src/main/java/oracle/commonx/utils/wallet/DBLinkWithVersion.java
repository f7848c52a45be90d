package oracle.commonx.utils.wallet;

import oracle.upgrade.autoupgrade.utils.pojos.DBLink;

/**
 * A remote database reached over a database link, with its version.
 */
public interface DBLinkWithVersion {

    DBLink getDbLink();

    /**
     * The version of the database at the other end of the link.
     */
    String getDbVersion();
}
