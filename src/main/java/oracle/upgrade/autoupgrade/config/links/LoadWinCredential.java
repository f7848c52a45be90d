/*
 * On Windows, when credential loading is requested, reads the credential directory, sid and
 * drop-service setting from the configuration file under the command-line prefix, then runs
 * PowerShell to prompt for a credential and export it to the directory as <sid>.xml. A second
 * PowerShell call starts a hidden ping with the imported credential to check the file, and its
 * collected output becomes the error text on failure. Success ends with a BootStopRequest; any
 * other platform, or no request, hands the gear to the next link.
 */
package oracle.upgrade.autoupgrade.config.links;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.util.Optional;

import oracle.commons.config.parser.FileParser;
import oracle.commons.context.Constants;
import oracle.commonx.config.CLILink;
import oracle.commonx.io.StdUtil;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.utils.errors.BootStopRequest;
import oracle.commonx.utils.errors.ConfigurationError;
import oracle.upgrade.autoupgrade.config.UpgradeCliOption;
import oracle.upgrade.autoupgrade.config.UpgradeConfigParameters;
import oracle.upgrade.autoupgrade.config.UpgradeConfigUtils;
import oracle.upgrade.autoupgrade.config.UpgradeSettingsGear;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.commons.helpers.UpgradeUtilities;

import org.apache.commons.cli.CommandLine;

public class LoadWinCredential extends CLILink<UpgradeSettingsGear> {
    /**
     * The current language configuration
     */
    private final Language lang;
    
    /**
     * Default constructor
     */
    public LoadWinCredential() {
        super();
        this.lang = Language.getInstance();
    }

