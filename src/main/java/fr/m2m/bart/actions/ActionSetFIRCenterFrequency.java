package fr.m2m.bart.actions;

import fr.m2m.bart.interfaces.IAction;

/**
 * Action class for a SET_FIR_CENTER_FREQUENCY command.
 */
public class ActionSetFIRCenterFrequency extends ActionBaseSet<Double>
{
	/**
	 * Constructor for the class.
	 * 
	 * @param firFrequency
	 *            The value to set.
	 */
	public ActionSetFIRCenterFrequency(double firFrequency)
	{
		super(IAction.EActionType.SET_FIR_CENTER_FREQUENCY, firFrequency);
	}
}
