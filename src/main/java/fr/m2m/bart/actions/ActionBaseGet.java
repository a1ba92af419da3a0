package fr.m2m.bart.actions;

import fr.m2m.bart.interfaces.IAction;

/**
 * Base class for the actions that read a value of the system.
 */
public class ActionBaseGet<Result> implements IAction<Result, Void>
{
	private final IAction.EActionType actionType;
	private Result result;

	/**
	 * Constructor for the class.
	 * 
	 * @param actionType
	 *            The action type of the action.
	 */
	public ActionBaseGet(IAction.EActionType actionType)
	{
		this.actionType = actionType;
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
