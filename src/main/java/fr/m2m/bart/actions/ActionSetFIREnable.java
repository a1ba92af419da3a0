package fr.m2m.bart.actions;

import fr.m2m.bart.interfaces.IAction;

/**
 * Action class for a SET_FIR_ENABLE command.
 */
public class ActionSetFIREnable extends ActionBaseSet<Boolean>
{
	/**
	 * Constructor for the class.
	 * 
	 * @param firEnable
	 *            The value to set.
	 */
	public ActionSetFIREnable(boolean firEnable)
	{
		super(IAction.EActionType.SET_FIR_ENABLE, firEnable);
	}
}
