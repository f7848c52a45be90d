package oracle.upgrade.autoupgrade.rest;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import oracle.upgrade.autoupgrade.rest.pojos.Env;
import oracle.upgrade.autoupgrade.rest.pojos.Task;
import oracle.upgrade.commons.helpers.BasicUtilities;
import oracle.upgrade.commons.lang.BasicLanguage;

/**
 * The AUProcess class provides a method to start AutoUpgrade process with OS command
 *
 */
public class AUProcess {

    /**
     * The flag to judge host os is Windows or not
     */
    public static final boolean IS_WINDOWS = System.getProperty("os.name").toLowerCase().contains("windows");

    /**
     * The Windows command path
     */
    public static final String WINDOWS_CMD_PTH = BasicUtilities.getWindowsCmd();

    /**
     * The Windows command parameter
     */
    public static final String WINDOWS_CMD_PAR = "/C";

    public AUProcess() { }

    /**
     * The start method is to start AutoUpgrade process with given parameters extracted from Task
     *
     * @param mode Given mode of AutoUpgrade
     * @param restore_on_fail Whether to add relevant parameter
     * @param task Task provided during API call
     * @return AutoUpgrade process
     * @throws IOException Cannot create working directory or configure file
     */
    public Process start(final String mode, final boolean restore_on_fail, final Task task) throws IOException {
        // Get env information and taskID
        Env env = task.getEnv();
        // The task ID names the working subdirectory, so each task gets its own directory under
        // the configured working directory.
        String taskID = task.getTaskID();
        // Create working directory
        File workingDir = new File(String.join(Constants.SEPARATOR, env.getWorkingDir(), taskID));
        if (!workingDir.exists()) {
            // mkdir creates only the last level; if the configured working directory itself is
            // missing this fails with an IOException.
            boolean successful = workingDir.mkdir();
            if (!successful) {
                throw new IOException(BasicLanguage.getInstance().txt("CANNOT_USE_WORKING_DIR")+" "+env.getWorkingDir());
            }
        }
        // Create configure file for AutoUpgrade
        File configFile = new File(workingDir + Constants.SEPARATOR + "config.cfg");
        if (configFile.exists()) {
            // An existing config is deleted so createNewFile below can succeed; a failed delete
            // surfaces as the CANNOT_CREATE_CONFIG error.
            configFile.delete();
        }
        boolean successful = configFile.createNewFile();
        if (!successful) {
            throw new IOException(BasicLanguage.getInstance().txt("CANNOT_CREATE_CONFIG")+" "+env.getWorkingDir());
        }
        // Write down the provided configuration to configure file
        String config = task.getConfig().getConfigString();
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(configFile))) {
            writer.write(config);
        }
        // Prepare command to be executed with process
        List<String> cmd = new ArrayList<>(Arrays.asList(env.getJvmLocation(), "-jar", env.getAutoUpgradeJar(),
                "-config", configFile.getAbsolutePath(), "-noconsole", "-mode", mode));
        // -restore_on_fail is appended after -mode and its value, keeping the mode argument pair
        // intact.
        if (restore_on_fail) {
            cmd.add("-restore_on_fail");
        }
        // Delete the output file if it exists
        try {
            // Removes output from an earlier run of the same task; a missing file or failed delete
            // is ignored.
            Files.delete(Paths.get(workingDir + Constants.SEPARATOR + "console.out"));
        } catch (Exception e) {
            // Do nothing here
        }
        // Output file that receives both standard output and standard error
        File consoleOut = new File(workingDir + Constants.SEPARATOR + "console.out");
        // Create process builder to execute the command
        ProcessBuilder processBuilder = new ProcessBuilder();
        // Merging stderr into stdout makes console.out hold both streams in their interleaved
        // order.
        processBuilder.redirectErrorStream(true);
        processBuilder.command(cmd);
        processBuilder.redirectOutput(ProcessBuilder.Redirect.to(consoleOut));
        // Execute the process and record the process in Task object
        Process process = processBuilder.start();
        // The task keeps the process handle so later requests can refer to the running AutoUpgrade
        // process.
        task.setProcess(process);
        // Return the process just started
        return process;
    }
}
