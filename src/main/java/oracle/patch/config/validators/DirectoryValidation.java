/*
 * Lists the directory checks that DirectoryValidator turns into an ordered chain of validations.
 */
package oracle.patch.config.validators;

enum DirectoryValidation {
    SKIP_IF_NOT_DEFINED,
    MUST_BE_DEFINED,
    MUST_BE_ABSOLUTE,
    CREATE_IF_NECESSARY,
    MUST_BE_DIRECTORY,
    MUST_BE_WRITABLE,
    MUST_HAVE_WRITABLE_PARENT,
    MUST_HAVE_WRITABLE_PARENT_2_LEVELS,
    EMCLI_MUST_BE_EXECUTABLE
}
