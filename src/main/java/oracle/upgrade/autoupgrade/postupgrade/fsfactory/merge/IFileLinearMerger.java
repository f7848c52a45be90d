package oracle.upgrade.autoupgrade.postupgrade.fsfactory.merge;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;

import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.utils.pojos.Instance;
import oracle.upgrade.autoupgrade.postupgrade.fsfactory.FsStage;
import oracle.upgrade.autoupgrade.postupgrade.fssteps.IFileNode;
import oracle.upgrade.commons.pojos.UpgradeJob;

/**
 * Merges every file of a network file tree: the entries of the source file whose names the target
 * file lacks are added at its end; the entries of the target are kept as they are. An IFILE line
 * that names a file of the tree by its source path is pointed at its target path.
 */
public class IFileLinearMerger extends FsStage implements Mergeable {

    protected final Language lang = Language.getInstance();
    protected final String hostname;
    private final List<IFileNode> tree;

    public IFileLinearMerger(UpgLogger logger, Instance instance, String upgradeNode, UpgradeJob job,
                             String fileName, List<IFileNode> tree) {
        super(logger, instance.getInstanceName());
        this.hostname = instance.getHostName();
        this.tree = tree;
    }

    @Override
    public void merge(Path sourcePath, Path workingPath) {
        try {
            // Each node is merged on its own: the source copy and the working copy of that node
            // are read and written, and the paths passed in are not used.
            for (IFileNode node : tree) {
                logger.info(lang.entxt("FSF_MERGE", node.getSourcePath(), node.getTargetPath(), hostname));
                // Every name is accepted here, so any entry of the source that the target lacks is
                // appended. The wallet merger narrows this with its own predicate.
                List<String> merged = mergeEntries(Files.readAllLines(node.getSourceCopy()),
                        Files.readAllLines(node.getWorkingPath()), key -> true);
                // IFILE lines are repointed after the merge, so both the kept target lines and the
                // appended source lines are covered.
                for (int i = 0; i < merged.size(); i++) {
                    merged.set(i, pointIFile(merged.get(i)));
                }
                Files.write(node.getWorkingPath(), merged);
            }
        } catch (IOException e) {
            fail(e);
        }
    }

    /**
     * Only an IFILE line whose value, once normalized, is an absolute path equal to the source
     * path of a node is changed. Its value becomes that node's target path, and the blanks after
     * '=' are dropped. A relative value is never repointed.
     */
    private String pointIFile(String line) {
        int eq = line.indexOf('=');
        if (eq < 0 || !line.substring(0, eq).trim().equalsIgnoreCase("IFILE")) {
            return line;
        }
        Path named = Paths.get(line.substring(eq + 1).trim());
        for (IFileNode node : tree) {
            if (named.isAbsolute() && named.normalize().equals(node.getSourcePath())) {
                return line.substring(0, eq + 1) + node.getTargetPath();
            }
        }
        return line;
    }

    /**
     * Adds to the lines of the target file the entries of the source file whose names it lacks.
     * An entry starts at a line that begins with a character other than a blank, '#', '(' or ')'
     * and goes on up to the next such line; its name is the text before '=', in any case. IFILE
     * lines are told apart by the whole line.
     *
     * @param accept the names of the entries that may be added
     * @return the lines of the target, then a blank line and the lines of each added entry
     */
    public static List<String> mergeEntries(List<String> source, List<String> target, Predicate<String> accept) {
        Map<String, List<String>> targetEntries = entries(target);
        List<String> merged = new ArrayList<>(target);
        for (Map.Entry<String, List<String>> entry : entries(source).entrySet()) {
            // The empty name holds the lines before the first entry and is never copied. A name
            // already in the target wins, so a source value never overrides a target value.
            if (!entry.getKey().isEmpty() && !targetEntries.containsKey(entry.getKey()) && accept.test(entry.getKey())) {
                merged.add("");
                merged.addAll(entry.getValue());
            }
        }
        return merged;
    }

    /**
     * Keys follow the order in which names first appear, and the empty preamble key is always
     * first. A repeated name replaces the earlier entry's lines but keeps the earlier position.
     */
    private static Map<String, List<String>> entries(List<String> lines) {
        Map<String, List<String>> entries = new LinkedHashMap<>();
        List<String> current = new ArrayList<>();
        entries.put("", current);
        for (String line : lines) {
            // An empty line counts as a continuation, like a line that starts with a blank.
            char first = line.isEmpty() ? ' ' : line.charAt(0);
            if (!Character.isWhitespace(first) && first != '#' && first != '(' && first != ')') {
                current = new ArrayList<>();
                entries.put(entryName(line), current);
            }
            current.add(line);
        }
        // Trailing blank lines are dropped so that each appended entry is preceded only by the one
        // blank line that mergeEntries adds.
        for (List<String> entry : entries.values()) {
            while (!entry.isEmpty() && entry.get(entry.size() - 1).trim().isEmpty()) {
                entry.remove(entry.size() - 1);
            }
        }
        return entries;
    }

    private static String entryName(String line) {
        int eq = line.indexOf('=');
        // Upper case with Locale.ROOT makes wallet_location and WALLET_LOCATION one name, whatever
        // the default locale.
        String name = (eq < 0 ? line : line.substring(0, eq)).trim().toUpperCase(Locale.ROOT);
        // IFILE may appear many times, so its key carries the value: "ifile = /x/a.ora" gives the
        // key IFILE=/x/a.ora.
        if (name.equals("IFILE")) {
            return name + "=" + line.substring(eq + 1).trim();
        }
        return name;
    }
}
