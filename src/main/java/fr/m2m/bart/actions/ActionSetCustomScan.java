package fr.m2m.bart.actions;

import fr.m2m.bart.interfaces.IAction;

import java.util.List;
import java.util.Set;

/**
 * Action class for a SET_CUSTOM_SCAN command.
 */
public class ActionSetCustomScan extends ActionBaseSet<List<List<Set<Integer>>>>
{
	/**
	 * Constructor for the class.
	 * 
	 * @param salvoList
	 *            The value to set.
	 */
	public ActionSetCustomScan(List<List<Set<Integer>>> salvoList)
	{
		super(IAction.EActionType.SET_CUSTOM_SCAN, salvoList);
	}
}
