package fr.m2m.bart.actions;

import fr.m2m.bart.interfaces.IAction;

/**
 * Action class for a GET_CURRENT_GATE_TOF command.
 */
public class ActionGetCurrentGateTOF extends ActionBaseChannelGet<Double>
{
	/**
	 * Constructor for the class.
	 * 
	 * @param channelIndex
	 *            The 0-based channel index.
	 */
	public ActionGetCurrentGateTOF(int channelIndex)
	{
		super(IAction.EActionType.GET_CURRENT_GATE_TOF, channelIndex);
	}
}
