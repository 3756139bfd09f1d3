/*
 * Polls a scale over serial by writing w, waiting 500 ms and reading one reply, which ProcessData
 * turns into a WeightArgs for OnWeight. A reply containing Error sets both Over and Under.
 */
package ElreRo;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;

public class KernPLJReader extends ScaleReader {
	private int m_bytesToRead;
	private String m_protocol;

	public KernPLJReader(ConnectionArgs connArgs) {
		super(connArgs, false);
		m_bytesToRead = 18;
		m_protocol = "w";
	}

	@Override
	public void Process() {
		try {
			InputStream in = m_SerialPort.getInputStream();
			OutputStream out = m_SerialPort.getOutputStream();
			while (IsRunning) {
				out.write(m_protocol.getBytes(Charset.forName("UTF-8")));
				Thread.sleep(500);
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
			if (data.contains("Error")) {
				m_WeightArgs.Over = true;
				m_WeightArgs.Under = true;
			} else {
				// Take the weight first so if the stable digit is not existing
				// we can
				// still continue with the weight
				String weightStr = data.substring(1, 12).replace(" ", "");
				String weightUnit = "";
				if (data.length() > 16) {
					weightUnit = data.substring(13, 16).replace(" ", "");
				}
				// Stable is true exactly when a unit was found.
				m_WeightArgs.Stable = (weightUnit != null && weightUnit.trim().length() != 0);
				m_WeightArgs.Unit = weightUnit;
				m_WeightArgs.Weight = weightStr;
			}
		} catch (Exception ex) {
			OnError(ex.getMessage());
			// A reply too short for the weight field lands here and yields an empty WeightArgs
			// rather than null.
			m_WeightArgs = new WeightArgs();
		}

		return m_WeightArgs;
	}
}
