package oracle.patch.config.validators;

import static oracle.patch.config.validators.DirectoryValidation.CREATE_IF_NECESSARY;
import static oracle.patch.config.validators.DirectoryValidation.MUST_BE_ABSOLUTE;
import static oracle.patch.config.validators.DirectoryValidation.MUST_BE_DEFINED;
import static oracle.patch.config.validators.DirectoryValidation.MUST_BE_DIRECTORY;
import static oracle.patch.config.validators.DirectoryValidation.MUST_BE_WRITABLE;
import static oracle.patch.config.validators.DirectoryValidation.MUST_HAVE_WRITABLE_PARENT;
import static oracle.patch.config.validators.DirectoryValidation.MUST_HAVE_WRITABLE_PARENT_2_LEVELS;
import static oracle.patch.config.validators.DirectoryValidation.SKIP_IF_NOT_DEFINED;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;

import oracle.commons.helpers.Utilities;
import oracle.patch.config.PatchConfigBuilder;
import oracle.patch.config.ValidationSupplier;
import oracle.patch.helpers.PatchUtilities;

/**
 * Custom validation for directory options.
 * <br>
 * Can be constructed by using the factory methods:
 * <ul>
 * <li>newExistsSupplier (Validate directory exists)</li>
 * <li>newExistsIfDefinedSupplier (Validate directory exists if the value is not N/A)</li>
 * <li>newWritableSupplier (Validate the parent directory is writable or can be created)</li>
 * <li>newCreateDirectorySupplier (Create the directory)</li>
 * <li>newOnlyWritableSupplier (Validate the directory if writable))</li>
 * </ul>
 */
public class DirectoryValidator extends PatchConfigValidator<String> {

    /**
     * Filled once in the constructor from the requested check types, keeping their order.
     */
    private final List<Function<Path, Optional<String[]>>> validations = new ArrayList<>();
    /**
     * True only when SKIP_IF_NOT_DEFINED was requested and the value is exactly "N/A". It makes
     * validateAndBuild skip every check.
     */
    private final boolean skipNotDefined;

    DirectoryValidator(
        final Function<PatchConfigBuilder, Consumer<String>> builderMethod,
        final String value,
        final String prefix,
        final String parameterName,
        final List<DirectoryValidation> validationTypes) {

        super(value, prefix, parameterName, builderMethod);

        // With "N/A" but no SKIP_IF_NOT_DEFINED, the checks run on a null path; only mustBeDefined
        // turns that into a message.
        skipNotDefined = validationTypes.contains(SKIP_IF_NOT_DEFINED) && value.equals("N/A");

        for(DirectoryValidation check : validationTypes) {
            switch (check) {
                case MUST_BE_DEFINED:
                    validations.add(this::mustBeDefined);
                    break;
                case MUST_BE_ABSOLUTE:
                    validations.add(this::mustBeAbsolute);
                    break;
                case CREATE_IF_NECESSARY:
                    validations.add(this::createIfNotExists);
                    break;
                case MUST_BE_DIRECTORY:
                    validations.add(this::mustBeDirectory);
                    break;
                case MUST_BE_WRITABLE:
                    validations.add(this::mustBeWritable);
                    break;
                case MUST_HAVE_WRITABLE_PARENT:
                    validations.add(path -> pathOrParentMustBeWritable(path, 1));
                    break;
                case MUST_HAVE_WRITABLE_PARENT_2_LEVELS:
                    validations.add(path -> pathOrParentMustBeWritable(path, 2));
                    break;
                case EMCLI_MUST_BE_EXECUTABLE:
                    validations.add(this::pathOrParentMustBeWritableX);
                    break;
                // Handled through skipNotDefined above, so it adds no check to the list.
                case SKIP_IF_NOT_DEFINED:
                    break;
                default:
                    // Reached only if a constant is added to DirectoryValidation without a case
                    // here.
                    throw new IllegalArgumentException(check.name());
            }
        }
    }

