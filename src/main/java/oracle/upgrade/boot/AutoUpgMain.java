/*
 * Starts the sqlplus program from ORACLE_HOME/bin as a sysdba connection through AutoUpgExec,
 * using ORACLE_HOME and ORACLE_SID taken from the environment, then ends the started process
 * straight away. Failures raised while starting it are printed to standard error instead of ending
 * main.
 */
package oracle.upgrade.boot;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import oracle.upgrade.utils.AutoUpgException;
import oracle.upgrade.utils.AutoUpgExec;
import oracle.upgrade.utils.AutoUpgLogger;

public class AutoUpgMain {
    public static void main(String[] args) throws AutoUpgException {
        
        /**
         * Values we will get from command line or environment
         */
        String utlsql_args    = null;          
        String utlsql_progexe = null;          
        String upg_logdir     = null;
        String oracle_home    = null;
        String oracle_sid     = null;
            
        /** 
         * Populate oracle_home and oracle_sid from the environment variable.
         */
        oracle_home = System.getenv("ORACLE_HOME");
        oracle_sid  = System.getenv("ORACLE_SID");

        String utlsq_bin_path = oracle_home + File.separator + "bin";          
        String utlsql_cmdexe = "sqlplus";
        
        // Command list for ProcessBuilder: the first entry must be the program path, which
        // AutoUpgExec checks for existence before launching.
        List<String> ulist = new ArrayList<String>();
        ulist.add(utlsq_bin_path + File.separator + utlsql_cmdexe);          
        ulist.add("-l");
        ulist.add("-s");
        ulist.add(" / as sysdba");

        // Built outside the try block, so a failure to load the messages file propagates out of
        // main as AutoUpgException rather than being printed.
        AutoUpgLogger logger = new AutoUpgLogger();
        AutoUpgExec   myexec = new AutoUpgExec();
        Process process;

        try {
            process = myexec.startProcess(
                    oracle_home,
                    oracle_sid,
                    ulist,
                    logger
                    );
            process.destroy();
        }
        catch (AutoUpgException e) {
            System.err.println(e.toString());
        }
        catch (Exception e) {
            System.err.println("Unexpected Exception" + e.toString());
        }
        
        
    }
}
