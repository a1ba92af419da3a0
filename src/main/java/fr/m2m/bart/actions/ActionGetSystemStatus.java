package fr.m2m.bart.actions;

import fr.m2m.bart.interfaces.IAction;

/**
 * Action class for a GET_SYSTEM_STATUS command.
 */
public class ActionGetSystemStatus extends ActionBaseGet<Boolean>
{
	/**
	 * Constructor for the class.
	 */
	public ActionGetSystemStatus()
	{
		super(IAction.EActionType.GET_SYSTEM_STATUS);
	}
}
