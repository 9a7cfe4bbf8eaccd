package peak.can.basic;

/**
 * Stand-in for PEAK's PCAN-Basic Java API: the receive time PCANBasic.Read can fill
 * (TPCANTimestamp). Its callers pass null, so it holds nothing.
 */
public class TPCANTimestamp {
}
