package fr.m2m.bart.testclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Frame;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Enumeration;

import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.junit.Test;

import fr.m2m.bart.protocol.server.ProtocolServerTest;

/**
 * The client simulator's window, run against the server stand-in.
 */
public class BartClientSimulatorTest {

	/**
	 * Set by runScript and null before it, so onUi callers and waitForConsole need runScript to
	 * have run first.
	 */
	private UiBartClientSimulator ui;

	/**
	 * invokeAndWait blocks until the clicks have run on the event thread, so the assertions that
	 * follow see their effect.
	 */
	private void onUi(Runnable runnable) throws Exception {
		SwingUtilities.invokeAndWait(runnable);
	}

	/**
	 * Polls at most 200 times at 50 ms, about ten seconds, then asserts with the whole console as
	 * the message; it returns the full text, not just the match.
	 */
	private String waitForConsole(String expected) throws Exception {
		for (int i = 0; i < 200 && !ui.getJtaConsole().getText().contains(expected); i++)
			Thread.sleep(50);
		String console = ui.getJtaConsole().getText();
		assertTrue(console, console.contains(expected));
		return console;
	}

	/**
	 * Opens a client window, connects it to the port and runs the script.
	 */
	private void runScript(final int tcpPort, String fileName, String content) throws Exception {
		// The path is relative to the working directory, and each run overwrites the file.
		final File script = new File("target", fileName);
		try (FileWriter writer = new FileWriter(script)) {
			writer.write(content);
		}

		// The window is taken from Frame.getFrames() rather than from a return value; if several
		// match, the last one listed is kept.
		new BartClientSimulator().install();
		for (Frame frame : Frame.getFrames())
			if (frame instanceof UiBartClientSimulator)
				ui = (UiBartClientSimulator) frame;

		onUi(new Runnable() {
			@Override
			public void run() {
				ui.getTfIPadress().setText("127.0.0.1");
				ui.getTfTCPport().setText("" + tcpPort);
				ui.getJbConnect().doClick();
				ui.getJbRefresh().doClick();
				// Every node is visited, and each whose user object equals the script's absolute
				// File is selected in turn, so the last match stays selected.
				Enumeration<?> nodes = ((DefaultMutableTreeNode) ui.getFtTestFile().getModel().getRoot()).depthFirstEnumeration();
				while (nodes.hasMoreElements()) {
					DefaultMutableTreeNode node = (DefaultMutableTreeNode) nodes.nextElement();
					if (script.getAbsoluteFile().equals(node.getUserObject()))
						ui.getFtTestFile().setSelectionPath(new TreePath(node.getPath()));
				}
				ui.getJbRunTest().doClick();
			}
		});
		// An enabled Disconnect button is the sign that the connect click succeeded.
		assertTrue(ui.getJbDisconnect().isEnabled());
	}

