package fr.m2m.bart.actions;

import fr.m2m.bart.interfaces.IAction;

/**
 * Action class for a GET_SAMPLING_FREQUENCY command.
 */
public class ActionGetSamplingFrequency extends ActionBaseGet<Double>
{
	/**
	 * Constructor for the class.
	 */
	public ActionGetSamplingFrequency()
	{
		super(IAction.EActionType.GET_SAMPLING_FREQUENCY);
	}
}
