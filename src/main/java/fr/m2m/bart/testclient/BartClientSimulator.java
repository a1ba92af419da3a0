/*
 * Swing test client for the BART protocol that connects over TCP, runs a script file line by line,
 * and waits for one answer after each request it sends. The connect handler wraps the socket
 * streams so each outgoing line is echoed and sent with a "REQ_" prefix and CRLF, and each
 * incoming line can be echoed. The script runs on its own thread and calls readServerAnswer after
 * every command; that method reads the text line and, for A-scan answers, the binary float payload
 * that follows it. requestRunning and runScript are shared between the Swing thread and the script
 * thread to time answers and to stop a script between lines.
 */
package fr.m2m.bart.testclient;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JOptionPane;
import javax.swing.JTextArea;

/**
 * simple script runner for the BART protocol.
 */
@SuppressWarnings("unused")
public class BartClientSimulator {

	/**
	 * Built in the constructor; every button, field and console access goes through it.
	 */
	private final UiBartClientSimulator uiBartClientSimulator;
	/**
	 * Set from the return values of connect and disconnect; the connect handler does nothing while
	 * it is true.
	 */
	private boolean isConnected = false;
	private Socket socket;

	/**
	 * Assigned by connect; the script and the stop handler read answers through it, so a
	 * connection must be open first.
	 */
	private BartBufferReader in;

	private PrintWriter out;

	/**
	 * Maps a command keyword (the text before "(") to its System.nanoTime send time;
	 * readServerAnswer removes the matching entry to print the answer time, and a repeated keyword
	 * overwrites the earlier time.
	 */
	private final Map<String, Long> requestRunning = new HashMap<String, Long>();

	/**
	 * Mirrors the log checkbox; when true, incoming lines and decoded float payloads are echoed to
	 * the console.
	 */
	private boolean logDisplayEnable;
	/**
	 * Checked before each script line, so stopping ends the script after its current command, not
	 * in the middle of a request.
	 */
	private boolean runScript = true;

	public BartClientSimulator() {
		super();

		// create an instance of the UI

		uiBartClientSimulator = new UiBartClientSimulator("(protocol v0.7)");

	}

	private UiBartClientSimulator getUi() {
		return uiBartClientSimulator;
	}

	public static void main(String[] args) throws IOException {
		BartClientSimulator bcs = new BartClientSimulator();
		bcs.install();
	}

