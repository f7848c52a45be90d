package oracle.patch.helpers;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import oracle.commons.helpers.Utilities;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.processes.ExecuteProcess;
import oracle.patch.config.PatchConfig;
import oracle.patch.patchzip.Patchable;
import oracle.patch.pojo.PatchApply;
import oracle.patch.pojo.PatchContext;
import oracle.patch.pojo.PatchJob;

/**
 * Static helpers of the patch utility.
 */
public final class PatchUtilities {

    private PatchUtilities() {
    }

    /**
     * The version the patch parameter gives for one kind of patch, its numbers joined by dots:
     * RU with [19, 21, 0, 0, 0] gives "19.21.0.0.0". Empty when the kind is not asked for or has
     * no version.
     */
    public static Optional<String> extractDotVersionString(final Map<PatchApply, List<Integer>> patchApplyMap,
            final PatchApply patchApply) {
        // A missing key and an empty list both give empty.
        final List<Integer> numbers = patchApplyMap.get(patchApply);
        if (numbers == null || numbers.isEmpty()) {
            return Optional.empty();
        }
        return Optional.of(numbers.stream().map(String::valueOf).collect(Collectors.joining(".")));
    }

    /**
     * The version the database has once patched: that of the release update applied; empty when
     * no release update is applied.
     */
    public static Optional<String> getTargetVersion(final PatchConfig config) {
        return config.getRUVersion();
    }

    /**
     * Without a configured target home ("N/A") the patches go into the source home itself;
     * otherwise nothing is derived.
     */
    public static Optional<String> getDerivedTargetHome(final PatchConfig config, final String targetHome) {
        // When the target home has a value, nothing is derived.
        if (Utilities.getNotDefinedOptional(targetHome).isPresent()) {
            return Optional.empty();
        }
        // A null source home gives empty.
        return Optional.ofNullable(config.getSourceHome());
    }

    /**
     * The path itself when it exists, otherwise its nearest existing parent at most the given
     * number of levels up; null when none of them exists.
     */
    public static Path getExistingParentPathUpMaxLevels(final Path path, final int levels, final UpgLogger logger) {
        Path current = path;
        // Levels count inclusively: with levels 2, the path, its parent and its grandparent are
        // tried. The loop ends early at the root. With negative levels nothing is tried and null
        // is returned.
        for (int level = 0; current != null && level <= levels; level++) {
            if (Files.exists(current)) {
                return current;
            }
            logger.debug(current + " does not exist");
            current = current.getParent();
        }
        // The result is null rather than Optional, so callers must check for it.
        return null;
    }

    /**
     * @return the jar this utility runs from, empty when it does not run from a jar
     */
    public static Optional<Path> runningInsideAU() {
        return Utilities.runningInsideAU(PatchUtilities.class);
    }

    /**
     * @return the patches the job installs, in order; none when the job holds no list
     */
    public static List<Patchable> getPatchesToInstall(final PatchJob job) {
        // A job without the key gives an immutable empty list.
        return job.<List<Patchable>>getJobContext(PatchContext.PATCHES_TO_INSTALL).orElse(Collections.emptyList());
    }

    /**
     * Copies into a folder the file that a tool's output names: the first group of the first match
     * of the pattern; a relative name counts from the tool's folder.
     *
     * @return the copy, or empty when the output names no file or the file cannot be copied
     */
    public static Optional<Path> findAndCopy(final Pattern pattern, final ExecuteProcess.ProcessResult result,
            final Path destDir, final Path tool, final UpgLogger logger) {
        // find matches anywhere in the output, and only the first match counts. The pattern needs
        // a group 1, or group(1) throws IndexOutOfBoundsException.
        final Matcher matcher = pattern.matcher(result.getRawOutput());
        if (!matcher.find()) {
            return Optional.empty();
        }
        // With tool a/b/opatch and the name logs/x.log, the file is a/b/logs/x.log. An absolute
        // name is used as it stands.
        final Path file = tool.getParent().resolve(matcher.group(1).trim());
        // Only the file name is kept, so a later file of the same name replaces the copy.
        final Path copy = destDir.resolve(file.getFileName());
        try {
            Files.copy(file, copy, StandardCopyOption.REPLACE_EXISTING);
            return Optional.of(copy);
        } catch (IOException e) {
            logger.warn(Language.getInstance().entxt("COPY_FILE_FAILED", file, destDir), e);
            return Optional.empty();
        }
    }
}