    /**
     * Create a ValidationSupplier that checks that the path is defined and exists and that is is a directory
     *
     * @param builderMethod a Function returning the Consumer&lt;String&gt; to be invoked when the configuration parameter is successfully validated, i.e. "b -&gt; b::setMyWorkingDirectory".
     *
     * @return The ValidationSupplier
     */
    public static ValidationSupplier<DirectoryValidator> newExistsSupplier(
        final Function<PatchConfigBuilder, Consumer<String>> builderMethod
    ) {
        return (value, prefix, parameterName) -> new DirectoryValidator(
            builderMethod,
            value,
            prefix,
            parameterName,
            Arrays.asList(MUST_BE_DEFINED, MUST_BE_ABSOLUTE, MUST_BE_DIRECTORY));
    }

    /**
     * Create a ValidationSupplier that checks that the path is defined and exists and that is is a directory (if it is defined)
     *
     * @param builderMethod a Function returning the Consumer&lt;String&gt; to be invoked when the configuration parameter is successfully validated, i.e. "b -&gt; b::setMyWorkingDirectory".
     *
     * @return The ValidationSupplier
     */
    public static ValidationSupplier<DirectoryValidator> newExistsIfDefinedSupplier(
        final Function<PatchConfigBuilder, Consumer<String>> builderMethod
    ) {
        return (value, prefix, parameterName) -> new DirectoryValidator(
            builderMethod,
            value,
            prefix,
            parameterName,
            Arrays.asList(SKIP_IF_NOT_DEFINED, MUST_BE_ABSOLUTE, MUST_BE_DIRECTORY));
    }

    /**
     * Create a ValidationSupplier that checks that the path is defined and exists and that is is a directory (if it is defined and it is not "NO")
     *
     * @param builderMethod a Function returning the Consumer&lt;String&gt; to be invoked when the configuration parameter is successfully validated, i.e. "b -&gt; b::setMyWorkingDirectory".
     *
     * @return The ValidationSupplier
     */
    public static ValidationSupplier<DirectoryValidator> newExistsIfDefinedSupplierRejectNo(
        final Function<PatchConfigBuilder, Consumer<String>> builderMethod
    ) {
        // "NO" in any letter case is treated as "N/A", so the directory counts as not defined and
        // all checks are skipped.
        return (value, prefix, parameterName) -> new DirectoryValidator(
            builderMethod,
            value.equalsIgnoreCase("NO") ? "N/A" : value,
            prefix,
            parameterName,
            Arrays.asList(SKIP_IF_NOT_DEFINED, MUST_BE_ABSOLUTE, MUST_BE_DIRECTORY));
    }

    /**
     * Create a ValidationSupplier that validates that the path is writable. If the directory does not exist, then
     * it ensures that the parent has write permission
     *
     * @param builderMethod a Function returning the Consumer&lt;String&gt; to be invoked when the configuration parameter is successfully validated, i.e. "b -&gt; b::setMyWorkingDirectory".
     *
     * @return The ValidationSupplier
     */
    public static ValidationSupplier<DirectoryValidator> newWritableSupplier(
        final Function<PatchConfigBuilder, Consumer<String>> builderMethod
    ) {
        return (value, prefix, parameterName) -> new DirectoryValidator(
            builderMethod,
            value,
            prefix,
            parameterName,
            Arrays.asList(SKIP_IF_NOT_DEFINED, MUST_BE_ABSOLUTE, MUST_HAVE_WRITABLE_PARENT));
    }

    /**
     * Create a ValidationSupplier that validates that the path is writable. If the directory does not exist, then
     * it ensures that the parent or grandparent has write permission (i.e. 2 levels)
     *
     * @param builderMethod a Function returning the Consumer&lt;String&gt; to be invoked when the configuration parameter is successfully validated, i.e. "b -&gt; b::setMyWorkingDirectory".
     *
     * @return The ValidationSupplier
     */
    public static ValidationSupplier<DirectoryValidator> newWritableSupplier2Levels(
        final Function<PatchConfigBuilder, Consumer<String>> builderMethod
    ) {
        return (value, prefix, parameterName) -> new DirectoryValidator(
            builderMethod,
            value,
            prefix,
            parameterName,
            Arrays.asList(SKIP_IF_NOT_DEFINED, MUST_BE_ABSOLUTE, MUST_HAVE_WRITABLE_PARENT_2_LEVELS));
    }

