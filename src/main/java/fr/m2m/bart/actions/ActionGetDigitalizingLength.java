package fr.m2m.bart.actions;

import fr.m2m.bart.interfaces.IAction;

/**
 * Action class for a GET_DIGITALIZING_LENGTH command.
 */
public class ActionGetDigitalizingLength extends ActionBaseGet<Double>
{
	/**
	 * Constructor for the class.
	 */
	public ActionGetDigitalizingLength()
	{
		super(IAction.EActionType.GET_DIGITALIZING_LENGTH);
	}
}
