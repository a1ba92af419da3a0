package fr.m2m.bart.actions;

import fr.m2m.bart.interfaces.IAction;

/**
 * Action class for a SET_TRANSMISSION_CHANNEL_ACTIVE command.
 */
public class ActionSetTransmissionChannelActive extends ActionBaseSet<Integer>
{
	/**
	 * Constructor for the class.
	 * 
	 * @param channelIndex
	 *            The value to set.
	 */
	public ActionSetTransmissionChannelActive(int channelIndex)
	{
		super(IAction.EActionType.SET_TRANSMISSION_CHANNEL_ACTIVE, channelIndex);
	}
}
