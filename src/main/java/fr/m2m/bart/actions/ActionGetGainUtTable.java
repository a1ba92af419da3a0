package fr.m2m.bart.actions;

import fr.m2m.bart.interfaces.IAction;

/**
 * Action class for a GET_UT_GAIN_TABLE command.
 */
public class ActionGetGainUtTable extends ActionBaseChannelGet<Float[]>
{
	/**
	 * Constructor for the class.
	 * 
	 * @param channelIndex
	 *            The 0-based channel index.
	 */
	public ActionGetGainUtTable(int channelIndex)
	{
		super(IAction.EActionType.GET_UT_GAIN_TABLE, channelIndex);
	}
}
