package fr.m2m.bart.actions;

import fr.m2m.bart.interfaces.IAction;

/**
 * Action class for a GET_RECEPTION_CHANNEL_ACTIVE command.
 */
public class ActionGetReceptionChannelActive extends ActionBaseGet<Integer>
{
	/**
	 * Constructor for the class.
	 */
	public ActionGetReceptionChannelActive()
	{
		super(IAction.EActionType.GET_RECEPTION_CHANNEL_ACTIVE);
	}
}
