/*
 * Runs a line-based TCP command server. Each text request becomes an action object, which is
 * handed to the IProtocolServerEvents handler, and a status line is written back. connect binds or
 * reuses a ServerSocket, opens the UdpServer and waits for one client; if the finalizer accepts
 * that client, it starts a receive thread running ThRxRunnable. That thread reads a line and
 * splits it with parseRequest, then maps the leading word to an action type. It converts 1-based
 * channel numbers and scaled values, calls processCommand, and replies with "ANS_", the request
 * word, an [OK] or [KO ...] header and optional content. GET_ASCAN_F and GET_ALL_ASCAN_F add
 * little-endian float bytes after their status line, and the volatile bStop flag set by disconnect
 * ends the receive loop.
 */
package fr.m2m.bart.protocol.server;

import fr.cea.impact.core.LogSettings;
import fr.m2m.bart.actions.ActionBaseChannelGet;
import fr.m2m.bart.actions.ActionBaseChannelSet;
import fr.m2m.bart.actions.ActionBaseGet;
import fr.m2m.bart.actions.ActionBaseSet;
import fr.m2m.bart.actions.ActionBaseVoid;
import fr.m2m.bart.actions.ActionDisconnect;
import fr.m2m.bart.actions.ActionGainPaReset;
import fr.m2m.bart.actions.ActionGainUtReset;
import fr.m2m.bart.actions.ActionGetAScan;
import fr.m2m.bart.actions.ActionGetAScanF;
import fr.m2m.bart.actions.ActionGetAllAScanF;
import fr.m2m.bart.actions.ActionGetAnalogicGain;
import fr.m2m.bart.actions.ActionGetCalibrationDate;
import fr.m2m.bart.actions.ActionGetCodersValues;
import fr.m2m.bart.actions.ActionGetCurrentGateAmplitude;
import fr.m2m.bart.actions.ActionGetCurrentGateTOF;
import fr.m2m.bart.actions.ActionGetDigitalizingDelay;
import fr.m2m.bart.actions.ActionGetDigitalizingLength;
import fr.m2m.bart.actions.ActionGetGainGeneral;
import fr.m2m.bart.actions.ActionGetGainPaTable;
import fr.m2m.bart.actions.ActionGetGainUtTable;
import fr.m2m.bart.actions.ActionGetMaxPeak;
import fr.m2m.bart.actions.ActionGetNumericGain;
import fr.m2m.bart.actions.ActionGetPaCalibrationStatus;
import fr.m2m.bart.actions.ActionGetPulseRepetitionFrequency;
import fr.m2m.bart.actions.ActionGetPulseWidth;
import fr.m2m.bart.actions.ActionGetReceptionChannelActive;
import fr.m2m.bart.actions.ActionGetReceptionDelay;
import fr.m2m.bart.actions.ActionGetSamplingFrequency;
import fr.m2m.bart.actions.ActionGetSystemConnection;
import fr.m2m.bart.actions.ActionGetSystemStatus;
import fr.m2m.bart.actions.ActionGetTransmissionChannelActive;
import fr.m2m.bart.actions.ActionGetTransmissionDelay;
import fr.m2m.bart.actions.ActionGetUtCalibrationStatus;
import fr.m2m.bart.actions.ActionGetVoltage;
import fr.m2m.bart.actions.ActionSetAnalogicGain;
import fr.m2m.bart.actions.ActionSetCustomScan;
import fr.m2m.bart.actions.ActionSetDigitalizingDelay;
import fr.m2m.bart.actions.ActionSetDigitalizingLength;
import fr.m2m.bart.actions.ActionSetFIRCenterFrequency;
import fr.m2m.bart.actions.ActionSetFIREnable;
import fr.m2m.bart.actions.ActionSetGainGeneral;
import fr.m2m.bart.actions.ActionSetGainPaTable;
import fr.m2m.bart.actions.ActionSetGainUtTable;
import fr.m2m.bart.actions.ActionSetNumericGain;
import fr.m2m.bart.actions.ActionSetPulseRepetitionFrequency;
import fr.m2m.bart.actions.ActionSetPulseWidth;
import fr.m2m.bart.actions.ActionSetReceptionChannelActive;
import fr.m2m.bart.actions.ActionSetReceptionDelay;
import fr.m2m.bart.actions.ActionSetSamplingFrequency;
import fr.m2m.bart.actions.ActionSetTestMode;
import fr.m2m.bart.actions.ActionSetTransmissionChannelActive;
import fr.m2m.bart.actions.ActionSetTransmissionDelay;
import fr.m2m.bart.actions.ActionSetVoltage;
import fr.m2m.bart.actions.ActionStartTest;
import fr.m2m.bart.actions.ActionStopTest;
import fr.m2m.bart.actions.EnumActionErrCode;
import fr.m2m.bart.actions.EnumTestMode;
import fr.m2m.bart.interfaces.IAction;
import fr.m2m.bart.interfaces.IBartProtocolServer;
import fr.m2m.bart.interfaces.IProtocolServerEvents;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.BindException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Serves the client accepted by each connect call. The socket and streams are replaced per
 * connection, while the ServerSocket, the UdpServer and an RX thread still inside its loop are
 * reused.
 */
public class ProtocolServer implements IBartProtocolServer {

	/**
	 * Created on the first connect and kept afterwards, so the port is bound only once across
	 * reconnections.
	 */
	private ServerSocket serverSocket;
	private Socket socket;
	/**
	 * in, out and os are per-connection streams set in connect once the finalizer succeeds. out
	 * wraps os; text answers go through out and raw answers write os directly, each flushed at
	 * once so their bytes never mix.
	 */
	private BufferedReader in;
	private PrintWriter out;
	private OutputStream os;
	
	/**
	 * Opened again on every connect call.
	 */
	private UdpServer udpServer;

	/**
	 * Receives every action through processAction, which runs it and returns the error code used
	 * in the answer header.
	 */
	private final IProtocolServerEvents pse;

	private final int udpPort;
        
	/**
	 * The single receive thread; connect reuses it while it is alive instead of starting a second
	 * reader on the same socket.
	 */
	private Thread thRx;
	/**
	 * volatile because the receive thread and callers of connect and disconnect both write it and
	 * the loop reads it; true makes the loop stop after the current pass.
	 */
	private volatile boolean bStop = false;
    /**
     * Maps the exact, case-sensitive request word to its action type; filled once in the
     * constructor before any request can be read.
     */
    private final Map<String, IAction.EActionType> stringToActionTypeMap = new HashMap<>();
    /**
     * Keyed by the strings from enumToString, so SET_TEST_MODE accepts only those exact names.
     */
    private final Map<String, EnumTestMode> mapTestMode = new HashMap<>();

	private final Logger logger;

