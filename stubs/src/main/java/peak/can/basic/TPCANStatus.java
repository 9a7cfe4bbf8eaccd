package peak.can.basic;

/**
 * Stand-in for PEAK's PCAN-Basic Java API: the result of a PCANBasic call (TPCANStatus).
 */
public enum TPCANStatus {
	PCAN_ERROR_OK,
	/** Nothing received to read. */
	PCAN_ERROR_QRCVEMPTY,
	/** The channel is not initialized (or, for Initialize, already is). */
	PCAN_ERROR_INITIALIZE,
	/** No such channel. */
	PCAN_ERROR_ILLHANDLE,
	/** initializeAPI did not load the rules file. */
	PCAN_ERROR_NODRIVER
}
