/*
 * Holds the outcome of a scan: an integer status plus info and reason texts. Status codes rise
 * with severity, so callers keep the worst one by numeric comparison, and the setters return this
 * so calls can be chained.
 */
package oracle.commonx.utils.errors;

import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;

/**
 * The Class CheckForErrorsStatus wraps the status information from CheckForErrors.checkForErrors
 * @module Common
 */
public class CheckForErrorsStatus {

	/**
	 * CheckForErrors keeps scanning after SUCCESS and ERROR and stops at any of the three higher
	 * codes.
	 */
	public final static int SUCCESS = 0;
	
	public final static int ERROR = 1;
	
	public final static int COM_ERROR = 2;
	
	public final static int FATAL_ERROR = 3;	

    public final static int INITPARAM_ERROR = 4;  
    
    
	/**
	 * Never null: the constructor and both setters turn null into "".
	 */
	private String statusReason = "";
	private String statusInfo = "";
	private int status;

	public CheckForErrorsStatus(final int status) {
		this (status, "", "");
	}
	
	public CheckForErrorsStatus(final int status, final String info, final String reason) {
		this.status = status;
		statusInfo = (info == null) ? "" : info; 
	    statusReason =  (reason == null) ? "" : reason;
	}
	
	public CheckForErrorsStatus setStatus(final int status) {
		this.status = status;
		return this;
	}
	public int getStatus() {
		return status;
	}
	public String getStatusInfo() {
		return statusInfo;
	}
	public CheckForErrorsStatus setStatusInfo(final String statusInfo) {
		this.statusInfo = (statusInfo == null) ? "" : statusInfo;
		return this;
	}
	public String getStatusReason() {
		return statusReason;
	}
	public CheckForErrorsStatus setStatusReason(final String statusReason) {
		this.statusReason = (statusReason == null) ? "" : statusReason;
		return this;
	}
	
	public CheckForErrorsStatus processError (final UpgLogger logger, final String message, final String stage)
	{
		final long num = logger.getLocalFileNextLineNumber().orElse(1L);
		final String str = logger.getLocalFileName().orElse("");
		setStatusInfo(Language.getInstance().entxt("CHECK_LOG",str , Long.toString(num)));
		setStatusReason(Language.getInstance().entxt("PHASE_FAILED", message, (stage != null) ? stage : ""));
		return this;
	}
	
	
}
