package fr.m2m.bart.actions;

import fr.m2m.bart.interfaces.IAction;

/**
 * Action class for a SET_NUMERIC_GAIN command.
 */
public class ActionSetNumericGain extends ActionBaseSet<Double>
{
	/**
	 * Constructor for the class.
	 * 
	 * @param numericGain
	 *            The value to set.
	 */
	public ActionSetNumericGain(double numericGain)
	{
		super(IAction.EActionType.SET_NUMERIC_GAIN, numericGain);
	}
}