	@Test
	public void connectsRunsAScriptStopsAndDisconnects() throws Exception {
		// The '%' line is echoed to the console, the '#' line is never sent (checked below), and
		// SLEEP is echoed without a REQ line.
		runScript(ProtocolServerTest.startStandIn()[0], "client-test-script.txt",
				"% client test\n# SET_VOLTAGE(1)\nSET_VOLTAGE(150)\nGET_VOLTAGE()\nSLEEP(100)\nGET_ASCAN_F(2)\n");

		String console = waitForConsole("> ANS_GET_ASCAN_F[OK] : 2 50\nAnswer time : ");
		assertTrue(console.startsWith("Connected\n\n% client test\n< REQ_SET_VOLTAGE(150)\n> ANS_SET_VOLTAGE[OK] : 150.000\nAnswer time : "));
		assertTrue(console.contains("< REQ_GET_VOLTAGE()\n> ANS_GET_VOLTAGE[OK] : 150.000\n"));
		assertTrue(console.contains("\nSLEEP(100)\n< REQ_GET_ASCAN_F(2)\n"));
		assertFalse(console.contains("SET_VOLTAGE(1)"));
		// the 50 samples of channel 2, its echo of 10 at sample 20
		console = waitForConsole(" \n");
		// The samples follow the last "\n> " separated by spaces, hence the wait for " \n"; after
		// trim and split, 50 values remain and index 20 holds "10".
		String[] samples = console.substring(console.lastIndexOf("\n> ") + 3).trim().split(" ");
		assertEquals(50, samples.length);
		assertEquals("10", samples[20]);

		onUi(new Runnable() {
			@Override
			public void run() {
				ui.getJbClearConsole().doClick();
				ui.getJcbDispalyLog().doClick();
				ui.getJbStopAcquisition().doClick();
			}
		});
		// The console was cleared just before, so it must hold exactly the stop request.
		assertEquals("< REQ_STOP_TEST()\n", waitForConsole("< REQ_STOP_TEST()\n"));

		onUi(new Runnable() {
			@Override
			public void run() {
				// A second click puts the log checkbox back to the state it had before the first
				// click.
				ui.getJcbDispalyLog().doClick();
				ui.getJbDisconnect().doClick();
			}
		});
		// After disconnecting, Connect is enabled again and Run is disabled.
		assertTrue(ui.getJtaConsole().getText().endsWith("< REQ_DISCONNECT()\n> ANS_DISCONNECT[OK]\n"));
		assertTrue(ui.getJbConnect().isEnabled());
		assertFalse(ui.getJbRunTest().isEnabled());
	}

	@Test(timeout = 20000)
	public void stopWhileTheScriptWaitsForItsAnswer() throws Exception {
		// a server that answers the script's A-scan only once STOP_TEST has come
		final ServerSocket server = new ServerSocket(0);
		Thread peer = new Thread(new Runnable() {
			@Override
			public void run() {
				try (Socket client = server.accept()) {
					BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), "UTF-8"));
					// The peer reads the A-scan request and the STOP_TEST request before it
					// answers, so the stop is sent while the script still waits.
					in.readLine();
					in.readLine();
					// 4000 bytes hold 1000 little-endian floats of 1.5, matching the "1 1000" in
					// the header.
					ByteBuffer floats = ByteBuffer.allocate(4000).order(ByteOrder.LITTLE_ENDIAN);
					while (floats.hasRemaining())
						floats.putFloat(1.5f);
					OutputStream out = client.getOutputStream();
					out.write("ANS_GET_ASCAN_F[OK] : 1 1000\r\n".getBytes("UTF-8"));
					out.write(floats.array());
					out.write("ANS_STOP_TEST[OK]\r\n".getBytes("UTF-8"));
					out.flush();
					// Keeps the socket open until one more line arrives; the IOException raised at
					// close ends the thread.
					in.readLine();
				} catch (IOException e) {
					/* end of the test */
				}
			}
		});
		// A daemon thread cannot keep the JVM alive if the peer blocks.
		peer.setDaemon(true);
		peer.start();

		runScript(server.getLocalPort(), "client-stop-script.txt", "GET_ASCAN_F(1)\nGET_VOLTAGE()\n");
		waitForConsole("< REQ_GET_ASCAN_F(1)\n");
		onUi(new Runnable() {
			@Override
			public void run() {
				ui.getJbStopAcquisition().doClick();
			}
		});
		String console = waitForConsole("> ANS_STOP_TEST[OK]\n");
		// The console must hold exactly these lines, which shows that GET_VOLTAGE was never sent
		// after the stop and that the 1000 values are printed as "1.5 " each.
		assertTrue(console, console.matches("Connected\n< REQ_GET_ASCAN_F\\(1\\)\n< REQ_STOP_TEST\\(\\)\n"
				+ "> ANS_GET_ASCAN_F\\[OK\\] : 1 1000\nAnswer time : .* ms\n> (1.5 ){1000}\n> ANS_STOP_TEST\\[OK\\]\n"));
	}
}
