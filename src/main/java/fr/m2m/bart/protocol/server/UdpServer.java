package fr.m2m.bart.protocol.server;

import fr.m2m.bart.actions.ActionGetSystemConnection;
import fr.m2m.bart.actions.EnumActionErrCode;
import fr.m2m.bart.interfaces.IAction;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Handle of the communication with the client with the UDP interface.
 * 
 */

public class UdpServer
{
	private DatagramSocket socket;
	private final int port;
	private final ProtocolServer protocolServer;
	/**
	 * Written by close() on the caller's thread and read by the receiver thread, so it must be
	 * volatile for the loop to see the change.
	 */
	private volatile boolean stop;
	private final Logger logger;
	private Thread udpThread;

	/**
	 * Constructor for a new instance of UDP server object.
	 * 
	 * @param port
	 *            The port address to use for connection.
	 * @param protocolServer
	 *            The server protocol handle.
	 */
	public UdpServer(int port, ProtocolServer protocolServer) throws Exception
	{
		super();
		this.port = port;
		this.protocolServer = protocolServer;

		logger = Logger.getLogger("BART");
	}

	/**
	 * A quick helper function to avoid verbosity in the main code.
	 */
	private void log(String msg)
	{
		logger.log(Level.INFO, msg);
	}

	/**
	 * Open the current UDP broadcast server.
	 */
	public void open()
	{
		// Datagrams longer than 1024 bytes are truncated to this size; the same packet is reused
		// for every receive.
		final byte[] buffer = new byte[1024];
		final DatagramPacket packet = new DatagramPacket(buffer, buffer.length);

		stop = false;

		try
		{
			// An open socket is reused; after close() a new one is bound to the same port.
			if ((socket == null) || socket.isClosed())
			{
				socket = new DatagramSocket(port);
			}

			log("[INFO]: Waiting for UDP broadcast command...");

			// Create the UDP server only if it is not already running.
			if ((udpThread == null) || (false == udpThread.isAlive()))
			{
				udpThread = new Thread(new Runnable()
				{
					@Override
					public void run()
					{
						while (!stop)
						{
							List<String> request = null;
							try
							{
								// Blocks until a datagram arrives; close() makes this throw, and
								// the loop then ends because stop is already true.
								socket.receive(packet);
								String received = new String(packet.getData(), 0, packet.getLength());

								// Analyze the command
								request = protocolServer.parseRequest(received);

								StringBuilder sb = new StringBuilder();

								if (null == request)
								{
									// An unparsable request still gets a BAD_REQUEST reply.
									sb.append(String.format("REQ_???%s : %s", protocolServer.buildMessageHeader(EnumActionErrCode.BAD_REQUEST), ""));
								}
								else
								{
									String commandKeyword = request.get(0);
									sb.append(commandKeyword);

									IAction.EActionType actionType = protocolServer.getActionType(commandKeyword);
									if (null == actionType)
									{
										sb.append(protocolServer.buildMessageHeader(EnumActionErrCode.UNSUPPORTED));
									}
									else
									{
										switch (actionType)
										{
										case GET_SYSTEM_CONNECTION:
											sb.append(protocolServer.processCommand(new ActionGetSystemConnection()));
											break;

										default:
											sb.append(protocolServer.buildMessageHeader(EnumActionErrCode.UNSUPPORTED));
										}
									}
								}

								// Send response
								String response = sb.toString();
								byte[] responseBytes = response.getBytes();
								// The reply goes back to the sender's address and port.
								DatagramPacket responsePacket = new DatagramPacket(responseBytes, responseBytes.length, packet.getAddress(), packet.getPort());
								socket.send(responsePacket);
							}
							catch (IOException e)
							{
								e.printStackTrace();
							}

						}
					}
				});
				udpThread.setName("BART UDP Rx");
				udpThread.start();
			}
		}
		catch (SocketException e)
		{
			// Sets stop and closes any socket before rethrowing.
			close();
			throw new RuntimeException(e);
		}
	}

	/**
	 * Close the current UDP broadcast server.
	 */
	public void close()
	{
		// stop must be set before the socket closes, so the resulting receive failure ends the
		// loop instead of waiting again.
		stop = true;
		if (socket != null)
		{
			socket.close();
		}
	}
}
