package fr.m2m.bart.actions;

import fr.m2m.bart.interfaces.IAction;

/**
 * Action class for a SET_RECEPTION_DELAY command.
 */
public class ActionSetReceptionDelay extends ActionBaseChannelSet<Double>
{
	/**
	 * Constructor for the class.
	 * 
	 * @param channelIndex
	 *            The 0-based channel index, or -1 for every channel.
	 * @param receptionDelay
	 *            The value to set.
	 */
	public ActionSetReceptionDelay(int channelIndex, double receptionDelay)
	{
		super(IAction.EActionType.SET_RECEPTION_DELAY, channelIndex, receptionDelay);
	}
}
