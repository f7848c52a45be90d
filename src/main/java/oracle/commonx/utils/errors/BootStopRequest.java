package oracle.commonx.utils.errors;

import java.io.Serializable;

/**
 * The Class BootStopRequest is a runtime exception.
 * @module Common
 */
public class BootStopRequest extends RuntimeException implements Serializable
{

    private static final long serialVersionUID = 3324262982230287787L;

    /**
     * Carries no message or cause, and is unchecked, so no throws clause is needed.
     */
    public BootStopRequest()
    {
        super();
    }
}