    /**
     * Create a ValidationSupplier that ensures the directory is writable. If it does not exist (i.e. it is defined)
     * then the directory structure is created.
     *
     * @param builderMethod a Function returning the Consumer&lt;String&gt; to be invoked when the configuration parameter is successfully validated, i.e. "b -&gt; b::setMyWorkingDirectory".
     *
     * @return The ValidationSupplier
     */
    public static ValidationSupplier<DirectoryValidator> newCreateDirectorySupplier(
        final Function<PatchConfigBuilder, Consumer<String>> builderMethod
    ) {
        return (value, prefix, parameterName) -> new DirectoryValidator(
            builderMethod,
            value,
            prefix,
            parameterName,
            Arrays.asList(SKIP_IF_NOT_DEFINED, MUST_BE_ABSOLUTE, CREATE_IF_NECESSARY, MUST_BE_DIRECTORY, MUST_BE_WRITABLE));
    }

    /**
     * Create a ValidationSupplier that ensures the directory exists, without checking that it is writable. If it
     * does not exist (i.e. it is defined) then the directory structure is created.
     *
     * @param builderMethod a Function returning the Consumer&lt;String&gt; to be invoked when the configuration parameter is successfully validated, i.e. "b -&gt; b::setMyWorkingDirectory".
     *
     * @return The ValidationSupplier
     */
    public static ValidationSupplier<DirectoryValidator> newCreateDirectorySkipWritableSupplier(
        final Function<PatchConfigBuilder, Consumer<String>> builderMethod
    ) {
        return (value, prefix, parameterName) -> new DirectoryValidator(
            builderMethod,
            value,
            prefix,
            parameterName,
            Arrays.asList(SKIP_IF_NOT_DEFINED, MUST_BE_ABSOLUTE, CREATE_IF_NECESSARY, MUST_BE_DIRECTORY));
    }

    /**
     * Create a ValidationSupplier that ensures the directory is writable.
     *
     * @param builderMethod a Function returning the Consumer&lt;String&gt; to be invoked when the configuration parameter is successfully validated, i.e. "b -&gt; b::setMyWorkingDirectory".
     *
     * @return The ValidationSupplier
     */
    public static ValidationSupplier<DirectoryValidator> newOnlyWritableSupplier(
        final Function<PatchConfigBuilder, Consumer<String>> builderMethod
    ) {
        // Only the writable check runs: no "N/A" skip and no absolute or exists check.
        return (value, prefix, parameterName) -> new DirectoryValidator(
            builderMethod,
            value,
            prefix,
            parameterName,
            Collections.singletonList(MUST_BE_WRITABLE));
    }


    @Override
    public Optional<String[]> validateAndBuild(final PatchConfigBuilder builder) {

        // "N/A" becomes a null path, so every check in the list must come after one that handles
        // null.
        final Path directoryPath = value.equals("N/A") ? null : Paths.get(value);

        // If there's nothing to do, it's ok.
        if (skipNotDefined) {
            // An undefined directory still reaches the builder, which receives the literal "N/A".
            getBuilderMethod().ifPresent(
                b -> b.apply(builder).accept(value)
            );
            return Optional.empty();
        }

        // First failure wins. For example, a relative path with MUST_BE_ABSOLUTE then
        // MUST_BE_DIRECTORY reports only the absolute-path message.
        for(Function<Path, Optional<String[]>> validation : validations) {
            Optional<String[]> apply = validation.apply(directoryPath);
            if (apply.isPresent()) {
                return apply;
            }
        }

        getBuilderMethod().ifPresent(
            b -> b.apply(builder).accept(value));

        return Optional.empty();
    }

