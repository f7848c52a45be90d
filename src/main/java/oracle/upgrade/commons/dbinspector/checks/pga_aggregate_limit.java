package oracle.upgrade.commons.dbinspector.checks;

import oracle.commons.annotations.CheckInfo;
import oracle.commons.context.Constants;
import oracle.commons.context.Version;
import oracle.commonx.io.pfile.PFileScope;
import oracle.upgrade.commons.dbinspector.tools.ChecksEngine;
import oracle.upgrade.commons.dbinspector.tools.Severity;
import oracle.upgrade.commons.dbinspector.tools.Unit;
import oracle.upgrade.commons.dbinspector.tools.UpgradeCheck;
import oracle.upgrade.commons.io.pfile.PFileOperation;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.Parameter;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * Inspection check that reports if the PGA_AGGREGATE_LIMIT parameter is set to the minimal value
 *
 *
 */

@CheckInfo(contact = "jdoe", fixable=true, lastModified = "02/20/19")
public class pga_aggregate_limit extends UpgradeCheck
{
	/**
	 * Constructor
	 *
	 * @param engine
	 *            ChecksEngine instance
	 */
	public pga_aggregate_limit( ChecksEngine engine ) {
		super(engine);
		this.PDBCompatible = false;
		this.fixable = true;
		this.minIncVersion = Version.V121;
		this.maxExcVersion = Constants.NONE;
		this.introducedInRelease = Version.V122;
		this.stage = Stage.PRECHECKS; // Stage at which the execution will take place
		this.severity = Severity.ERROR;
	}
	
        /**
         * Floor for pga_aggregate_limit: the larger of 2GB, processes times 3MB (5MB with
         * cluster_database TRUE), and memory_max_target when memory_target is nonzero or else
         * twice pga_aggregate_target. Example: 1000 processes on a cluster gives 5000MB, above
         * 2GB.
         */
        private long deriveMinVal(Parameter pgaAggregateLimit) {
		String tmp;

		/*
		 *	Calculate minimum setting for pga_aggregate_limit value
		 */
		
		long pga_limit_min = 0;
		
		// If memory_target not 0 then use memory_max_target
		tmp=engine.getParameterValue("memory_target");
		// memory_target null or "0" falls to the pga_aggregate_target branch; values are parsed as
		// plain byte counts, so a suffixed value throws NumberFormatException.
		if ( tmp != null && !tmp.equals("0") ) {
			tmp=engine.getParameterValue("memory_max_target");
			if ( tmp != null ) {
				pga_limit_min=Long.parseLong(tmp);
			}
		} else {
			// If memory_target is 0, then use pga_aggregate_target
			tmp=engine.getParameterValue("pga_aggregate_target");
			if ( tmp != null && !tmp.equals("0") ) {
				// Doubling pga_aggregate_target: a 1GB target gives a 2GB floor before the other
				// bounds apply.
				pga_limit_min=Long.parseLong(tmp)*2;
			}
		}
		
		// Is pga_limit_min < 2GB ? If so, increase to 2GB.
		long pga_limit_default_min = (long) engine.convertUnits(Unit.GB, 2, Unit.Bytes);
		
		// The 2GB floor applies even when neither memory parameter is set and the floor is still
		// 0.
		if ( pga_limit_min < pga_limit_default_min ) {
			pga_limit_min = pga_limit_default_min;
		}
		// Is processes parameter set correctly for pga_aggregate_limit value?
				
		int processes = Integer.parseInt(engine.getAllParameters().get("processes").getValue());

		// If value for cluster_database is TRUE then factor is 5.
		int factor=3;
		// cluster_database must be present; a null value here throws NullPointerException.
		if ( engine.getParameterValue("cluster_database").equalsIgnoreCase( "TRUE" ) ) {
			factor=5;
		}
		// Both operands are widened to long before multiplying so large process counts cannot
		// overflow int.
		long pga_limit_proc_min = (long) processes * (long) engine.convertUnits(Unit.MB, factor, Unit.Bytes);
		if ( pga_limit_min < pga_limit_proc_min ) {
			pga_limit_min = pga_limit_proc_min;
		}
		return pga_limit_min;
	}

