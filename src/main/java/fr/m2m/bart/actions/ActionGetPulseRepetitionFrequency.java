package fr.m2m.bart.actions;

import fr.m2m.bart.interfaces.IAction;

/**
 * Action class for a GET_PULSE_REPETITION_FREQUENCY command.
 */
public class ActionGetPulseRepetitionFrequency extends ActionBaseGet<Double>
{
	/**
	 * Constructor for the class.
	 */
	public ActionGetPulseRepetitionFrequency()
	{
		super(IAction.EActionType.GET_PULSE_REPETITION_FREQUENCY);
	}
}
