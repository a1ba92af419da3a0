package fr.m2m.bart.actions;

import fr.m2m.bart.interfaces.IAction;

/**
 * Action class for a GET_SYSTEM_CONNECTION command.
 */
public class ActionGetSystemConnection extends ActionBaseGet<String>
{
	/**
	 * Constructor for the class.
	 */
	public ActionGetSystemConnection()
	{
		super(IAction.EActionType.GET_SYSTEM_CONNECTION);
	}

}
