package fr.m2m.bart.actions;

import fr.m2m.bart.interfaces.IAction;

/**
 * Action class for a GET_UT_CALIBRATION_STATUS command.
 */
public class ActionGetUtCalibrationStatus extends ActionBaseChannelGet<Boolean>
{
	/**
	 * Constructor for the class.
	 * 
	 * @param channelIndex
	 *            The 0-based channel index.
	 */
	public ActionGetUtCalibrationStatus(int channelIndex)
	{
		super(IAction.EActionType.GET_UT_CALIBRATION_STATUS, channelIndex);
	}
}
