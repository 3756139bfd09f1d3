/*
 * Polls a scale over serial by writing a three-character request: the byte 0x02, the letter B and
 * the byte 0x03. After 160 ms it reads one reply and parses it in ProcessData for OnWeight.
 */
package ElreRo;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;

public class J6478Reader extends ScaleReader {
	private String m_protocol;

	public J6478Reader(ConnectionArgs connArgs) {
		super(connArgs, false);
		m_protocol = "";
		byte[] startByte = new byte[1];
		byte[] endByte = new byte[1];

		startByte[0] = 0x02;
		endByte[0] = 0x03;

		m_protocol = new String(startByte) + "B" + new String(endByte);
	}

	@Override
	public void Process() {
		try {
			// Serial Connection
			InputStream in = m_SerialPort.getInputStream();
			OutputStream out = m_SerialPort.getOutputStream();
			while (IsRunning) {
				out.write(m_protocol.getBytes(Charset.forName("UTF-8")));
				byte[] buffer = new byte[1024];
				int len = -1;
				try {
					Thread.sleep(160);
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
			// Example: G: 12.5(kg gives Gross true, Weight ' 12.5' untrimmed and Unit kg. Any
			// reply containing 999.999 sets both Over and Under, and a reply without ':' or '('
			// throws into the catch and yields null.
			int startWeight = (data.indexOf(":") + 1);
			int endWeight = data.indexOf("(");
			int startUnit = (endWeight + 1);
			m_WeightArgs.Over = data.contains("999.999");
			m_WeightArgs.Under = data.contains("999.999");
			m_WeightArgs.Gross = data.substring(0, data.indexOf(":")).contains("G");
			m_WeightArgs.Weight = data.substring(startWeight, endWeight);
			m_WeightArgs.Unit = data.substring(startUnit, (startUnit + 2));
		} catch (Exception ex) {
			OnError(ex.getMessage());
			m_WeightArgs = null;
		}

		return m_WeightArgs;
	}
}
