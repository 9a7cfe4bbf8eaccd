package peak.can.basic;

/**
 * Stand-in for PEAK's PCAN-Basic Java API: the hardware type given to Initialize (TPCANType);
 * none for a plug-and-play adapter.
 */
public enum TPCANType {
	PCAN_TYPE_NONE
}
