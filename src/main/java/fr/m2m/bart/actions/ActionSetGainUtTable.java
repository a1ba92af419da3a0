package fr.m2m.bart.actions;

import fr.m2m.bart.interfaces.IAction;

/**
 * Action class for a SET_UT_GAIN_TABLE command.
 */
public class ActionSetGainUtTable extends ActionBaseChannelSet<Float[]>
{
	/**
	 * Constructor for the class.
	 * 
	 * @param channelIndex
	 *            The 0-based channel index, or -1 for every channel.
	 * @param gainTable
	 *            The value to set.
	 */
	public ActionSetGainUtTable(int channelIndex, Float[] gainTable)
	{
		super(IAction.EActionType.SET_UT_GAIN_TABLE, channelIndex, gainTable);
	}
}
