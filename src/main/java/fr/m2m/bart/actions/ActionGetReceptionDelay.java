package fr.m2m.bart.actions;

import fr.m2m.bart.interfaces.IAction;

/**
 * Action class for a GET_RECEPTION_DELAY command.
 */
public class ActionGetReceptionDelay extends ActionBaseChannelGet<Double>
{
	/**
	 * Constructor for the class.
	 * 
	 * @param channelIndex
	 *            The 0-based channel index.
	 */
	public ActionGetReceptionDelay(int channelIndex)
	{
		super(IAction.EActionType.GET_RECEPTION_DELAY, channelIndex);
	}
}
