package fr.m2m.bart.actions;

import fr.m2m.bart.interfaces.IAction;

/**
 * Action class for a SET_TEST_MODE command.
 */
public class ActionSetTestMode extends ActionBaseSet<EnumTestMode>
{
	/**
	 * Constructor for the class.
	 * 
	 * @param mode
	 *            The value to set.
	 */
	public ActionSetTestMode(EnumTestMode mode)
	{
		super(IAction.EActionType.SET_TEST_MODE, mode);
	}
}
