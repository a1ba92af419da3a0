/*
 * Stand-in for the acquisition application that hosts the BART server and for
 * its ultrasonic device, which are not part of this project. It starts the
 * server, accepts one client after another, keeps the settings that the
 * client sets, and answers its reads with them and with synthetic A-scans of
 * a simple echo on four channels.
 *
 * Start: java -cp target/classes standin.AcquisitionStandIn [tcpPort [udpPort]]
 */
package standin;

import fr.m2m.bart.actions.ActionBaseChannelGet;
import fr.m2m.bart.actions.ActionBaseChannelSet;
import fr.m2m.bart.actions.ActionBaseGet;
import fr.m2m.bart.actions.ActionBaseSet;
import fr.m2m.bart.actions.EnumActionErrCode;
import fr.m2m.bart.interfaces.IAction;
import fr.m2m.bart.interfaces.IBartProtocolServer;
import fr.m2m.bart.interfaces.IProtocolServerEvents;
import fr.m2m.bart.protocol.server.ProtocolServer;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class AcquisitionStandIn implements IProtocolServerEvents
{
	private static final int CHANNELS = 4;

	private final Map<String, Object> settings = new HashMap<>();
	private final Map<String, Object[]> channelSettings = new HashMap<>();
	private final Double[] coders = { 0., 0. };
	private boolean testRunning;
	private String connection = "AVAILABLE";
	private String calibrationDate = "none";

	public AcquisitionStandIn()
	{
		settings.put("VOLTAGE", 100.);
		settings.put("SAMPLING_FREQUENCY", 50.);
		settings.put("PULSE_WIDTH", 0.1);
		settings.put("PULSE_REPETITION_FREQUENCY", 1.);
		settings.put("DIGITALIZING_DELAY", 0.);
		settings.put("DIGITALIZING_LENGTH", 1.);
		settings.put("GAIN_GENERAL", 0.);
		settings.put("ANALOGIC_GAIN", 0.);
		settings.put("NUMERIC_GAIN", 0.);
		settings.put("RECEPTION_CHANNEL_ACTIVE", 0);
		settings.put("TRANSMISSION_CHANNEL_ACTIVE", 0);
		channelSettings.put("TRANSMISSION_DELAY", new Double[] { 0., 0., 0., 0. });
		channelSettings.put("RECEPTION_DELAY", new Double[] { 0., 0., 0., 0. });
		channelSettings.put("UT_GAIN_TABLE", new Float[CHANNELS][]);
	}

	@SuppressWarnings("unchecked")
	@Override
	public synchronized EnumActionErrCode processAction(IAction<?, ?> action)
	{
		String type = action.getActionType().name();
		String name = type.replaceFirst("^[SG]ET_", "");
		int channel = 0;
		if (action instanceof ActionBaseSet)
			settings.put(name, action.getParameter());
		if (action instanceof ActionBaseChannelSet)
		{
			int index = ((ActionBaseChannelSet<?>) action).getChannelIndex();
			if (index == -1)
				Arrays.fill(channelSettings.get(name), action.getParameter());
			else
				channelSettings.get(name)[index] = action.getParameter();
		}
		if (action instanceof ActionBaseChannelGet)
			channel = Math.max(((ActionBaseChannelGet<?>) action).getChannelIndex(), 0);
		if (type.matches("SET_.._GAIN_TABLE|.._GAIN_RESET"))
			calibrationDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
		if (testRunning && type.contains("ASCAN"))
		{
			coders[0]++;
			coders[1]++;
		}

		Object result = channelSettings.containsKey(name) ? channelSettings.get(name)[channel] : settings.get(name);
		switch (action.getActionType())
		{
		case START_TEST:
		case STOP_TEST:
			testRunning = action.getActionType() == IAction.EActionType.START_TEST;
			break;
		case DISCONNECT:
			connection = "AVAILABLE";
			break;
		case PA_GAIN_RESET:
			settings.remove("PA_GAIN_TABLE");
			break;
		case UT_GAIN_RESET:
			Arrays.fill(channelSettings.get("UT_GAIN_TABLE"), null);
			break;
		case GET_PA_GAIN_TABLE:
			if (result == null)
				result = new Float[] { 0f, 0f, 0f, 0f };
			break;
		case GET_PA_CALIBRATION_STATUS:
			result = settings.get("PA_GAIN_TABLE") != null;
			break;
		case GET_UT_CALIBRATION_STATUS:
			result = channelSettings.get("UT_GAIN_TABLE")[channel] != null;
			break;
		case GET_ASCAN:
		{
			float[] aScan = aScan(channel);
			Float[] values = new Float[aScan.length];
			for (int i = 0; i < aScan.length; i++)
				values[i] = aScan[i];
			result = values;
			break;
		}
		case GET_ASCAN_F:
			result = aScan(channel);
			break;
		case GET_ALL_ASCAN_F:
		{
			float[][] aScans = new float[CHANNELS][];
			for (int c = 0; c < CHANNELS; c++)
				aScans[c] = aScan(c);
			result = aScans;
			break;
		}
		case GET_CURRENT_GATE_AMPLITUDE:
		case GET_MAX_PEAK:
		case GET_CURRENT_GATE_TOF:
		{
			float[] aScan = aScan(channel);
			int peak = 0;
			for (int i = 0; i < aScan.length; i++)
				if (Math.abs(aScan[i]) > Math.abs(aScan[peak]))
					peak = i;
			if (action.getActionType() == IAction.EActionType.GET_CURRENT_GATE_TOF)
				result = (Double) settings.get("DIGITALIZING_DELAY") + peak / (Double) settings.get("SAMPLING_FREQUENCY");
			else
				result = (double) Math.abs(aScan[peak]);
			break;
		}
		case GET_CODERS_VALUES:
			result = coders.clone();
			break;
		case GET_SYSTEM_STATUS:
			result = true;
			break;
		case GET_SYSTEM_CONNECTION:
			result = connection;
			break;
		case GET_CALIBRATION_DATE:
			result = calibrationDate;
			break;
		default:
			break;
		}

		if (action instanceof ActionBaseGet)
			((ActionBaseGet<Object>) action).setResult(result);
		if (action instanceof ActionBaseChannelGet)
			((ActionBaseChannelGet<Object>) action).setResult(result);
		return EnumActionErrCode.SUCCESS;
	}

	/**
	 * A-scan of a channel: digitizing length x sampling frequency samples of
	 * an echo placed by the channel, whose amplitude follows the gains.
	 */
	private float[] aScan(int channel)
	{
		double frequency = (Double) settings.get("SAMPLING_FREQUENCY");
		int samples = (int) Math.round((Double) settings.get("DIGITALIZING_LENGTH") * frequency);
		double gain = (Double) settings.get("GAIN_GENERAL") + (Double) settings.get("ANALOGIC_GAIN") + (Double) settings.get("NUMERIC_GAIN");
		double amplitude = 10. * Math.pow(10., gain / 20.);
		double center = samples * (channel + 1.) / (CHANNELS + 1.);
		double width = Math.max(samples / 20., 1.);

		float[] aScan = new float[samples];
		for (int i = 0; i < samples; i++)
		{
			double x = (i - center) / width;
			aScan[i] = (float) (amplitude * Math.exp(-x * x) * Math.cos(Math.PI * x));
		}
		return aScan;
	}

	public static void main(String[] args) throws InterruptedException
	{
		int tcpPort = args.length > 0 ? Integer.parseInt(args[0]) : 5000;
		int udpPort = args.length > 1 ? Integer.parseInt(args[1]) : 5001;

		final AcquisitionStandIn standIn = new AcquisitionStandIn();
		ProtocolServer server = new ProtocolServer(standIn, udpPort);
		IBartProtocolServer.IConnectionFinalizer finalizer = new IBartProtocolServer.IConnectionFinalizer()
		{
			@Override
			public boolean run()
			{
				synchronized (standIn)
				{
					standIn.connection = "CONNECTED";
				}
				return true;
			}
		};

		while (server.connect(tcpPort, finalizer))
		{
			while (server.isConnected())
				Thread.sleep(50);
		}
	}
}
