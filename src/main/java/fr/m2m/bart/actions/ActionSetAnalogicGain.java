package fr.m2m.bart.actions;

import fr.m2m.bart.interfaces.IAction;

/**
 * Action class for a SET_ANALOGIC_GAIN command.
 */
public class ActionSetAnalogicGain extends ActionBaseSet<Double>
{
	/**
	 * Constructor for the class.
	 * 
	 * @param analogicGain
	 *            The value to set.
	 */
	public ActionSetAnalogicGain(double analogicGain)
	{
		super(IAction.EActionType.SET_ANALOGIC_GAIN, analogicGain);
	}
}
