/*
 * Tests ProtocolServer end to end: startServer runs AcquisitionStandIn.main once per class on a
 * daemon thread, bound to free TCP and UDP ports. Each test then opens its own TCP Session, sends
 * CRLF-terminated REQ_ lines and compares the ANS_ lines it gets back. Binary float answers are
 * read straight after their text header. UDP queries go through the udp helper, and two tests
 * build a ProtocolServer or UdpServer directly without the network session.
 */
package fr.m2m.bart.protocol.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import fr.m2m.bart.actions.ActionGetAllAScanF;
import fr.m2m.bart.actions.ActionGetVoltage;
import fr.m2m.bart.actions.EnumActionErrCode;
import fr.m2m.bart.interfaces.IAction;
import fr.m2m.bart.interfaces.IProtocolServerEvents;
import standin.AcquisitionStandIn;

/**
 * The server on its stand-in host, driven by a client over TCP and UDP.
 */
public class ProtocolServerTest {

	/**
	 * Index 0 is the TCP port and index 1 the UDP port; both are set once in startServer and read
	 * by every Session and UDP query.
	 */
	private static int[] ports;
	/**
	 * A new session is made before each test; a test may replace it, and close then shuts
	 * whichever one is current.
	 */
	private Session session;

	/**
	 * Starts the server as AcquisitionStandIn.main does, on free ports.
	 * 
	 * @return The TCP and UDP ports.
	 */
	public static int[] startStandIn() throws IOException {
		// Binding port 0 makes the system pick free ports, which are read and released when the
		// try block closes, so the server can bind them.
		final int[] freePorts = new int[2];
		try (ServerSocket tcp = new ServerSocket(0); DatagramSocket udp = new DatagramSocket(0)) {
			freePorts[0] = tcp.getLocalPort();
			freePorts[1] = udp.getLocalPort();
		}
		// The host runs on its own thread so this method returns at once, possibly before the port
		// is listening, which is why Session retries.
		Thread server = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// Ports go in as decimal strings, TCP first and UDP second.
					AcquisitionStandIn.main(new String[] { "" + freePorts[0], "" + freePorts[1] });
				} catch (InterruptedException e) {
					/* end of the tests */
				}
			}
		});
		// As a daemon, the server thread does not keep the JVM alive once the tests end.
		server.setDaemon(true);
		server.start();
		return freePorts;
	}

	@BeforeClass
	public static void startServer() throws IOException {
		ports = startStandIn();
	}

	@Before
	public void connect() throws Exception {
		session = new Session();
	}

	@After
	public void close() throws IOException {
		session.socket.close();
	}

	/** A client connection, which reads the answers off the socket. */
	static class Session {
		final Socket socket;
		final DataInputStream in;

		Session() throws Exception {
			Socket s = null;
			// Retries while the server is not yet listening: attempts 0 to 100 each sleep 50 ms
			// after a refusal, and the 102nd refusal is rethrown, about 5 seconds in all.
			for (int attempt = 0; s == null; attempt++) {
				try {
					s = new Socket(InetAddress.getLoopbackAddress(), ports[0]);
				} catch (ConnectException e) {
					if (attempt > 100)
						throw e;
					Thread.sleep(50);
				}
			}
			socket = s;
			// A missing answer then fails with SocketTimeoutException after 5 s instead of
			// blocking the test.
			socket.setSoTimeout(5000);
			in = new DataInputStream(socket.getInputStream());
		}

		/**
		 * Sends one request line, then collects bytes up to the LF that ends the answer.
		 */
		String ask(String request) throws IOException {
			socket.getOutputStream().write((request + "\r\n").getBytes("UTF-8"));
			ByteArrayOutputStream line = new ByteArrayOutputStream();
			for (int c = in.read(); c != '\n'; c = in.read())
				line.write(c);
			String answer = line.toString("UTF-8");
			// Every answer must end with CRLF; the CR is checked, then stripped from the returned
			// text.
			assertTrue(answer, answer.endsWith("\r"));
			return answer.substring(0, answer.length() - 1);
		}

		/**
		 * Reads a binary payload of little-endian floats, 4 bytes each, so count 10 reads 40
		 * bytes; readFully waits for all of them.
		 */
		float[] floats(int count) throws IOException {
			byte[] bytes = new byte[count * 4];
			in.readFully(bytes);
			float[] values = new float[count];
			ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asFloatBuffer().get(values);
			return values;
		}
	}

	/**
	 * Each query uses a fresh socket with a 1 s timeout, so a server that does not answer shows up
	 * as SocketTimeoutException; answers longer than 1024 bytes would be cut.
	 */
	private static String udp(int port, String request) throws IOException {
		try (DatagramSocket socket = new DatagramSocket()) {
			socket.setSoTimeout(1000);
			byte[] bytes = request.getBytes("UTF-8");
			socket.send(new DatagramPacket(bytes, bytes.length, InetAddress.getLoopbackAddress(), port));
			DatagramPacket answer = new DatagramPacket(new byte[1024], 1024);
			socket.receive(answer);
			return new String(answer.getData(), 0, answer.getLength(), "UTF-8");
		}
	}

	@Test
	public void sessionAnswersThenDisconnectsAndAcceptsTheNextClient() throws Exception {
		// A line without the REQ_ prefix, or a set without its value, is a bad request that echoes
		// the whole line; an unknown name echoes only the name without REQ_.
		assertEquals("ANS_PROTOCOL[OK] : 0.7", session.ask("REQ_PROTOCOL()"));
		assertEquals("ANS_REQ_???[KO 1 Bad request] : PROTOCOL()", session.ask("PROTOCOL()"));
		assertEquals("ANS_REQ_???[KO 1 Bad request] : REQ_SET_VOLTAGE()", session.ask("REQ_SET_VOLTAGE()"));
		assertEquals("ANS_FOO[KO 2 Unsupported command]", session.ask("REQ_FOO()"));
		assertEquals("ANS_DISCONNECT[OK]", session.ask("REQ_DISCONNECT()"));
		// After DISCONNECT the server closes the socket, so the read returns end of stream.
		assertEquals(-1, session.in.read());

		session = new Session();
		assertEquals("ANS_PROTOCOL[OK] : 0.7", session.ask("REQ_PROTOCOL()"));
	}

	@Test
	public void testControl() throws Exception {
		// A known test mode is echoed back; an unknown name gets KO 3 and echoes the argument.
		assertEquals("ANS_SET_TEST_MODE[OK] : NO_DISPLAY_PA_TX_1_CH_RX_NO", session.ask("REQ_SET_TEST_MODE(NO_DISPLAY_PA_TX_1_CH_RX_NO)"));
		assertEquals("ANS_SET_TEST_MODE[KO 3 Bad data format] : PA_TX_ALL", session.ask("REQ_SET_TEST_MODE(PA_TX_ALL)"));
		assertEquals("ANS_START_TEST[OK]", session.ask("REQ_START_TEST()"));
		assertEquals("ANS_STOP_TEST[OK]", session.ask("REQ_STOP_TEST()"));
	}

	@Test
	public void acquisitionSettingsAreKept() throws Exception {
		// Values are echoed with three decimals, and a rejected set leaves the previous value in
		// place.
		assertEquals("ANS_SET_VOLTAGE[OK] : 150.000", session.ask("REQ_SET_VOLTAGE(150)"));
		assertEquals("ANS_GET_VOLTAGE[OK] : 150.000", session.ask("REQ_GET_VOLTAGE()"));
		assertEquals("ANS_SET_VOLTAGE[KO 3 Bad data format] : high", session.ask("REQ_SET_VOLTAGE(high)"));
		assertEquals("ANS_GET_VOLTAGE[OK] : 150.000", session.ask("REQ_GET_VOLTAGE()"));

		assertEquals("ANS_SET_PULSE_REPETITION_FREQUENCY[OK] : 2000.000", session.ask("REQ_SET_PULSE_REPETITION_FREQUENCY(2000)"));
		assertEquals("ANS_GET_PULSE_REPETITION_FREQUENCY[OK] : 2000.000", session.ask("REQ_GET_PULSE_REPETITION_FREQUENCY()"));

		assertEquals("ANS_SET_RECEPTION_CHANNEL_ACTIVE[OK] : 3", session.ask("REQ_SET_RECEPTION_CHANNEL_ACTIVE(3)"));
		assertEquals("ANS_GET_RECEPTION_CHANNEL_ACTIVE[OK] : 3", session.ask("REQ_GET_RECEPTION_CHANNEL_ACTIVE()"));

		// YES and no are both accepted and echoed in lower case; on is refused.
		assertEquals("ANS_SET_FIR_ENABLE[OK] : yes", session.ask("REQ_SET_FIR_ENABLE(YES)"));
		assertEquals("ANS_SET_FIR_ENABLE[OK] : no", session.ask("REQ_SET_FIR_ENABLE(no)"));
		assertEquals("ANS_SET_FIR_ENABLE[KO 3 Bad data format] : on", session.ask("REQ_SET_FIR_ENABLE(on)"));
	}

	@Test
	public void channelSettingsAreOneBasedOnTheWire() throws Exception {
		// Channels are 1-based on the wire: 2;5 sets channel 2 to 5 while channel 1 keeps 0.
		assertEquals("ANS_SET_TRANSMISSION_DELAY[OK] : 2 5.000", session.ask("REQ_SET_TRANSMISSION_DELAY(2;5)"));
		assertEquals("ANS_GET_TRANSMISSION_DELAY[OK] : 2 5.000", session.ask("REQ_GET_TRANSMISSION_DELAY(2)"));
		assertEquals("ANS_GET_TRANSMISSION_DELAY[OK] : 1 0.000", session.ask("REQ_GET_TRANSMISSION_DELAY(1)"));
		assertEquals("ANS_SET_TRANSMISSION_DELAY[KO 3 Bad data format] : one 5", session.ask("REQ_SET_TRANSMISSION_DELAY(one;5)"));

		// Channel -1 sets every channel, so channel 4 then reads 7, and -1 can also be read back.
		assertEquals("ANS_SET_RECEPTION_DELAY[OK] : -1 7.000", session.ask("REQ_SET_RECEPTION_DELAY(-1;7)"));
		assertEquals("ANS_GET_RECEPTION_DELAY[OK] : 4 7.000", session.ask("REQ_GET_RECEPTION_DELAY(4)"));
		assertEquals("ANS_GET_RECEPTION_DELAY[OK] : -1 7.000", session.ask("REQ_GET_RECEPTION_DELAY(-1)"));
	}

	@Test
	public void customScan() throws Exception {
		// Salvos are split by ';' and hold brace groups; an empty list is a data error, while
		// three groups in one salvo is a bad request.
		assertEquals("ANS_SET_CUSTOM_SCAN[OK]", session.ask("REQ_SET_CUSTOM_SCAN({1,2}{3,4};{5})"));
		assertEquals("ANS_SET_CUSTOM_SCAN[KO 3 Bad data format] : channel index list is empty", session.ask("REQ_SET_CUSTOM_SCAN()"));
		assertEquals("ANS_SET_CUSTOM_SCAN[KO 1 Bad request] : Bad description of T/R channel", session.ask("REQ_SET_CUSTOM_SCAN({1}{2}{3})"));
	}

	@Test
	public void gainTablesAndCalibration() throws Exception {
		// The date reads none and the status KO until a PA table is set; setting it yields OK and
		// a date in yyyy-MM-dd HH:mm:ss form.
		assertEquals("ANS_GET_CALIBRATION_DATE[OK] : none", session.ask("REQ_GET_CALIBRATION_DATE()"));
		assertEquals("ANS_GET_PA_CALIBRATION_STATUS[OK] : KO", session.ask("REQ_GET_PA_CALIBRATION_STATUS()"));
		assertEquals("ANS_SET_PA_GAIN_TABLE[OK] : 3 {1.5;2.0;3.0}", session.ask("REQ_SET_PA_GAIN_TABLE(1.5;2;3)"));
		assertEquals("ANS_GET_PA_GAIN_TABLE[OK] : 3 {1.5;2.0;3.0}", session.ask("REQ_GET_PA_GAIN_TABLE()"));
		assertEquals("ANS_GET_PA_CALIBRATION_STATUS[OK] : OK", session.ask("REQ_GET_PA_CALIBRATION_STATUS()"));
		assertTrue(session.ask("REQ_GET_CALIBRATION_DATE()").matches("ANS_GET_CALIBRATION_DATE\\[OK\\] : \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
		assertEquals("ANS_PA_GAIN_RESET[OK]", session.ask("REQ_PA_GAIN_RESET()"));
		assertEquals("ANS_GET_PA_CALIBRATION_STATUS[OK] : KO", session.ask("REQ_GET_PA_CALIBRATION_STATUS()"));
		// After a reset the PA table reads back as four zeros.
		assertEquals("ANS_GET_PA_GAIN_TABLE[OK] : 4 {0.0;0.0;0.0;0.0}", session.ask("REQ_GET_PA_GAIN_TABLE()"));

		// The first argument is the channel and the rest are the values, so 2;1;2.5 answers
		// channel 2, count 2, {1.0;2.5}.
		assertEquals("ANS_SET_UT_GAIN_TABLE[OK] : 2 2 {1.0;2.5}", session.ask("REQ_SET_UT_GAIN_TABLE(2;1;2.5)"));
		assertEquals("ANS_GET_UT_GAIN_TABLE[OK] : 2 2 {1.0;2.5}", session.ask("REQ_GET_UT_GAIN_TABLE(2)"));
		assertEquals("ANS_GET_UT_CALIBRATION_STATUS[OK] : 2 OK", session.ask("REQ_GET_UT_CALIBRATION_STATUS(2)"));
		assertEquals("ANS_GET_UT_CALIBRATION_STATUS[OK] : 1 KO", session.ask("REQ_GET_UT_CALIBRATION_STATUS(1)"));
		assertEquals("ANS_UT_GAIN_RESET[OK]", session.ask("REQ_UT_GAIN_RESET()"));
		assertEquals("ANS_GET_UT_CALIBRATION_STATUS[OK] : 2 KO", session.ask("REQ_GET_UT_CALIBRATION_STATUS(2)"));
		// After the reset, channel 2 answers with its index and no table.
		assertEquals("ANS_GET_UT_GAIN_TABLE[OK] : 2", session.ask("REQ_GET_UT_GAIN_TABLE(2)"));
	}

	@Test
	public void aScansPeaksAndCoders() throws Exception {
		// 50 MHz x 0.2 us: 10 samples, the echo of channel c at sample 2c
		assertEquals("ANS_SET_DIGITALIZING_LENGTH[OK] : 0.200", session.ask("REQ_SET_DIGITALIZING_LENGTH(0.2)"));
		assertEquals("ANS_SET_GAIN_GENERAL[OK] : 0.000", session.ask("REQ_SET_GAIN_GENERAL(0)"));
		// At gain 0, the text A-scan of channel 1 must contain a 10.0 sample.
		assertTrue(session.ask("REQ_GET_ASCAN(1)").matches("ANS_GET_ASCAN\\[OK\\] : 1 10 \\{[-0-9.;]*;10\\.0;[-0-9.;]*\\}"));

		assertEquals("ANS_GET_ASCAN_F[OK] : 2 10", session.ask("REQ_GET_ASCAN_F(2)"));
		// The header gives channel and sample count, then the 10 floats follow; channel 2's echo
		// is at index 4 with amplitude 10.
		assertEquals(10f, session.floats(10)[4], 1e-4);
		assertEquals("ANS_GET_MAX_PEAK[OK] : 2 10.000", session.ask("REQ_GET_MAX_PEAK(2)"));
		// Sample 4 at 50 MHz is 4 / 50 = 0.080 us.
		assertEquals("ANS_GET_CURRENT_GATE_TOF[OK] : 2 0.080", session.ask("REQ_GET_CURRENT_GATE_TOF(2)"));

		assertEquals("ANS_SET_GAIN_GENERAL[OK] : 20.000", session.ask("REQ_SET_GAIN_GENERAL(20)"));
		// A 20 dB gain scales the amplitude tenfold, from 10 to 100.
		assertEquals("ANS_GET_CURRENT_GATE_AMPLITUDE[OK] : 3 100.000", session.ask("REQ_GET_CURRENT_GATE_AMPLITUDE(3)"));
		assertEquals("ANS_GET_ALL_ASCAN_F[OK] : 4 10", session.ask("REQ_GET_ALL_ASCAN_F()"));
		float[] all = session.floats(40);
		// The 40 floats are 4 channels of 10 samples, one channel after the other; the loop's
		// channel is 0-based, so its echo is at 2 × (channel + 1), e.g. index 2 for the first
		// channel and 38 for the last.
		for (int channel = 0; channel < 4; channel++)
			assertEquals(100f, all[channel * 10 + 2 * (channel + 1)], 1e-3);

		// An A-scan read outside a test leaves the coder values unchanged; one read between
		// START_TEST and STOP_TEST changes them.
		String coders = session.ask("REQ_GET_CODERS_VALUES()");
		session.ask("REQ_GET_ASCAN(1)");
		assertEquals(coders, session.ask("REQ_GET_CODERS_VALUES()"));
		session.ask("REQ_START_TEST()");
		session.ask("REQ_GET_ASCAN(1)");
		session.ask("REQ_STOP_TEST()");
		assertNotEquals(coders, session.ask("REQ_GET_CODERS_VALUES()"));
	}

	@Test
	public void failedReadsAreAnsweredWithoutTheirResult() throws Exception {
		// This host refuses every action; port 0 is passed and no connection is made, because
		// processCommand is called directly.
		ProtocolServer server = new ProtocolServer(new IProtocolServerEvents() {
			@Override
			public EnumActionErrCode processAction(IAction<?, ?> action) {
				return EnumActionErrCode.UNSUPPORTED;
			}
		}, 0);
		// A failed all-channel read still carries its "0 0" counts, while a failed voltage read
		// carries no value.
		assertEquals("[KO 2 Unsupported command] : 0 0", server.processCommand(new ActionGetAllAScanF()));
		assertEquals("[KO 2 Unsupported command]", server.processCommand(new ActionGetVoltage()));
	}

	@Test
	public void systemStatusAndConnection() throws Exception {
		assertEquals("ANS_GET_SYSTEM_STATUS[OK] : OK", session.ask("REQ_GET_SYSTEM_STATUS()"));
		assertEquals("ANS_GET_SYSTEM_CONNECTION[OK] : CONNECTED", session.ask("REQ_GET_SYSTEM_CONNECTION()"));
	}

	@Test
	public void udpDiscovery() throws Exception {
		// One TCP exchange makes sure the session is being served before the UDP query.
		session.ask("REQ_PROTOCOL()");
		// UDP answers omit the ANS_ prefix and report CONNECTED or AVAILABLE depending on the TCP
		// client; other commands are unsupported over UDP.
		assertEquals("GET_SYSTEM_CONNECTION[OK] : CONNECTED", udp(ports[1], "REQ_GET_SYSTEM_CONNECTION()"));
		session.ask("REQ_DISCONNECT()");
		assertEquals("GET_SYSTEM_CONNECTION[OK] : AVAILABLE", udp(ports[1], "REQ_GET_SYSTEM_CONNECTION()"));
		assertEquals("GET_VOLTAGE[KO 2 Unsupported command]", udp(ports[1], "REQ_GET_VOLTAGE()"));
		// Without REQ_ the answer is a bad request with an empty echo.
		assertEquals("REQ_???[KO 1 Bad request] : ", udp(ports[1], "GET_SYSTEM_CONNECTION"));
	}

	@Test
	public void udpServerStopsWhenClosedAndOpensAgain() throws Exception {
		int port;
		// A free UDP port is picked and released for this server alone.
		try (DatagramSocket free = new DatagramSocket(0)) {
			port = free.getLocalPort();
		}
		UdpServer udpServer = new UdpServer(port, new ProtocolServer(new AcquisitionStandIn(), port));
		udpServer.open();
		assertEquals("GET_SYSTEM_CONNECTION[OK] : AVAILABLE", udp(port, "REQ_GET_SYSTEM_CONNECTION()"));
		udpServer.close();
		// fail is reached only if an answer arrives; after close the expected outcome is the
		// timeout.
		try {
			fail(udp(port, "REQ_GET_SYSTEM_CONNECTION()"));
		} catch (SocketTimeoutException e) {
			/* no answer once closed */
		}
		// The same port can be opened again after close.
		udpServer.open();
		assertEquals("GET_SYSTEM_CONNECTION[OK] : AVAILABLE", udp(port, "REQ_GET_SYSTEM_CONNECTION()"));
		udpServer.close();
	}
}
