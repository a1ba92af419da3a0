package fr.m2m.bart.interfaces;

/**
 * Interface for the UDP server.
 * 
 */
public interface IBartUdpServer
{
	/**
	 * Open the UDP server subsystem.
	 * 
	 * @param port
	 *            The port to use for the server.
	 * @return {@code true} if successful
	 */
	public boolean open(int port);

	/**
	 * return the current connection state of the UDP server.
	 * 
	 * @return {@code true} is the server is in "connected"
	 */
	public boolean isConnected();

	/**
	 * Close the current UDP broadcast server.
	 */
	public void disconnect();
}
