/*
 * A stand-in for the CMPP 3.0 short-message gateway (ISMG), not the gateway. It serves, on
 * 127.0.0.1, only the commands that evlazo.jcmppapi30.cmppclass sends, keeps what it is sent in
 * memory and answers from those records. Start it as
 *     java stubs/IsmgStub.java config/javacmppc.ini
 * It takes MTServerPort, MoServerPort, IcpId and IcpShareKey from that file and prints a line for
 * each command it handles. Each packet goes out in two TCP segments, split inside its body.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

public class IsmgStub implements Runnable
{
	private static final int GATEWAY_CODE = 10086;	// this stand-in's own gateway code, under 100000
	private static final int QUIET_MS     = 300;	// an MO link this long quiet gets the next report
	private static final String REPORT_TIME = "%1$ty%1$tm%1$td%1$tH%1$tM";	// YYMMDDHHMM
	private static final int SEGMENT_MS = 10;	// pause between the two segments of a packet

	private static final int STATUS_SENT      = 1;
	private static final int STATUS_RECEIVED  = 3;
	private static final int STATUS_CANCELLED = 4;

	private static String m_sIcpId;
	private static String m_sShareKey;
	private static volatile String m_sSetKey = "";
	private static int m_nSequence = 0;

	// Both lists and m_nSequence are guarded by m_pPages
	private static final List<Page> m_pPages = new ArrayList<Page>();
	private static final List<Report> m_pReports = new ArrayList<Report>();

	private static final class Page
	{
		long lMsgID;
		String sMsgID;
		Calendar pTime;
		String sServiceID;
		byte[] sSrcID;
		List<String> pDest = new ArrayList<String>();
		int nStatus = STATUS_SENT;
	}

	private static final class Report
	{
		Page pPage;
		String sDest;
		boolean bSending;
		boolean bAcked;
	}

	private final Socket m_pSocket;
	private final boolean m_bMO;
	private boolean m_bLogin = false;
	private Report m_pSending = null;
	private DataOutputStream m_pOut;

	private IsmgStub(Socket pSocket, boolean bMO)
	{
		m_pSocket = pSocket;
		m_bMO = bMO;
		try
		{
			m_pSocket.setTcpNoDelay(true);
		}
		catch (IOException e)
		{
			Log("no TCP_NODELAY: " + e);
		}
	}

	public static void main(String[] args) throws IOException
	{
		Properties pIni = new Properties();
		FileInputStream pFile = new FileInputStream(args[0]);
		pIni.load(pFile);
		pFile.close();

		m_sIcpId = pIni.getProperty("IcpId").trim();
		m_sShareKey = pIni.getProperty("IcpShareKey").trim();
		Listen(Integer.parseInt(pIni.getProperty("MTServerPort").trim()), false);
		Listen(Integer.parseInt(pIni.getProperty("MoServerPort").trim()), true);
	}

	private static void Listen(int nPort, boolean bMO) throws IOException
	{
		ServerSocket pServer = new ServerSocket(nPort, 50, InetAddress.getByName("127.0.0.1"));
		System.out.println((bMO ? "MO" : "MT") + " link listening on 127.0.0.1:" + nPort);

		new Thread(() ->
		{
			try
			{
				while(true)
					new Thread(new IsmgStub(pServer.accept(), bMO)).start();
			}
			catch (IOException e)
			{
				System.out.println("accept failed: " + e);
			}
		}).start();
	}

	public void run()
	{
		try
		{
			DataInputStream pIn = new DataInputStream(m_pSocket.getInputStream());
			m_pOut = new DataOutputStream(m_pSocket.getOutputStream());

			while(true)
			{
				int nFirst;

				// Reports go out only on a logged-in MO link that has had no input for QUIET_MS,
				// and only one at a time until its DELIVER_RESP comes. A real ISMG does not wait
				// for the link to go quiet.
				m_pSocket.setSoTimeout(m_bMO && m_bLogin && m_pSending == null ? QUIET_MS : 0);
				try
				{
					nFirst = pIn.read();
				}
				catch (SocketTimeoutException e)
				{
					PushReport();
					continue;
				}
				if(nFirst < 0)
					break;

				m_pSocket.setSoTimeout(0);
				int nSize = (nFirst << 24) | (pIn.readUnsignedByte() << 16) | pIn.readUnsignedShort();
				int nCommand = pIn.readInt();
				int nSequence = pIn.readInt();
				byte[] pBody = new byte[nSize - 12];
				pIn.readFully(pBody);

				if(Handle(nCommand, nSequence, pBody) != 0)
					break;
			}
		}
		catch (IOException e)
		{
			Log("link broke: " + e);
		}

		synchronized(m_pPages)
		{
			if(m_pSending != null)
				m_pSending.bSending = false;
		}
		try
		{
			m_pSocket.close();
		}
		catch (IOException e)
		{
			Log("close failed: " + e);
		}
		Log("link closed");
	}

	private int Handle(int nCommand, int nSequence, byte[] pBody) throws IOException
	{
		if(nCommand != 0x00000001 && !m_bLogin)
		{
			Log("command 0x" + Integer.toHexString(nCommand) + " before login: link closed");
			return(1);
		}

		switch(nCommand)
		{
		case 0x00000001:
			return(Connect(nSequence, pBody));
		case 0x00000004:
			Submit(nSequence, pBody);
			break;
		case 0x80000005:
			synchronized(m_pPages)
			{
				m_pSending.bAcked = true;
				if(m_pSending.pPage.nStatus == STATUS_SENT)
					m_pSending.pPage.nStatus = STATUS_RECEIVED;
			}
			Log("DELIVER_RESP for the report of " + m_pSending.pPage.sMsgID + " to " + m_pSending.sDest);
			m_pSending = null;
			break;
		case 0x00000006:
			Query(nSequence, pBody);
			break;
		case 0x00000007:
			Cancel(nSequence, pBody);
			break;
		case 0x00000008:
			Send(0x80000008, nSequence, new byte[1]);
			Log("ACTIVE_TEST");
			break;
		case 0x00001002:
			m_sSetKey = Text(pBody, 0, 30);
			Send(0x80001002, nSequence, ByteBuffer.allocate(4).putInt(m_sSetKey.isEmpty() ? 1 : 0).array());
			Log("SET_KEY " + m_sSetKey);
			break;
		default:
			Log("command 0x" + Integer.toHexString(nCommand) + " ignored");
		}

		return(0);
	}

	private int Connect(int nSequence, byte[] pBody) throws IOException
	{
		String sSource = Text(pBody, 0, 6);
		String sTimeStamp = String.format("%010d", ByteBuffer.wrap(pBody).getInt(23));
		byte[] pAuthSource = Arrays.copyOfRange(pBody, 6, 22);
		byte[] pAuth = Md5(Arrays.copyOf(pBody, 6), new byte[9], m_sShareKey.getBytes(), sTimeStamp.getBytes());
		byte[] pStatus = new byte[4];

		m_bLogin = sSource.equals(m_sIcpId) && Arrays.equals(pAuth, pAuthSource);
		// Status 3 is sent for a wrong IcpId as well as for a wrong authenticator, though CMPP 3.0
		// uses 2 for an illegal source address.
		pStatus[3] = (byte)(m_bLogin ? 0 : 3);

		ByteBuffer pResp = ByteBuffer.allocate(21).put(pStatus);
		pResp.put(Md5(pStatus, pAuthSource, m_sShareKey.getBytes())).put((byte)0x30);
		Send(0x80000001, nSequence, pResp.array());
		Log("CONNECT from " + sSource + (m_bLogin ? ": logged in" : ": refused"));

		return(m_bLogin ? 0 : 1);
	}

	private void Submit(int nSequence, byte[] pBody) throws IOException
	{
		int nCount = pBody[128] & 0xFF;
		int nLength = pBody[130 + 32 * nCount] & 0xFF;
		Page pPage = new Page();

		// Result 1 (structure) for a Fee_terminal_type other than 0 or 1, 6 for over 160 bytes
		int nResult = (pBody[55] != 0 && pBody[55] != 1 ? 1 : nLength > 160 ? 6 : 0);
		if(nResult != 0)
		{
			Send(0x80000004, nSequence, ByteBuffer.allocate(12).putLong(0).putInt(nResult).array());
			Log("SUBMIT page " + pBody[9] + "/" + pBody[8] + " of " + nLength + " bytes: refused, " + nResult);
			return;
		}

		pPage.pTime = Calendar.getInstance();
		pPage.sServiceID = Text(pBody, 12, 10);
		pPage.sSrcID = Arrays.copyOfRange(pBody, 107, 128);
		for(int i=0; i<nCount; i++)
			pPage.pDest.add(Text(pBody, 129 + 32 * i, 32));

		synchronized(m_pPages)
		{
			pPage.lMsgID = NewMsgID(pPage.pTime);
			pPage.sMsgID = String.format("%1$tm%1$td%1$tH%1$tM%1$tS%2$05d%3$05d", pPage.pTime, GATEWAY_CODE, pPage.lMsgID & 0xFFFF);
			m_pPages.add(pPage);

			for(int i=0; pBody[10] == 1 && i<nCount; i++)
			{
				Report pReport = new Report();
				pReport.pPage = pPage;
				pReport.sDest = pPage.pDest.get(i);
				m_pReports.add(pReport);
			}
		}

		Send(0x80000004, nSequence, ByteBuffer.allocate(12).putLong(pPage.lMsgID).putInt(0).array());
		Log("SUBMIT page " + pBody[9] + "/" + pBody[8] + " of " + nLength + " bytes to "
			+ pPage.pDest + ", service " + pPage.sServiceID + ", report " + pBody[10] + ": " + pPage.sMsgID);
	}

	private void PushReport() throws IOException
	{
		Report pReport = null;
		long lMsgID;

		synchronized(m_pPages)
		{
			for(Report p : m_pReports)
			{
				if(!p.bAcked && !p.bSending)
				{
					pReport = p;
					break;
				}
			}
			if(pReport == null)
				return;

			pReport.bSending = true;
			lMsgID = NewMsgID(Calendar.getInstance());
		}
		m_pSending = pReport;

		Page pPage = pReport.pPage;
		byte[] sDest = Arrays.copyOf(pReport.sDest.getBytes(), 32);
		// Every report reads DELIVRD, unlike a real ISMG, whose Stat gives the actual outcome.
		ByteBuffer pReportBody = ByteBuffer.allocate(71).putLong(pPage.lMsgID).put("DELIVRD".getBytes());
		pReportBody.put(String.format(REPORT_TIME, pPage.pTime).getBytes());
		pReportBody.put(String.format(REPORT_TIME, Calendar.getInstance()).getBytes());
		pReportBody.put(sDest).putInt((int)(lMsgID & 0xFFFF));

		ByteBuffer pDeliver = ByteBuffer.allocate(97 + 71).putLong(lMsgID).put(pPage.sSrcID);
		pDeliver.put(Arrays.copyOf(pPage.sServiceID.getBytes(), 10)).put(new byte[3]).put(sDest);
		pDeliver.put((byte)0).put((byte)1).put((byte)71).put(pReportBody.array());
		Send(0x00000005, (int)(lMsgID & 0xFFFF), pDeliver.array());
		Log("DELIVER of the report of " + pPage.sMsgID + " to " + pReport.sDest);
	}

	private void Query(int nSequence, byte[] pBody) throws IOException
	{
		ByteBuffer pResp = ByteBuffer.allocate(51).put(pBody, 0, 19);

		if(ByteBuffer.wrap(pBody).getInt(12) == -1)
		{
			// Status of one message: the newest one sent in the second that the id's first 10 digits name
			String sPrefix = Text(pBody, 16, 10);
			int nStatus = 2;

			synchronized(m_pPages)
			{
				for(Page p : m_pPages)
				{
					if(p.sMsgID.startsWith(sPrefix))
						nStatus = p.nStatus;
				}
			}
			pResp.putInt(26, nStatus);
			Log("QUERY status of " + sPrefix + ": " + nStatus);
		}
		else
		{
			String sDate = Text(pBody, 0, 8);
			String sServiceID = (pBody[8] == 1 ? Text(pBody, 9, 10) : null);
			// MT_Scs counts acknowledged pages, MT_WT sent ones and MT_FL cancelled ones. MO_Scs
			// and MO_WT count reports, acknowledged or not, and MO_FL stays 0, whereas CMPP 3.0
			// gives MO totals for mobile-originated messages.
			int[] nCounter = new int[8];
			Set<String> pUsers = new HashSet<String>();

			synchronized(m_pPages)
			{
				for(Page p : m_pPages)
				{
					if(Matches(p, sDate, sServiceID))
					{
						nCounter[0]++;
						pUsers.addAll(p.pDest);
						nCounter[p.nStatus == STATUS_RECEIVED ? 2 : p.nStatus == STATUS_SENT ? 3 : 4]++;
					}
				}
				for(Report r : m_pReports)
				{
					if(Matches(r.pPage, sDate, sServiceID))
						nCounter[r.bAcked ? 5 : 6]++;
				}
			}
			nCounter[1] = pUsers.size();
			for(int n : nCounter)
				pResp.putInt(n);
			Log("QUERY " + sDate + (sServiceID == null ? "" : " service " + sServiceID) + ": " + Arrays.toString(nCounter));
		}

		Send(0x80000006, nSequence, pResp.array());
	}

	private void Cancel(int nSequence, byte[] pBody) throws IOException
	{
		long lMsgID = ByteBuffer.wrap(pBody).getLong();
		int nSuccess = 0;

		synchronized(m_pPages)
		{
			for(Page p : m_pPages)
			{
				if(p.lMsgID == lMsgID && p.nStatus == STATUS_SENT)
				{
					p.nStatus = STATUS_CANCELLED;
					m_pReports.removeIf(r -> r.pPage == p && !r.bAcked);
					nSuccess = 1;
				}
			}
		}

		Send(0x80000007, nSequence, ByteBuffer.allocate(4).putInt(nSuccess).array());
		Log("CANCEL of " + Long.toHexString(lMsgID) + ": " + nSuccess);
	}

	private static boolean Matches(Page pPage, String sDate, String sServiceID)
	{
		return(String.format("%1$tY%1$tm%1$td", pPage.pTime).equals(sDate)
			&& (sServiceID == null || sServiceID.equals(pPage.sServiceID)));
	}

	// Msg_Id from the top: month 4, day 5, hour 5, minute 6, second 6, gateway 22, sequence 16 bits
	private static long NewMsgID(Calendar pTime)
	{
		m_nSequence = (m_nSequence + 1) & 0xFFFF;

		return(((long)(pTime.get(Calendar.MONTH) + 1) << 60) | ((long)pTime.get(Calendar.DAY_OF_MONTH) << 55)
			| ((long)pTime.get(Calendar.HOUR_OF_DAY) << 50) | ((long)pTime.get(Calendar.MINUTE) << 44)
			| ((long)pTime.get(Calendar.SECOND) << 38) | ((long)GATEWAY_CODE << 16) | m_nSequence);
	}

	private void Send(int nCommand, int nSequence, byte[] pBody) throws IOException
	{
		byte[] pPacket = ByteBuffer.allocate(12 + pBody.length).putInt(12 + pBody.length).putInt(nCommand)
			.putInt(nSequence).put(pBody).array();
		int nSplit = 12 + pBody.length / 2;

		m_pOut.write(pPacket, 0, nSplit);
		m_pOut.flush();
		try
		{
			Thread.sleep(SEGMENT_MS);
		}
		catch (InterruptedException e)
		{
			Log("segment pause cut short");
		}
		m_pOut.write(pPacket, nSplit, pPacket.length - nSplit);
		m_pOut.flush();
	}

	private static byte[] Md5(byte[]... pParts)
	{
		try
		{
			MessageDigest pDigest = MessageDigest.getInstance("MD5");
			for(byte[] p : pParts)
				pDigest.update(p);
			return(pDigest.digest());
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e);
		}
	}

	// The bytes up to the first 0, as text
	private static String Text(byte[] pData, int nOffset, int nLen)
	{
		int i = 0;

		while(i < nLen && pData[nOffset + i] != 0)
			i++;

		return(new String(pData, nOffset, i));
	}

	private void Log(String sLine)
	{
		System.out.println((m_bMO ? "MO " : "MT ") + m_pSocket.getPort() + ": " + sLine);
	}
}
