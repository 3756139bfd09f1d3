/*
 * Stand-in for the weighing scales that the ElreRo readers poll; not a real device. It answers each
 * reader's poll with that model's reply frame, carrying the weights given on the command line in turn.
 *
 * Serial, through a pseudo-terminal that socat joins to standard input and output:
 *   socat pty,raw,echo=0,link=/tmp/ttyScale EXEC:"java stubs/ScaleStandIn.java KernPCB 12.345 7.5"
 * TCP, listening on 127.0.0.1 (IPJ800 answers READ on a socket, J1000 serves its HTTP page):
 *   java stubs/ScaleStandIn.java IPJ800 tcp 5001 12.345 7.5
 */
import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class ScaleStandIn {
	private static String m_model;
	private static String[] m_weights;
	private static int m_next = 0;

	public static void main(String[] args) throws Exception {
		m_model = args[0];
		boolean tcp = args.length > 2 && args[1].equals("tcp");
		m_weights = java.util.Arrays.copyOfRange(args, tcp ? 3 : 1, args.length);

		if (!tcp) {
			Answer(System.in, System.out);
		} else if (m_model.equals("J1000")) {
			HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[2])), 0);
			server.createContext("/NET420_DISPLAY.shtml", exchange -> {
				byte[] page = ("<html><body><h2>Weight C =" + NextWeight() + "</h2></body></html>\n").getBytes(StandardCharsets.UTF_8);
				exchange.sendResponseHeaders(200, page.length);
				exchange.getResponseBody().write(page);
				exchange.close();
			});
			server.start();
		} else {
			ServerSocket server = new ServerSocket(Integer.parseInt(args[2]), 1, InetAddress.getLoopbackAddress());
			while (true) {
				Socket client = server.accept();
				new Thread(() -> {
					try {
						Answer(client.getInputStream(), client.getOutputStream());
					} catch (Exception ex) {
						System.err.println(ex.getMessage());
					}
				}).start();
			}
		}
	}

	private static synchronized String NextWeight() {
		return m_weights[m_next++ % m_weights.length];
	}

	/**
	 * Replies once the byte that ends the model's poll arrives. J5478 is not polled and sends its frame
	 * every 160 ms, after one lone byte: the reader's read that waits for data returns that byte alone, so
	 * that its later 6-byte reads start on a frame.
	 */
	private static void Answer(InputStream in, OutputStream out) throws Exception {
		if (m_model.equals("J5478")) {
			out.write(0);
			out.flush();
			for (long next = System.currentTimeMillis() + 80;; next += 160) {
				Thread.sleep(Math.max(0, next - System.currentTimeMillis()));
				out.write(J5478Frame(NextWeight()));
				out.flush();
			}
		}
		int last = m_model.startsWith("Kern") ? 'w' : m_model.equals("J1000") ? 0x47 : m_model.equals("J6478") ? 0x03
				: m_model.equals("Winox") ? '\r' : '\n';
		int b;
		while ((b = in.read()) != -1) {
			if (b == last) {
				out.write(Frame(NextWeight()));
				out.flush();
			}
		}
	}

	private static byte[] Frame(String weight) {
		String frame;
		if (m_model.startsWith("Kern"))
			frame = String.format(" %11s %-3s\r\n", weight, "kg");
		else if (m_model.equals("J1000"))
			// J1000 ends its reply with the first poll byte.
			frame = String.format("\r%9s\u0080", weight);
		else if (m_model.equals("J6478"))
			frame = "G:" + weight + "(kg)\r\n";
		else if (m_model.equals("Winox"))
			frame = "&01" + String.format("%6s", weight).replace(' ', '0') + "n\r";
		else
			frame = String.format("ST,GS,%9s,kg\r\n", weight);
		return frame.getBytes(StandardCharsets.ISO_8859_1);
	}

	/**
	 * Byte 1 holds the sign (0x20) and the decimals plus one in its low three bits, bytes 4, 3 and 2 the six
	 * digits in BCD.
	 */
	private static byte[] J5478Frame(String weight) {
		boolean negative = weight.startsWith("-");
		String digits = weight.replace("-", "");
		int point = digits.indexOf('.');
		int decimals = (point < 0) ? 0 : digits.length() - point - 1;
		digits = String.format("%6s", digits.replace(".", "")).replace(' ', '0');
		int bcd = Integer.parseInt(digits, 16);
		return new byte[] { 0x02, (byte) ((negative ? 0x20 : 0) | (decimals + 1)), (byte) bcd, (byte) (bcd >> 8),
				(byte) (bcd >> 16), 0x03 };
	}
}
