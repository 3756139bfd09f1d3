/*
 * Base reader for a weighing scale reached over a serial port or a TCP socket. A caller builds a
 * reader with Factory, calls Connect to check the ConnectionArgs and open the link, sets
 * IsRunning, and runs the reader on a thread. run delegates to Process, which subclasses override
 * to poll the device and pass each parsed WeightArgs to OnWeightListener. Failures are not thrown
 * but sent as message strings to OnErrorListener. Disconnect, also reached through close, releases
 * whichever link is open.
 */
package ElreRo;

import gnu.io.CommPort;
import gnu.io.CommPortIdentifier;
import gnu.io.SerialPort;

import java.io.Closeable;
import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Enumeration;

public class ScaleReader implements Closeable, Runnable {
	protected ConnectionArgs m_ConnectionArgs = null;
	protected WeightArgs m_WeightArgs = null;
	/**
	 * Set by Connect only for the Serial type; it stays null otherwise and is cleared by
	 * Disconnect.
	 */
	protected SerialPort m_SerialPort = null;
	/**
	 * Set by Connect only for the Tcp type, with a 2000 ms read timeout.
	 */
	protected Socket m_TcpClient = null;
	/**
	 * Loop flag polled by the subclass Process loops; it is volatile so that clearing it from
	 * another thread stops a running loop.
	 */
	public volatile boolean IsRunning = false;
	/**
	 * When true, Connect reports success without validating or opening anything.
	 */
	protected boolean m_IsTest = false;
	public ErrorListener OnErrorListener = null;
	public WeightListener OnWeightListener = null;
	
	public ScaleReader(ConnectionArgs connArgs, boolean isTest){
		m_IsTest = isTest;
		m_ConnectionArgs = connArgs;
	}
	
	/**
	 * Collects the name of every port the serial library reports as serial and skips other port
	 * types; the list is empty if there are none.
	 */
	public static ArrayList<String> GetPorts(){
		ArrayList<String> listPorts = new ArrayList<String>();
		Enumeration ports = CommPortIdentifier.getPortIdentifiers();
		while (ports.hasMoreElements()) {
			CommPortIdentifier portId = (CommPortIdentifier) ports.nextElement();
			if (portId.getPortType() == CommPortIdentifier.PORT_SERIAL) {
				listPorts.add(portId.getName());
			}
		}
		return listPorts;
	}
	
	/**
	 * Returns true once the link is open, or at once in test mode. Invalid arguments yield false,
	 * with the reason already sent to OnError, and any exception is reported the same way.
	 */
	public boolean Connect(){
		try{
			if(m_IsTest)
				return true;
			
			// Closes any earlier link first, so a repeated Connect does not leave the previous
			// port or socket open.
			Disconnect();
			if(!IsConnectionArgsValid(m_ConnectionArgs))
				return false;
			
			switch(m_ConnectionArgs.Type){
				case Serial:
					CommPortIdentifier portIdentifier = CommPortIdentifier.getPortIdentifier(m_ConnectionArgs.Com);
					if (portIdentifier.isCurrentlyOwned()) {
						System.out.println("Error: Port is currently in use");
						return false;
					} else {
						// Waits up to 2000 ms for the port and registers this class's name as its
						// owner.
						CommPort commPort = portIdentifier.open(this.getClass().getName(),2000);
						if (commPort instanceof SerialPort) {
							m_SerialPort = (SerialPort) commPort;
							// Line settings and DTR/RTS come straight from ConnectionArgs, which
							// IsConnectionArgsValid has already range-checked.
							m_SerialPort.setSerialPortParams(m_ConnectionArgs.BaudRate, m_ConnectionArgs.DataBits, m_ConnectionArgs.StopBits, m_ConnectionArgs.Parity);
							m_SerialPort.setDTR(m_ConnectionArgs.Dtr);
							m_SerialPort.setRTS(m_ConnectionArgs.Rts);
						} else {
							System.out.println("Error: Only serial ports are handled by this example.");
							break;
						}
					}
					break;
				case Tcp:
					try {
						m_TcpClient = new Socket(m_ConnectionArgs.IP, m_ConnectionArgs.Port);
						m_TcpClient.setSoTimeout(2000);
					} catch (IOException e) {
						throw e;
					}
					break;
				default:
					break;
			}
			return true;
		}catch(Exception ex){
			OnError(ex.getMessage());
			return false;
		}
	}
	
