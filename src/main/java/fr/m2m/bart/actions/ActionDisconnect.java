package fr.m2m.bart.actions;

import fr.m2m.bart.interfaces.IAction;

/**
 * Action class for a DISCONNECT command.
 */
public class ActionDisconnect extends ActionBaseVoid
{
	/**
	 * Constructor for the class.
	 */
	public ActionDisconnect()
	{
		super(IAction.EActionType.DISCONNECT);
	}
}