	/**
	 * Installs the listeners and initializes the different UI controls.
	 */
	public void install() {
		// determine actions on Action events.

		getUi().getJbConnect().addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (!isConnected) {
					isConnected = connect(getUi().getTfIPadress().getText(),
							getUi().getTfTCPport().getText());
					if (isConnected) {
						writeOnConsole("Connected");
						getUi().getJbConnect().setEnabled(false);
						getUi().getJbDisconnect().setEnabled(true);

						getUi().getJbRunTest().setEnabled(true);
						getUi().getJbStopAcquisition().setEnabled(true);
					} else
						writeOnConsole("Not Connected");
				}
			}
		});

		getUi().getJbDisconnect().addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				if (isConnected) {
					// DISCONNECT is sent and its answer read before the socket is closed, so the
					// server's reply is consumed.
					out.write("DISCONNECT()");
					try {
						readServerAnswer();
					} catch (IOException e1) {
						JOptionPane.showMessageDialog(null,
								"Connection error : " + e1);
					}

					// disconnect returns false on success, which clears the flag; if closing
					// throws, the flag stays true.
					isConnected = disconnect();

					getUi().getJbConnect().setEnabled(true);
					getUi().getJbDisconnect().setEnabled(false);

					getUi().getJbRunTest().setEnabled(false);
					getUi().getJbStopAcquisition().setEnabled(false);
				}
			}
		});

		getUi().getJbRefresh().addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {

				getUi().getFtTestFile().refresh();
				getUi().getFtTestFile().repaint();
				getUi().getFtTestFile().revalidate();

			}
		});

		getUi().getJbRunTest().addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {

				if (getUi().getFtTestFile().getSelectedFile() == null)
					JOptionPane.showMessageDialog(null,
							"Please select a file.");

				else {

					// Drops timestamps left over from a previous run so stale entries do not match
					// new answers.
					requestRunning.clear();

					// The script runs off the Swing thread because it blocks on sleeps, dialogs
					// and socket reads.
					new Thread(new Runnable() {
						@Override
						public void run() {
							runScript = true;
							runCommandFile(getUi().getFtTestFile()
									.getSelectedFile());
						}
					}).start();
				}
			}
		});

		getUi().getJbStopAcquisition().addActionListener(
				new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						// Cleared first so a running script stops after its current command.
						runScript = false;
						// a running script may be reading its answer: wait
						// for it out of the UI thread
						new Thread(new Runnable() {
							@Override
							public void run() {
								// readServerAnswer is synchronized, so this read waits until a
								// script's pending read finishes and does not take its line.
								out.write("STOP_TEST()");
								try {
									readServerAnswer();
								} catch (IOException ioe) {
									writeOnConsole("IO Error"); // change to dialog
									getUi().getJbDisconnect().doClick();
								}
							}
						}).start();
					}
				});

		getUi().getJbClearConsole().addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				getUi().getJtaConsole().setText(null);
				// Clearing the console also forgets pending request timestamps.
				requestRunning.clear();
			}
		});

		// Initial value is read once here; the listener below keeps it in sync.
		logDisplayEnable = getUi().getJcbDispalyLog().isSelected();
		getUi().getJcbDispalyLog().addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				logDisplayEnable = getUi().getJcbDispalyLog().isSelected();
			}
		});

	}

	/**
	 * Reads one byte at a time straight from the socket stream, with no buffering, so binary data
	 * read after a text line starts at the exact byte following the line terminator.
	 */
	private static class BartBufferReader extends InputStream {
		private final InputStream is;

		public BartBufferReader(InputStream is) {
			this.is = is;

		}

		@Override
		public int read() throws IOException {
			return is.read();
		}

		@Override
		public int read(byte[] b) throws IOException {
			return is.read(b);
		}

		@Override
		public int read(byte[] b, int off, int len) throws IOException {
			return is.read(b, off, len);
		}

		// Reads up to CR LF or LF; a CR not followed by LF is an error
		public String readLine() throws IOException {
			// For example, bytes "AB\r\n" or "AB\n" give "AB", while "A\rB" throws; each byte
			// becomes one char, so multi-byte characters are split.
			final StringBuilder sb = new StringBuilder();

			int c;

			while (true) {
				c = read();

				// A stream that ends before a terminator throws, so a partial last line is never
				// returned.
				if (c == -1)
					throw new IOException("End of stream");

				if (c == 13) {
					c = read();
					if (c != 10)
						throw new IOException();
					return sb.toString();
				}

				if (c == 10)
					return sb.toString();

				sb.append((char) c);

			}
		}
	}

	private boolean connect(String ip, String port) {
		try {
			socket = new Socket(ip, Integer.parseInt(port));

			socket.setTcpNoDelay(true);

			in = new BartBufferReader(socket.getInputStream()) {
				// Logs each complete line when logging is enabled and closes the stream before
				// rethrowing a read error.
				@Override
				public String readLine() throws IOException {
					try {
						String s = super.readLine();
						if (logDisplayEnable)
							writeInput(s);
						return s;

					} catch (IOException ioe) {
						close();
						throw ioe;
					}
				}
			};

			// A script line such as "GET_VOLTAGE()" is echoed and sent as "REQ_GET_VOLTAGE()\r\n",
			// then flushed; only write(String) adds the prefix.
			out = new PrintWriter(socket.getOutputStream()) {
				@Override
				public void write(String s) {
					String req = "REQ_" + s;
					writeOutput(req);
					super.write(req + "\r\n");
					flush();
				}
			};

			return true;
		} catch (NumberFormatException | IOException e) {
			JOptionPane.showMessageDialog(null, "Connection error : " + e);
			return false;
		}
	}

	/**
	 * Returns the new connection state: false when all closes succeed, true if one throws.
	 */
	private boolean disconnect() {
		try {
			socket.close();
			out.close();
			in.close();

			return false;

		} catch (IOException e) {
			JOptionPane.showMessageDialog(null, "Disconnection error : " + e);
			return true;
		}
	}

	private void runCommandFile(File commandFile) {

		String[] commandFileContent = readCommandFile(commandFile); // get text
																	// and
																	// separate
																	// lines in
																	// an array

		if (commandFileContent != null && commandFileContent.length > 0) {
			for (String s : commandFileContent) { // for each lines
				if (runScript) {
					s = s.trim(); // removes whitespaces

					// Blank lines and lines starting with '#' or '%' are not sent; '%' lines are
					// echoed as section headings.
					if ((s.length() > 0) && (s.charAt(0) != '#')
							&& (s.charAt(0) != '%')) { // if not empty or
														// comment
														// line
						if (s.startsWith("SLEEP")) {
							// "SLEEP(250)" splits on the parentheses into "SLEEP" and "250",
							// giving a 250 ms pause.
							String[] re = s.split("[()]");
							int t = Integer.parseInt(re[1]);

							try {
								writeOnConsole(s);
								Thread.sleep(t);
							} catch (InterruptedException e) {
								/* nothing */
							}
						} else if (s.startsWith("CONFIRM")) {
							writeOnConsole(s);
							JOptionPane.showMessageDialog(null,
									"Please confirm to proceed.");
						} else {
							// Any other line is a request and must contain "("; "GET_ASCAN_F(0)"
							// is timed under the key "GET_ASCAN_F".
							requestRunning.put(
									s.substring(0, s.indexOf("(")),
									System.nanoTime());
							out.write(s);
							try {
								readServerAnswer();
							} catch (IOException e) {
								writeOnConsole("IO Error"); // change to dialog
								// On a read error the script disconnects through the button's
								// handler and ends.
								getUi().getJbDisconnect().doClick();
								return;
							}
						}

					} else if ((s.length() > 0) && (s.charAt(0) == '%'))
						writeOnConsole("\n" + s); // comments
					// starting with '%'
				} else
					return;
			}
		}
	}

	/**
	 * Returns the non-blank lines, or null if the file cannot be read; an empty file yields one
	 * empty string, which runCommandFile skips as blank.
	 */
	private String[] readCommandFile(File commandFile) {
		StringBuilder sb = new StringBuilder();

		BufferedReader br;
		try {
			br = new BufferedReader(new FileReader(commandFile));

			String line = br.readLine();

			while (line != null) {
				String l = line.trim(); // removes whitespaces

				if (l.length() > 0) { // if not empty line
					sb.append(line);
					sb.append(System.lineSeparator());
				}

				line = br.readLine();
			}

			br.close();
		} catch (IOException ioe) {
			return null;
		}

		return sb.toString().split(System.lineSeparator());
	}

	/**
	 * Synchronized so the script thread and the stop thread never interleave reads on the shared
	 * stream.
	 */
	private synchronized void readServerAnswer() throws IOException {
		String answer = null;
		try {
			answer = in.readLine();
		} catch (IOException ioe) {
			JOptionPane.showMessageDialog(null, "Input error : " + ioe);
			throw ioe;
		}

		if (answer != null && answer.startsWith("ANS_GET_ASCAN_F")) {

			// GET_ASCAN_F gives back additional data with the ASCII answer
			// get number of values awaited
			String[] ans = answer.split(" ");
			// The last space-separated token of the answer line is the sample count; 512 samples
			// means 2048 bytes of payload.
			int nbSample = Integer.parseInt(ans[ans.length - 1]);

			// create a byte array to receive data from input stream
			byte[] byteArray = allocateFloatData(1, nbSample); // one value is a 4-byte float
			ByteBuffer bb = ByteBuffer.wrap(byteArray);
			// The payload is 4-byte little-endian floats.
			bb.order(ByteOrder.LITTLE_ENDIAN);

			// read data from input stream
			int dataRead = 1;
			int offset = 0;
			// Reading continues until read returns 0, which happens once offset reaches the buffer
			// length because a zero-length read returns 0.
			while (dataRead > 0) {
				dataRead = in.read(byteArray, offset, byteArray.length
						- offset);
				offset += dataRead;
			}

			// The keyword lies between the 4-character "ANS_" prefix and the first "[", and it
			// matches the key stored when the request was sent.
			Long timestamp = requestRunning.remove(answer.substring(4,
					answer.indexOf("[")));
			if (timestamp != null)
				writeOnConsole("Answer time : "
						+ ((System.nanoTime() - timestamp)) / (1.0e6)
						+ " ms");

			if (logDisplayEnable) {
				// The pattern prints at most one decimal plus a trailing space, with US symbols so
				// the separator is '.'; 3.14159 becomes "3.1 ".
				DecimalFormat df = new DecimalFormat("0.# ");
				df.setDecimalFormatSymbols(new DecimalFormatSymbols(
						java.util.Locale.US));

				FloatBuffer floatBuffer = bb.asFloatBuffer();
				StringBuilder sb = new StringBuilder();
				floatBuffer.rewind(); // FloatBuffer position is at the end after
				// loading the
				// byte data --> so rewind
				while (floatBuffer.hasRemaining()) {
					// actual float value
					sb.append(df.format(floatBuffer.get()));

				}
				writeInput(sb);
			}
		} else if (answer != null
				&& answer.startsWith("ANS_GET_ALL_ASCAN_F")) {
			// GET_ALL_ASCAN_F gives back additional data with the ASCII answer
			// get number of values awaited
			String[] ans = answer.split(" ");
			// The second-to-last token is the channel count and the last is the depth per channel;
			// 4 channels of 256 samples need 4096 bytes.
			int channelCount = Integer.parseInt(ans[ans.length - 2]);
			int depth = Integer.parseInt(ans[ans.length - 1]);

			// create a byte array to receive data from the input stream
			byte[] byteArray = allocateFloatData(channelCount, depth); // one value
			// is a 4-byte float
			ByteBuffer bb = ByteBuffer.wrap(byteArray);
			bb.order(ByteOrder.LITTLE_ENDIAN);

			// read data from input stream
			int dataRead = 1;
			int offset = 0;
			while (dataRead > 0) {
				dataRead = in.read(byteArray, offset, byteArray.length
						- offset);
				offset += dataRead;
			}

			Long timestamp = requestRunning.remove(answer.substring(4,
					answer.indexOf("[")));
			if (timestamp != null)
				writeOnConsole("Answer time : "
						+ ((System.nanoTime() - timestamp)) / (1.0e6)
						+ " ms");

			if (logDisplayEnable) {
				// data display
				DecimalFormat df = new DecimalFormat("0.# ");
				df.setDecimalFormatSymbols(new DecimalFormatSymbols(
						java.util.Locale.US));

				FloatBuffer floatBuffer = bb.asFloatBuffer();
				StringBuilder sb = new StringBuilder();

				floatBuffer.rewind(); // FloatBuffer position is at the end after
				// loading the
				// byte data --> so rewind

				if (floatBuffer.hasRemaining())
					for (int j = 0; j < channelCount; j++) { // channel
						// awaited
						for (int i = 0; i < depth; i++) { // samples
							// awaited
							sb.append(df.format(floatBuffer.get()));
						}
						sb.append("\n");
					}
				writeInput(sb);
			}
		} else {
			// Plain text answers only record the answer time; the answer must still contain "[".
			Long timestamp = requestRunning.remove(answer.substring(4,
					answer.indexOf("[")));
			if (timestamp != null)
				writeOnConsole("Answer time : "
						+ ((System.nanoTime() - timestamp)) / (1.0e6)
						+ " ms");
		}
	}

	private static byte[] allocateFloatData(int channelCount, int depth)
			throws IOException {
		// Computed in long so a large product cannot wrap: 65536 channels x 8192 samples x 4 bytes
		// is 2^31, which exceeds Integer.MAX_VALUE and is rejected.
		long size = (long) channelCount * depth * Float.BYTES;
		if (channelCount < 0 || depth < 0 || size > Integer.MAX_VALUE)
			throw new IOException("Invalid data size : " + channelCount
					+ " x " + depth);
		return new byte[(int) size];
	}

	private void writeInput(StringBuilder sb) {
		writeInput(sb.toString());
	}

	private void writeInput(String input) {
		writeOnConsole("> " + input);
	}

	private void writeOutput(String output) {
		writeOnConsole("< " + output);
	}

	/**
	 * Appends the text with a newline; if appending runs out of memory, the console is emptied and
	 * the line appended again.
	 */
	private void writeOnConsole(String s) {
		JTextArea textArea = getUi().getJtaConsole();
		StringBuilder sb = new StringBuilder(s);
		sb.append("\n");
		try {
			textArea.append(sb.toString());
		} catch (OutOfMemoryError oome) {
			textArea.setText(null);
			textArea.append(sb.toString());
		}

	}

}
