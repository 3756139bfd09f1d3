package ElreRo;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * A pseudo-terminal pair made by socat. Readers open Com, and the test plays the scale on the other end.
 */
class PtyScale implements Closeable {
	public final String Com;
	private final String m_scale;
	private final Process m_socat;

	PtyScale() throws Exception {
		String dir = Files.createTempDirectory("pty").toString();
		Com = dir + "/reader";
		m_scale = dir + "/scale";
		m_socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + Com, "pty,raw,echo=0,link=" + m_scale).inheritIO()
				.start();
		while (!new File(Com).exists() || !new File(m_scale).exists())
			Thread.sleep(20);
		System.setProperty("gnu.io.rxtx.SerialPorts", Com);
	}

	/** The settings that the example uses for a serial port. */
	static ConnectionArgs Serial(String com) {
		ConnectionArgs connArgs = new ConnectionArgs();
		connArgs.Type = ConnectionType.Serial;
		connArgs.Com = com;
		connArgs.BaudRate = 9600;
		connArgs.DataBits = 8;
		connArgs.StopBits = 1;
		connArgs.Parity = 0;
		connArgs.Dtr = false;
		connArgs.Rts = false;
		return connArgs;
	}

	/** Plays the scale on its own thread, as Answer does. */
	PtyScale Answer(int last, String reply) throws Exception {
		InputStream in = new FileInputStream(m_scale);
		OutputStream out = new FileOutputStream(m_scale);
		Thread scale = new Thread(() -> Answer(in, out, last, reply));
		scale.setDaemon(true);
		scale.start();
		return this;
	}

	/**
	 * Writes the reply each time the poll's last byte arrives; with last -1, unasked every 160 ms. Ends when
	 * the other end closes.
	 */
	static void Answer(InputStream in, OutputStream out, int last, String reply) {
		try {
			int b = 0;
			while (b != -1) {
				if (last < 0)
					Thread.sleep(160);
				else if ((b = in.read()) != last)
					continue;
				out.write(reply.getBytes(StandardCharsets.ISO_8859_1));
			}
		} catch (Exception ex) {
			// the reader or socat went away
		}
	}

	@Override
	public void close() {
		m_socat.destroy();
		try {
			m_socat.waitFor();
		} catch (InterruptedException ex) {
			// the folder stays
		}
		new File(Com).getParentFile().delete();
	}
}
