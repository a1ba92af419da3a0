package fr.m2m.bart.actions;

import fr.m2m.bart.interfaces.IAction;

/**
 * Action class for a SET_RECEPTION_CHANNEL_ACTIVE command.
 */
public class ActionSetReceptionChannelActive extends ActionBaseSet<Integer>
{
	/**
	 * Constructor for the class.
	 * 
	 * @param channelIndex
	 *            The value to set.
	 */
	public ActionSetReceptionChannelActive(int channelIndex)
	{
		super(IAction.EActionType.SET_RECEPTION_CHANNEL_ACTIVE, channelIndex);
	}
}
