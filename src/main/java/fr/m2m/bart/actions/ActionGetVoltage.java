package fr.m2m.bart.actions;

import fr.m2m.bart.interfaces.IAction;

/**
 * Action class for a GET_VOLTAGE command.
 */
public class ActionGetVoltage extends ActionBaseGet<Double>
{
	/**
	 * Constructor for the class.
	 */
	public ActionGetVoltage()
	{
		super(IAction.EActionType.GET_VOLTAGE);
	}
}
