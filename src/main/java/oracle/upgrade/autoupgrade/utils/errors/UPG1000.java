/*
 * Abort error for failing to create or write the jobs table data file; it has only the default
 * constructor, so no placeholder values.
 */
package oracle.upgrade.autoupgrade.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "It was not possible to create the data file where the jobsTable is being written or " + 
                           "there was a problem during the writing, it might be thrown due to a permission " +
                           "error or a busy resource scenario" )    
public class UPG1000 extends AutoUpgAbortException{            
}
