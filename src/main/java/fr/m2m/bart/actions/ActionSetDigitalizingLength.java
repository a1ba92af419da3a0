package fr.m2m.bart.actions;

import fr.m2m.bart.interfaces.IAction;

/**
 * Action class for a SET_DIGITALIZING_LENGTH command.
 */
public class ActionSetDigitalizingLength extends ActionBaseSet<Double>
{
	/**
	 * Constructor for the class.
	 * 
	 * @param digitalizingLength
	 *            The value to set.
	 */
	public ActionSetDigitalizingLength(double digitalizingLength)
	{
		super(IAction.EActionType.SET_DIGITALIZING_LENGTH, digitalizingLength);
	}
}
