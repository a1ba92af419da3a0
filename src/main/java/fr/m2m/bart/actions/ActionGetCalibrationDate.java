package fr.m2m.bart.actions;

import fr.m2m.bart.interfaces.IAction;

/**
 * Action class for a GET_CALIBRATION_DATE command.
 */
public class ActionGetCalibrationDate extends ActionBaseGet<String>
{
	/**
	 * Constructor for the class.
	 */
	public ActionGetCalibrationDate()
	{
		super(IAction.EActionType.GET_CALIBRATION_DATE);
	}
}
