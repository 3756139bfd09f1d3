package ElreRo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.junit.Test;

/**
 * Drives each reader as a caller does: Factory, listeners, Connect, IsRunning and a thread.
 */
public class ScaleReaderTest {
	private static final String KERN = "      12.345 kg \r\n";
	private static final String IP = "ST,GS,  12.5,kg\r\n";
	private final List<String> m_Errors = new CopyOnWriteArrayList<String>();

	@Test
	public void getPortsListsRegisteredPty() throws Exception {
		try (PtyScale pty = new PtyScale()) {
			assertTrue(ScaleReader.GetPorts().contains(pty.Com));
		}
	}

	@Test
	public void factoryPicksTheReaderOfEachHeader() {
		for (ScaleHeaders header : ScaleHeaders.values())
			assertEquals(header + "Reader", ScaleReader.Factory(header, new ConnectionArgs()).getClass().getSimpleName());
	}

	@Test
	public void connectOpensSerialPortAndTcpSocket() throws Exception {
		try (PtyScale pty = new PtyScale(); ServerSocket server = LocalServer()) {
			ScaleReader serial = ScaleReader.Factory(ScaleHeaders.KernPCB, PtyScale.Serial(pty.Com));
			assertTrue(serial.Connect());
			assertNotNull(serial.m_SerialPort);
			serial.Disconnect();

			ScaleReader tcp = ScaleReader.Factory(ScaleHeaders.IPJ800, Tcp("127.0.0.1", server.getLocalPort()));
			assertTrue(tcp.Connect());
			server.accept().close();
			tcp.Disconnect();
		}
	}

	@Test
	public void connectReportsEachMissingSetting() {
		AssertRejected(PtyScale.Serial("/dev/null"), c -> c.Type = null, "Missing Connection Type");
		AssertRejected(PtyScale.Serial(" "), c -> {}, "Missing Com");
		AssertRejected(PtyScale.Serial("/dev/null"), c -> c.DataBits = 9, "Missing Data Bits");
		AssertRejected(PtyScale.Serial("/dev/null"), c -> c.StopBits = 0, "Missing Stop Bits");
		AssertRejected(PtyScale.Serial("/dev/null"), c -> c.Parity = 5, "Missing Parity");
		AssertRejected(Tcp(null, 80), c -> {}, "Missing IP");
		AssertRejected(Tcp("127.0.0.256", 80), c -> {}, "Invalid IP");
		AssertRejected(Tcp("127.0.0.1", 0), c -> {}, "Missing Port");
	}

	@Test
	public void disconnectReleasesThePort() throws Exception {
		try (PtyScale pty = new PtyScale().Answer('w', KERN)) {
			ScaleReader first = ScaleReader.Factory(ScaleHeaders.KernPCB, PtyScale.Serial(pty.Com));
			assertTrue(first.Connect());
			first.Disconnect();
			assertEquals("12.345", FirstReading(ScaleHeaders.KernPCB, PtyScale.Serial(pty.Com)).Weight);
		}
	}

	@Test
	public void kernReadersReadWeightAndUnit() throws Exception {
		for (ScaleHeaders header : Arrays.asList(ScaleHeaders.KernPCB, ScaleHeaders.KernPLJ, ScaleHeaders.KernPFB,
				ScaleHeaders.KernDS)) {
			WeightArgs weight = Read(header, 'w', KERN);
			assertEquals(header.name(), "12.345", weight.Weight);
			assertEquals("kg", weight.Unit);
			assertTrue(weight.Stable);
		}
	}

	@Test
	public void kernErrorReplyIsOverAndUnder() throws Exception {
		WeightArgs weight = Read(ScaleHeaders.KernPCB, 'w', "      Error     \r\n");
		assertTrue(weight.Over && weight.Under);
	}

	@Test
	public void j1000ReadsSerialReplyAndOverUnder() throws Exception {
		assertEquals("12.5", Read(ScaleHeaders.J1000, 0x47, "\r  12.5\u0080").Weight);
		WeightArgs over = Read(ScaleHeaders.J1000, 0x47, "\rOVER\u0080");
		assertTrue(over.Over && !over.Under);
		WeightArgs under = Read(ScaleHeaders.J1000, 0x47, "\rUNDER\u0080");
		assertTrue(under.Under && !under.Over);
	}

	@Test
	public void j1000ReadsWeightCFromItsPageOnlyAndGivesUpOnAStall() throws Exception {
		String[] page = { "<html><h2>Weight C =12.5</h2></html>" };
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/NET420_DISPLAY.shtml", exchange -> {
			byte[] body = page[0].getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try {
			ConnectionArgs connArgs = Tcp("127.0.0.1:" + server.getAddress().getPort(), 80);
			assertEquals("12.5", FirstReading(ScaleHeaders.J1000, connArgs).Weight);
			page[0] = "<html><h2>Weight A =12.5</h2></html>";
			assertNull(FirstReading(ScaleHeaders.J1000, connArgs).Weight);
		} finally {
			server.stop(0);
		}
		try (ServerSocket stalled = LocalServer()) {
			ScaleReader reader = ScaleReader.Factory(ScaleHeaders.J1000, Tcp("127.0.0.1:" + stalled.getLocalPort(), 80));
			reader.OnErrorListener = m_Errors::add;
			reader.IsRunning = true;
			Thread thread = new Thread(reader);
			thread.start();
			thread.join(5000);
			assertEquals(Arrays.asList("Read timed out"), m_Errors);
		}
	}

