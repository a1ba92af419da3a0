package fr.m2m.bart.actions;

import fr.m2m.bart.interfaces.IAction;

/**
 * Action class for a GET_PA_CALIBRATION_STATUS command.
 */
public class ActionGetPaCalibrationStatus extends ActionBaseGet<Boolean>
{
	/**
	 * Constructor for the class.
	 */
	public ActionGetPaCalibrationStatus()
	{
		super(IAction.EActionType.GET_PA_CALIBRATION_STATUS);
	}
}
