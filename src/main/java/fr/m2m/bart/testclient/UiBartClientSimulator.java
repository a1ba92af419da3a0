/*
 * Builds the Swing window of a client simulator and hands out its parts. The top row holds the IP
 * address, TCP port, Connect and Disconnect controls. Below it, a split pane puts a tree of the
 * files under the working directory, with Refresh, Run test and Stop acquisition buttons, beside a
 * read-only console with a display-log check box and a Clear button. The class adds no listeners,
 * so any behaviour comes from code that fetches the components through the getters.
 */
package fr.m2m.bart.testclient;

import java.awt.BorderLayout;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/**
 * Window of the BART client simulator.
 */
@SuppressWarnings("serial")
public class UiBartClientSimulator extends JFrame {

	private final JTextField tfIPadress = new JTextField("localhost", 12);
	private final JTextField tfTCPport = new JTextField("5000", 5);
	private final JButton jbConnect = new JButton("Connect");
	private final JButton jbDisconnect = new JButton("Disconnect");
	/**
	 * The tree reads the working directory once, when the window is built; new files appear only
	 * after FileTree.refresh is called.
	 */
	private final FileTree ftTestFile = new FileTree(new File(System.getProperty("user.dir")));
	private final JButton jbRefresh = new JButton("Refresh");
	private final JButton jbRunTest = new JButton("Run test");
	private final JButton jbStopAcquisition = new JButton("Stop acquisition");
	private final JCheckBox jcbDispalyLog = new JCheckBox("display log", true);
	private final JButton jbClearConsole = new JButton("Clear console");
	private final JTextArea jtaConsole = new JTextArea(30, 60);

	/**
	 * The protocol label is appended to the fixed title after a space.
	 */
	public UiBartClientSimulator(String protocolLabel) {
		super("BART client simulator " + protocolLabel);

		JPanel connection = new JPanel();
		connection.add(new JLabel("IP address"));
		connection.add(tfIPadress);
		connection.add(new JLabel("TCP port"));
		connection.add(tfTCPport);
		connection.add(jbConnect);
		connection.add(jbDisconnect);

		JPanel scriptButtons = new JPanel();
		scriptButtons.add(jbRefresh);
		scriptButtons.add(jbRunTest);
		scriptButtons.add(jbStopAcquisition);
		JPanel scripts = new JPanel(new BorderLayout());
		scripts.add(new JScrollPane(ftTestFile), BorderLayout.CENTER);
		scripts.add(scriptButtons, BorderLayout.SOUTH);

		JPanel consoleButtons = new JPanel();
		consoleButtons.add(jcbDispalyLog);
		consoleButtons.add(jbClearConsole);
		JPanel console = new JPanel(new BorderLayout());
		jtaConsole.setEditable(false);
		console.add(new JScrollPane(jtaConsole), BorderLayout.CENTER);
		console.add(consoleButtons, BorderLayout.SOUTH);

		// These three buttons start disabled, so at first only Connect, Refresh and Clear console
		// react to clicks.
		jbDisconnect.setEnabled(false);
		jbRunTest.setEnabled(false);
		jbStopAcquisition.setEnabled(false);

		add(connection, BorderLayout.NORTH);
		add(new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, scripts, console), BorderLayout.CENTER);
		// Closing this window ends the whole JVM, not just the frame.
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		// pack runs before setVisible so the window opens at its preferred size; it is shown
		// before the constructor returns.
		pack();
		setVisible(true);
	}

	/**
	 * Each getter returns the live component held by the window.
	 */
	public JTextField getTfIPadress() {
		return tfIPadress;
	}

	public JTextField getTfTCPport() {
		return tfTCPport;
	}

	public JButton getJbConnect() {
		return jbConnect;
	}

	public JButton getJbDisconnect() {
		return jbDisconnect;
	}

	public FileTree getFtTestFile() {
		return ftTestFile;
	}

	public JButton getJbRefresh() {
		return jbRefresh;
	}

	public JButton getJbRunTest() {
		return jbRunTest;
	}

	public JButton getJbStopAcquisition() {
		return jbStopAcquisition;
	}

	public JCheckBox getJcbDispalyLog() {
		return jcbDispalyLog;
	}

	public JButton getJbClearConsole() {
		return jbClearConsole;
	}

	public JTextArea getJtaConsole() {
		return jtaConsole;
	}
}
