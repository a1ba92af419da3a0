package fr.m2m.bart.actions;

import fr.m2m.bart.interfaces.IAction;

/**
 * Action class for a GET_PA_GAIN_TABLE command.
 */
public class ActionGetGainPaTable extends ActionBaseGet<Float[]>
{
	/**
	 * Constructor for the class.
	 */
	public ActionGetGainPaTable()
	{
		super(IAction.EActionType.GET_PA_GAIN_TABLE);
	}
}
