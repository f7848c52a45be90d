package oracle.patch.pojo;

/**
 * Whether a gold image (a zip of a whole patched home) is downloaded or used.
 */
public enum GoldImage {
    YES,
    NO
}