	/**
	 * Fills both lookup maps before anything can read them. A failure to create the UdpServer is
	 * printed and swallowed, so construction still succeeds.
	 */
	public ProtocolServer(final IProtocolServerEvents pse, int udpPort) {
		this.pse = pse;

		this.udpPort = udpPort;
		
		initializeMapActionType();
		initializeMapTestMode();

	    logger = Logger.getLogger("BART");

	    try {
			udpServer = new UdpServer(udpPort, this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void log(String msg) {
		logger.log(Level.INFO, msg);
	}

	/**
	 * Registers every EnumTestMode value; because enumToString throws for a value it has no case
	 * for, adding a mode without a case there makes this constructor fail.
	 */
	private void initializeMapTestMode() {
		for (final EnumTestMode mode : EnumTestMode.values())
		    mapTestMode.put(ProtocolServer.enumToString(mode), mode);		
	}
		
	private void addActionType(IAction.EActionType actionType, String actionTypeStr) {
		this.stringToActionTypeMap.put(actionTypeStr, actionType);
	}

	/**
	 * Returns null for any word not registered, which the receive loop answers with UNSUPPORTED
	 * after echoing the word.
	 */
	public IAction.EActionType getActionType(String actionTypeStr) {
		return this.stringToActionTypeMap.get(actionTypeStr);
	}

	/**
	 * Wire words equal the enum names except SET_FIR_FREQUENCY, which selects
	 * SET_FIR_CENTER_FREQUENCY.
	 */
	private void initializeMapActionType() {
		// Basic commands
		addActionType(IAction.EActionType.DISCONNECT, "DISCONNECT");
		addActionType(IAction.EActionType.PROTOCOL, "PROTOCOL");
		addActionType(IAction.EActionType.SET_TEST_MODE, "SET_TEST_MODE");
		addActionType(IAction.EActionType.START_TEST, "START_TEST");
		addActionType(IAction.EActionType.STOP_TEST, "STOP_TEST");
		addActionType(IAction.EActionType.PA_GAIN_RESET, "PA_GAIN_RESET");
		addActionType(IAction.EActionType.UT_GAIN_RESET, "UT_GAIN_RESET");
		
		// Basic get & set parameters commands
		addActionType(IAction.EActionType.SET_VOLTAGE, "SET_VOLTAGE");
		addActionType(IAction.EActionType.SET_SAMPLING_FREQUENCY, "SET_SAMPLING_FREQUENCY");
		addActionType(IAction.EActionType.SET_PULSE_WIDTH, "SET_PULSE_WIDTH");
		addActionType(IAction.EActionType.SET_TRANSMISSION_DELAY, "SET_TRANSMISSION_DELAY");
		addActionType(IAction.EActionType.SET_RECEPTION_DELAY, "SET_RECEPTION_DELAY");
		addActionType(IAction.EActionType.SET_PULSE_REPETITION_FREQUENCY, "SET_PULSE_REPETITION_FREQUENCY");
		addActionType(IAction.EActionType.SET_DIGITALIZING_DELAY, "SET_DIGITALIZING_DELAY");
		addActionType(IAction.EActionType.SET_DIGITALIZING_LENGTH, "SET_DIGITALIZING_LENGTH");
		addActionType(IAction.EActionType.SET_GAIN_GENERAL, "SET_GAIN_GENERAL");
		addActionType(IAction.EActionType.SET_ANALOGIC_GAIN, "SET_ANALOGIC_GAIN");
		addActionType(IAction.EActionType.SET_NUMERIC_GAIN, "SET_NUMERIC_GAIN");
		addActionType(IAction.EActionType.SET_RECEPTION_CHANNEL_ACTIVE, "SET_RECEPTION_CHANNEL_ACTIVE");
		addActionType(IAction.EActionType.SET_TRANSMISSION_CHANNEL_ACTIVE, "SET_TRANSMISSION_CHANNEL_ACTIVE");
		addActionType(IAction.EActionType.SET_FIR_ENABLE, "SET_FIR_ENABLE");
		addActionType(IAction.EActionType.SET_FIR_CENTER_FREQUENCY, "SET_FIR_FREQUENCY");
		addActionType(IAction.EActionType.SET_CUSTOM_SCAN, "SET_CUSTOM_SCAN");
		addActionType(IAction.EActionType.SET_PA_GAIN_TABLE, "SET_PA_GAIN_TABLE");
		addActionType(IAction.EActionType.SET_UT_GAIN_TABLE, "SET_UT_GAIN_TABLE");

		addActionType(IAction.EActionType.GET_VOLTAGE, "GET_VOLTAGE");
		addActionType(IAction.EActionType.GET_SAMPLING_FREQUENCY, "GET_SAMPLING_FREQUENCY");
		addActionType(IAction.EActionType.GET_PULSE_WIDTH, "GET_PULSE_WIDTH");
		addActionType(IAction.EActionType.GET_TRANSMISSION_DELAY, "GET_TRANSMISSION_DELAY");
		addActionType(IAction.EActionType.GET_RECEPTION_DELAY, "GET_RECEPTION_DELAY");
		addActionType(IAction.EActionType.GET_PULSE_REPETITION_FREQUENCY, "GET_PULSE_REPETITION_FREQUENCY");
		addActionType(IAction.EActionType.GET_DIGITALIZING_DELAY, "GET_DIGITALIZING_DELAY");
		addActionType(IAction.EActionType.GET_DIGITALIZING_LENGTH, "GET_DIGITALIZING_LENGTH");
		addActionType(IAction.EActionType.GET_GAIN_GENERAL, "GET_GAIN_GENERAL");
		addActionType(IAction.EActionType.GET_ANALOGIC_GAIN, "GET_ANALOGIC_GAIN");
		addActionType(IAction.EActionType.GET_NUMERIC_GAIN, "GET_NUMERIC_GAIN");
		addActionType(IAction.EActionType.GET_RECEPTION_CHANNEL_ACTIVE, "GET_RECEPTION_CHANNEL_ACTIVE");
		addActionType(IAction.EActionType.GET_TRANSMISSION_CHANNEL_ACTIVE, "GET_TRANSMISSION_CHANNEL_ACTIVE");
		addActionType(IAction.EActionType.GET_ASCAN, "GET_ASCAN");
		addActionType(IAction.EActionType.GET_ASCAN_F, "GET_ASCAN_F");
		addActionType(IAction.EActionType.GET_ALL_ASCAN_F, "GET_ALL_ASCAN_F");
		addActionType(IAction.EActionType.GET_CURRENT_GATE_AMPLITUDE, "GET_CURRENT_GATE_AMPLITUDE");
		addActionType(IAction.EActionType.GET_CURRENT_GATE_TOF, "GET_CURRENT_GATE_TOF");
		addActionType(IAction.EActionType.GET_CODERS_VALUES, "GET_CODERS_VALUES");
		addActionType(IAction.EActionType.GET_MAX_PEAK, "GET_MAX_PEAK");
		addActionType(IAction.EActionType.GET_PA_GAIN_TABLE, "GET_PA_GAIN_TABLE");
		addActionType(IAction.EActionType.GET_UT_GAIN_TABLE, "GET_UT_GAIN_TABLE");
		addActionType(IAction.EActionType.GET_UT_CALIBRATION_STATUS, "GET_UT_CALIBRATION_STATUS");
		addActionType(IAction.EActionType.GET_PA_CALIBRATION_STATUS, "GET_PA_CALIBRATION_STATUS");
		addActionType(IAction.EActionType.GET_SYSTEM_STATUS, "GET_SYSTEM_STATUS");
		addActionType(IAction.EActionType.GET_SYSTEM_CONNECTION, "GET_SYSTEM_CONNECTION");
		addActionType(IAction.EActionType.GET_CALIBRATION_DATE, "GET_CALIBRATION_DATE");
	}

	/**
	 * Blocks in accept until a client arrives, then lets the finalizer decide whether to keep it.
	 * Returns false when the finalizer refuses or the port is already bound (BindException). Any
	 * other IOException marks the server stopped and is rethrown unchecked.
	 */
	@Override
	public boolean connect(int port, IConnectionFinalizer connectionFinalizer) {
            
        try {
        	// Bound lazily, so connect calls after a disconnect reuse the same listening socket.
        	if(serverSocket == null)
        		serverSocket = new ServerSocket(port);

        	udpServer.open();

    		log("[INFO]: Waiting connection...");
            socket = serverSocket.accept();
            log("[INFO]: Client connected.");
            
            if(connectionFinalizer.run()) {
                // Disables Nagle's algorithm so each short answer leaves as soon as it is flushed.
                socket.setTcpNoDelay(true);
                in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
                os = socket.getOutputStream();
                out = new PrintWriter(os);

                // Cleared before the thread check, so an RX thread that is still looping keeps
                // running with the new streams.
                bStop = false;

        		// A live RX thread reads the in and out fields afresh on each pass, so it serves
        		// the new client without a restart.
        		if(thRx != null && thRx.isAlive())
        			return true;

                thRx = new Thread(new ThRxRunnable());
                thRx.setName("Bart protocol RX");
                thRx.start();
        		return true;
            }
            else {
            	// The refused client gets no streams and no receive thread.
            	socket = null;
            	return false;
            }
        } 
        catch(BindException be) {
            LogSettings.printLn("Fail to start Bart server: Another instance of Capture may be running! ");
            be.printStackTrace();
            return false;
        }    
        catch(IOException e) {
        	bStop = true;
        	throw new RuntimeException(e);
        }
	}
	
	@Override
	public boolean isConnected() {
		return !bStop;
	}

	/**
	 * Receive loop: each line that reaches parsing produces exactly one answer, until bStop is
	 * set.
	 */
	public class ThRxRunnable implements Runnable {
	
		@Override
		public void run() {
			// Set by a DISCONNECT request so the connection is closed only after its answer has
			// been written.
			boolean clientDisconnectionRequested = false;
			
			while(!bStop) {
				// These per-pass values start empty every iteration so a raw payload or status
				// from an earlier request is never sent again.
				List<String> request = null;
				boolean isRawData = false;
				String returnStatus = "";
				ByteBuffer result = null;

				String currentLine = "";
				try {
					// Blocks until a full line arrives; the line terminator is not included in
					// currentLine.
					currentLine = in.readLine();
					
					// End of stream means the client closed its side. The handler is told through
					// an ActionDisconnect whose reply is discarded, then disconnect sets bStop so
					// the loop ends on continue.
					if(currentLine == null) {
						log("Tcp socket has been closed by client.");
						processCommand(new ActionDisconnect());
						disconnect();
						continue;
					}

					log(currentLine);
				    request = parseRequest(currentLine);
				}
				catch(SocketException se) {
					log("Tcp socket has been closed by client.");
					processCommand(new ActionDisconnect());
					disconnect();
					continue;
				}
				catch(IOException ioe) {
					throw new RuntimeException(ioe);
				}
				
				StringBuilder sb = new StringBuilder();
				// parseRequest returns null for a line without the REQ_ prefix or an opening
				// parenthesis; the reply then echoes the whole raw line after REQ_???.
				if(request == null)
					sb.append(String.format("REQ_???%s : %s", buildMessageHeader(EnumActionErrCode.BAD_REQUEST), currentLine));
				else try {
					// Example: "REQ_GET_VOLTAGE()" parses to ["GET_VOLTAGE"], so the reply begins
					// with GET_VOLTAGE and is followed by the header.
					String requestWord = request.get(0);
					sb.append(requestWord);
					
				    IAction.EActionType actionType = getActionType(requestWord);
				    if(actionType == null)
				    	sb.append(buildMessageHeader(EnumActionErrCode.UNSUPPORTED));
				    else
				    	switch(actionType) {
				    		
			    			// Basic commands
							case DISCONNECT:
								// The handler sees the disconnect before the answer is written;
								// the socket itself is closed after that write, at the end of the
								// pass.
								sb.append(processCommand(new ActionDisconnect()));
								clientDisconnectionRequested = true;
								break;
							case PROTOCOL:
								// Answers with a fixed protocol version, giving "ANS_PROTOCOL[OK]
								// : 0.7" on the wire.
								sb.append(String.format("%s : %s",buildMessageHeader(EnumActionErrCode.SUCCESS),"0.7"));
								break;
							case START_TEST:
								sb.append(processCommand(new ActionStartTest()));
								break;
							case STOP_TEST:
								sb.append(processCommand(new ActionStopTest()));
								break;
							case PA_GAIN_RESET:
								sb.append(processCommand(new ActionGainPaReset()));
								break;
							case UT_GAIN_RESET:
								sb.append(processCommand(new ActionGainUtReset()));
								break;
							case SET_TEST_MODE: {
								// A missing argument throws IndexOutOfBoundsException, which the
								// outer catch answers with BAD_REQUEST; an unknown mode name gets
								// BAD_DATA_FORMAT echoing the argument.
								final String modeParameter = request.get(1);
								final EnumTestMode mode = mapTestMode.get(modeParameter);
								if(mode == null) {
									sb.append(String.format("%s : %s", buildMessageHeader(EnumActionErrCode.BAD_DATA_FORMAT), modeParameter));
									break;
								}
								
								sb.append(processCommand(new ActionSetTestMode(mode)));
								break;
							}
							
				    		// Basic get & set parameters commands
							case SET_VOLTAGE: {
								final String voltageParameter = request.get(1);
								try {
									double voltage = Double.parseDouble(voltageParameter);
									sb.append(processCommand(new ActionSetVoltage(voltage)));
								}
								catch(NumberFormatException nfe) {
									sb.append(String.format("%s : %s", buildMessageHeader(EnumActionErrCode.BAD_DATA_FORMAT), voltageParameter));
								}
								break;
							}
							case SET_SAMPLING_FREQUENCY: {
								final String samplingFrequencyParameter = request.get(1);
								try {
									double samplingFrequency = Double.parseDouble(samplingFrequencyParameter);
									sb.append(processCommand(new ActionSetSamplingFrequency(samplingFrequency)));
								}
								catch(NumberFormatException nfe) {
									sb.append(String.format("%s : %s", buildMessageHeader(EnumActionErrCode.BAD_DATA_FORMAT), samplingFrequencyParameter));
								}
								break;
							}
							case SET_PULSE_WIDTH: {
								final String pulseWidthParameter = request.get(1);
								try {
									double pulseWidth = Double.parseDouble(pulseWidthParameter);
									sb.append(processCommand(new ActionSetPulseWidth(pulseWidth)));
								}
								catch(NumberFormatException nfe) {
									sb.append(String.format("%s : %s", buildMessageHeader(EnumActionErrCode.BAD_DATA_FORMAT), pulseWidthParameter));
								}
								break;
							}
							case SET_TRANSMISSION_DELAY: {
								// Two arguments: a 1-based channel, then the delay; a bad value in
								// either echoes both.
								final String transmissionDelayChannelIndex = request.get(1);
								final String transmissionDelayParameter = request.get(2);
								try {
									int channelIndex = Integer.parseInt(transmissionDelayChannelIndex);
									// Wire channels are 1-based and the actions take 0-based ones:
									// "3" becomes 2, while -1 is passed unchanged.
									if(channelIndex != -1)
										channelIndex--;

									double transmissionDelay = Double.parseDouble(transmissionDelayParameter);
									sb.append(processCommand(new ActionSetTransmissionDelay(channelIndex, transmissionDelay)));
								}
								catch(NumberFormatException nfe) {
									sb.append(String.format("%s : %s %s", buildMessageHeader(EnumActionErrCode.BAD_DATA_FORMAT), transmissionDelayChannelIndex, transmissionDelayParameter));
								}
								break;
							}
							case SET_RECEPTION_DELAY: {
								final String receptionDelayChannelIndex = request.get(1);
								final String receptionDelayParameter = request.get(2);
								try {
									int channelIndex = Integer.parseInt(receptionDelayChannelIndex);
									// Same channel shift as the transmission delay, keeping -1 as
									// is.
									if(channelIndex != -1)
										channelIndex--;
									
									double receptionDelay = Double.parseDouble(receptionDelayParameter);
									sb.append(processCommand(new ActionSetReceptionDelay(channelIndex, receptionDelay)));
								}
								catch(NumberFormatException nfe) {
									sb.append(String.format("%s : %s %s", buildMessageHeader(EnumActionErrCode.BAD_DATA_FORMAT), receptionDelayChannelIndex, receptionDelayParameter));
								}
								break;
							}
							case SET_PULSE_REPETITION_FREQUENCY: {
								final String pulseRepetitionFrequencyParameter = request.get(1);
								try {
									double pulseRepetitionFrequency = Double.parseDouble(pulseRepetitionFrequencyParameter);
									// The action holds the value divided by 1000: "2000" reaches
									// it as 2.0, and buildMessageContent multiplies by 1000 again
									// so the reply shows 2000.000.
									pulseRepetitionFrequency *= .001;

									sb.append(processCommand(new ActionSetPulseRepetitionFrequency(pulseRepetitionFrequency)));
								}
								catch(NumberFormatException nfe) {
									sb.append(String.format("%s : %s", buildMessageHeader(EnumActionErrCode.BAD_DATA_FORMAT), pulseRepetitionFrequencyParameter));
								}
								break;
							}
							case SET_DIGITALIZING_DELAY: {
								final String digitalizingDelayParameter = request.get(1);
								try {
									double digitalizingDelay = Double.parseDouble(digitalizingDelayParameter);
									sb.append(processCommand(new ActionSetDigitalizingDelay(digitalizingDelay)));
								}
								catch(NumberFormatException nfe) {
									sb.append(String.format("%s : %s", buildMessageHeader(EnumActionErrCode.BAD_DATA_FORMAT), digitalizingDelayParameter));
								}
								break;
							}
							case SET_DIGITALIZING_LENGTH: {
								final String digitalizingLengthParameter = request.get(1);
								try {
									double digitalizingLength = Double.parseDouble(digitalizingLengthParameter);
									sb.append(processCommand(new ActionSetDigitalizingLength(digitalizingLength)));
								}
								catch(NumberFormatException nfe) {
									sb.append(String.format("%s : %s", buildMessageHeader(EnumActionErrCode.BAD_DATA_FORMAT), digitalizingLengthParameter));
								}
								break;
							}
							case SET_GAIN_GENERAL: {
								final String gainGeneralParameter = request.get(1);
								try {
									double gainGeneral = Double.parseDouble(gainGeneralParameter);
									sb.append(processCommand(new ActionSetGainGeneral(gainGeneral)));
								}
								catch(NumberFormatException nfe) {
									sb.append(String.format("%s : %s", buildMessageHeader(EnumActionErrCode.BAD_DATA_FORMAT), gainGeneralParameter));
								}
								break;
							}
							case SET_ANALOGIC_GAIN: {
								final String analogicGainParameter = request.get(1);
								try {
									double analogicGain = Double.parseDouble(analogicGainParameter);
									sb.append(processCommand(new ActionSetAnalogicGain(analogicGain)));
								}
								catch(NumberFormatException nfe) {
									sb.append(String.format("%s : %s", buildMessageHeader(EnumActionErrCode.BAD_DATA_FORMAT), analogicGainParameter));
								}
								break;
							}
							case SET_NUMERIC_GAIN: {
								final String numericGainParameter = request.get(1);
								try {
									double numericGain = Double.parseDouble(numericGainParameter);
									sb.append(processCommand(new ActionSetNumericGain(numericGain)));
								}
								catch(NumberFormatException nfe) {
									sb.append(String.format("%s : %s", buildMessageHeader(EnumActionErrCode.BAD_DATA_FORMAT), numericGainParameter));
								}
								break;
							}
							case SET_RECEPTION_CHANNEL_ACTIVE: {
								final String receptionChannelActiveParameter = request.get(1);
								try {
									int receptionChannelActive = Integer.parseInt(receptionChannelActiveParameter);
									// Shifted to 0-based on every value, with no special case for
									// -1 as the delay commands have.
									receptionChannelActive--;
									sb.append(processCommand(new ActionSetReceptionChannelActive(receptionChannelActive)));
								}
								catch(NumberFormatException nfe) {
									sb.append(String.format("%s : %s", buildMessageHeader(EnumActionErrCode.BAD_DATA_FORMAT), receptionChannelActiveParameter));
								}
								break;
							}
							case SET_TRANSMISSION_CHANNEL_ACTIVE: {
								final String transmissionChannelActiveParameter = request.get(1);
								try {
									int channelIndex = Integer.parseInt(transmissionChannelActiveParameter);

									channelIndex--;
									sb.append(processCommand(new ActionSetTransmissionChannelActive(channelIndex)));
								}
								catch(NumberFormatException nfe) {
									sb.append(String.format("%s : %s", buildMessageHeader(EnumActionErrCode.BAD_DATA_FORMAT), transmissionChannelActiveParameter));
								}
								break;
							}
							case SET_FIR_ENABLE: {
								final String firEnableParameter = request.get(1);
								// Only yes or no, in any letter case, are accepted; anything else
								// gets BAD_DATA_FORMAT with the argument echoed.
								if(!firEnableParameter.equalsIgnoreCase("yes") && !firEnableParameter.equalsIgnoreCase("no")) {
									sb.append(String.format("%s : %s", buildMessageHeader(EnumActionErrCode.BAD_DATA_FORMAT), firEnableParameter));
									break;
								}
								
								boolean firEnable = firEnableParameter.equalsIgnoreCase("yes");
								sb.append(processCommand(new ActionSetFIREnable(firEnable)));
								break;
							}
							case SET_FIR_CENTER_FREQUENCY: {
								final String firFrequencyParameter = request.get(1);
								try {
									double firFrequency = Double.parseDouble(firFrequencyParameter);
									sb.append(processCommand(new ActionSetFIRCenterFrequency(firFrequency)));
								}
								catch(NumberFormatException nfe) {
									sb.append(String.format("%s : %s", buildMessageHeader(EnumActionErrCode.BAD_DATA_FORMAT), firFrequencyParameter));
								}
								break;
							}
							case SET_CUSTOM_SCAN: {
								// Each token after the command word describes one shot: "{1,2}{3}"
								// gives transmit set {0,1} and receive set {2}, while "{4}" uses
								// {3} for both.
								List<String> channelList = new ArrayList<>(request);
								channelList.remove(0);	// enlève le mot haut niveau du tableau
								if(channelList.isEmpty()){
									sb.append(String.format("%s : %s", buildMessageHeader(EnumActionErrCode.BAD_DATA_FORMAT), "channel index list is empty"));
									break;
								}
								List<List<Set<Integer>>> salvoList = new ArrayList<>();
								for (String trChannel : channelList){
									List<Set<Integer>> shotList = new ArrayList<>();
									// Splitting "{1,2}{3}" on braces yields "", "1,2", "", "3";
									// removeEmpty keeps "1,2" and "3".
									List<String> channels = removeEmpty(trChannel.split("[\\{\\}]"));
									Set<Integer> TChannels;
									Set<Integer> RChannels;
									if(channels.size()==2){
										// deux blocs {T}{R} 
										TChannels = string1IndexedToInteger0Indexed(removeEmpty(channels.get(0).split(",")));
										RChannels = string1IndexedToInteger0Indexed(removeEmpty(channels.get(1).split(",")));
									}
									else if(channels.size()==1){
										// un seul bloc : mêmes voies en T et en R
										TChannels = string1IndexedToInteger0Indexed(removeEmpty(channels.get(0).split(",")));
										// Both entries of the shot refer to the same Set instance.
										RChannels = TChannels;
									}
									else {
										// Zero or more than two brace groups abandon the whole
										// scan: salvoList is nulled so no action runs, and the
										// break leaves only the for loop.
										sb.append(String.format("%s : %s", buildMessageHeader(EnumActionErrCode.BAD_REQUEST), "Bad description of T/R channel"));
										salvoList = null;
										break;
									}
									shotList.add(TChannels);
									shotList.add(RChannels);
									salvoList.add(shotList);
								}
								// A valid scan gets only the header as reply, since processCommand
								// adds no content for ActionSetCustomScan.
								if(salvoList != null)
									sb.append(processCommand(new ActionSetCustomScan(salvoList)));
								break;
							}
							case SET_PA_GAIN_TABLE: {
								// Every argument after the word is a gain. A bad number is not
								// caught here, so the outer catch answers BAD_REQUEST; with no
								// arguments the table is empty.
								List<String> paList = new ArrayList<>(request);
								Float[] gainTable = new Float[paList.size()-1];
								for(int i = 1; i < paList.size(); i++)
									gainTable[i-1] = Float.valueOf(paList.get(i));
								
								sb.append(processCommand(new ActionSetGainPaTable(gainTable)));
								break;
							}
							case SET_UT_GAIN_TABLE: {
								List<String> list = new ArrayList<>(request);
								// The first argument is a 1-based table index and the rest are
								// gains: "REQ_SET_UT_GAIN_TABLE(2;1.5;3)" gives index 1 and gains
								// {1.5, 3.0}.
								int index = Integer.parseInt(list.get(1)) - 1;
								Float[] utGain = new Float[list.size()-2];
								for(int i = 2; i < list.size(); i++)
									utGain[i-2] = Float.valueOf(list.get(i));
								
								sb.append(processCommand(new ActionSetGainUtTable(index, utGain)));
								break;
							}

							case GET_VOLTAGE: {
								sb.append(processCommand(new ActionGetVoltage()));
								break;
							}
							case GET_SAMPLING_FREQUENCY: {
								sb.append(processCommand(new ActionGetSamplingFrequency()));
								break;
							}
							case GET_PULSE_WIDTH: {
								sb.append(processCommand(new ActionGetPulseWidth()));
								break;
							}
							case GET_TRANSMISSION_DELAY: {
								final String transmissionDelayChannelParameter = request.get(1);
								try {
									int channelIndex = Integer.parseInt(transmissionDelayChannelParameter);
									// Same 1-based shift as SET_TRANSMISSION_DELAY, with -1 kept.
									if(channelIndex != -1)
										channelIndex--;

									sb.append(processCommand(new ActionGetTransmissionDelay(channelIndex)));
								}
								catch(NumberFormatException nfe) {
									sb.append(String.format("%s : %s", buildMessageHeader(EnumActionErrCode.BAD_DATA_FORMAT), transmissionDelayChannelParameter));
								}
								break;
							}
							case GET_RECEPTION_DELAY: {
								final String receptionDelayChannelParameter = request.get(1);
								try {
									int channelIndex = Integer.parseInt(receptionDelayChannelParameter);
									if(channelIndex != -1)
										channelIndex--;

									sb.append(processCommand(new ActionGetReceptionDelay(channelIndex)));
								} catch(NumberFormatException nfe) {
									sb.append(String.format("%s : %s", buildMessageHeader(EnumActionErrCode.BAD_DATA_FORMAT), receptionDelayChannelParameter));
								}
								break;
							}
							case GET_PULSE_REPETITION_FREQUENCY: {
								sb.append(processCommand(new ActionGetPulseRepetitionFrequency()));
								break;
							}
							case GET_DIGITALIZING_DELAY: {
								sb.append(processCommand(new ActionGetDigitalizingDelay()));
								break;
							}
							case GET_DIGITALIZING_LENGTH: {
								sb.append(processCommand(new ActionGetDigitalizingLength()));
								break;
							}
							case GET_GAIN_GENERAL: {
								sb.append(processCommand(new ActionGetGainGeneral()));
								break;
							}
							case GET_ANALOGIC_GAIN: {
								sb.append(processCommand(new ActionGetAnalogicGain()));
								break;
							}
							case GET_NUMERIC_GAIN: {
								sb.append(processCommand(new ActionGetNumericGain()));
								break;
							}
							case GET_RECEPTION_CHANNEL_ACTIVE: {
								sb.append(processCommand(new ActionGetReceptionChannelActive()));
								break;
							}
							case GET_TRANSMISSION_CHANNEL_ACTIVE: {
								sb.append(processCommand(new ActionGetTransmissionChannelActive()));
								break;
							}
							case GET_ASCAN: {
								final String aScanChannelParameter = request.get(1);
								try {
									int channelIndex = Integer.parseInt(aScanChannelParameter);
									// Shifted to 0-based on every value, with no -1 case.
									channelIndex--;

									sb.append(processCommand(new ActionGetAScan(channelIndex)));
								}
								catch(NumberFormatException nfe) {
									sb.append(String.format("%s : %s", buildMessageHeader(EnumActionErrCode.BAD_DATA_FORMAT), aScanChannelParameter));
								}
								break;
							}
							case GET_ASCAN_F:{
								final String aScanFChannelParameter = request.get(1);
								try {
									int channelIndex = Integer.parseInt(aScanFChannelParameter);
									channelIndex--;

									ActionGetAScanF actionGetAscanF = new ActionGetAScanF(channelIndex);
									// The text status is captured in returnStatus before the
									// samples are packed. The client receives the status line,
									// whose second number is the sample count, then four
									// little-endian bytes per sample.
									returnStatus = sb.append(processCommand(actionGetAscanF)).toString();
									// Null when the action produced no samples; only the status
									// line is then sent.
									result = getRawResult(actionGetAscanF);
									isRawData = true;
								}
								catch(NumberFormatException nfe) {
									// On a bad channel isRawData stays false and the text reply is
									// sent instead.
									sb.append(String.format("%s : %s", buildMessageHeader(EnumActionErrCode.BAD_DATA_FORMAT), aScanFChannelParameter));
								}
								break;
							}
							case GET_ALL_ASCAN_F:{
								ActionGetAllAScanF actionGetAllAscanF = new ActionGetAllAScanF();
								// The status gives channel and sample counts; every channel's
								// samples follow back to back.
								returnStatus = sb.append(processCommand(actionGetAllAscanF)).toString();
								result = getRawResult(actionGetAllAscanF);
								isRawData = true;
								break;
							}
							case GET_CURRENT_GATE_AMPLITUDE: {
								final String currentGateAmplitudeChannelParameter = request.get(1);
								try {
									int channelIndex = Integer.parseInt(currentGateAmplitudeChannelParameter);
									channelIndex--;
									sb.append(processCommand(new ActionGetCurrentGateAmplitude(channelIndex)));
								}
								catch(NumberFormatException nfe) {
									sb.append(String.format("%s : %s", buildMessageHeader(EnumActionErrCode.BAD_DATA_FORMAT), currentGateAmplitudeChannelParameter));
								}
								break;
							}
							case GET_CURRENT_GATE_TOF: {
								final String currentGateTofChannelParameter = request.get(1);
								try {
									int channelIndex = Integer.parseInt(currentGateTofChannelParameter);
									channelIndex--;
									
									sb.append(processCommand(new ActionGetCurrentGateTOF(channelIndex)));
								}
								catch(NumberFormatException nfe) {
									sb.append(String.format("%s : %s", buildMessageHeader(EnumActionErrCode.BAD_DATA_FORMAT), currentGateTofChannelParameter));
								}
								break;
							}
							case GET_CODERS_VALUES: {
								sb.append(processCommand(new ActionGetCodersValues()));
								break;
							}
							case GET_MAX_PEAK: {
								final String maxPeakChannelParameter = request.get(1);
								try {
									int channelIndex = Integer.parseInt(maxPeakChannelParameter);
									channelIndex--;
									sb.append(processCommand(new ActionGetMaxPeak(channelIndex)));
								}
								catch(NumberFormatException nfe) {
									sb.append(String.format("%s : %s", buildMessageHeader(EnumActionErrCode.BAD_DATA_FORMAT), maxPeakChannelParameter));
								}
								break;
							}
							case GET_SYSTEM_STATUS: {
								sb.append(processCommand(new ActionGetSystemStatus()));
								break;
							}
							case GET_PA_CALIBRATION_STATUS: {
								sb.append(processCommand(new ActionGetPaCalibrationStatus()));
								break;
							}
							case GET_UT_CALIBRATION_STATUS: {
								// Not caught locally: a missing or non-numeric argument reaches
								// the outer catch and yields BAD_REQUEST.
								int idx = Integer.parseInt(request.get(1)) - 1;
								sb.append(processCommand(new ActionGetUtCalibrationStatus(idx)));
								break;
							}
							case GET_PA_GAIN_TABLE: {
								sb.append(processCommand(new ActionGetGainPaTable()));
								break;
							}
							case GET_UT_GAIN_TABLE: {
								try {
									// The same 1-based to 0-based index shift as
									// SET_UT_GAIN_TABLE.
									int tableIndex = Integer.parseInt(request.get(1)) - 1;
									sb.append(processCommand(new ActionGetGainUtTable(tableIndex)));
								}
								catch(NumberFormatException nfe) {
									sb.append(String.format("%s : %s", buildMessageHeader(EnumActionErrCode.BAD_DATA_FORMAT), request.get(1)));
								}
								break;
							}
							case GET_SYSTEM_CONNECTION: {
								sb.append(processCommand(new ActionGetSystemConnection()));
								break;
							}
							case GET_CALIBRATION_DATE: {
								sb.append(processCommand(new ActionGetCalibrationDate()));
								break;
							}
								
							default:
								// Any action type without its own case gets UNSUPPORTED after the
								// echoed word.
								sb.append(buildMessageHeader(EnumActionErrCode.UNSUPPORTED));
								break;
							}
				}
				catch(IndexOutOfBoundsException | NumberFormatException e) {
					// Covers missing arguments and numbers parsed without a local catch. The
					// buffer is cleared so any partly built answer is replaced by a BAD_REQUEST
					// echo of the whole line, and raw mode is switched off.
					isRawData = false;
					sb.setLength(0);
					sb.append(String.format("REQ_???%s : %s", buildMessageHeader(EnumActionErrCode.BAD_REQUEST), currentLine));
				}
				
				if(isRawData) {
					// Raw answers send status and bytes through the OutputStream; all others go
					// through the PrintWriter. Both carry the ANS_ prefix and CRLF.
					writeAnswer(formatAnswerString(returnStatus), result);
				}
				else {
					writeAnswer(formatAnswerString(sb.toString()));
				}
				
				// Closing after the write lets the client read the DISCONNECT answer; disconnect
				// sets bStop, so the loop ends.
				if(clientDisconnectionRequested)
					disconnect();
			}
		}
	}
	
	/**
	 * Runs the action synchronously through the handler, which fills in any result, then joins the
	 * header and content. The two A-scan variants report only counts, because their samples travel
	 * as raw bytes.
	 */
	String processCommand(IAction<?, ?> action) {
		EnumActionErrCode actionErrCode = pse.processAction(action);
				
		String messageContent = "";
		if(action instanceof ActionGetAScanF){
			messageContent = buildMessageContent((ActionGetAScanF)action);
		}
		else if(action instanceof ActionGetAllAScanF){
			messageContent = buildMessageContent((ActionGetAllAScanF)action);
		}
		else if(action instanceof ActionSetCustomScan)
			messageContent = "";
		else
			messageContent = buildMessageContent(action);
		
		return String.format("%s%s", buildMessageHeader(actionErrCode), messageContent);
	}
	
	/**
	 * SUCCESS gives "[OK]"; any other code gives "[KO <code> <description>]" built from the enum's
	 * own values.
	 */
	String buildMessageHeader(EnumActionErrCode enumActionErrCode) {
		if(enumActionErrCode == EnumActionErrCode.SUCCESS)
			return "[OK]";

        return String.format("[KO %d %s]", enumActionErrCode.getErrCode(), enumActionErrCode.getDescription());
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private String buildMessageContent(IAction<?, ?> action) {
		// Echoes the action's parameter if it has one, otherwise adds nothing.
		if(action instanceof ActionBaseVoid) {
			ActionBaseVoid actionBaseVoid = (ActionBaseVoid)action;
			if(actionBaseVoid.getParameter() == null)
				return "";

			return String.format(" : %s", actionBaseVoid.getParameter());
		}

	    if(action instanceof ActionBaseSet<?>) {
	    	ActionBaseSet actionBaseSet = (ActionBaseSet)action;
	    	// An Integer parameter is a 0-based index echoed 1-based: 2 becomes " : 3".
	    	if(actionBaseSet.getParameter().getClass() == Integer.class) {
	    		int channelIndex = (Integer)actionBaseSet.getParameter();
	    		return String.format(" : %d", ++channelIndex);
	    	}
	    	else if(actionBaseSet.getParameter().getClass() == Double.class) {
	    		// Undoes the division by 1000 applied when the request was parsed.
	    		if(actionBaseSet instanceof ActionSetPulseRepetitionFrequency) {
	    			return String.format(" : %.3f", (Double)actionBaseSet.getParameter() * 1000.);
	    		}
	    		else {
	    			// Doubles print with three decimals, 120 becoming " : 120.000"; String.format
	    			// without a Locale uses the JVM default, which sets the decimal separator.
	    			return String.format(" : %.3f", (Double)actionBaseSet.getParameter());
	    		}
	    	}
	    	else if(actionBaseSet.getParameter().getClass() == Float[].class) {
	    		if(actionBaseSet.getParameter().getClass().isArray()) {
	    			Number[] result = (Number[])actionBaseSet.getParameter();
	    			return String.format(" : %s", resultArrayToString(result));
	    		}
	    		else
		    		return resultArrayToString((Float[])actionBaseSet.getParameter());
	    	}
	    	else if(actionBaseSet.getParameter().getClass() == EnumTestMode.class) {
	    		// Cast to ActionSetTestMode to echo the mode's wire name.
	    		return " : " + enumToString(((ActionSetTestMode)action).getParameter());
	    	}
	    	else if(actionBaseSet.getParameter().getClass() == Boolean.class) {
	    		// Setter booleans echo as yes/no, the same words SET_FIR_ENABLE accepts.
	    		boolean isActive = (Boolean)actionBaseSet.getParameter();
	    		return String.format(" : %s", isActive ? "yes" : "no");
	    	}
	    	else if(actionBaseSet.getParameter().getClass() == ArrayList.class) {
	    		@SuppressWarnings("unchecked")
	    		ArrayList<String> channelList = (ArrayList<String>)actionBaseSet.getParameter();
	    		return String.format(" : %s", channelList.size());
	    	}
	    	else
		    	throw new UnsupportedOperationException();
	    }

		if(action instanceof ActionBaseGet<?>) {
			ActionBaseGet actionBaseGet = (ActionBaseGet)action;
	    	// A null result adds nothing after the header.
	    	if(actionBaseGet.getResult() == null)
	    		return "";
	    	else if(actionBaseGet.getResult().getClass().isArray()) {
    			// The cast needs a boxed array; resultArrayToString then accepts only Integer,
    			// Double or Float elements.
    			Number[] result = (Number[])actionBaseGet.getResult();
    			return String.format(" : %s", resultArrayToString(result));
	    	}
	    	else if(actionBaseGet.getResult().getClass() == Integer.class) {
	    		// Integer results are 0-based channels shown 1-based, with -1 kept as is.
	    		int channelIndex = (Integer)actionBaseGet.getResult();
	    		if(channelIndex != -1)
	    			channelIndex++;

	    		return String.format(" : %d", channelIndex);
	    	}
	    	else if(actionBaseGet.getResult().getClass() == Double.class) {
	    		double result = (Double)actionBaseGet.getResult();
	    		if(actionBaseGet instanceof ActionGetPulseRepetitionFrequency)
	    			return String.format(" : %.3f", result * 1000.);
	    		else
	    			return String.format(" : %.3f", result);
	    	}
	    	else if(actionBaseGet.getResult().getClass() == Boolean.class) {
	    		// Getter booleans print OK/KO rather than the yes/no used for setters.
	    		boolean result = (Boolean)actionBaseGet.getResult();
	    		return String.format(" : %s", result ? "OK" : "KO");	
	    	}
	    	else if(actionBaseGet.getResult().getClass() == String.class) {
	    		String result = (String)actionBaseGet.getResult();
	    		return String.format(" : %s", result);	
	    	}
	    	else
		    	throw new UnsupportedOperationException();
		}

		if(action instanceof ActionBaseChannelSet<?>) {
			ActionBaseChannelSet actionBaseChannelSet = (ActionBaseChannelSet)action;
    		// Channel setters lead with the 1-based channel or -1, then the value: channel 0 and
    		// 1.5 give " : 1 1.500".
    		int channelIndex = actionBaseChannelSet.getChannelIndex();
    		if(channelIndex != -1)
    			channelIndex++;

    		if(actionBaseChannelSet.getParameter() == null)
	    		return String.format(" : %d", channelIndex);
	    	else if(actionBaseChannelSet.getParameter().getClass().isArray()) {
    			Number[] result = (Number[])actionBaseChannelSet.getParameter();
    			return String.format(" : %d %s", channelIndex, resultArrayToString(result));
	    	}
	    	else {
	    		return String.format(" : %d %.3f", channelIndex, actionBaseChannelSet.getParameter());
	    	}
		}
		
		if(action instanceof ActionBaseChannelGet<?>) {
			ActionBaseChannelGet actionBaseChannelGet = (ActionBaseChannelGet)action;
    		// Same layout for channel getters, with booleans shown as OK/KO.
    		int channelIndex = actionBaseChannelGet.getChannelIndex();
    		if(channelIndex != -1)
    			channelIndex++;

    		if(actionBaseChannelGet.getResult() == null)
	    		return String.format(" : %d", channelIndex);
	    	else if(actionBaseChannelGet.getResult().getClass().isArray()) {
    			Number[] result = (Number[])actionBaseChannelGet.getResult();
    			return String.format(" : %d %s", channelIndex, resultArrayToString(result));
	    	}
	    	else if(actionBaseChannelGet.getResult().getClass() == Boolean.class) {
		    		boolean result = (Boolean)actionBaseChannelGet.getResult();
		    		return String.format(" : %d %s", channelIndex, result ? "OK" : "KO");	
			    }
	    	else {
	    		return String.format(" : %d %.3f", channelIndex, actionBaseChannelGet.getResult());
	    	}
		}

		throw new UnsupportedOperationException();
	}

	/**
	 * Packs the samples in order as 4-byte little-endian floats; 1000 samples give a 4000-byte
	 * buffer whose backing array writeAnswer sends as is.
	 */
	private ByteBuffer getRawResult(ActionGetAScanF action) {
		float[] array = action.getResult();
		if(array == null)
			return null;

		ByteBuffer bb = ByteBuffer.allocate(array.length * Float.BYTES);
		bb.order(ByteOrder.LITTLE_ENDIAN);

		for (float value : array) {
			bb.putFloat(value);
		}

        return bb;
	}

	private ByteBuffer getRawResult(ActionGetAllAScanF action) {
		float[][] channelsArray = action.getResult();
		if(channelsArray == null)
			return null;

		// Sized from the first channel's length and filled channel by channel, so 8 channels of
		// 500 samples give 16000 bytes.
		ByteBuffer bb = ByteBuffer.allocate(channelsArray.length * channelsArray[0].length * Float.BYTES);
		bb.order(ByteOrder.LITTLE_ENDIAN);

		for(float[] channelArray : channelsArray) {
			for (float value : channelArray) {
				bb.putFloat(value);
			}
		}

        return bb;
	}
	
	private String buildMessageContent(ActionGetAScanF action){
		// Reports the 1-based channel and the sample count, 0 when there is no result, so the
		// client knows how many floats follow.
		return String.format(" : %d %d", action.getChannelIndex() + 1, action.getResult() == null ? 0 : action.getResult().length);
	}

	private String buildMessageContent(ActionGetAllAScanF action) {
		float[][] result = action.getResult();
		// Channel count, then samples per channel taken from the first channel; both are 0 when
		// there is no result.
		return String.format(" : %d %d", result == null ? 0 : result.length, result == null ? 0 : result[0].length);
	}
	
	/**
	 * Formats the count, then the values in braces separated by semicolons: Integer[]{4,5} gives
	 * "2 {4;5}" and Float[]{1.5f} gives "1 {1.5}". Other Number subtypes throw.
	 */
	private String resultArrayToString(Number[] array) {
		StringBuilder sb = new StringBuilder(String.format("%d", array.length));
		String substitionMotif;
		if(array instanceof Integer[])
			substitionMotif = "%d";
		else if(array instanceof Double[] || array instanceof Float[])
			substitionMotif = "%.1f";
		else
			throw new UnsupportedOperationException();
		
		String delimiter = " {";
		for(Number value : array) {
			sb.append(delimiter).append(String.format(substitionMotif, value));
			delimiter = ";";
		}
		
		sb.append("}");
		
		return sb.toString();
	}

	List<String> parseRequest(final String s) {
	    if(s != null && s.startsWith("REQ_") && s.indexOf("(", 0) != -1) {
		    final String re_request_prefix = String.format("(%s){1}", "REQ_");
		    final String re_parameter_delimiter = "[();]";

	        // Splitting on REQ_ leaves an empty first piece, so [1] is the text after the prefix.
	        // String.split drops trailing empty strings, so "REQ_SET_VOLTAGE(120)" gives
	        // ["SET_VOLTAGE", "120"] and "REQ_SET_TRANSMISSION_DELAY(3;1.5)" gives three tokens.
	        return new ArrayList<>(Arrays.asList(s.split(re_request_prefix)[1].split(re_parameter_delimiter)));
	    }

	    return null;
	}

	/**
	 * Gives the wire name of each mode, used both as the SET_TEST_MODE argument and in its echo;
	 * an unlisted mode throws RuntimeException.
	 */
	private static String enumToString(EnumTestMode mode) {
		switch(mode) {
			case CONV_TX_ALL_RX_ALL: return "CONV_TX_ALL_RX_ALL";
			case NO_DISPLAY_CONV_TX_ALL_RX_ALL: return "NO_DISPLAY_CONV_TX_ALL_RX_ALL";
			case CONV_TX_ALL_RX_NO: return "CONV_TX_ALL_RX_NO";
			case NO_DISPLAY_CONV_TX_ALL_RX_NO: return "NO_DISPLAY_CONV_TX_ALL_RX_NO";
			case CONV_TX_NO_RX_ALL: return "CONV_TX_NO_RX_ALL";
			case NO_DISPLAY_CONV_TX_NO_RX_ALL: return "NO_DISPLAY_CONV_TX_NO_RX_ALL";
			case PA_TX_1_CH_RX_1_CH: return "PA_TX_1_CH_RX_1_CH";
			case NO_DISPLAY_PA_TX_1_CH_RX_1_CH: return "NO_DISPLAY_PA_TX_1_CH_RX_1_CH";
			case PA_TX_1_CH_RX_NO: return "PA_TX_1_CH_RX_NO";
			case NO_DISPLAY_PA_TX_1_CH_RX_NO: return "NO_DISPLAY_PA_TX_1_CH_RX_NO";
			case PA_TX_ALL_RX_NO: return "PA_TX_ALL_RX_NO";
			case NO_DISPLAY_PA_TX_ALL_RX_NO: return "NO_DISPLAY_PA_TX_ALL_RX_NO";
			case PA_TX_ALL_RX_SCAN_ELTS: return "PA_TX_ALL_RX_SCAN_ELTS";
			case NO_DISPLAY_PA_TX_ALL_RX_SCAN_ELTS: return "NO_DISPLAY_PA_TX_ALL_RX_SCAN_ELTS";
			case PA_TX_NO_RX_1_CH: return "PA_TX_NO_RX_1_CH";
			case NO_DISPLAY_PA_TX_NO_RX_1_CH: return "NO_DISPLAY_PA_TX_NO_RX_1_CH";
			case PA_TX_NO_RX_ALL: return "PA_TX_NO_RX_ALL";
			case NO_DISPLAY_PA_TX_NO_RX_ALL: return "NO_DISPLAY_PA_TX_NO_RX_ALL";
			case PA_TX_NO_RX_SCAN_ELTS: return "PA_TX_NO_RX_SCAN_ELTS";
			case NO_DISPLAY_PA_TX_NO_RX_SCAN_ELTS: return "NO_DISPLAY_PA_TX_NO_RX_SCAN_ELTS";
			case PA_TX_SCAN_ELTS_RX_NO: return "PA_TX_SCAN_ELTS_RX_NO";
			case NO_DISPLAY_PA_TX_SCAN_ELTS_RX_NO: return "NO_DISPLAY_PA_TX_SCAN_ELTS_RX_NO";
			case PA_TX_SCAN_ELTS_RX_SCAN_ELTS: return "PA_TX_SCAN_ELTS_RX_SCAN_ELTS";
			case NO_DISPLAY_PA_TX_SCAN_ELTS_RX_SCAN_ELTS: return "NO_DISPLAY_PA_TX_SCAN_ELTS_RX_SCAN_ELTS";
			default: throw new RuntimeException();
		}
	}
	
	/**
	 * Example: "PROTOCOL[OK] : 0.7" becomes "ANS_PROTOCOL[OK] : 0.7\r\n".
	 */
	String formatAnswerString(final String answer) {
		return String.format("%s%s\r\n", "ANS_", answer);
	}

	private void writeAnswer(final String answer) {
        // Flushed at once so every answer leaves before the next request is read and before any
        // raw write on os.
        out.write(answer);
        out.flush();
		log(answer);
	}

	/**
	 * Writes the status text, then the raw float bytes when present, and flushes them as one
	 * response. The status bytes use the platform default charset.
	 */
	void writeAnswer(final String status, ByteBuffer bb) {
		try {
			os.write(status.getBytes());
			if(bb != null)
				os.write(bb.array());
			os.flush();
			log(status);
		}
		catch(SocketException se) {
			// A closed socket is handled like a client disconnect, which sets bStop, instead of
			// failing the receive thread.
			log("Tcp socket has been closed by client.");
			processCommand(new ActionDisconnect());
			disconnect();
		}
		catch(IOException ioe) {
			throw new RuntimeException(ioe);
		}
	}

	@Override
	public void disconnect() {
		try {
	        bStop = true;
			out.close();
			in.close();
        } 
		catch(IOException e) {
			throw new RuntimeException(e);
		}
		
	}
	
	private List<String> removeEmpty(String[] str) {
		// Drops the empty strings that split leaves when a delimiter leads or repeats.
		List<String> r = new ArrayList<String>();
		for (String s : str) {
			if (!s.isEmpty() && s != null) {
				r.add(s);
			}
		}
		return r; 
	}
	
	private Set<Integer> string1IndexedToInteger0Indexed(List<String> ls){
	    // Converts 1-based channel text to a 0-based set: ["1","3","3"] gives {0, 2}; duplicates
	    // collapse and order is not kept.
	    Set<Integer> li = new HashSet<>();
		for (String s : ls)
			li.add(Integer.valueOf(s)-1);
	    return li;
	}

}
