/*
 * Reads a scale in one of two ways, selected by the connection type. Over serial, each pass sends
 * two single-byte commands with pauses, reads one reply, parses it with ProcessData and reports it
 * through OnWeight. Over TCP, each pass fetches a fixed page from the configured IP over HTTP and
 * lets TcpReadData extract the weight. An exception escaping a pass reaches OnError and ends
 * Process.
 */
package ElreRo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class J1000Reader extends ScaleReader {

	/**
	 * Two one-byte commands are sent in this order on serial; the first also marks the end of the
	 * weight in ProcessData.
	 */
	private byte[] m_protocol = new byte[1];
	private byte[] m_protocol2 = new byte[1];
	private byte[] responseBytes = new byte[1024];
	private HttpURLConnection m_request = null;

	public J1000Reader(ConnectionArgs connArgs) {
		super(connArgs, false);

		m_protocol[0] = (byte) 0x80;
		m_protocol2[0] = 0x47;
	}

	@Override
	public boolean Connect() {
		try {
			// TCP mode opens its own HTTP request on every poll, so no persistent link is needed
			// and the base connect is skipped.
			if (m_ConnectionArgs.Type == ConnectionType.Tcp)
				return true;

			return super.Connect();
		} catch (Exception ex) {
			OnError(ex.getMessage());
		}
		return false;
	}

	@Override
	public void Process() {
		try {
			while (IsRunning) {
				switch (m_ConnectionArgs.Type) {
				case Serial:
					// Serial Connection
					InputStream in = m_SerialPort.getInputStream();
					OutputStream out = m_SerialPort.getOutputStream();
					out.write(m_protocol);
					Thread.sleep(100);
					out.write(m_protocol2);
					Thread.sleep(250);
					byte[] buffer = new byte[1024];
					int len = -1;
					try {
						len = in.read(buffer);
						WeightArgs data = ProcessData(new String(buffer, 0, len));
						OnWeight(data);
					} catch (IOException e) {
						OnError(e.getMessage());
					}
					// Both streams are closed at the end of every pass and fetched again from
					// m_SerialPort at the start of the next.
					in.close();
					out.close();
					Thread.sleep(100);

					break;

				case Tcp:
					URL url = new URL("http://" + m_ConnectionArgs.IP + "/NET420_DISPLAY.shtml");
					m_request = (HttpURLConnection) url.openConnection();
					// Connecting and each read fail after 2 s instead of blocking forever.
					m_request.setConnectTimeout(2000);
					m_request.setReadTimeout(2000);
					m_request.connect();

					BufferedReader rd = new BufferedReader(new InputStreamReader(m_request.getInputStream()));
					StringBuilder sb = new StringBuilder();
					String line = null;
					while ((line = rd.readLine()) != null) {
						// readLine strips line endings, so a newline is put back after each line.
						sb.append(line + '\n');
					}
					String data = sb.toString();
					WeightArgs weightArgs = TcpReadData(data);
					rd.close();
					OnWeight(weightArgs);
					break;
				}
			}
		} catch (Exception ex) {
			OnError(ex.getMessage());
		}
	}

	private WeightArgs ProcessData(String data) {
		try {
			// The terminator is the first command byte turned into a String with the platform
			// default charset. UNDER is checked before OVER. When neither appears and the two
			// indices don't bracket any text, the returned WeightArgs has nothing set.
			int startIdx = data.indexOf("\r");
			int endIdx = data.indexOf(new String(m_protocol));
			m_WeightArgs = new WeightArgs();
			if (data.contains("UNDER")) {
				m_WeightArgs.Over = false;
				m_WeightArgs.Under = true;
			} else if (data.contains("OVER")) {
				m_WeightArgs.Over = true;
				m_WeightArgs.Under = false;
			} else if (startIdx >= 0 && endIdx > 0 && startIdx < endIdx) {
				// Weight lies between the carriage return and the terminator
				m_WeightArgs.Weight = data.substring(startIdx + 1, endIdx).replace(" ", "");
			}
		} catch (Exception ex) {
			OnError(ex.getMessage());
			m_WeightArgs = null;
		}

		return m_WeightArgs;
	}

	private WeightArgs TcpReadData(String data) {
		try {
			m_WeightArgs = new WeightArgs();

			// A missing label makes indexOf return -1, so the start becomes the label length minus
			// one, for example 9 for Weight A =. The checks below reject any start under the full
			// length.
			int startWeightAIdx = (data.indexOf("Weight A =") + "Weight A =".length());
			int startWeightBIdx = (data.indexOf("Weight B =") + "Weight B =".length());
			int startWeightCIdx = (data.indexOf("Weight C =") + "Weight C =".length());

			int endWeightAIdx = data.indexOf("</h2>", startWeightAIdx);
			int endWeightBIdx = data.indexOf("</h2>", startWeightBIdx);
			int endWeightCIdx = data.indexOf("</h2>", startWeightCIdx);

			String weightA = "";
			String weightB = "";
			String weightC = "";

			if (startWeightAIdx >= "Weight A =".length() && endWeightAIdx > -1) {
				weightA = data.substring(startWeightAIdx, endWeightAIdx);
			}
			if (startWeightBIdx >= "Weight B =".length() && endWeightBIdx > -1) {
				weightB = data.substring(startWeightBIdx, endWeightBIdx);
			}
			if (startWeightCIdx >= "Weight C =".length() && endWeightCIdx > -1) {
				weightC = data.substring(startWeightCIdx, endWeightCIdx);
			}

			// Only the C value decides the result; when it is blank, the returned WeightArgs has
			// nothing set.
			if (weightC == null || weightC.trim().length() == 0) {
				return m_WeightArgs;
			}

			// Letter tests run on the raw C text: OVER sets Over and leaves Under false, while a
			// plain number sets neither. Weight keeps the text untrimmed.
			m_WeightArgs.Over = (weightC.contains("O") || weightC.contains("V") || weightC.contains("E"));
			m_WeightArgs.Under = (weightC.contains("D") || weightC.contains("U") || weightC.contains("N")
					|| weightC.contains("G"));
			m_WeightArgs.Weight = weightC;

			return m_WeightArgs;
		} catch (Exception ex) {
			OnError(ex.getMessage());
			return null;
		}
	}
}
