/*
 * Launches an external program for an Oracle home after checking that the home and the program
 * exist, giving the child an environment pointed at that home. startProcess builds a
 * ProcessBuilder from the caller's command list, then sets ORACLE_SID, ORACLE_HOME, PATH and an
 * OS-specific library path before starting the process. Each step is bracketed by begin and end
 * messages from the supplied AutoUpgLogger, and a failed check goes through logger.fatal, which
 * throws AutoUpgException and ends the call.
 */
package oracle.upgrade.utils;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

public class AutoUpgExec {
    
    /**
     * Lower-cased OS name used for OS detection
     */
    private static final String OS_NAME = System.getProperty( "os.name" ).toLowerCase();

    /** 
     * Constants
     */
    private static final String WINDOWS_EXE = ".exe";
    private static final String WINDOWS_BAT = ".bat";
    private static final String WINDOWS_CMD = ".cmd";

    /**
     * Returns the started process; command.get(0) must be the program path and must exist as given
     * or, on Windows, with an .exe, .bat or .cmd suffix added.
     */
    public Process startProcess(
            String oracle_home, 
            String oracle_sid, 
            List<String> command, 
            AutoUpgLogger logger) 
        throws AutoUpgException 
        {
        /** 
         * Check the input 
         * Create the program 
         */
        String upg_bin_path = oracle_home + File.separator + "bin";
        String defaultPath = System.getenv("PATH");
        // The Oracle home's bin directory is put ahead of the inherited PATH, e.g. home /u01/db
        // and PATH /usr/bin give /u01/db/bin:/usr/bin on Unix.
        String envPath = upg_bin_path + File.pathSeparator + defaultPath;
               
        ProcessBuilder builder     = null;
        Map<String, String> environment;
        Process process = null;

        Boolean isWindows    = false;
        String  base_exe     = "oracle";

        String upgExecName = command.get(0);	
        
        String[] log_args0  = {"AutoUpgExec.StartProcess ", "Oracle Home = ", oracle_home, " Oracle Sid = ",
        		oracle_sid, " Command = [", upgExecName, "]", "", ""};
        String[] log_args1  = {"Oracle Home", oracle_home};
        String[] err_args0  = {"Command", upgExecName};
        String[] log_args2  = {"Calling", "ProcessBuilder"};
        String[] log_args3  = {"Setting", "Environment"};
        String[] log_args4  = {"Process", "Creation"};

        /** 
         * Check the OS 
         */
        if (OS_NAME.indexOf("win") >= 0)  {
        	base_exe     = "oracle" + WINDOWS_EXE;
            isWindows    = true;
        }
        
        logger.info("INFO_START", log_args0);

        logger.info("INFO_MSG_BEGIN", log_args1);
        // The home is accepted only if it holds the oracle executable in bin; fatal throws, so
        // nothing after it runs on failure.
        Boolean tmp = new File(upg_bin_path + File.separator + base_exe).exists();
        if (!tmp) {
            logger.fatal("FATAL_INVALID_MSG", log_args1);
        }
        logger.info("INFO_MSG_END", log_args1);

        logger.info("INFO_MSG_BEGIN", err_args0);
        tmp = new File(upgExecName).exists();
        if (!tmp) {
        	if (isWindows) {
        		// On Windows the command may be named without its extension, so the three
        		// executable suffixes are tried in turn.
        		tmp = new File(upgExecName + WINDOWS_EXE).exists() ||
        			  new File(upgExecName + WINDOWS_BAT).exists() ||
        			  new File(upgExecName + WINDOWS_CMD).exists() ;
                if (!tmp) {
                    logger.fatal("FATAL_INVALID_MSG", err_args0);
                }
        	}
        	else {
                logger.fatal("FATAL_INVALID_MSG", err_args0);
        	}
        }
        logger.info("INFO_MSG_END", err_args0);

        logger.info("INFO_MSG_BEGIN", log_args2);            
        builder = new ProcessBuilder(command);
        logger.info("INFO_MSG_END", log_args2);

        logger.info("INFO_MSG_BEGIN", log_args3);            
        // The builder starts from a copy of this JVM's environment, so these puts override
        // inherited values only for the child.
        environment = builder.environment();
        environment.put("ORACLE_SID", oracle_sid);
        environment.put("ORACLE_HOME", oracle_home);
        environment.put("PATH", envPath);            

        // Library search path: Linux and Solaris prepend ORACLE_HOME/lib to LD_LIBRARY_PATH, AIX
        // to LIBPATH; Solaris also prepends it to LD_LIBRARY_PATH_64, but only when that is
        // already set.
        if (OS_NAME.contains("linux")) {
            if (System.getenv("LD_LIBRARY_PATH") != null) {
                environment.put("LD_LIBRARY_PATH", oracle_home + File.separator + "lib" + File.pathSeparator + System.getenv("LD_LIBRARY_PATH"));
            }
            else {
                environment.put("LD_LIBRARY_PATH", oracle_home + File.separator + "lib");
            }
        }
        else if (OS_NAME.contains("sunos")) {
            if (System.getenv("LD_LIBRARY_PATH_64") != null) {
                environment.put("LD_LIBRARY_PATH_64", oracle_home + File.separator + "lib" + File.pathSeparator + System.getenv("LD_LIBRARY_PATH_64"));
            }
            if (System.getenv("LD_LIBRARY_PATH") != null) {
                environment.put("LD_LIBRARY_PATH", oracle_home + File.separator + "lib" + File.pathSeparator + System.getenv("LD_LIBRARY_PATH"));
            }
            else {
                environment.put("LD_LIBRARY_PATH", oracle_home + File.separator + "lib");
            }
        }
        else if (OS_NAME.contains("aix")) {        
            if (System.getenv("LIBPATH") != null) {
                environment.put("LIBPATH", oracle_home + File.separator + "lib" + File.pathSeparator + System.getenv("LIBPATH"));
            }
            else {
                environment.put("LIBPATH", oracle_home + File.separator + "lib");
            }
        }
        else {
            // Every other OS, Windows included, lands here: lib32 is prepended when present,
            // otherwise LD_LIBRARY_PATH is replaced by ORACLE_HOME/lib, dropping any inherited
            // value.
            String testDirectory = oracle_home + File.separator + "lib32";            
            tmp = new File(testDirectory).exists();            
            if (tmp) {
                if (System.getenv("LD_LIBRARY_PATH") != null) {
                    environment.put("LD_LIBRARY_PATH" , testDirectory  + File.pathSeparator + System.getenv("LD_LIBRARY_PATH"));
                }
                else {
                    environment.put("LD_LIBRARY_PATH", testDirectory);
                }
            }
            else {
                environment.put("LD_LIBRARY_PATH", oracle_home + File.separator + "lib");
            }
        }
        logger.info("INFO_MSG_END", log_args3);            

        logger.info("INFO_MSG_BEGIN", log_args4);
        try {
            process = builder.command(command).start();
        }
        catch (IOException ioe) { 
            // The step's arguments are overwritten so the fatal message carries the IOException
            // text; fatal then throws, so a null process is never returned.
            log_args4[0]="[Process Creation Failed] ";
            log_args4[1]=ioe.toString();
            logger.fatal("FATAL_MSG",  log_args4);
        }
        

        logger.info("INFO_MSG_END", log_args4);
        logger.info("INFO_STOP", log_args0);
        return(process);
        }

}
