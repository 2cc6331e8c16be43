/*
 * Package-private pair of a socket and an int position, starting as null and 0.
 */
package evlazo.jcmppapi30;

import java.net.Socket;

public final class CMPPSocketInfo
{
	int nPos;
	Socket pSocket;

	public CMPPSocketInfo()
	{
		nPos = 0;
		pSocket = null;
	}
}
