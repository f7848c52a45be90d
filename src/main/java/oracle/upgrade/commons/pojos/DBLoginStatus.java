package oracle.upgrade.commons.pojos;

/**
 * Who may log in to an open database or container: everyone, or only users with the restricted
 * session privilege.
 */
public enum DBLoginStatus {
    /**
     * Any user with connect rights may log in.
     */
    ALLOWED,
    /**
     * Only restricted-session users.
     */
    RESTRICTED
}
