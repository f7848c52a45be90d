/*
 * Walks one or more filesystem roots and gathers the absolute paths of every regular file that the
 * ZipContainer exclusion check lets through. The size of each file it keeps is added to the shared
 * static logsSzBytes counter. The remaining helpers do string work on paths: cutting off a base
 * directory, dropping the last element, and choosing a log directory from a per-item value or a
 * global default.
 */
package oracle.commonx.helpers;

import static oracle.commons.context.Constants.FILE_SEP;
import static oracle.commonx.io.StdUtil.println;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import oracle.commonx.config.links.ziplinks.ZipContainer;
import oracle.commonx.config.links.ziplinks.ZipExclusionList;
import oracle.commonx.lang.Language;
import oracle.commonx.utils.pojos.ConfigParameter;

public class ZipUtils {

    private final static Language lang = Language.getInstance();
    /**
     * Running total in bytes of every file that analyzePath accepts. It grows with each walk, and
     * nothing in this class resets it.
     */
    public static long logsSzBytes = 0;

    private ZipUtils() { }

    /**
     * Mutates the caller's list: paths that don't exist are removed through the iterator, so the
     * list must support removal. The file paths from every root that remains are added to one
     * result list, in input order.
     */
    public static List<String> getTreeFiles(final List<String> targetPath) {
        List<String> target = new ArrayList<>();
        Iterator<String> pathIterator = targetPath.iterator();
        while (pathIterator.hasNext()) {
            String path = pathIterator.next();
            if (!pathExits(path)) {
                pathIterator.remove();
                println(lang.txt("ZIP_INVALID_PATH", path));
                continue;
            }
            ZipUtils.analyzePath(new File(path), target);
        }

        return target;
    }

    public static List<String> getTreeFiles(final String targetFile) {
        List<String> target = new ArrayList<>();
        // A missing path is only reported here. In the walk, listFiles gives null and isDirectory
        // gives false, so the path is examined as a single file; isFile is also false, so nothing
        // is added and the result is empty.
        if (!pathExits(targetFile)) {
            println(lang.txt("ZIP_INVALID_PATH", targetFile));
        }
        ZipUtils.analyzePath(new File(targetFile), target);
        return target;
    }

    public static boolean pathExits(String path) {
        return new File(path).exists();
    }

    /**
     * Depth-first recursion that appends accepted files to targets. The order of entries within a
     * directory is whatever listFiles returns.
     */
    private static void analyzePath(File parentNode, List<String> targets) {
        File[] listOfFiles = parentNode.listFiles();
        // listFiles gives null for a plain file, so the node itself is examined instead; an
        // unreadable directory also gives null and is skipped.
        if (listOfFiles == null) {
            if (parentNode.isDirectory()) {
                return;
            }
            listOfFiles = new File[1];
            listOfFiles[0] = parentNode;
        }
        for (File file : listOfFiles) {
            if (file.isFile()) {
                if (!ZipContainer.isExcluded(file.toString(), ZipExclusionList.getInstance().getZipExclusionList())) {
                    logsSzBytes += file.length();
                    targets.add(file.getAbsolutePath());
                }
            } else if (file.isDirectory()) {
                // This File has the same path as the one being visited.
                analyzePath(new File(file.getParent(), file.getName()), targets);
            }
        }
    }

    /**
     * Keeps only the paths that lie under pieceToRemove plus a separator, and removes that prefix
     * from them. Paths outside the base are dropped. With FILE_SEP "/", "/a/b/c.log" and "/a" give
     * "b/c.log", while "/a" alone or "/ab/x" is left out.
     */
    public static List<String> cleanPath(List<String> listOfFiles, String pieceToRemove) {
        List<String> cleanFiles = new LinkedList<>();
        for (String absolutePath : listOfFiles) {
            if (absolutePath.startsWith(pieceToRemove + FILE_SEP)) {
                String cleanFile = absolutePath.substring((pieceToRemove + FILE_SEP).length());
                cleanFiles.add(cleanFile);
            }
        }
        return cleanFiles;
    }

    /**
     * Removes the last separator and everything after it: "/x/y/z" becomes "/x/y", and "x/y/"
     * becomes "x/y". A string with no separator is returned unchanged.
     */
    public static String removeLastWord(String path) {
        int index = path.lastIndexOf(FILE_SEP);
        if (index == -1) {
            return path;
        }
        return path.substring(0, index);
    }

    /**
     * With no log_dir, the trimmed global directory is used. When log_dir contains the global key,
     * the text after its first ":" is appended under the global directory. For example, with
     * FILE_SEP "/" and global "/g", the value "KEY:sub" gives "/g/sub", and a value with no colon
     * gives "/g/". Any other value is returned trimmed.
     */
    public static String parameterizedCheck(ConfigParameter globalParamName, String log_dir, String global_log_dir) {
        if (log_dir == null) {
            return global_log_dir.trim();
        } else if (log_dir.contains(globalParamName.getGlobalKey())) {
            String[] value = log_dir.split(":", 2);
            String finalValue = value.length == 1 ? "" : value[1];
            return (global_log_dir + FILE_SEP + finalValue.trim()).trim();
        }
        return log_dir.trim();
    }

    /**
     * Adds the trimmed SID under log_dir, or under autoupg_log_dir when log_dir is null, without
     * doubling the separator: "/logs/" and " DB1 " give "/logs/DB1", and so does "/logs".
     */
    public static String getSIDPath(String log_dir, String autoupg_log_dir, String sid) {
        final String trimSID = sid.trim();
        if (log_dir == null) {
            return autoupg_log_dir.endsWith(FILE_SEP) ? autoupg_log_dir+trimSID : autoupg_log_dir + FILE_SEP + trimSID;
        } else {
            return log_dir.endsWith(FILE_SEP) ? log_dir + trimSID : log_dir + FILE_SEP + trimSID;
        }
    }

}
