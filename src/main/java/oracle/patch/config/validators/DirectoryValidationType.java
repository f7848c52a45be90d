/*
 * Directory validation modes, each carrying two flags, canBeEmpty and skipNotDefined; only
 * WRITABLE sets both, and EXISTS sets neither.
 */
package oracle.patch.config.validators;

enum DirectoryValidationType {
	EXISTS(false, false),
	EXISTS_IF_DEFINED(false, true),
	WRITABLE(true, true),
	LOG_DIRECTORY(false, true);

	final boolean canBeEmpty;
	final boolean skipNotDefined;

	DirectoryValidationType(boolean canBeEmpty, boolean skipNotDefined) {
		this.canBeEmpty = canBeEmpty;
		this.skipNotDefined = skipNotDefined;
	}
}
