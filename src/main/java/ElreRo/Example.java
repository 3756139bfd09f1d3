/*
 * Parses the command line into connection settings, builds the reader for the named scale, and
 * attaches listeners for readings and errors. It then connects and runs the reader on its own
 * thread until Enter is pressed, then stops and disconnects it. With no arguments it prints the
 * ports and usage instead.
 */
package ElreRo;

import java.util.Arrays;

/**
 * Reads one scale the way a caller of this library does and prints every reading until Enter.
 */
public class Example {

	public static void main(String[] args) throws Exception {
		if (args.length == 0) {
			System.out.println("Ports: " + ScaleReader.GetPorts());
			System.out.println("Usage: <scale> serial <port> [baud] | <scale> tcp <ip> <port>, scale one of "
					+ Arrays.toString(ScaleHeaders.values()));
			return;
		}

		ConnectionArgs connArgs = new ConnectionArgs();
		// Serial needs at least three arguments. For example, "KernPCB serial /dev/ttyS0" gets
		// 9600 baud, 8 data bits, 1 stop bit and parity 0.
		if (args.length > 2 && args[1].equalsIgnoreCase("serial")) {
			connArgs.Type = ConnectionType.Serial;
			connArgs.Com = args[2];
			connArgs.BaudRate = (args.length > 3) ? Integer.parseInt(args[3]) : 9600;
			connArgs.DataBits = 8;
			connArgs.StopBits = 1;
			connArgs.Parity = 0;
			connArgs.Dtr = false;
			connArgs.Rts = false;
		} else if (args.length > 3 && args[1].equalsIgnoreCase("tcp")) {
			connArgs.Type = ConnectionType.Tcp;
			connArgs.IP = args[2];
			connArgs.Port = Integer.parseInt(args[3]);
		}

		// valueOf throws on an unknown scale name. If neither branch matched, connArgs is left as
		// constructed.
		ScaleReader reader = ScaleReader.Factory(ScaleHeaders.valueOf(args[0]), connArgs);
		reader.OnWeightListener = (WeightArgs w) -> {
			// A reading can arrive as null.
			if (w == null)
				System.out.println("Weight: null");
			else
				System.out.println("Weight: " + w.Weight + " Unit: " + w.Unit + " Stable: " + w.Stable + " Over: "
						+ w.Over + " Under: " + w.Under + " Gross: " + w.Gross);
		};
		reader.OnErrorListener = (String error) -> System.out.println("Error: " + error);
		if (!reader.Connect())
			System.exit(1);

		// Set before the thread starts. Clearing it after Enter asks the reader to stop, and join
		// waits for it before Disconnect.
		reader.IsRunning = true;
		Thread thread = new Thread(reader);
		thread.start();
		System.out.println("Reading, press Enter to stop.");
		System.in.read();
		reader.IsRunning = false;
		thread.join();
		reader.Disconnect();
	}
}
