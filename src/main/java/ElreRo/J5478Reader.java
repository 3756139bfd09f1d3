/*
 * Listens on the serial port without sending a request. Every 160 ms it reads up to six bytes,
 * widens them to unsigned ints and decodes them in ProcessData into a signed decimal weight for
 * OnWeight. The input stream is closed after each pass and fetched again on the next.
 */
package ElreRo;

import java.io.IOException;
import java.io.InputStream;

public class J5478Reader extends ScaleReader {
	private String m_protocol;

	public J5478Reader(ConnectionArgs connArgs) {
		super(connArgs, false);
		m_protocol = "";
	}

	@Override
	public void Process() {
		try {
			while (IsRunning) {
				// Serial Connection
				InputStream in = m_SerialPort.getInputStream();
				byte[] buffer = new byte[6];
				int[] unsignedBuffer = new int[6];
				int len = -1;
				try {
					Thread.sleep(160);
					len = in.read(buffer);
					// All six slots are converted even after a short read; unread ones stay 0
					// because the buffer is new each pass.
					for (int i = 0; i < buffer.length; i++) {
						unsignedBuffer[i] = buffer[i] & 0xff;
					}
					WeightArgs data = ProcessData(unsignedBuffer, len);
					OnWeight(data);
				} catch (IOException e) {
					OnError(e.getMessage());
				} finally {
					in.close();
				}
			}
		} catch (Exception ex) {
			OnError(ex.getMessage());
		}
	}

	/**
	 * Process the data
	 * 
	 * @param bytes
	 *            the package as unsigned raw bytes
	 * @param count
	 *            number of bytes read
	 * @return the decoded weight, or null on error
	 */
	private WeightArgs ProcessData(int[] bytes, int count) {
		try {
			// Fails on an invalid read length
			new String(bytes, 0, count);

			String binary1 = Integer.toBinaryString(bytes[1]);
			String hex2 = Integer.toHexString(bytes[2]);
			String hex3 = Integer.toHexString(bytes[3]);
			String hex4 = Integer.toHexString(bytes[4]);

			String byteStr1 = "00000000".substring(binary1.length()) + binary1;
			String byteStr2 = "00".substring(hex2.length()) + hex2;
			String byteStr3 = "00".substring(hex3.length()) + hex3;
			String byteStr4 = "00".substring(hex4.length()) + hex4;

			// Bytes 4, 3 and 2 each give two hex digits that are read as decimal, and bits 0-2 of
			// byte 1 place the point. For example, byte1 0x03, byte4 0x00, byte3 0x12 and byte2
			// 0x34 give 1234 with exponent -(3-1) = -2, so 12.34. Bit 5 of byte 1 negates the
			// value, and a hex digit above 9 makes parseInt throw.
			Integer digits = Integer.parseInt(byteStr4 + byteStr3 + byteStr2);
			Integer decimalPoint = Integer.parseInt(byteStr1.substring(5, 8), 2);
			Integer exponent = (-1 * (decimalPoint - 1));
			double weight = digits * Math.pow(10, exponent);
			m_WeightArgs = new WeightArgs();
			if (byteStr1.substring(2, 3).equals("1")) {
				weight *= -1;
			}
			m_WeightArgs.Weight = String.valueOf(weight);
		} catch (Exception ex) {
			OnError(ex.getMessage());
			m_WeightArgs = null;
		}

		return m_WeightArgs;
	}
}
