package fr.m2m.bart.actions;

import fr.m2m.bart.interfaces.IAction;

/**
 * Action class for a SET_VOLTAGE command.
 */
public class ActionSetVoltage extends ActionBaseSet<Double>
{
	/**
	 * Constructor for the class.
	 * 
	 * @param voltage
	 *            The value to set.
	 */
	public ActionSetVoltage(double voltage)
	{
		super(IAction.EActionType.SET_VOLTAGE, voltage);
	}
}
