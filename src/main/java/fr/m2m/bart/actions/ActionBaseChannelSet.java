package fr.m2m.bart.actions;

import fr.m2m.bart.interfaces.IAction;

/**
 * Base class for the actions that set a parameter of one channel (-1: every
 * channel).
 */
public class ActionBaseChannelSet<Param> implements IAction<Void, Param>
{
	private final IAction.EActionType actionType;
	private final int channelIndex;
	private final Param parameter;

	/**
	 * Constructor for the class.
	 * 
	 * @param actionType
	 *            The action type of the action.
	 * @param channelIndex
	 *            The 0-based channel index, or -1 for every channel.
	 * @param parameter
	 *            The value to set.
	 */
	public ActionBaseChannelSet(IAction.EActionType actionType, int channelIndex, Param parameter)
	{
		this.actionType = actionType;
		this.channelIndex = channelIndex;
		this.parameter = parameter;
	}

	/**
	 * Returns the channel index of the action.
	 * 
	 * @return The 0-based channel index, or -1 for every channel.
	 */
	public int getChannelIndex()
	{
		return channelIndex;
	}

	@Override
	public Param getParameter()
	{
		return parameter;
	}

	@Override
	public IAction.EActionType getActionType()
	{
		return actionType;
	}

	@Override
	public Void getResult()
	{
		return null;
	}
}
