/*
 * Supplies a Protocol instance and the class of protocol it produces.
 */
package cn.com.teltavio.protocol;

public interface ProtocolFactory {
	Protocol getProtocol();
	Class getProtocolClass();
}
