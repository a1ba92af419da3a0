package fr.m2m.bart.actions;

import fr.m2m.bart.interfaces.IAction;

/**
 * Action class for a GET_ASCAN command.
 */
public class ActionGetAScan extends ActionBaseChannelGet<Float[]>
{
	/**
	 * Constructor for the class.
	 * 
	 * @param channelIndex
	 *            The 0-based channel index.
	 */
	public ActionGetAScan(int channelIndex)
	{
		super(IAction.EActionType.GET_ASCAN, channelIndex);
	}
}
