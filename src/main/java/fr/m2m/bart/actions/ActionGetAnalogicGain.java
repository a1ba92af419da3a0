package fr.m2m.bart.actions;

import fr.m2m.bart.interfaces.IAction;

/**
 * Action class for a GET_ANALOGIC_GAIN command.
 */
public class ActionGetAnalogicGain extends ActionBaseGet<Double>
{
	/**
	 * Constructor for the class.
	 */
	public ActionGetAnalogicGain()
	{
		super(IAction.EActionType.GET_ANALOGIC_GAIN);
	}
}
