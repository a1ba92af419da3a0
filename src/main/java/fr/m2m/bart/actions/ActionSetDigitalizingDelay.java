package fr.m2m.bart.actions;

import fr.m2m.bart.interfaces.IAction;

/**
 * Action class for a SET_DIGITALIZING_DELAY command.
 */
public class ActionSetDigitalizingDelay extends ActionBaseSet<Double>
{
	/**
	 * Constructor for the class.
	 * 
	 * @param digitalizingDelay
	 *            The value to set.
	 */
	public ActionSetDigitalizingDelay(double digitalizingDelay)
	{
		super(IAction.EActionType.SET_DIGITALIZING_DELAY, digitalizingDelay);
	}
}
