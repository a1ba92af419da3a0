package fr.m2m.bart.actions;

import fr.m2m.bart.interfaces.IAction;

/**
 * Base class for the actions that take no parameter and give no result.
 */
public class ActionBaseVoid implements IAction<Void, Void>
{
	private final IAction.EActionType actionType;

	/**
	 * Constructor for the class.
	 * 
	 * @param actionType
	 *            The action type of the action.
	 */
	public ActionBaseVoid(IAction.EActionType actionType)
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
	public Void getResult()
	{
		return null;
	}
}
