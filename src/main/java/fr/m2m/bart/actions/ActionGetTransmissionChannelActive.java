package fr.m2m.bart.actions;

import fr.m2m.bart.interfaces.IAction;

/**
 * Action class for a GET_TRANSMISSION_CHANNEL_ACTIVE command.
 */
public class ActionGetTransmissionChannelActive extends ActionBaseGet<Integer>
{
	/**
	 * Constructor for the class.
	 */
	public ActionGetTransmissionChannelActive()
	{
		super(IAction.EActionType.GET_TRANSMISSION_CHANNEL_ACTIVE);
	}
}
