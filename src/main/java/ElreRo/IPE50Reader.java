/*
 * Polls a scale over the inherited serial port. Each pass writes the READ line, waits 100 ms,
 * reads one reply and turns it into a WeightArgs through ProcessData before passing it to
 * OnWeight. I/O and parse failures go to OnError, and the loop runs while IsRunning holds.
 */
package ElreRo;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;

public class IPE50Reader extends ScaleReader {
	private String m_protocol;

	public IPE50Reader(ConnectionArgs connArgs) {
		super(connArgs, false);
		m_protocol = "READ\r\n";
	}

	@Override
	public void Process() {
		try {
			// Serial Connection
			InputStream in = m_SerialPort.getInputStream();
			OutputStream out = m_SerialPort.getOutputStream();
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
					OnError(e.getMessage());
				}
			}
			in.close();
			out.close();
		} catch (Exception ex) {
			OnError(ex.getMessage());
		}
	}

	private WeightArgs ProcessData(String data) {
		try {
			m_WeightArgs = new WeightArgs();
			// {ST,G, 521.000,kg
			String[] dt = data.split(",");
			// For the reply {ST,G, 521.000,kg this gives Stable and Gross true, Weight 521.000 and
			// Unit kg. Keeping two unit characters drops any trailing CR LF, and fewer than four
			// fields throw into the catch.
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
