package fr.m2m.bart.actions;

import fr.m2m.bart.interfaces.IAction;

/**
 * Action class for a SET_TRANSMISSION_DELAY command.
 */
public class ActionSetTransmissionDelay extends ActionBaseChannelSet<Double>
{
	/**
	 * Constructor for the class.
	 * 
	 * @param channelIndex
	 *            The 0-based channel index, or -1 for every channel.
	 * @param transmissionDelay
	 *            The value to set.
	 */
	public ActionSetTransmissionDelay(int channelIndex, double transmissionDelay)
	{
		super(IAction.EActionType.SET_TRANSMISSION_DELAY, channelIndex, transmissionDelay);
	}
}
