/*
 * Builds the text of the configuration status report. It writes a header with the config file,
 * global log folder and deploy mode. Then comes an indented table of the system parameters with
 * their values, followed by one section per configuration entry. The subclass writes each entry's
 * section into the shared builder, and report chooses cdbReport or nonCdbReport by whether the
 * entry is a CDB.
 */
package oracle.commonx.console.cmds.status;

import java.util.Arrays;

import oracle.commons.config.CommonSettings;
import oracle.commons.context.Constants;
import oracle.commons.pojo.CommonConfig;
import oracle.commons.pojo.CommonParameter;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.autoupgrade.console.cmds.status.IReport;
import oracle.upgrade.autoupgrade.utils.ux.TableBuilder;

/**
 * The configuration of the run: its files, the system parameters in force and the entry of each
 * database, which the utility writes for a CDB or a non-CDB.
 *
 * @param <SYSTEM_PARAMETER> the system parameter type
 * @param <CONFIG>           the config type
 */
public abstract class ConfigStatus<SYSTEM_PARAMETER extends CommonParameter, CONFIG extends CommonConfig> implements IReport {

    protected final Language lang = Language.getInstance();
    protected final CommonSettings<CONFIG, SYSTEM_PARAMETER, ?> settings;
    protected final UpgLogger logger;
    /**
     * Rows of the parameter table, in array order.
     */
    private final SYSTEM_PARAMETER[] parameters;

    public ConfigStatus(final CommonSettings<CONFIG, SYSTEM_PARAMETER, ?> settings, final SYSTEM_PARAMETER[] parameters,
                        final UpgLogger logger) {
        this.settings = settings;
        this.parameters = parameters;
        this.logger = logger;
    }

    /**
     * Appends the section of one CDB entry to the report builder; entries come in the order
     * getConfigEntries returns them.
     */
    protected abstract void cdbReport(CONFIG config, StringBuilder sb);

    protected abstract void nonCdbReport(CONFIG config, StringBuilder sb);

    @Override
    public String report() {
        final StringBuilder sb = new StringBuilder();
        sb.append(lang.txt("CSC_M1", settings.getConfigFilePath(), settings.getGlobalLogsDir(), settings.getDepMode()))
                .append(Constants.NEW_LINE).append(Constants.NEW_LINE);
        final TableBuilder<SYSTEM_PARAMETER> table = new TableBuilder<SYSTEM_PARAMETER>()
                .addColumn(lang.txt("CSC_M4"), CommonParameter::getParameterName)
                .addColumn(lang.txt("CSC_M5"), settings::sysParam);
        // formatTable indents every table line by a tab so the table sits under the header.
        sb.append(StatusUtils.formatTable(table.createString(Arrays.asList(parameters)), logger)).append(Constants.NEW_LINE);
        for (final CONFIG config : settings.getConfigEntries()) {
            if (config.isCdb()) {
                cdbReport(config, sb);
            }
            else {
                nonCdbReport(config, sb);
            }
        }
        return sb.toString();
    }
}
