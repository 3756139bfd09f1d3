/*
 * Polls a scale over the serial link: each pass writes the request command, waits 100 ms, reads
 * one buffer, parses it with ProcessData and hands the result to listeners. Connect must have
 * opened m_SerialPort first, because Process takes its streams directly. The loop ends when
 * IsRunning is cleared, and the streams are closed afterwards.
 */
package ElreRo;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;

public class WinoxReader extends ScaleReader {
	// Weight request command sent to the scale
	private String m_protocol = "$01n6F\r";
		
	public WinoxReader(ConnectionArgs connArgs){
		super(connArgs, false);
	}
	
	@Override
	public void Process() {
		try{
			InputStream in = m_SerialPort.getInputStream();
			OutputStream out = m_SerialPort.getOutputStream();
			
			while (IsRunning){
				out.write(m_protocol.getBytes(Charset.forName("UTF-8")));
				Thread.sleep(100);
				byte[] buffer = new byte[1024];
				int len = -1;
				try
				{
					// Takes whatever bytes have arrived, up to 1024, as one reply.
					len = in.read(buffer);

					WeightArgs data = ProcessData(new String(buffer,0,len));
					OnWeight(data);
				}
				catch ( IOException e )
				{
					OnError(e.getMessage());
				}
			}
			
			in.close();
			out.close();
		}catch(Exception ex){
			OnError(ex.getMessage());
		}
	}
	
	private WeightArgs ProcessData(String data){
		try{
			m_WeightArgs = new WeightArgs();

			// A reply containing '?' leaves every field at its default, so listeners get a
			// WeightArgs whose Weight is null.
			if (!data.contains("?"))
			{
				// Weight digits lie between the 3-character prefix and the first 'n'
				int start = data.indexOf("n");
				String weight = data.substring(3, start);

				m_WeightArgs.Over = false;
				m_WeightArgs.Under = false;
				m_WeightArgs.Stable = true;
				m_WeightArgs.Gross = false;
				// Strips leading zeros but keeps at least one digit. For data abc00120n, the
				// weight text 00120 becomes 120, and 0000 becomes 0.
				m_WeightArgs.Weight = weight.replaceFirst("^0+(?!$)", "");
				m_WeightArgs.Unit = "";
			}
		}catch(Exception ex){
			OnError(ex.getMessage());
			// On a parse failure, such as a reply with no 'n', listeners receive null.
			m_WeightArgs = null;
		}
		return m_WeightArgs;
	}
}
