/*
 * Polls a scale over serial or TCP, chosen by the connection type. The matching branch takes that
 * link's streams and loops: it writes READ, sleeps, reads one reply and sends the ProcessData
 * result to OnWeight. The serial branch waits 80 ms per poll and the TCP branch 100 ms, and both
 * links parse the comma-separated record the same way.
 */
package ElreRo;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;

public class IPJ800Reader extends ScaleReader {
	private String m_protocol;

	public IPJ800Reader(ConnectionArgs connArgs) {
		super(connArgs, false);
		m_protocol = "READ\r\n";
	}

	@Override
	public void Process() {
		try {
			while (IsRunning) {
				// Each inner loop exits only when IsRunning turns false or an exception escapes to
				// the outer catch, so the switch runs once per Process call.
				switch (m_ConnectionArgs.Type) {
				case Serial:
					// Serial Connection
					InputStream in = m_SerialPort.getInputStream();
					OutputStream out = m_SerialPort.getOutputStream();
					while (IsRunning) {
						out.write(m_protocol.getBytes(Charset.forName("UTF-8")));
						Thread.sleep(80);
						byte[] buffer = new byte[1024];
						int len = -1;
						try {
							len = in.read(buffer);
							WeightArgs data = ProcessData(new String(buffer, 0, len));
							OnWeight(data);
						} catch (IOException e) {
							OnError(e.getMessage());
						}
					}
					in.close();
					out.close();
					break;

				case Tcp:
					// Tcp Connection
					in = m_TcpClient.getInputStream();
					out = m_TcpClient.getOutputStream();
					while (IsRunning) {
						out.write(m_protocol.getBytes(Charset.forName("UTF-8")));
						Thread.sleep(100);
						byte[] buffer = new byte[1024];
						int len = -1;
						try {
							len = in.read(buffer);
							WeightArgs data = ProcessData(new String(buffer, 0, len));
							OnWeight(data);
						} catch (IOException e) {
							// TCP read errors are printed to standard error instead of reaching
							// OnError.
							e.printStackTrace();
						}
					}
					in.close();
					out.close();
					break;
				}
			}
		} catch (Exception ex) {
			OnError(ex.getMessage());
		}
	}

	private WeightArgs ProcessData(String data) {
		try {
			m_WeightArgs = new WeightArgs();
			// {ST,G, 521.000,kg
			String[] dt = data.split(",");
			// Example: {ST,G, 521.000,kg yields Stable and Gross true, Weight 521.000 and Unit kg.
			m_WeightArgs.Over = dt[0].contains("OL");
			m_WeightArgs.Under = dt[0].contains("UL");
			m_WeightArgs.Stable = dt[0].contains("ST");
			m_WeightArgs.Gross = dt[1].contains("G");
			m_WeightArgs.Weight = dt[2].replace(" ", "");
			m_WeightArgs.Unit = dt[3].substring(0, 2);
		} catch (Exception ex) {
			OnError(ex.getMessage());
			m_WeightArgs = null;
		}

		return m_WeightArgs;
	}
}
