package oracle.commons.boot;

import java.util.function.Supplier;

import oracle.commons.examiner.Examiner;
import oracle.commonx.utils.errors.BootStopRequest;
import oracle.commonx.utils.errors.ConfigurationError;
import oracle.commonx.utils.pojos.ExitCode;

/**
 * The CommonBoot class is the first abstraction layer above the utility. It allows the CommonMain
 * class to be closed.
 *
 * It contains details which are shared across all utilities including examiner.
 *
 */
public class CommonBoot
{
    private CommonBoot()
    {
    }


    /**
     * Synchronously writes the examiner and initiates CommonMain.
     */
    public static ExitCode startUtility(Supplier<CommonMain<?, ?, ?>> mainSupplier)
    {
        // Stays ALL_IS_FINE when a BootStopRequest ends setup early.
        ExitCode exitCode = ExitCode.ALL_IS_FINE;
        try
        {
            CommonMain<?, ?, ?> main = mainSupplier.get();
            // Configuration counts as successful once the main object is built, before start runs.
            Examiner.getExaminer().configSuccess();
            exitCode = main.start();
        }
        catch (ConfigurationError e)
        {
            Examiner.getExaminer().configException(e);
            System.err.println(e.getMessage());
            exitCode = ExitCode.INITIALIZATION_ERR;
        }
        catch (BootStopRequest ignored)
        {
            // non-error stop request raised during initial setup
            Examiner.getExaminer().configSuccess();
        }
        catch (Exception e)
        {
            Examiner.getExaminer().configException(e);
            System.err.println("Internal Error has occurred.  Please contact Oracle support.");
            e.printStackTrace();
            exitCode = ExitCode.INITIALIZATION_ERR;
        }
        finally
        {
            // The examiner JSON is written on every path, including failures, from whatever
            // options are current then.
            Examiner examiner = BootSettings.getOptions().getExaminer();
            examiner.writeJson();
        }
        return exitCode;
    }
}
