package ElreRo;

/**
 * Some readers ignore this value and always use the serial port.
 */
public enum ConnectionType {

	/**
	 * Serial communication & port
	 */
	Serial,

	/**
	 * TCP communication & port
	 */
	Tcp;
}
