package oracle.dbtools.plugin.api.pagination;

/**
 * Stand-in for the web-server host's plug-in API, written from the plug-in's calls.
 *
 * How the host pages the answers of a path.
 */
public enum PaginationStrategy {
    NOT_PAGINATED
}