	@Test
	public void ipj800ReadsOverSerialAndTcp() throws Exception {
		AssertIpReading(Read(ScaleHeaders.IPJ800, '\n', IP));
		try (ServerSocket server = LocalServer()) {
			new Thread(() -> {
				try (Socket client = server.accept()) {
					PtyScale.Answer(client.getInputStream(), client.getOutputStream(), '\n', IP);
				} catch (Exception ex) {
					// the test ended
				}
			}).start();
			AssertIpReading(FirstReading(ScaleHeaders.IPJ800, Tcp("127.0.0.1", server.getLocalPort())));
		}
	}

	@Test
	public void ipe50ReadsFrameAndReportsShortOne() throws Exception {
		AssertIpReading(Read(ScaleHeaders.IPE50, '\n', IP));
		assertNull(Read(ScaleHeaders.IPE50, '\n', "ST,GS\r\n"));
		assertFalse(m_Errors.isEmpty());
	}

	@Test
	public void j5478DecodesItsUnaskedFrame() throws Exception {
		assertEquals("123.45", Read(ScaleHeaders.J5478, -1, "\u0002\u0003\u0045\u0023\u0001\u0003").Weight);
	}

	@Test
	public void j6478ReadsGrossWeightAndUnit() throws Exception {
		WeightArgs weight = Read(ScaleHeaders.J6478, 0x03, "G:12.5(kg)\r\n");
		assertEquals("12.5", weight.Weight);
		assertEquals("kg", weight.Unit);
		assertTrue(weight.Gross);
	}

	@Test
	public void winoxReadsWeightAndLeavesQuestionMarkEmpty() throws Exception {
		WeightArgs weight = Read(ScaleHeaders.Winox, '\r', "&01001250n6F\r");
		assertEquals("1250", weight.Weight);
		assertTrue(weight.Stable);
		WeightArgs unknown = Read(ScaleHeaders.Winox, '\r', "&01?\r");
		assertNull(unknown.Weight);
		assertFalse(unknown.Stable);
	}

	@Test
	public void testReaderReadsWithNoDevice() throws Exception {
		int weight = Integer.parseInt(FirstReading(ScaleHeaders.Test, new ConnectionArgs()).Weight);
		assertTrue(weight >= 0 && weight < 7800);
	}

	private static void AssertIpReading(WeightArgs weight) {
		assertEquals("12.5", weight.Weight);
		assertEquals("kg", weight.Unit);
		assertTrue(weight.Stable && weight.Gross);
	}

	private void AssertRejected(ConnectionArgs connArgs, Consumer<ConnectionArgs> change, String error) {
		change.accept(connArgs);
		ScaleReader reader = ScaleReader.Factory(ScaleHeaders.KernPCB, connArgs);
		reader.OnErrorListener = m_Errors::add;
		assertFalse(error, reader.Connect());
		assertEquals(Arrays.asList(error), m_Errors);
		m_Errors.clear();
	}

	private static ConnectionArgs Tcp(String ip, int port) {
		ConnectionArgs connArgs = new ConnectionArgs();
		connArgs.Type = ConnectionType.Tcp;
		connArgs.IP = ip;
		connArgs.Port = port;
		return connArgs;
	}

	private static ServerSocket LocalServer() throws Exception {
		return new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
	}

	/** The first reading from a reader on a pty whose scale answers each poll ending in last with reply. */
	private WeightArgs Read(ScaleHeaders header, int last, String reply) throws Exception {
		try (PtyScale pty = new PtyScale().Answer(last, reply)) {
			return FirstReading(header, PtyScale.Serial(pty.Com));
		}
	}

	/** Reads as a caller does and returns the first reading, which may be null. */
	private WeightArgs FirstReading(ScaleHeaders header, ConnectionArgs connArgs) throws Exception {
		BlockingQueue<WeightArgs[]> readings = new LinkedBlockingQueue<WeightArgs[]>();
		ScaleReader reader = ScaleReader.Factory(header, connArgs);
		reader.OnWeightListener = weight -> readings.add(new WeightArgs[] { weight });
		reader.OnErrorListener = m_Errors::add;
		assertTrue(reader.Connect());
		reader.IsRunning = true;
		Thread thread = new Thread(reader);
		thread.start();
		WeightArgs[] reading = readings.poll(5, TimeUnit.SECONDS);
		reader.IsRunning = false;
		thread.join(3000);
		reader.Disconnect();
		assertNotNull("no reading; errors: " + m_Errors, reading);
		return reading[0];
	}
}
