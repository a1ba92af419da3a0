package fr.m2m.bart.actions;

import fr.m2m.bart.interfaces.IAction;

/**
 * Action class for a SET_PA_GAIN_TABLE command.
 */
public class ActionSetGainPaTable extends ActionBaseSet<Float[]>
{
	/**
	 * Constructor for the class.
	 * 
	 * @param gainTable
	 *            The value to set.
	 */
	public ActionSetGainPaTable(Float[] gainTable)
	{
		super(IAction.EActionType.SET_PA_GAIN_TABLE, gainTable);
	}
}
