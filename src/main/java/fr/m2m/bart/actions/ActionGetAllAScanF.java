package fr.m2m.bart.actions;

import fr.m2m.bart.interfaces.IAction;

/**
 * Action class for a GET_ALL_ASCAN_F command.
 */
public class ActionGetAllAScanF extends ActionBaseGet<float[][]>
{
	/**
	 * Constructor for the class.
	 */
	public ActionGetAllAScanF()
	{
		super(IAction.EActionType.GET_ALL_ASCAN_F);
	}
}
