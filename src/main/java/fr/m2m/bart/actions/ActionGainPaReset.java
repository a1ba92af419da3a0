package fr.m2m.bart.actions;

import fr.m2m.bart.interfaces.IAction;

/**
 * Action class for a PA_GAIN_RESET command.
 */
public class ActionGainPaReset extends ActionBaseVoid
{
	/**
	 * Constructor for the class.
	 */
	public ActionGainPaReset()
	{
		super(IAction.EActionType.PA_GAIN_RESET);
	}
}
