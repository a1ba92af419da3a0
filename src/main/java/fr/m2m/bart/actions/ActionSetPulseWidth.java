package fr.m2m.bart.actions;

import fr.m2m.bart.interfaces.IAction;

/**
 * Action class for a SET_PULSE_WIDTH command.
 */
public class ActionSetPulseWidth extends ActionBaseSet<Double>
{
	/**
	 * Constructor for the class.
	 * 
	 * @param pulseWidth
	 *            The value to set.
	 */
	public ActionSetPulseWidth(double pulseWidth)
	{
		super(IAction.EActionType.SET_PULSE_WIDTH, pulseWidth);
	}
}
