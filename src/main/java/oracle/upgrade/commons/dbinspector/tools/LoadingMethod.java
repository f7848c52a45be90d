/*
 * A package-private callback whose run step may fail with execution, interruption, SQL or
 * CommonException errors.
 */
package oracle.upgrade.commons.dbinspector.tools;

import java.sql.SQLException;
import java.util.concurrent.ExecutionException;

import oracle.commons.utils.errors.CommonException;

interface LoadingMethod {
        void run() throws ExecutionException, InterruptedException, SQLException, CommonException;
    }
