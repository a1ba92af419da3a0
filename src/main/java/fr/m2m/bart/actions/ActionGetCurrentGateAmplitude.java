package fr.m2m.bart.actions;

import fr.m2m.bart.interfaces.IAction;

/**
 * Action class for a GET_CURRENT_GATE_AMPLITUDE command.
 */
public class ActionGetCurrentGateAmplitude extends ActionBaseChannelGet<Double>
{
	/**
	 * Constructor for the class.
	 * 
	 * @param channelIndex
	 *            The 0-based channel index.
	 */
	public ActionGetCurrentGateAmplitude(int channelIndex)
	{
		super(IAction.EActionType.GET_CURRENT_GATE_AMPLITUDE, channelIndex);
	}
}
