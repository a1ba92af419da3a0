package fr.m2m.bart.actions;

import fr.m2m.bart.interfaces.IAction;

/**
 * Action class for a GET_PULSE_WIDTH command.
 */
public class ActionGetPulseWidth extends ActionBaseGet<Double>
{
	/**
	 * Constructor for the class.
	 */
	public ActionGetPulseWidth()
	{
		super(IAction.EActionType.GET_PULSE_WIDTH);
	}
}
