package oracle.patch.patchzip;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.w3c.dom.Document;

import oracle.commons.utils.errors.IO102;
import oracle.commons.xml.XmlUtilities;
import oracle.patch.config.PatchConfig;
import oracle.patch.pojo.PatchApply;

/**
 * A patch unpacked in the patch folder: a folder whose etc/config/inventory.xml names the patch
 * (the number of patch_id) and describes it (patch_description; that of a release update starts
 * with its kind and version, e.g. "RU 19.22.0.0.0").
 */
public final class PatchFolder implements Patchable {

    private static final long serialVersionUID = 1L;

    private final String path;
    private final String patchId;
    private final String description;

    private PatchFolder(final Path path, final String patchId, final String description) {
        // Kept as a String because Path is not Serializable, while Patchable is.
        this.path = path.toString();
        this.patchId = patchId;
        this.description = description;
    }

    @Override
    public Path getPathToPatch() {
        return Paths.get(path);
    }

    @Override
    public String getPatchId() {
        return patchId;
    }

    @Override
    public String getDescription() {
        // The number always leads the description, e.g. "12345 RU 19.22.0.0.0".
        return patchId + " " + description;
    }

    /**
     * The patches of the job's patch folder that the patch parameter asks for, by folder name:
     * all of them for RECOMMENDED, those of the numbers it names, and those whose description
     * starts with a kind it names (RU, OJVM, OCW) and that kind's version, when it gives one.
     *
     * @throws IO102 when the folder or the description of a patch cannot be read
     */
    public static List<Patchable> select(final PatchConfig config) throws IO102 {
        final List<Patchable> patches = new ArrayList<>();
        // Files.list is not recursive. The try closes the directory stream.
        try (Stream<Path> folders = Files.list(config.getFolder())) {
            // Sorted by path, so the result follows folder names. Files.list itself guarantees no
            // order.
            for (final Path folder : folders.sorted().collect(Collectors.toList())) {
                final Path inventory = folder.resolve(Paths.get("etc", "config", "inventory.xml"));
                // Plain files and folders without an inventory are skipped without a message.
                if (!Files.isRegularFile(inventory)) {
                    continue;
                }
                final Document xml;
                try (InputStream in = Files.newInputStream(inventory)) {
                    xml = XmlUtilities.loadXml(in);
                }
                // Without a patch_id number, the folder name serves as the id; without a
                // description, "" is used.
                final PatchFolder patch = new PatchFolder(folder,
                        XmlUtilities.getAttribute(xml, "patch_id", "number").orElse(folder.getFileName().toString()),
                        XmlUtilities.getNodeValue(xml, "patch_description").orElse("").trim());
                if (isAskedFor(config, patch)) {
                    patches.add(patch);
                }
            }
        }
        catch (Exception e) {
            throw new IO102(e);
        }
        return patches;
    }

    private static boolean isAskedFor(final PatchConfig config, final PatchFolder patch) {
        // Bug numbers are compared as strings, so an id "0123" does not match the number 123.
        if (config.getPatchApplySet().contains(PatchApply.RECOMMENDED)
                || config.getPatchApplyBugNumbers().stream().map(String::valueOf).anyMatch(patch.patchId::equals)) {
            return true;
        }
        return isKindAskedFor(config, PatchApply.RU, config.getRUVersion(), patch.description)
                || isKindAskedFor(config, PatchApply.OJVM, config.getOJVMVersion(), patch.description)
                || isKindAskedFor(config, PatchApply.OCW, config.getOCWVersion(), patch.description);
    }

    /**
     * Whether the parameter names the kind and the description starts with it and its version,
     * e.g. RU:19.22 and "RU 19.22.0.0.0", but not "RU 19.2".
     */
    private static boolean isKindAskedFor(final PatchConfig config, final PatchApply kind, final Optional<String> version,
            final String description) {
        // RU with version 19.22 gives "RU \Q19.22\E(?!\d)": the dots are literal, and "RU 19.220"
        // is rejected. Without a version, "RU\b" accepts "RU 19..." but not "RUN". Exactly one
        // space must follow the kind.
        final String start = kind.name() + version.map(v -> " " + Pattern.quote(v) + "(?!\\d)").orElse("\\b");
        // The kind must be in the set; a matching description alone is not enough.
        return config.getPatchApplySet().contains(kind)
                && Pattern.compile("^" + start, Pattern.CASE_INSENSITIVE).matcher(description).find();
    }
}
