package fr.m2m.bart.actions;

import fr.m2m.bart.interfaces.IAction;

/**
 * Base class for the actions that set a parameter of the system.
 */
public class ActionBaseSet<Param> implements IAction<Void, Param>
{
	private final IAction.EActionType actionType;
	private final Param parameter;

	/**
	 * Constructor for the class.
	 * 
	 * @param actionType
	 *            The action type of the action.
	 * @param parameter
	 *            The value to set.
	 */
	public ActionBaseSet(IAction.EActionType actionType, Param parameter)
	{
		this.actionType = actionType;
		this.parameter = parameter;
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
