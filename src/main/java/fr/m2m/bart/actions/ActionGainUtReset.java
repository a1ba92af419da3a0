package fr.m2m.bart.actions;

import fr.m2m.bart.interfaces.IAction;

/**
 * Action class for a UT_GAIN_RESET command.
 */
public class ActionGainUtReset extends ActionBaseVoid
{
	/**
	 * Constructor for the class.
	 */
	public ActionGainUtReset()
	{
		super(IAction.EActionType.UT_GAIN_RESET);
	}
}