    @Override
    public void process(UpgradeSettingsGear gear) {
        UpgLogger logger = gear.getLogger();
        CommandLine optionsList = gear.getOptionsList();
        // default in case no option is passed.
        String prefix = null;
        FileParser configFileParser = gear.getConfigFileParser();
        // Both conditions must hold to continue; otherwise the skip is logged and the chain moves
        // on unchanged.
        if(!Constants.IS_WINDOWS || !gear.isLoadWinCredential()) {
            logger.info(this.lang.entxt("SKIP", this.getClass().getName()));
            /*
             * Not Windows or not requested
             */
            this.nextLink(gear);
            return;
        }

        // Once loading is requested the option is mandatory, and its optional value selects the
        // configuration prefix.
        if(optionsList.hasOption(UpgradeCliOption.LOAD_WIN_CREDENTIAL.val())) {
            // optional argument
            prefix = optionsList.getOptionValue(UpgradeCliOption.LOAD_WIN_CREDENTIAL.val());
           
        } else {
            /*
             * Credential loading requested but the option is missing
             */
            throw new ConfigurationError(lang.txt("LWC_INVALID_CONFIGURATION"));
        }
        
        Optional<String> winCrePath = UpgradeConfigUtils.getValue(configFileParser, UpgradeConfigParameters.winCredentialPath, prefix);
        if(!winCrePath.isPresent()) {
            throw new ConfigurationError(lang.txt("LWC_NO_DIR"));
        }
        
        // A dropWindowsSourceService value under the same prefix is rejected, and the message
        // shows that value.
        Optional<String> dropWinSvc = UpgradeConfigUtils.getValue(configFileParser, UpgradeConfigParameters.dropWindowsSourceService, prefix);
        
        if(dropWinSvc.isPresent()) {
            throw new ConfigurationError(lang.txt("LWC_INVALID_PARAM", dropWinSvc.get()));
        }
        
        File winCredPathFileRaw = new File(winCrePath.get());
        // The directory is resolved against the working directory and created with its parents if
        // absent; a failed mkdirs aborts.
        File winCredPathFileAbs = winCredPathFileRaw.getAbsoluteFile();
        
        if(!winCredPathFileAbs.exists()) {
            if (!winCredPathFileAbs.mkdirs()) {
                throw new ConfigurationError(lang.txt("LWP_FILE_ERROR", winCredPathFileAbs));
            }
        }
        
        StdUtil.println();
        logger.info(lang.txt("LWC_STARTING"));
        
        
        try {
            Optional<String> dbName = UpgradeConfigUtils.getValue(configFileParser, UpgradeConfigParameters.sid, prefix);
            // Path and sid are joined with a backslash, e.g. C:\creds and db1 give
            // C:\creds\db1.xml; an existing regular file there is never overwritten.
            String credentialsFileString = winCrePath.get()+"\\"+dbName.get()+".xml";
            File credFile = new File(credentialsFileString);
            if(credFile.exists() && credFile.isFile()) {
                logger.infoBoth("LWC_FILE_EXISTS");
                throw new ConfigurationError(lang.txt("LWC_FILE_EXISTS"));
            }
            
            // single quotes are doubled to stay inside the PowerShell literal
            String quotedPath = credentialsFileString.replace("'", "''");
            String command = "Get-Credential $env:COMPUTERNAME\\<replace_user> | Export-CliXml -Path '"+quotedPath+"'";
            ProcessBuilder builder = new ProcessBuilder("powershell.exe", "-Command", command);
            Process process = builder.start();
			
			// Blocks until the prompt and export finish; a non-zero exit code is logged and
			// reported.
			int result = process.waitFor();
		
			if(result != 0){
			    logger.errorBoth("LWC_IRRECOVERABLE_ERROR", result);
				throw new ConfigurationError(lang.txt("LWC_IRRECOVERABLE_ERROR", result));
			}
			
			// try to read and validate the credential file
        
        	String runCommand = "Start-Process -Credential (Import-CliXml -Path '"+quotedPath+"') -FilePath ping -WindowStyle Hidden";
        
            builder = new ProcessBuilder("powershell.exe", "-Command", runCommand);
            process = builder.start();
            
            // readStreams has already waited for the process, so exitValue below reads a finished
            // process.
            String procStream = readStreams(process, logger);
            
            result = process.exitValue();
            
            if(result != 0){
                // On a failed check the credential file is deleted at JVM exit, and the collected
                // output becomes the exception message.
                credFile.deleteOnExit();
                throw new AutoUpgException(procStream);
            }
            
        } catch (IOException | InterruptedException | AutoUpgException e) {
            logger.errorBoth(e, "LWC_ERROR", e.getMessage());
            // I/O, interruption and check failures all surface as one ConfigurationError keeping
            // the original cause.
            throw new ConfigurationError(lang.txt("LWC_ERROR", e.getMessage()), e);
        }
    
        logger.info(lang.txt("LWC_DONE"));
        // A completed load stops startup instead of continuing the chain.
        throw new BootStopRequest();
    }
    
    /**
     * Gathers the process's stdout, then its stderr, into one string on a background thread,
     * returning once both the process and the reader finish.
     */
    private String readStreams(Process process, UpgLogger logger) throws InterruptedException {
    	final StringBuilder sb=new StringBuilder();
        InputStream stdout = process.getInputStream();
        InputStream stderr = process.getErrorStream();
         
        SequenceInputStream sequenceInputStream =
            new SequenceInputStream(stdout, stderr);
         
        Thread reader = new Thread(() -> {
            try {
                int i;
                while ((i = sequenceInputStream.read()) != -1) {
                    // Each byte is cast straight to a char, one byte per character.
                    sb.append((char) i);
                }
            } catch (IOException e) {
            	// A read failure sets the reader's interrupt flag and logs the trace; text read so
            	// far is still returned.
            	Thread.currentThread().interrupt();
            	logger.error(oracle.upgrade.commons.helpers.UpgradeUtilities.formatTrace(e));
            }
        });
        reader.start();
         
        process.waitFor();
        // wait until all output has been collected
        reader.join();
         
        return sb.toString();
    }
    
    
}
