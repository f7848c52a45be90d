package oracle.commonx.config.links;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;

import oracle.commons.boot.BootSettings;
import oracle.commons.config.CommonConfigParameters;
import oracle.commons.config.CommonGear;
import oracle.commons.context.Constants;
import oracle.commons.helpers.Utilities;
import oracle.commonx.config.CLILink;
import oracle.commonx.config.CommonConfigUtils;
import oracle.commonx.lang.Language;
import oracle.commonx.utils.errors.ConfigurationError;

/**
 * Writes an md5 fingerprint of the utility build info into the global log directory on the first run (or when the
 * hash is regenerated) and, on later runs, checks that the stored fingerprint matches the current build.
 */
public class VersionMatcher<GEAR extends CommonGear<?, ?, ?, ?>> extends CLILink<GEAR> {
    /**
     * Fingerprint file guarding against running a different build against an existing global log
     * directory.
     */
    private final String utilityName = BootSettings.utilityName.get();

    @Override
    public void process(final GEAR gear) {
        final Language lang = Language.getInstance();
        String checkSum = generateCheckSum();
        String logDir = gear.getGlobalLogsBase();
        // The file name depends on which utility mode is running, so the two modes keep separate
        // fingerprints in a shared log directory.
        Path fingerPrint = Paths.get(logDir, BootSettings.isAutoUpgrade() ? ".au-build" : ".ap_build");

        // first run or hash regeneration
        if (gear.isFirstExecution() || gear.isRegenHash()) {
            try {
                // Overwrites any existing fingerprint; a write failure stops the chain.
                Files.write(fingerPrint, checkSum.getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                throw new ConfigurationError(lang.txt("VM_M1", logDir));
            }
            nextLink(gear);
            return;
        }
        // else validate checksum
        String globalLogDirConfigName = CommonConfigParameters.globalLogDir.getGlobalKey();
        if (Files.notExists(fingerPrint)) {
            // without this file cannot continue
            throw new ConfigurationError(lang.txt("VM_M2", utilityName, globalLogDirConfigName));
        }

        try {
            String oldChecksum = new String(Files.readAllBytes(fingerPrint), StandardCharsets.UTF_8).trim();
            // Compared ignoring case and after trimming, so a hand-edited file with a trailing
            // newline or upper-case hex still matches.
            if (oldChecksum.compareToIgnoreCase(checkSum) != 0) {
                throw new ConfigurationError(lang.txt("VM_M2", utilityName, globalLogDirConfigName));
            }
        } catch (IOException e) {
            throw new ConfigurationError(lang.txt("VM_M3", utilityName));
        }

        nextLink(gear);
    }

    /*
     * checksum based on build info
     */
    private String generateCheckSum() {
        StringBuilder sb = new StringBuilder();
        Map<String, String> buildInfo = CommonConfigUtils.buildInfo();
        // The hash depends on the map's iteration order as well as its content, so the order
        // returned by buildInfo must stay stable between runs.
        buildInfo.forEach((key, value) -> sb.append(key).append(value).append(Constants.NEW_LINE));
        return Utilities.md5Hash(sb.toString());
    }
}
