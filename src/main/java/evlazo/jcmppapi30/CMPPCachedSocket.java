/*
 * Mutable holder pairing a socket with an int status and an activity time.
 */
package evlazo.jcmppapi30;

import java.net.Socket;

public final class CMPPCachedSocket
{
	public int nStatus;
	public int nActiveTime;
	public Socket pSocket;

	public CMPPCachedSocket()
	{
		nStatus = 0;
		nActiveTime = 0;
		pSocket = null;
	}
}
