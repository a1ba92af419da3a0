package fr.m2m.bart.actions;

import fr.m2m.bart.interfaces.IAction;

/**
 * Action class for a GET_DIGITALIZING_DELAY command.
 */
public class ActionGetDigitalizingDelay extends ActionBaseGet<Double>
{
	/**
	 * Constructor for the class.
	 */
	public ActionGetDigitalizingDelay()
	{
		super(IAction.EActionType.GET_DIGITALIZING_DELAY);
	}
}