	@Override
	public Action checkCode( String oh, String conName ) throws Exception {

		Parameter pgaAggregateLimit = engine.getAllParameters().get("pga_aggregate_limit");

		// If parameter doesn't exist there's no issue
		if ( pgaAggregateLimit == null ) {
			return Action.newJavaResult( "SUCCESS" );
		}
		
		// If parameter is default or set to "0" there's no issue
		if ( pgaAggregateLimit.isDefault() || pgaAggregateLimit.getValue().equals("0") ) {
			return Action.newJavaResult( "SUCCESS" );
		}
		
		
		/* 
		*	Check first if there is value in pfile for pga_aggregate_limit parameter to be set
		*	during upgrade and after upgrade. If either value does not exist, there's no issue.
		*/

		String pgaAggregateLimitDuringValue;
		String pgaAggregateLimitAfterValue;
		
		// Check value for pga_aggregate_limit in pfile during upgrade (file used during upgrade)
		pgaAggregateLimitDuringValue = engine.getParamFromPFile("pga_aggregate_limit", PFileScope.DURING_UPGRADE);
		
		// Check value for pga_aggregate_limit in pfile after upgrade (file used post-upgrade)
		pgaAggregateLimitAfterValue = engine.getParamFromPFile("pga_aggregate_limit", PFileScope.AFTER_UPGRADE );

		// Without a pfile entry for both scopes nothing will set the limit, so there is nothing to
		// compare.
		if ( pgaAggregateLimitDuringValue == null ) {
			return Action.newJavaResult( "SUCCESS" );
		}
		if ( pgaAggregateLimitAfterValue == null ) {
			return Action.newJavaResult( "SUCCESS" );
		}
		
		long pga_limit_min = deriveMinVal(pgaAggregateLimit);
		long pgaAggregateLimitDuring = engine.convertToBytes(pgaAggregateLimitDuringValue);
		long pgaAggregateLimitAfter = engine.convertToBytes(pgaAggregateLimitAfterValue);
		
		// Passes only when both pfile values agree and reach the floor; otherwise the current
		// in-memory value decides.
		if ( pgaAggregateLimitDuring == pgaAggregateLimitAfter && pgaAggregateLimitDuring >= pga_limit_min) {
			return Action.newJavaResult( "SUCCESS" );
		}

		String result="";

		// The current value is parsed as raw bytes, unlike the pfile values, which go through
		// convertToBytes.
		long pga_aggregate_limit = Long.parseLong(pgaAggregateLimit.getValue());
		
		// Value needs to be greater or equal...
		if ( pga_aggregate_limit >= pga_limit_min) {
			return Action.newJavaResult( "SUCCESS" );
		} else {
			// Failure result is "version#current#minimum", with the minimum in bytes.
			result=engine.val("C_ORACLE_VERSION_REPORT")+"#"+pgaAggregateLimit.getValue()+"#"+pga_limit_min;
			return Action.newJavaResult( result );
		}

	}

	@Override
	public Action fixUpCode(String oh, String conName, boolean run) throws Exception
	{
			if ( run ) {
		
			Parameter pgaAggregateLimit = engine.getAllParameters().get("pga_aggregate_limit");
					
			long pga_limit_min = deriveMinVal(pgaAggregateLimit);

			
			// The byte floor is truncated to whole megabytes; writing the same value to both
			// scopes makes a later run agree on both.
			String newSizeMB = (long)engine.convertUnits(Unit.Bytes, pga_limit_min, Unit.MB) + "M"; // Minimum in MB
			engine.fixUpPfile("pga_aggregate_limit", newSizeMB,  PFileOperation.UPDATE_OR_ADD,
											PFileScope.DURING_UPGRADE);
			engine.fixUpPfile("pga_aggregate_limit", newSizeMB,  PFileOperation.UPDATE_OR_ADD, 
											PFileScope.AFTER_UPGRADE);
		}
		return Action.newJavaFix();
	}
}
