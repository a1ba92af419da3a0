package fr.m2m.bart.actions;

import fr.m2m.bart.interfaces.IAction;

/**
 * Base class for the actions that read a value of one channel (-1: every
 * channel).
 */
public class ActionBaseChannelGet<Result> implements IAction<Result, Void>
{
	private final IAction.EActionType actionType;
	private final int channelIndex;
	private Result result;

	/**
	 * Constructor for the class.
	 * 
	 * @param actionType
	 *            The action type of the action.
	 * @param channelIndex
	 *            The 0-based channel index, or -1 for every channel.
	 */
	public ActionBaseChannelGet(IAction.EActionType actionType, int channelIndex)
	{
		this.actionType = actionType;
		this.channelIndex = channelIndex;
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
	public Void getParameter()
	{
		return null;
	}

	@Override
	public IAction.EActionType getActionType()
	{
		return actionType;
	}

	@Override
	public Result getResult()
	{
		return result;
	}

	/**
	 * Sets the result of the action, once the host has carried it out.
	 * 
	 * @param result
	 *            The value read.
	 */
	public void setResult(Result result)
	{
		this.result = result;
	}
}
