package fr.m2m.bart.actions;

import fr.m2m.bart.interfaces.IAction;

/**
 * Action class for a GET_MAX_PEAK command.
 */
public class ActionGetMaxPeak extends ActionBaseChannelGet<Double>
{
	/**
	 * Constructor for the class.
	 * 
	 * @param channelIndex
	 *            The 0-based channel index.
	 */
	public ActionGetMaxPeak(int channelIndex)
	{
		super(IAction.EActionType.GET_MAX_PEAK, channelIndex);
	}
}