	public void OnError(String error){		
		if(OnErrorListener != null)
			OnErrorListener.Error(error); 
	}

	protected void OnWeight(WeightArgs e){		
		if(OnWeightListener != null)
			OnWeightListener.Weight(e);
	}
	
	/**
	 * Checks only the fields that the chosen Type needs and sends the first problem found to
	 * OnError; types other than Serial and Tcp pass unchecked.
	 */
	private boolean IsConnectionArgsValid(ConnectionArgs connArgs){
		try{
			if(connArgs.Type == null){
				OnError("Missing Connection Type");
				return false;
			}
			
			switch(connArgs.Type){
				case Serial:
					if(connArgs.Com == null || connArgs.Com.trim().length() == 0){
						OnError("Missing Com");
						return false;
					}
					
					// Data bits, stop bits and parity are compared as ints against the serial
					// library's constant ranges, so a field left outside them fails here.
					if(connArgs.DataBits < SerialPort.DATABITS_5 || connArgs.DataBits > SerialPort.DATABITS_8){
						OnError("Missing Data Bits");
						return false;
					}
					
					if(connArgs.StopBits < SerialPort.STOPBITS_1 || connArgs.StopBits > SerialPort.STOPBITS_1_5){
						OnError("Missing Stop Bits");
						return false;
					}
					
					if((connArgs.Parity < SerialPort.PARITY_NONE || connArgs.Parity > SerialPort.PARITY_SPACE)){
						OnError("Missing Parity");
						return false;
					}
					return true;
				case Tcp:
					if(connArgs.IP == null || connArgs.IP.trim().length() == 0){
						OnError("Missing IP");
						return false;
					}
					
					if(!IsIPValid(connArgs.IP)){
						OnError("Invalid IP");
						return false;
					}

					// A zero port breaks out of the switch and so falls through to the final
					// return false.
					if(connArgs.Port == 0){
						OnError("Missing Port");
						break;
					}
					return true;
				default:
					return true;
			}
			return false;
		}catch(Exception ex){
			OnError(ex.getMessage());
			return false;
		}
	}
	
	public void Process(){
		
	}
	
	/**
	 * Maps each ScaleHeaders value to its reader subclass; a value with no case returns null.
	 */
	public static ScaleReader Factory(ScaleHeaders headerType, ConnectionArgs connArgs){
		
		switch(headerType){
			case KernPCB:
				return new KernPCBReader(connArgs);
			case KernPLJ:
				return new KernPLJReader(connArgs);
			case KernPFB:
				return new KernPFBReader(connArgs);
			case KernDS:
				return new KernDSReader(connArgs);
			case J1000:
				return new J1000Reader(connArgs);
			case IPJ800:
				return new IPJ800Reader(connArgs);
			case IPE50:
				return new IPE50Reader(connArgs);
			case J5478:
				return new J5478Reader(connArgs);
			case J6478:
				return new J6478Reader(connArgs);
			case Winox:
				return new WinoxReader(connArgs);
			case Test:
				return new TestReader(connArgs);
		}
		
		return null;
	}
	
	private boolean IsIPValid(String ipString) {
		try{
			if (ipString == null || ipString.contains(" "))
			{
				return false;
			}
	
			String[] splitValues = ipString.split("\\.");
	
			if (splitValues.length != 4)
			{
				return false;
			}
	
			for (int i = 0; i < splitValues.length; i++)
			{
				try {
					int val = Integer.parseInt(splitValues[i]);
					if ((val < 0 || val > 255))
					{
						return false;
					}
				} catch (Exception ex){
					return false;
				}
			}
			return true;
		}catch(Exception ex){
			OnError(ex.getMessage());
			return false;
		}
	}
	
	/**
	 * Closes the serial port and then the socket, clearing each field; an exception from close is
	 * reported through OnError rather than thrown.
	 */
	public void Disconnect(){
		try{
			if(m_SerialPort != null){
				m_SerialPort.close();
			}
			m_SerialPort = null;
			
			if(m_TcpClient != null){
				m_TcpClient.close();
			}
			m_TcpClient = null;
		}catch(Exception ex){
			OnError(ex.getMessage());
		}	
	}

	@Override
	public void close() throws IOException {
		Disconnect();
	}

	@Override
	public void run() {
		Process();
	}
}