    /**
     * The only check that accepts a null path; it turns an undefined value into DIR_NOT_DEFINED.
     */
    Optional<String[]> mustBeDefined(final Path path) {

        if (path == null) {
            return Optional.of(new String[] {
                lang.entxt("DIR_NOT_DEFINED", parameterName, prefix),
                lang.txt("DIR_NOT_DEFINED", parameterName, prefix)});
        }

        return Optional.empty();
    }

    Optional<String[]> mustBeAbsolute(final Path path) {

        if (!path.isAbsolute()) {
            return Optional.of(
                new String[] {lang.entxt("DIR_FAIL_NOT_ABSOLUTE", parameterName, prefix, path),
                    lang.txt("DIR_FAIL_NOT_ABSOLUTE", parameterName, prefix, path)});
        }

        return Optional.empty();
    }

    /**
     * Creates any missing parent directories too. This is the only check that changes the file
     * system, so order matters: checks listed before it see the path before it exists.
     */
    Optional<String[]> createIfNotExists(final Path path) {

        // If the path already exists as a plain file, nothing is created here; a later
        // MUST_BE_DIRECTORY reports it.
        if (!Files.exists(path)) {

            try {
                Files.createDirectories(path);
            } catch (IOException e) {
                return Optional.of(new String[] {
                    lang.entxt("DIR_FAIL_NO_CREATION", path, parameterName, prefix),
                    lang.txt("DIR_FAIL_NO_CREATION", path, parameterName, prefix)});
            }
        }

        return Optional.empty();
    }

    Optional<String[]> mustBeDirectory(final Path path) {

        if (!Files.isDirectory(path)) {
            return Optional.of(new String[] {
                lang.entxt("DIR_FAIL_NOT_FOUND", parameterName, prefix, path),
                lang.txt("DIR_FAIL_NOT_FOUND", parameterName, prefix, path)});
        }

        return Optional.empty();
    }

    Optional<String[]> mustBeWritable(final Path path) {

        if (!Files.isWritable(path)) {
            return Optional.of(new String[] {lang.entxt("DIR_FAIL_NOT_WRITABLE", parameterName, prefix, path),
                lang.txt("DIR_FAIL_NOT_WRITABLE", parameterName, prefix, path)});
        }

        return Optional.empty();
    }

    /**
     * Goes up at most the given number of levels to the nearest existing path and requires it to
     * be a writable, searchable directory. For example, with levels 2 and only the grandparent
     * existing, the grandparent is checked.
     */
    Optional<String[]> pathOrParentMustBeWritable(
        final Path path,
        final int levels) {

        final Path pathToCheck = PatchUtilities.getExistingParentPathUpMaxLevels(path, levels, logger);

        // A null result means nothing existing was found within the allowed levels. The message
        // then shows null as the path.
        if (pathToCheck == null ||
            !(Files.isDirectory(pathToCheck) && Files.isWritable(pathToCheck) && Files.isExecutable(pathToCheck))) {

            return Optional.of(new String[] {
                lang.entxt("DIR_FAIL_NOT_WRITABLE", parameterName, prefix, pathToCheck),
                lang.txt("DIR_FAIL_NOT_WRITABLE", parameterName, prefix, pathToCheck)});
        }

        return Optional.empty();
    }

    /**
     * Checks the "emcli" file inside the given directory is executable. The message shows the
     * configured value, not the resolved file.
     */
    Optional<String[]> pathOrParentMustBeWritableX(final Path path) {
        if (!Utilities.validateExecutable(path.resolve("emcli").toString(), "emcli_path", logger)) {
            return Optional.of(new String[] {
                    lang.entxt("FILE_FAIL_NOT_EXECUTABLE", parameterName, prefix, value),
                    lang.txt("FILE_FAIL_NOT_EXECUTABLE", parameterName, prefix, value)
            });
        }
        return Optional.empty();
    }
}
