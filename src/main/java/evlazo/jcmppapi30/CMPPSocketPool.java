package evlazo.jcmppapi30;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Up to nCount cached sockets to one gateway, shared by every cmppclass. A slot is in use (nStatus
 * 1) from PopUp until PullIn or Close; an idle slot keeps its socket, still logged in, for the next
 * PopUp.
 */
public final class CMPPSocketPool
{
	private String m_sAddr = null;
	private int m_nPort = -1;
	private int m_nTimeOut = 0;
	private CMPPCachedSocket[] m_pCache = null;
	private boolean bOutPutException = false;

	public synchronized int InitSocketPool(String sAddr, int nPort, int nCount, int nTimeOut)
	{
		m_sAddr = sAddr;
		m_nPort = nPort;
		m_nTimeOut = nTimeOut;
		m_pCache = new CMPPCachedSocket[nCount];

		for(int i=0; i<nCount; i++)
			m_pCache[i] = new CMPPCachedSocket();

		return(0);
	}

	public int SetOption(boolean bShowExcp)
	{
		bOutPutException = bShowExcp;

		return(0);
	}

	/**
	 * Hands out an idle slot, its open socket first (isNew[0] = 0), else a new connection (isNew[0]
	 * = 1). Waits up to nTimeOut seconds (no limit when 0) for a slot; nonzero when none comes, the
	 * pool was never initialised or the connection fails. A pInfo that still holds its link (not
	 * given back with PullIn or Close) gets that same link again, so that all pages of a message go
	 * out on one logged-in link.
	 */
	public int PopUp(CMPPSocketInfo pInfo, int[] isNew, int nTimeOut, int nUnused)
	{
		CMPPCachedSocket pSlot;
		int nPos;

		isNew[0] = 0;
		if(pInfo.pSocket != null)
			return(0);

		synchronized(this)
		{
			if(m_pCache == null)
				return(1);

			// With nTimeOut 0 lEnd is never checked and wait(0) waits until notified.
			long lEnd = System.currentTimeMillis() + nTimeOut * 1000L;
			while((nPos = FindIdle()) < 0)
			{
				long lLeft = lEnd - System.currentTimeMillis();
				if(nTimeOut > 0 && lLeft <= 0)
					return(1);

				try
				{
					// wait gives up the lock, so PullIn or Close can free a slot, and their
					// notifyAll wakes this loop.
					wait(nTimeOut > 0 ? lLeft : 0);
				}
				catch (InterruptedException e)
				{
					return(1);
				}
			}

			pSlot = m_pCache[nPos];
			// Marking the slot in use before leaving the lock keeps another PopUp from taking it
			// while this one connects.
			pSlot.nStatus = 1;
		}

		if(pSlot.pSocket == null || pSlot.pSocket.isClosed())
		{
			try
			{
				Socket pSocket = new Socket();
				// Bounded by the pool's own timeout in seconds; 0 lets Socket.connect wait without
				// limit.
				pSocket.connect(new InetSocketAddress(m_sAddr, m_nPort), m_nTimeOut * 1000);
				pSlot.pSocket = pSocket;
				isNew[0] = 1;
			}
			catch (IOException e)
			{
				if(bOutPutException == true)
					System.err.println("Failed to connect " + m_sAddr + ":" + m_nPort + ": " + e);

				// The slot is freed and waiters woken, so a failed connect does not keep a slot in
				// use.
				synchronized(this)
				{
					pSlot.nStatus = 0;
					notifyAll();
				}
				return(1);
			}
		}

		pInfo.nPos = nPos;
		pInfo.pSocket = pSlot.pSocket;

		return(0);
	}

	public synchronized int PullIn(CMPPSocketInfo pInfo)
	{
		m_pCache[pInfo.nPos].nStatus = 0;
		// Seconds since the epoch.
		m_pCache[pInfo.nPos].nActiveTime = (int)(System.currentTimeMillis() / 1000);
		notifyAll();
		pInfo.pSocket = null;

		return(0);
	}

	public int Close(CMPPSocketInfo pInfo)
	{
		try
		{
			pInfo.pSocket.close();
		}
		catch (IOException e)
		{
			if(bOutPutException == true)
				System.err.println("Failed to close socket: " + e);
		}

		synchronized(this)
		{
			// With no socket left, FindIdle offers the slot only after all idle open ones, and
			// PopUp reconnects it.
			m_pCache[pInfo.nPos].pSocket = null;
			m_pCache[pInfo.nPos].nStatus = 0;
			notifyAll();
		}
		pInfo.pSocket = null;

		return(0);
	}

	/**
	 * Caller holds the lock. Gives an idle slot with an open socket first, else the first idle
	 * one, else -1.
	 */
	private int FindIdle()
	{
		int nFree = -1;

		for(int i=0; i<m_pCache.length; i++)
		{
			if(m_pCache[i].nStatus != 0)
				continue;

			if(m_pCache[i].pSocket != null && !m_pCache[i].pSocket.isClosed())
				return(i);

			if(nFree < 0)
				nFree = i;
		}

		return(nFree);
	}
}
