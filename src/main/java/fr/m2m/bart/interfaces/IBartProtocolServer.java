package fr.m2m.bart.interfaces;

/**
 * Interface for the TCP protocol server.
 * 
 */
public interface IBartProtocolServer
{
	/**
	 * Called by the server once a client has connected, to accept it or not.
	 * 
	 */
	public interface IConnectionFinalizer
	{
		/**
		 * Finalize the connection of the new client.
		 * 
		 * @return {@code true} if the client is accepted
		 */
		public boolean run();
	}

	/**
	 * Wait for a client on the given port and start serving it.
	 * 
	 * @param port
	 *            The TCP port to use for the server.
	 * @param connectionFinalizer
	 *            Called once a client has connected.
	 * @return {@code true} if a client is connected and accepted
	 */
	public boolean connect(int port, IConnectionFinalizer connectionFinalizer);

	/**
	 * return the current connection state of the server.
	 * 
	 * @return {@code true} while a client is served
	 */
	public boolean isConnected();

	/**
	 * Close the connection with the current client.
	 */
	public void disconnect();
}
