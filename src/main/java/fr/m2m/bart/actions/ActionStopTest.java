package fr.m2m.bart.actions;

import fr.m2m.bart.interfaces.IAction;

/**
 * Action class for a STOP_TEST command.
 */
public class ActionStopTest extends ActionBaseVoid
{
	/**
	 * Constructor for the class.
	 */
	public ActionStopTest()
	{
		// Requested as REQ_STOP_TEST(), answered ANS_STOP_TEST[OK] with no data.
		super(IAction.EActionType.STOP_TEST);
	}
}
