package fr.m2m.bart.interfaces;

import fr.m2m.bart.actions.EnumActionErrCode;

/**
 * Interface of the host of the protocol server, that carries out the actions.
 * 
 */
public interface IProtocolServerEvents
{
	/**
	 * Carry out an action on the system. The result of a get action is set on
	 * the action.
	 * 
	 * @param action
	 *            The action to carry out.
	 * @return The error code of the action.
	 */
	public EnumActionErrCode processAction(IAction<?, ?> action);
}
