package oracle.upgrade.autoupgrade.utils.schema;

/**
 * Constants of the files the upgrade utility writes.
 */
public final class Constants {

    private Constants() {
    }

    /**
     * Kinds of files; each stands in a file name as its extension, e.g. "createpdb_x" + SQL gives
     * "createpdb_x.sql".
     */
    public enum FileType {
        SQL(".sql"),
        LOG(".log"),
        XML(".xml");

        private final String extension;

        FileType(final String extension) {
            this.extension = extension;
        }

        @Override
        public String toString() {
            return extension;
        }
    }
}
