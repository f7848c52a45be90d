/*
 * Prints messages read from a properties file to standard error, under several severity names,
 * after filling in numbered placeholders. The constructor loads the file into a static Properties
 * shared by all instances; getMsg looks up a message id and substitutes arguments. Every level
 * method prints through info, while fatal also throws the same text as AutoUpgException.
 */
package oracle.upgrade.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Properties;

public class AutoUpgLogger {
        /** 
         * Various methods used for logging 
         */
        
        private static final String FILE_SEPARATOR = File.separator;
        /**
         * Relative path, resolved against the JVM's working directory, e.g.
         * oracle/upgrade/autoupg_messages.properties on Unix.
         */
        private static final String AUTOUPG_MESSAGES_PROPERTIES_NAME    = "oracle"
            + FILE_SEPARATOR + "upgrade" + FILE_SEPARATOR
            + "autoupg_messages.properties";

        private static final String C_SUBSTITUTION_DELIMITER = "%%";            
        /**
         * Static, so each new logger reloads the file into the same table; keys loaded earlier
         * stay unless the file overwrites them.
         */
        private static Properties autoUpgMessages = new Properties();
        
        /**
         * Constructor - with no arguments
         * @throws AutoUpgException 
         */
        public AutoUpgLogger() throws AutoUpgException {            
            // Each load failure is rethrown as AutoUpgException naming the file, so callers see a
            // single exception type.
            try {
                FileInputStream bis = new FileInputStream(AUTOUPG_MESSAGES_PROPERTIES_NAME);
                autoUpgMessages.load(bis);
            }
            catch (FileNotFoundException fnfe) {
                throw new AutoUpgException("ERROR - Cannot find Auto Upgrade messages file " +
                                    AUTOUPG_MESSAGES_PROPERTIES_NAME + " " +
                                    fnfe.getMessage());                
            }            
            catch (SecurityException se) {
                throw new AutoUpgException("ERROR - Security exception trying to access preupgrade messages file " +
                                    AUTOUPG_MESSAGES_PROPERTIES_NAME + " " + se.getMessage());                                    
            }
            catch (IOException ioe) {
                throw new AutoUpgException("ERROR - Unable to load properties from preupgrade messages file " + 
                                    AUTOUPG_MESSAGES_PROPERTIES_NAME + " " + ioe.getMessage());            
            }
            catch (IllegalArgumentException iae) {
                throw new AutoUpgException("ERROR - IllegalArgumentException accessing preupgrade messages file " +
                                    AUTOUPG_MESSAGES_PROPERTIES_NAME + " " + iae.getMessage());                                                    
            }
        }
        
        /**
         * Look up the message for a messageId and substitute its parameters
         */
        public String getMsg (String messageId, String[] parmArray) 
                throws AutoUpgException {
                
            // A missing id throws instead of printing nothing, so a mistyped message id surfaces
            // when that message is first logged.
            String msg = autoUpgMessages.getProperty(messageId);          
            if (msg == null) {
                String eMessage = "ERROR - messageId \"" + messageId +
                    "\" not found in auto upgrade messages file";
                throw new AutoUpgException (eMessage);
            }
           
            // do the parameter substitution
            for (int pct = 0; pct < parmArray.length; pct++) {
                String placeHolder = C_SUBSTITUTION_DELIMITER + (pct + 1) + C_SUBSTITUTION_DELIMITER;
                msg = msg.replace(placeHolder, parmArray[pct]);
            }
            // Line breaks are written as <br> in the properties file and expanded after
            // substitution, so a <br> inside an argument is expanded too.
            msg = msg.replace("<br>", "\n");
           
            return msg;
       }       

        /** 
         * Log the message as info 
         */
        public void info(String var, String[] args) throws AutoUpgException {
            System.err.println(getMsg(var, args));
        }

        /** 
         * Log the message as warning
         */
        public void warning(String var, String[] args) throws AutoUpgException {
            info(var, args);
        }

        /** 
         * Log the message as error  
         */
        public void error(String var, String[] args) throws AutoUpgException {
            info(var, args);
        }

        /** 
         * Log the message and throw it as an exception
         */
        public void fatal(String var, String[] args) throws AutoUpgException {
            // Prints first, then throws with the same formatted text, so the message appears even
            // if the caller catches and discards the exception.
            info(var, args);
            throw new AutoUpgException(getMsg(var, args));
        }

        /** 
         * Log the message as alertError 
         */
        public void alertError(String var, String[] args) throws AutoUpgException {
            info(var, args);
        }

        /** 
         * Log the message as debug 
         */
        public void debug(String var, String[] args) throws AutoUpgException {
            info(var, args);
        }
}
