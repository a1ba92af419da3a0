package fr.m2m.bart.actions;

import fr.m2m.bart.interfaces.IAction;

/**
 * Action class for a GET_TRANSMISSION_DELAY command.
 */
public class ActionGetTransmissionDelay extends ActionBaseChannelGet<Double>
{
	/**
	 * Constructor for the class.
	 * 
	 * @param channelIndex
	 *            The 0-based channel index.
	 */
	public ActionGetTransmissionDelay(int channelIndex)
	{
		super(IAction.EActionType.GET_TRANSMISSION_DELAY, channelIndex);
	}
}
