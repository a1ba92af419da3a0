package fr.m2m.bart.actions;

import fr.m2m.bart.interfaces.IAction;

/**
 * Action class for a GET_CODERS_VALUES command.
 */
public class ActionGetCodersValues extends ActionBaseGet<Double[]>
{
	/**
	 * Constructor for the class.
	 */
	public ActionGetCodersValues()
	{
		super(IAction.EActionType.GET_CODERS_VALUES);
	}
}
