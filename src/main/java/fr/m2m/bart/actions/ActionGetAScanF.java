package fr.m2m.bart.actions;

import fr.m2m.bart.interfaces.IAction;

/**
 * Action class for a GET_ASCAN_F command.
 */
public class ActionGetAScanF extends ActionBaseChannelGet<float[]>
{
	/**
	 * Constructor for the class.
	 * 
	 * @param channelIndex
	 *            The 0-based channel index.
	 */
	public ActionGetAScanF(int channelIndex)
	{
		super(IAction.EActionType.GET_ASCAN_F, channelIndex);
	}
}
