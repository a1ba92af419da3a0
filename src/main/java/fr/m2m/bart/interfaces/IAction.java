package fr.m2m.bart.interfaces;

/**
 * Object for a BART action. Is the base for the Action{SET|GET}X classes. Main
 * purpose is to link to the EActionType tag and embed both the command and
 * result parameters.
 * 
 */
public interface IAction<Result, Param>
{
	/**
	 * List of action types
	 * 
	 */
	public enum EActionType
	{
		DISCONNECT,
		PROTOCOL,
		START_TEST,
		STOP_TEST,
		PA_GAIN_RESET,
		UT_GAIN_RESET,
		SET_TEST_MODE,
		SET_VOLTAGE,
		SET_SAMPLING_FREQUENCY,
		SET_PULSE_WIDTH,
		SET_TRANSMISSION_DELAY,
		SET_RECEPTION_DELAY,
		SET_PULSE_REPETITION_FREQUENCY,
		SET_DIGITALIZING_DELAY,
		SET_DIGITALIZING_LENGTH,
		SET_GAIN_GENERAL,
		SET_ANALOGIC_GAIN,
		SET_NUMERIC_GAIN,
		SET_RECEPTION_CHANNEL_ACTIVE,
		SET_TRANSMISSION_CHANNEL_ACTIVE,
		SET_FIR_ENABLE,
		SET_FIR_CENTER_FREQUENCY,
		SET_CUSTOM_SCAN,
		SET_PA_GAIN_TABLE,
		SET_UT_GAIN_TABLE,
		GET_SYSTEM_CONNECTION,
		GET_VOLTAGE,
		GET_SAMPLING_FREQUENCY,
		GET_PULSE_WIDTH,
		GET_TRANSMISSION_DELAY,
		GET_RECEPTION_DELAY,
		GET_PULSE_REPETITION_FREQUENCY,
		GET_DIGITALIZING_DELAY,
		GET_DIGITALIZING_LENGTH,
		GET_GAIN_GENERAL,
		GET_ANALOGIC_GAIN,
		GET_NUMERIC_GAIN,
		GET_RECEPTION_CHANNEL_ACTIVE,
		GET_TRANSMISSION_CHANNEL_ACTIVE,
		GET_ASCAN,
		GET_ASCAN_F,
		GET_ALL_ASCAN_F,
		GET_CURRENT_GATE_AMPLITUDE,
		GET_CURRENT_GATE_TOF,
		GET_MAX_PEAK,
		GET_CODERS_VALUES,
		GET_SYSTEM_STATUS,
		GET_PA_CALIBRATION_STATUS,
		GET_UT_CALIBRATION_STATUS,
		GET_PA_GAIN_TABLE,
		GET_UT_GAIN_TABLE,
		GET_CALIBRATION_DATE,
	}

	/**
	 * Returns the command parameters of the action. Each action is responsible
	 * to define its own parameters.
	 * 
	 * @return The command parameter for the action.
	 */
	public Param getParameter();

	/**
	 * Returns the action type of the action. Each action is responsible to
	 * define its own action type.
	 * 
	 * @return The action type for the action.
	 */
	public EActionType getActionType();

	/**
	 * Returns the result of the action.
	 * 
	 * @return The result of the action.
	 */
	public Result getResult();
}
