package fr.m2m.bart.actions;

import fr.m2m.bart.interfaces.IAction;

/**
 * Action class for a GET_NUMERIC_GAIN command.
 */
public class ActionGetNumericGain extends ActionBaseGet<Double>
{
	/**
	 * Constructor for the class.
	 */
	public ActionGetNumericGain()
	{
		super(IAction.EActionType.GET_NUMERIC_GAIN);
	}
}
