package fr.m2m.bart.testclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Frame;
import java.io.File;
import java.io.FileWriter;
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

	private UiBartClientSimulator ui;

	private void onUi(Runnable runnable) throws Exception {
		SwingUtilities.invokeAndWait(runnable);
	}

	private String waitForConsole(String expected) throws Exception {
		for (int i = 0; i < 200 && !ui.getJtaConsole().getText().contains(expected); i++)
			Thread.sleep(50);
		String console = ui.getJtaConsole().getText();
		assertTrue(console, console.contains(expected));
		return console;
	}

	@Test
	public void connectsRunsAScriptStopsAndDisconnects() throws Exception {
		final int tcpPort = ProtocolServerTest.startStandIn()[0];
		final File script = new File("target", "client-test-script.txt");
		try (FileWriter writer = new FileWriter(script)) {
			writer.write("% client test\n# SET_VOLTAGE(1)\nSET_VOLTAGE(150)\nGET_VOLTAGE()\nSLEEP(100)\nGET_ASCAN_F(2)\n");
		}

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
				Enumeration<?> nodes = ((DefaultMutableTreeNode) ui.getFtTestFile().getModel().getRoot()).depthFirstEnumeration();
				while (nodes.hasMoreElements()) {
					DefaultMutableTreeNode node = (DefaultMutableTreeNode) nodes.nextElement();
					if (script.getAbsoluteFile().equals(node.getUserObject()))
						ui.getFtTestFile().setSelectionPath(new TreePath(node.getPath()));
				}
				ui.getJbRunTest().doClick();
			}
		});
		assertTrue(ui.getJbDisconnect().isEnabled());

		String console = waitForConsole("> ANS_GET_ASCAN_F[OK] : 2 50\nAnswer time : ");
		assertTrue(console.startsWith("Connected\n\n% client test\n< REQ_SET_VOLTAGE(150)\n> ANS_SET_VOLTAGE[OK] : 150.000\nAnswer time : "));
		assertTrue(console.contains("< REQ_GET_VOLTAGE()\n> ANS_GET_VOLTAGE[OK] : 150.000\n"));
		assertTrue(console.contains("\nSLEEP(100)\n< REQ_GET_ASCAN_F(2)\n"));
		assertFalse(console.contains("SET_VOLTAGE(1)"));
		// the 50 samples of channel 2, its echo of 10 at sample 20
		console = waitForConsole(" \n");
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
		assertEquals("< REQ_STOP_TEST()\n", ui.getJtaConsole().getText());

		onUi(new Runnable() {
			@Override
			public void run() {
				ui.getJcbDispalyLog().doClick();
				ui.getJbDisconnect().doClick();
			}
		});
		assertTrue(ui.getJtaConsole().getText().endsWith("< REQ_DISCONNECT()\n> ANS_DISCONNECT[OK]\n"));
		assertTrue(ui.getJbConnect().isEnabled());
		assertFalse(ui.getJbRunTest().isEnabled());
	}
}
