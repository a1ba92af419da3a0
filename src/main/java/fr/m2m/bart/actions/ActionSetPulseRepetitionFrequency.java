package fr.m2m.bart.actions;

import fr.m2m.bart.interfaces.IAction;

/**
 * Action class for a SET_PULSE_REPETITION_FREQUENCY command.
 */
public class ActionSetPulseRepetitionFrequency extends ActionBaseSet<Double>
{
	/**
	 * Constructor for the class.
	 * 
	 * @param pulseRepetitionFrequency
	 *            The value to set.
	 */
	public ActionSetPulseRepetitionFrequency(double pulseRepetitionFrequency)
	{
		super(IAction.EActionType.SET_PULSE_REPETITION_FREQUENCY, pulseRepetitionFrequency);
	}
}
