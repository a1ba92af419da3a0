package fr.m2m.bart.actions;

import fr.m2m.bart.interfaces.IAction;

/**
 * Action class for a SET_SAMPLING_FREQUENCY command.
 */
public class ActionSetSamplingFrequency extends ActionBaseSet<Double>
{
	/**
	 * Constructor for the class.
	 * 
	 * @param samplingFrequency
	 *            The value to set.
	 */
	public ActionSetSamplingFrequency(double samplingFrequency)
	{
		super(IAction.EActionType.SET_SAMPLING_FREQUENCY, samplingFrequency);
	}
}
