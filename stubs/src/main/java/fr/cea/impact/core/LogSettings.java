package fr.cea.impact.core;

/**
 * Replacement for the logging helper of the CEA's IMPACT core library, which
 * is not available here: it prints the line.
 */
public class LogSettings
{
	public static void printLn(String line)
	{
		System.out.println(line);
	}
}
