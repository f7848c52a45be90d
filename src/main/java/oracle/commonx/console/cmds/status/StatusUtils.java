package oracle.commonx.console.cmds.status;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.autoupgrade.ddbu.HostMeta;

/**
 * Helpers of the status reports.
 */
public final class StatusUtils {

    private StatusUtils() {
    }

    /**
     * Indents each line of a table by a tab, as the sections of a status report are.
     *
     * @param table  the table
     * @param logger the logger of the report
     * @return the indented table
     */
    public static String formatTable(final String table, final UpgLogger logger) {
        // lines() drops the line ends, and joining puts a separator after every line, the last
        // included. So "a\nb" becomes "\ta", separator, "\tb", separator. An empty table gives one
        // separator.
        return table.lines().map(line -> "\t" + line).collect(Collectors.joining(System.lineSeparator(), "", System.lineSeparator()));
    }

    /**
     * @param hosts the other hosts that work on a job
     * @return their log folders, "host|folder" joined by commas; empty without hosts
     */
    public static String remoteLogDirs(final Optional<List<HostMeta>> hosts) {
        // For example, two hosts give "h1|/logs1,h2|/logs2".
        return hosts.map(metas -> metas.stream().map(meta -> meta.getHostname() + "|" + meta.getAuLogsDir())
                .collect(Collectors.joining(","))).orElse("");
    }
}
