package de.ixveza.platform.marketplace.licensing.client;

/**
 * Possible Trial Activation states.
 */
public enum TrialActivation {
	/**
	 * Trial License registration succeeded.
	 */
	SUCCESS,
	/**
	 * Trial was already used.
	 */
	ALREADY_USED,
	/**
	 * Trial activation failed.
	 */
	FAILURE,
	/**
	 * The trial activation state is not known.
	 */
	UNKNKOWN;
}
