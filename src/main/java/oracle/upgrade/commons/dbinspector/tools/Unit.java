package oracle.upgrade.commons.dbinspector.tools;

/**
 * Size units, each with its number of bytes.
 */
public enum Unit {

    Bytes(1L),
    KB(1024L),
    MB(1024L * 1024L),
    GB(1024L * 1024L * 1024L);

    /**
     * Binary multiples: 1 KB is 1024 bytes, 1 GB is 1073741824.
     */
    final long bytes;

    Unit(long bytes) {
        this.bytes = bytes;
    }
}
