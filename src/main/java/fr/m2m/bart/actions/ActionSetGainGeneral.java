package fr.m2m.bart.actions;

import fr.m2m.bart.interfaces.IAction;

/**
 * Action class for a SET_GAIN_GENERAL command.
 */
public class ActionSetGainGeneral extends ActionBaseSet<Double>
{
	/**
	 * Constructor for the class.
	 * 
	 * @param gainGeneral
	 *            The value to set.
	 */
	public ActionSetGainGeneral(double gainGeneral)
	{
		super(IAction.EActionType.SET_GAIN_GENERAL, gainGeneral);
	}
}
