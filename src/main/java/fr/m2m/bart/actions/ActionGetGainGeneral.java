package fr.m2m.bart.actions;

import fr.m2m.bart.interfaces.IAction;

/**
 * Action class for a GET_GAIN_GENERAL command.
 */
public class ActionGetGainGeneral extends ActionBaseGet<Double>
{
	/**
	 * Constructor for the class.
	 */
	public ActionGetGainGeneral()
	{
		super(IAction.EActionType.GET_GAIN_GENERAL);
	}
}
