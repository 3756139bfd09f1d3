/*
 * Plain settings holder: Type selects whether the TCP address and port or the serial line
 * parameters apply.
 */
package ElreRo;

public class ConnectionArgs {
	public ConnectionType Type;

	// Tcp Settings
	public String IP;
	public int Port;

	// Serial Settings
	public String Com;
	public int BaudRate;
	public int Parity;
	public int DataBits;
	public int StopBits;
	public Boolean Dtr;
	public Boolean Rts;
}
