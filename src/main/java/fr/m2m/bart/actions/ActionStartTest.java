package fr.m2m.bart.actions;

import fr.m2m.bart.interfaces.IAction;

/**
 * Action class for a START_TEST command.
 */
public class ActionStartTest extends ActionBaseVoid
{
	/**
	 * Constructor for the class.
	 */
	public ActionStartTest()
	{
		// Requested as REQ_START_TEST(), answered ANS_START_TEST[OK] with no data.
		super(IAction.EActionType.START_TEST);
	}
}
