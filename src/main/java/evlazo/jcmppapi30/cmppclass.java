/*
 * Implements a CMPP client for a short-message gateway. Settings come from a key=value file into
 * static fields, two static socket pools serve the MT server (submit, query, cancel, key) and the
 * MO server (deliveries), and length-prefixed CMPP packets go over them. Each public operation
 * runs in the same order: ConnectISMG borrows a socket from the pool chosen by nType (0 for MT,
 * otherwise MO) and logs in with an MD5 authenticator when the pool hands out a new one;
 * SendCMPPPacket and RecvCMPPPacket or RecvCMPPHead then exchange one request and its reply
 * through the instance's streams. CloseConnection hands a working socket back to its pool, while
 * DestroyConnection closes it after errors and after the query-type calls. InitAPI has to succeed
 * first, because the pools and the login data come from it.
 */
package evlazo.jcmppapi30;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.net.UnknownHostException;

public final class cmppclass
{
	/**
	 * Values kept in nErrorCode: 107 to 109 are set here on connect, login or reply failures,
	 * while 111 and 112 are compared with the Result the gateway returns to a submit and make
	 * Submit wait and resend.
	 */
	private static final int ERROR_CODE_CONNECT_FAIL    = 107;
	private static final int ERROR_CODE_LOGIN_FAIL      = 108;
	private static final int ERROR_CODE_GET_RESP_FAIL   = 109;
	private static final int ERROR_CODE_QUEUE_FULL      = 111;
	private static final int ERROR_CODE_EXCEED_LIMIT    = 112;
	/**
	 * Connection and login settings are static and filled by InitAPI, so every instance shares
	 * them; a key absent from a later config file keeps the value an earlier call loaded.
	 */
	private static String m_sISMGAddr    = null;
	private static String m_sMoISMGAddr    = null;

	/**
	 * -1 marks a port not yet configured; InitAPI rejects the configuration while either port is
	 * still -1.
	 */
	private static int m_nISMGPort       = -1;
	private static int m_nMoISMGPort       = -1;
	
	private static String m_sShareKey    = null;
	private static String m_sICPNo       = null;
	private static String m_sClientIP   = null;

	/**
	 * InitAPI replaces a negative retry count with 3, a non-positive timeout (seconds) with
	 * CMPP_TIMEOUT, and a connection count outside 1..MAX_CACHE_SOCKET with 50.
	 */
	private static int m_nSubmitRetry    = 3;
	private static int m_nRequestTimeout = 30;
	private static int m_nConnectCnt     = 50;

	/**
	 * When DoSplitSM splits a message, the next marker is appended to every page but the last and
	 * the prev marker is prefixed to every page but the first; a zero first byte means no marker.
	 */
	private static byte[] m_sWithPrevPage  = new byte[30];
	private static byte[] m_sWithNextPage  = new byte[30];
	/**
	 * Page capacities are in bytes for ASCII, in characters (a high-byte pair or a single ASCII
	 * byte) for GB text, and in bytes for binary; InitAPI restores these defaults when a
	 * configured value is below 1.
	 */
	private static int m_nPageSpaceAscii   = 160;
	private static int m_nPageSpaceGB      = 70;
	private static int m_nPageSpaceBinary  = 140;

	/**
	 * Set only when the config has WithPageIndex=1; it adds an "(i/n)" prefix to each page and
	 * reserves 7 characters for it.
	 */
	private static boolean m_bWithPageIndex = false;

	/**
	 * Upper bound on pages for both splitters; content beyond this many pages is not sent.
	 */
	private static int m_nMaxPage             = 99;

	private static final int CMPP_TIMEOUT               = 60;
    	/**
    	 * Every CMPP packet starts with a 12-byte header of three big-endian ints: total length,
    	 * command id and sequence number.
    	 */
    	private static final int CONNECT_HEAD_LEN           = 12;
	/**
	 * 27 bytes: the CMPP_CONNECT body (6-byte source address, 16-byte authenticator, version byte,
	 * 4-byte timestamp), and also the query body length.
	 */
	private static final int CONNECT_PACKET_LEN         = CONNECT_HEAD_LEN + 15;
	private static final int QUERY_PACKET_LEN           = CONNECT_HEAD_LEN + 15;
	/**
	 * Each response command id is its request id with the top bit set.
	 */
	private static final int COMMAND_CMPP_SUBMIT        = 0x00000004;
	private static final int COMMAND_CMPP_QUERY         = 0x00000006;
	private static final int COMMAND_CMPP_QUERY_RESP    = 0x80000006;
	private static final int COMMAND_CMPP_SUBMIT_RESP   = 0x80000004;
	private static final int COMMAND_CMPP_CONNECT       = 0x00000001;
	private static final int COMMAND_CMPP_CONNECT_RESP  = 0x80000001;
	private static final int COMMAND_CMPP_ACTIVE_TEST   = 0x00000008;
	private static final int COMMAND_CMPP_ACTIVE_TEST_REP=0x80000008;
	private static final int COMMAND_CMPP_DELIVER       = 0x00000005;
	private static final int COMMAND_CMPP_DELIVER_REP   = 0x80000005;
	private static final int COMMAND_CMPP_CANCEL        = 0x00000007;
	private static final int COMMAND_CMPP_CANCEL_RESP   = 0x80000007;

	private static final int COMMAND_CMPP_SET_KEY       = 0x00001002;
	private static final int COMMAND_CMPP_SET_KEY_RESP  = 0x80001002;
	
    	/**
    	 * Submit and DoSplitSM branch only on ASCII, BINARY and GB; any other format is sent as a
    	 * single page.
    	 */
    	private static final int MSG_FORMAT_ASCII               = 0;
    	private static final int MSG_FORMAT_WRITE_CARD          = 3;
	private static final int MSG_FORMAT_BINARY              = 4;
	private static final int MSG_FORMAT_UCS2                = 8;
    	private static final int MSG_FORMAT_GB                  = 15;

	private static final int MAX_CACHE_SOCKET           = 50;

	public static int p_nSequenceNo                     = 0;
	/**
	 * Set to 1 after the first successful InitAPI builds the static pools, so later calls reuse
	 * them with their original addresses.
	 */
	public static int m_nInitCacheSocket                = 0;

	/**
	 * Streams over the socket held in m_pSocketInfo; ConnectISMG rebuilds them on each call, and
	 * DestroyConnection closes and clears them.
	 */
	private DataInputStream DataRec;
	private DataOutputStream DataSend;

	/**
	 * Holds the last local failure code or, after a submit, the gateway's Result value.
	 */
	private int nErrorCode;

	/**
	 * Socket borrowed from a pool by ConnectISMG; this single field means an instance holds one
	 * socket at a time.
	 */
	private CMPPSocketInfo m_pSocketInfo;
	public static CMPPSocketPool m_pSocketPool = new CMPPSocketPool();
	public static CMPPSocketPool m_pSocketPoolMO = new CMPPSocketPool();

	/**
	 * When true, I/O failures are printed to the console; return codes are the same either way.
	 */
	private boolean bOutPutException;

	/**
	 * Console error output starts off; all configuration comes from the static fields InitAPI
	 * fills.
	 */
	public cmppclass()
	{
		bOutPutException = false;
		m_pSocketInfo = new CMPPSocketInfo();
	}

	public cmppclass(boolean bOutPutExp)
	{
		bOutPutException = bOutPutExp;
		m_pSocketInfo = new CMPPSocketInfo();
	}
	
	/**
	 * Sends a body-less CMPP_ACTIVE_TEST on a pooled socket (MT pool when bMt, else MO) and
	 * returns 0 only if an ACTIVE_TEST_RESP comes back; a socket that passes goes back to the
	 * pool, one that fails is destroyed.
	 */
	public int ActiveTest(boolean bMt)
	{
        // i serves both as ConnectISMG's ignored first argument and as its pool selector.
        int i = (bMt ? 0 : 1);
        
		if (ConnectISMG(i, m_nRequestTimeout, i) != 0)
		{
			return(1);
		}

		CMPPHead head = new CMPPHead();

		head.nCommandID = COMMAND_CMPP_ACTIVE_TEST;
		head.nSize = CONNECT_HEAD_LEN;
		head.nSequence = 0;

		if(SendCMPPPacket(head, null) != 0)
		{
			 DestroyConnection(i);
			 return(1);
		}

		if((RecvCMPPPacket(head, m_nRequestTimeout) == null) || (head.nCommandID != COMMAND_CMPP_ACTIVE_TEST_REP))
		{
			 DestroyConnection(i);
			 return(1);
		}

		CloseConnection(i);

		return(0);
	}

	/**
	 * Rebuilds the 64-bit Msg_Id from the 20-digit text DecodeCMPPMsgID produces and sends it in a
	 * CMPP_CANCEL. sMsgID must hold at least 20 digit bytes, otherwise the String constructor or
	 * parseLong throws.
	 */
	public int Cancel(byte[] sMsgID)
	{
		CMPPHead stHead = new CMPPHead();
		byte[] sBuf = new byte[8];
		String sID = new String(sMsgID, 0, 20);
		long nMsgID;

		// Pack the 20-digit id back into the Msg_Id bits that DecodeCMPPMsgID reads
		nMsgID = Long.parseLong(sID.substring(0, 2));
		// Field widths match the decoder: month 4 bits, day 5, hour 5, minute 6, second 6, gateway
		// 22, sequence 16, 64 in all; e.g. "0315..." puts 3 in the top four bits and 15 in the
		// next five.
		nMsgID = (nMsgID << 5) | Long.parseLong(sID.substring(2, 4));
		nMsgID = (nMsgID << 5) | Long.parseLong(sID.substring(4, 6));
		nMsgID = (nMsgID << 6) | Long.parseLong(sID.substring(6, 8));
		nMsgID = (nMsgID << 6) | Long.parseLong(sID.substring(8, 10));
		nMsgID = (nMsgID << 22) | Long.parseLong(sID.substring(10, 15));
		nMsgID = (nMsgID << 16) | Long.parseLong(sID.substring(15, 20));
		// Split into high and low ints so Int2Byte writes the id as eight big-endian bytes.
		System.arraycopy(Int2Byte((int)(nMsgID >>> 32)), 0, sBuf, 0, 4);
		System.arraycopy(Int2Byte((int)nMsgID), 0, sBuf, 4, 4);

		if(ConnectISMG(0, m_nRequestTimeout, 0) != 0)
		{
			return(1);
		}

		// Header plus the 8-byte Msg_Id body, 20 bytes.
		stHead.nSize     = CONNECT_HEAD_LEN + 8;
		stHead.nCommandID= COMMAND_CMPP_CANCEL;

		if(SendCMPPPacket(stHead, sBuf) != 0)
		{
			DestroyConnection(0);
			return(1);
		}

		// The reply body is kept; getLongByBytesBe reads up to its first eight bytes big-endian,
		// and only a value of exactly 1 yields 0.
		sBuf = RecvCMPPPacket(stHead, m_nRequestTimeout);
		if(sBuf == null || stHead.nCommandID != COMMAND_CMPP_CANCEL_RESP)
		{
			DestroyConnection(0);
			return(1);
		}

		DestroyConnection(0);

		// Success_Id
		return(getLongByBytesBe(sBuf) == 1 ? 0 : 1);
	}

	/**
	 * Returns the borrowed socket to the MT pool (nType 0) or the MO pool without closing the
	 * streams, so it can be reused; does nothing when no socket is held, and always returns 0.
	 */
	public int CloseConnection(int nType)
	{
		if(m_pSocketInfo.pSocket != null)
		{
			if(nType == 0)
				m_pSocketPool.PullIn(m_pSocketInfo);
			else
				m_pSocketPoolMO.PullIn(m_pSocketInfo);
		}

		return(0);
	}
	
	/**
	 * Borrows a socket from the pool chosen by nType, passing TimeOut to PopUp, and prepares
	 * DataRec and DataSend on it. Returns 0, or 1 with nErrorCode 107 (no socket, stream or send
	 * failure) or 108 (missing or rejected login reply); the first argument is ignored.
	 */
	public int ConnectISMG(int nUnused, int TimeOut, int nType)
	{
		CMPPHead head = new CMPPHead();
		byte[] data = new byte[100];
		byte[] passdata = new byte[100];
		byte[] digest = new byte[20];
		int[] isNew = new int[1];

		nErrorCode = 0;
		isNew[0] = 0;
        
		if(nType == 0)
		{
			if(m_pSocketPool.PopUp(m_pSocketInfo, isNew, TimeOut, 0) != 0)
			{
				nErrorCode = ERROR_CODE_CONNECT_FAIL;
				return(1);
			}
		}
		else
		{
			if(m_pSocketPoolMO.PopUp(m_pSocketInfo, isNew, TimeOut, 0) != 0)
			{
				nErrorCode = ERROR_CODE_CONNECT_FAIL;
				return(1);
			}
		}

		// A zero isNew means the socket is treated as already logged in, so only fresh streams are
		// needed.
		if(isNew[0] == 0)
		{
         	try
          {
          	DataRec = new DataInputStream((m_pSocketInfo.pSocket).getInputStream());

          	DataSend = new DataOutputStream((m_pSocketInfo.pSocket).getOutputStream());
          }
          catch (IOException e)
          {
          	nErrorCode = ERROR_CODE_CONNECT_FAIL;

          	if(bOutPutException == true)
          		System.err.println("Failed I/O: " + e);

          	DestroyConnection(nType);

          	return(1);
          }
		}
		else
		{
			// Login
			System.arraycopy(m_sICPNo.getBytes(), 0, passdata, 0, m_sICPNo.length());
			// Authenticator input is the ICP id, nine zero bytes (the gap skipped in the
			// zero-filled buffer), the shared key, then ten '0' characters as timestamp; e.g. a
			// 6-byte id and 8-byte key give 6 + 9 + 8 + 10 = 33 bytes hashed.
			int j = m_sICPNo.length() + 9;
			System.arraycopy(m_sShareKey.getBytes(), 0, passdata, j, m_sShareKey.length());
			j += m_sShareKey.length();

			for(int i=0; i<10; i++)
				passdata[j+i] = (byte)0x30;
			j += 10;

			// The MD5 digest of those j bytes becomes the 16-byte authenticator in the connect
			// body.
			MD5 md5 = new MD5();
			md5.update(passdata, j);
			md5.md5final(digest);

			// 27-byte body plus 12-byte header gives 39.
			head.nSize = CONNECT_PACKET_LEN + CONNECT_HEAD_LEN;
			head.nCommandID = COMMAND_CMPP_CONNECT;
			
			// Body layout is source address at 0, authenticator at 6 and version byte '0' at 22;
			// the four timestamp bytes 23 to 26 stay zero.
			System.arraycopy(m_sICPNo.getBytes(), 0, data, 0, m_sICPNo.length());
			System.arraycopy(digest, 0, data, 6, 16);
			data[22] = (byte)'0';

	      	try
			{
		      // The read timeout is in milliseconds while TimeOut is in seconds; 0 makes reads
		      // wait indefinitely.
		      m_pSocketInfo.pSocket.setSoTimeout(TimeOut * 1000);
	          DataRec = new DataInputStream((m_pSocketInfo.pSocket).getInputStream());
	          DataSend = new DataOutputStream((m_pSocketInfo.pSocket).getOutputStream());
	        }
	      	catch (UnknownHostException e)
	      	{
				nErrorCode = ERROR_CODE_CONNECT_FAIL;
				if(bOutPutException == true)
					System.err.println("Unknown host: " + e);
				DestroyConnection(nType);
				return(1);
	      	}
	      	catch (IOException e)
	      	{
	      		nErrorCode = ERROR_CODE_CONNECT_FAIL;
		      	if(bOutPutException == true)
		          	System.err.println("Failed I/O: " + e);
		      	DestroyConnection(nType);
		      	return(1);
	      	}

			if(SendCMPPPacket(head, data) != 0)
			{
				nErrorCode = ERROR_CODE_CONNECT_FAIL;
				DestroyConnection(nType);
				return(1);
			}

			// RecvCMPPPacket does not close the socket, so each failure branch below destroys it.
			data = RecvCMPPPacket(head, TimeOut);

			if(data == null)
			{
				nErrorCode = ERROR_CODE_LOGIN_FAIL;
				DestroyConnection(nType);
				return(1);
			}

			if(head.nCommandID != COMMAND_CMPP_CONNECT_RESP)
			{
	          nErrorCode = ERROR_CODE_LOGIN_FAIL;
	          DestroyConnection(nType);
	          return(1);
			}

			// data[3] is the lowest byte of the four-byte status field that opens the reply body;
			// any nonzero value rejects the login.
			if(data[3] != 0)
			{
	          nErrorCode = ERROR_CODE_LOGIN_FAIL;
	          DestroyConnection(nType);
	          return(1);
			}
		}

		return(0);
	}
	
	/**
	 * Turns an 8-byte big-endian Msg_Id into the text MMDDHHMMSS plus a 5-digit gateway and a
	 * 5-digit sequence, and returns the sequence in seq[0]. If the array is not exactly 8 bytes it
	 * returns -1, leaving seq untouched and strId[0] empty.
	 */
	public int DecodeCMPPMsgID(byte[] UnTreated, int[] seq, String[] strId)
	{
		long nTemp;
		int nSequence;
		int nMonth;
		int nDay;
		int nHour;
		int nGate;
		int nMinute;
		int nSecond;
		StringBuffer tmpbuf = new StringBuffer();
		strId[0] = new String();

		if(UnTreated.length != 8)
			return(-1);
		nTemp = getLongByBytesBe(UnTreated);

		// Fields come off the low end: sequence 16 bits, gateway 22, second 6, minute 6, hour 5,
		// day 5, month 4.
		nSequence = (int)(nTemp & 0xFFFF);
		nTemp >>>= 16;
		nGate     = (int)(nTemp & 0x3FFFFF);
		nTemp >>>= 22;
		nSecond   = (int)(nTemp & 0x3F);
		nTemp >>>= 6;
		nMinute   = (int)(nTemp & 0x3F);
		nTemp >>>= 6;        
		nHour     = (int)(nTemp & 0x1F);
		nTemp >>>= 5;
		nDay      = (int)(nTemp & 0x1F);        
		nTemp >>>= 5;
		nMonth    = (int)(nTemp & 0x0F);        

		// Six-bit seconds and minutes can reach 63 and five-bit hours 31, so overflow carries
		// upward; e.g. second 61 becomes minute + 1 and second 1. Days are not carried into
		// months.
		if(nSecond >= 60)
		{
			nMinute += (nSecond / 60);
			nSecond %= 60;
		}
		if(nMinute >= 60)
		{
			nHour   += (nMinute / 60);
			nMinute %= 60;
		}
		if(nHour >= 24)
		{
			nDay    += (nHour / 24);
			nHour    = nHour % 24;
		}

		seq[0] = nSequence;
		
		tmpbuf.append(FormatInt(nMonth,  2));
		tmpbuf.append(FormatInt(nDay,    2));
		tmpbuf.append(FormatInt(nHour,   2));
		tmpbuf.append(FormatInt(nMinute, 2));
		tmpbuf.append(FormatInt(nSecond, 2));
		// FormatInt keeps only the first five digits, so a gateway above 99999 is cut (1234567
		// becomes 12345); the sequence, at most 65535, always fits.
		tmpbuf.append(FormatInt(nGate,   5));
		tmpbuf.append(FormatInt(nSequence, 5));
		
		strId[0] = tmpbuf.toString();

		return(0);
	}

	/**
	 * Waits on an MO socket for one CMPP_DELIVER, fills deliverResp, acknowledges it and returns
	 * 0, answering ACTIVE_TEST requests meanwhile. Returns 1 on I/O failure, on any other command,
	 * or when nTimeOut seconds pass first; with nTimeOut 0 there is no countdown and reads have no
	 * timeout.
	 */
	public int Deliver(CMPPDeliverResp deliverResp, int nTimeOut)
	{
		CMPPHead stHead = new CMPPHead();
		byte[] sBuf = new byte[100];
		int nActive = 1;
		int[] nsequence = new int[1];
		byte[] sUnTreated = new byte[8];
		byte[] sResp = new byte[1];
		String[] strId = new String[1];
		int nNowTime, nPrevTime;

		nPrevTime = (int)(System.currentTimeMillis() / 1000);
		if(ConnectISMG(1, nTimeOut, 1) != 0) 
		{
			return(1);
		}

		try
		{
			while(nActive != 0)
			{
				if(RecvCMPPHead(stHead, nTimeOut, 1) != 0)
				{
					break;
				}

				switch(stHead.nCommandID)
				{
				case COMMAND_CMPP_DELIVER:
					// Fields are read in wire order: Msg_Id 8, destination 21, service 10, TP_pid,
					// TP_udhi, format, source 32, source type, the nIsReply byte, length, content,
					// LinkID 20; the deliverResp arrays must be at least that long.
					DataRec.readFully(sUnTreated, 0, 8);
					DecodeCMPPMsgID(sUnTreated, nsequence, strId);
					if(nsequence[0] == -1)
					{
					    CloseConnection(1);
					    return(1);
					}

					deliverResp.sMsgID = strId[0];
					DataRec.readFully(deliverResp.sDestTermID, 0, 21);
					DataRec.readFully(deliverResp.sServiceID, 0, 10);
					deliverResp.cTpPid = (byte)DataRec.read();
					deliverResp.cTpUdhi = (byte)DataRec.read();
					deliverResp.nMsgFormat = (byte)DataRec.read();
					DataRec.readFully(deliverResp.sSrcTermID, 0, 32);
					deliverResp.cSrcTermType = (byte)DataRec.read();
					deliverResp.nIsReply = (byte)DataRec.read();
					deliverResp.nMsgLen = DataRec.read();
					if(deliverResp.nMsgLen<0) deliverResp.nMsgLen += 256;
					DataRec.readFully(deliverResp.sMsgContent, 0, deliverResp.nMsgLen);
					DataRec.readFully(deliverResp.sLinkID, 0, 20);

					// The acknowledgement reuses stHead, so the sequence number just read is
					// echoed back; its body is the 8-byte Msg_Id plus four zero bytes, 24 bytes
					// with the header.
					stHead.nCommandID = COMMAND_CMPP_DELIVER_REP;
					stHead.nSize      = CONNECT_HEAD_LEN + 12;

					try
					{
						byte[] sData = new byte[CONNECT_HEAD_LEN+12];
						System.arraycopy(Head2Byte(stHead), 0, sData, 0, CONNECT_HEAD_LEN);
						System.arraycopy(sUnTreated, 0, sData, CONNECT_HEAD_LEN, 8);

						DataSend.write(sData, 0, sData.length);
						DataSend.flush();
					}
					catch (IOException e)
					{
                       					if(bOutPutException == true)
                         					System.err.println("Failed I/O: " + e);

                       					DestroyConnection(1);
                       					return(1);
					}

                   			    	// One delivered message ends the call, and the socket goes
                   			    	// back to the MO pool for the next Deliver.
                   			    	CloseConnection(1);
			                        return(0);
				case COMMAND_CMPP_ACTIVE_TEST:
					// Heartbeat reply with a one-byte zero body (13 bytes); waiting then continues
					// against the same deadline.
					stHead.nCommandID = COMMAND_CMPP_ACTIVE_TEST_REP;
					stHead.nSize      = CONNECT_HEAD_LEN + 1;
					stHead.nSequence  = 0;
					SendCMPPPacket(stHead, sResp);
					break;
				default:
					// Any other command stops the loop, and the call returns 1.
					nActive = 0;
				}

				// nTimeOut drops by the whole seconds elapsed since the last check, and the next
				// header read uses what remains; e.g. 30 with 12 seconds spent leaves 18.
				if(nTimeOut > 0)
				{
					nNowTime = (int)(System.currentTimeMillis() / 1000);
					nTimeOut = nTimeOut - (nNowTime - nPrevTime);
					if(nTimeOut > 0)
					{
						nPrevTime = nNowTime;
					}
					else
					{
						break;
					}
				}
			}
		}   // end try
		catch (IOException e)
		{
			  if(bOutPutException == true)
			      System.err.println("Failed I/O to server" + e);
			  DestroyConnection(1);
			  return(1);
		}

		CloseConnection(1);
		// Reached without a delivered message: timeout, failed header read or unexpected command.
		return(1);
	}	

	/**
	 * Receives deliveries with the configured request timeout and passes each to obj.OnDeliver.
	 * Returns 1 as soon as Deliver yields nothing, a plain timeout included, and 0 once the
	 * callback returns nonzero, so a callback returning 0 asks for the next message.
	 */
	public int DeliverCallback(VirCallback obj)
	{
		while(true)
		{
			CMPPDeliverResp deliverResp = new CMPPDeliverResp();

			if(Deliver(deliverResp, m_nRequestTimeout) != 0)
				return(1);

			if(obj.OnDeliver(deliverResp) != 0)
				return(0);
		}
	}

	/**
	 * Closes the streams and has the matching pool close the socket, used after errors that may
	 * leave a packet half read. Returns 1 if closing throws, and DataRec and DataSend then keep
	 * their old references.
	 */
	public int DestroyConnection(int nType)
	{
		try
		{
			if(DataRec != null)
				DataRec.close();
			if(DataSend != null)
				DataSend.close();
			if(m_pSocketInfo.pSocket != null)
			{
				if(nType == 0)
					m_pSocketPool.Close(m_pSocketInfo);
				else
					m_pSocketPoolMO.Close(m_pSocketInfo);
			}
		}
		catch (IOException e)
		{
			if(bOutPutException == true)
			    System.err.println("Failed I/O to server" + m_sISMGAddr + ":" + e);
			return(1);
		}

		// Clearing the fields makes a second DestroyConnection skip the stream close.
		DataRec   = null;
		DataSend  = null;

		return(0);
	}

	/**
	 * Splits text into at most m_nMaxPage pages in SS, counting GB text in characters (a pair of
	 * negative bytes counts once) and ASCII in bytes, and leaves room on each page for the page
	 * index and the markers. A second pass rewrites each page with those decorations; the method
	 * always returns 0.
	 */
	private int DoSplitSM(byte[] sMsg, int nMsgLen, SplitSM SS)
	{
		byte[] sMsgWithPage = new byte[40];
		byte[] sTmpBuf1 = new byte[161];
		int    nPageIndexLen = 7;
		int    nMsgLenMod;
		int    nMsgFormat = MSG_FORMAT_ASCII;
		int    i,j,k;
		int    lnFactOneLen;
		int    lnLastFactOneLen;
		StringBuffer sTmpBuf = new StringBuffer();
		int    lnMaxLen=0;
		int    lnHasHighByte;

		nMsgLenMod = 0;
		lnFactOneLen = 0;
		lnHasHighByte = 0;

		// Marker length is counted in characters, with each ASCII byte and each high-byte pair
		// counting one; any high byte in a marker makes every page GB.
		for(i=0; m_sWithPrevPage.length>i && m_sWithPrevPage[i] != '\0'; i++)
		{
			if(m_sWithPrevPage[i] < 0)
			{
				nMsgFormat = MSG_FORMAT_GB;
				lnHasHighByte++;

				if(lnHasHighByte % 2 == 0)
					nMsgLenMod++;
			}
			else
			{
				nMsgLenMod++;
			}
		}
		lnLastFactOneLen = nMsgLenMod;

		nMsgLenMod = 0;
		lnHasHighByte = 0;
		for(i=0; m_sWithNextPage.length>i && m_sWithNextPage[i] != '\0'; i++)
		{
			if(m_sWithNextPage[i] < 0)
			{
				nMsgFormat = MSG_FORMAT_GB;
				lnHasHighByte++;

				if(lnHasHighByte % 2 == 0)
					nMsgLenMod++;
			}
			else
			{
				nMsgLenMod++;
			}
		}
		// Room taken by the next-page marker
		lnMaxLen = nMsgLenMod;

		// k walks the source and i the pages; the loop ends when the content is used up or
		// m_nMaxPage pages exist, and anything left is dropped.
		for(k=0,i=0; i<m_nMaxPage && k<nMsgLen; i++)
		{
			SS.nMsgFormat[i] = nMsgFormat;
			j = 0;
			nMsgLenMod = 0;
			lnHasHighByte = 0;

			// Room taken by the page index and the previous-page marker
			if(i == 0)
			{
				if(m_bWithPageIndex == true)
					lnFactOneLen = nPageIndexLen;
				else
					lnFactOneLen = 0;
			}
			else
			{
				// E.g. with page index on and a 4-character previous marker, later pages reserve 7
				// + 4 = 11 characters, while the first reserves only 7.
				if(m_bWithPageIndex == true)
					lnFactOneLen = lnLastFactOneLen + nPageIndexLen;
				else
					lnFactOneLen = lnLastFactOneLen;
			}

			while(k<nMsgLen)
			{
				if(sMsg[k] < 0)
				{
					lnHasHighByte++;

					if(lnHasHighByte % 2 == 0)
						nMsgLenMod++;
				}
				else
				{
					nMsgLenMod++;
				}

				SS.sSM[i][j++] = sMsg[k++];

				// The page is full when its character count reaches the GB capacity minus the
				// reserve and the next-marker length, e.g. 70 - 7 - 0 = 63 on a first page with
				// index; this test applies only once a high byte is seen or the markers forced GB.
				if((lnHasHighByte > 0 || nMsgFormat == MSG_FORMAT_GB) && (nMsgLenMod >= m_nPageSpaceGB - lnFactOneLen - lnMaxLen))
				{
					// Do not split a double-byte character across pages
					if ( lnHasHighByte%2 == 1 )
					{
						j--;
						k--;

						lnHasHighByte--;
					}

					break;
				}

				// Otherwise j counts bytes against the ASCII capacity; with defaults and no
				// decorations a 350-byte ASCII message becomes pages of 160, 160 and 30 bytes.
				if(j >= m_nPageSpaceAscii - lnFactOneLen - lnMaxLen)
					break;
			}
			
			// The zero byte ends the page for the String conversions below, so each SS.sSM row
			// needs one byte more than its longest page.
			SS.sSM[i][j] = '\0';
			SS.nMsgLen[i] = j;
			SS.nCount++;
			// A page holding any high byte is sent as GB even when the message was not.
			if ( lnHasHighByte > 0 )
			{
				SS.nMsgFormat[i] = MSG_FORMAT_GB;						
			}
		}

		if(SS.nCount>0)
		{
			for(i=0; i<SS.nCount; i++)
			{
				sTmpBuf.setLength(0);
				sMsgWithPage[0] = '\0';
				// The prefix is "(i/n)" on the first page and "(i/n)" plus the trimmed previous
				// marker on later ones; e.g. page 2 of 3 with marker "<" starts "(2/3)<".
				if(m_bWithPageIndex == true)
				{
					if(i == 0)
					{
						sTmpBuf.append("(").append(i + 1).append("/").append(SS.nCount).append(")");
						sMsgWithPage = sTmpBuf.toString().getBytes();
					}
					else
					{
						sTmpBuf.append("(").append(i + 1).append("/").append(SS.nCount).append(")").append(new String(m_sWithPrevPage).trim());
						sMsgWithPage = sTmpBuf.toString().getBytes();
					}
				}

				sTmpBuf.setLength(0);
				byte[] sTmpBuf2 = null;
				// Every page but the last gets the next marker. trim also strips the zero padding
				// of page and marker buffers, since it removes every char up to U+0020.
				if(i < SS.nCount - 1)
				{
					sTmpBuf.append(new String(sMsgWithPage)).append(new String(SS.sSM[i]).trim()).append(new String(m_sWithNextPage).trim());
					sTmpBuf2 = sTmpBuf.toString().trim().getBytes();
				}
				else
				{
					sTmpBuf.append(new String(sMsgWithPage).trim()).append(new String(SS.sSM[i]).trim());
					sTmpBuf2 = sTmpBuf.toString().trim().getBytes();
				}

				// The decorated text replaces the page in place and its byte length becomes the
				// page length, using the platform default charset of String and getBytes.
				j = sTmpBuf2.length;
				System.arraycopy(sTmpBuf2, 0, SS.sSM[i], 0, j);
				SS.sSM[i][j] = '\0';
				SS.nMsgLen[i] = j;
			}
		}
		else
		{
			return(0);
		}

		return(0);
	}
	
	/**
	 * Left-pads with zeros to len and then keeps at most the first five characters; e.g. (7, 2)
	 * gives "07" and (1234567, 5) gives "12345".
	 */
	private static String FormatInt(int lnValue, int len)
	{
		String str = String.valueOf(lnValue);

		for(; str.length()<len;)
		{
			str = "0" + str;
		}

		if(str.length() > 5)
			str = str.substring(0, 5);

		return(str);
	}

	public int GetErrCode()
	{
		return(nErrorCode);
	}

	/**
	 * Sends a CMPP_QUERY whose 27-byte body holds 0xFFFFFFFF at offset 12 and ten bytes of sMsgID
	 * at 16, then reads the int at offset 26 of the reply body into nSMStatus[0]; sMsgID needs at
	 * least 10 bytes.
	 */
	public int GetSMStatus(byte[] sMsgID, int[] nSMStatus)
	{
		CMPPHead head = new CMPPHead();

		if(ConnectISMG(0, m_nRequestTimeout, 0) != 0)
		{
			return(1);
		}

		head.nSize = QUERY_PACKET_LEN + CONNECT_HEAD_LEN;
		head.nCommandID = COMMAND_CMPP_QUERY;
		byte[] sBuf = new byte[QUERY_PACKET_LEN];
		System.arraycopy(Int2Byte(-1), 0, sBuf, 12, 4);
		System.arraycopy(sMsgID, 0, sBuf, 16, 10);
		if(SendCMPPPacket(head, sBuf) != 0)
		{
			DestroyConnection(0);
			return(1);
		}

		if(RecvCMPPHead(head, m_nRequestTimeout, 0) != 0)
		{
			DestroyConnection(0);
			return(1);
		}

		if(head.nCommandID != COMMAND_CMPP_QUERY_RESP)
		{
			DestroyConnection(0);
			return(1);
		}

		try
		{
			// Only the header and 30 body bytes are read; the connection is destroyed afterward,
			// so unread bytes cannot reach a later request.
			DataRec.skipBytes(26);
			nSMStatus[0] = DataRec.readInt();
		}
		catch (IOException e)
		{
			if(bOutPutException == true)
			    System.err.println("Failed I/O: " + e);
			DestroyConnection(0);
			return(1);
		}

		DestroyConnection(0);
		return(0);
	}

	/**
	 * Three big-endian ints; e.g. size 39 becomes 00 00 00 27 in the first four bytes.
	 */
	private byte[] Head2Byte(CMPPHead stHead)
	{
		byte[] bty = new byte[CONNECT_HEAD_LEN];

		System.arraycopy(Int2Byte(stHead.nSize), 0, bty, 0, 4);
		System.arraycopy(Int2Byte(stHead.nCommandID), 0, bty, 4, 4);
		System.arraycopy(Int2Byte(stHead.nSequence), 0, bty, 8, 4);

		return(bty);
	}

	/**
	 * Loads settings from the file at sPath into the static fields and, on the first successful
	 * call, builds both socket pools. Returns 1 when the file cannot be read, a number fails to
	 * parse, or any of the seven required settings is missing; the pools are not touched then.
	 */
	public int InitAPI(String sPath)
	{
		String sWithPrevPage = null;
		String sWithNextPage = null;
		int    nWithPageIndex = 0;

		try (FileInputStream sFileIn = new FileInputStream(sPath))
		{
			BufferedReader sInCfg = new BufferedReader(new InputStreamReader(sFileIn));

			String sLineData = null;

			int nCommentPos;
			int nSemicolonPos;
	  
			while((sLineData = sInCfg.readLine()) != null)
			{
				sLineData = sLineData.trim();
		          	
				if(sLineData.length() == 0)
					continue;
	
				if(sLineData.charAt(0) == '#' || sLineData.charAt(0) == ';')
					continue;
		
				// Text from the first '#' or ';' onward is dropped, e.g. "MaxPage=10 ; pages"
				// becomes "MaxPage=10"; a marker at position 0 was handled above.
				nCommentPos = sLineData.indexOf("#");
				nSemicolonPos = sLineData.indexOf(";");

				if(nCommentPos > 0 && nSemicolonPos > 0)
				{
					nCommentPos = (nCommentPos < nSemicolonPos ? nCommentPos : nSemicolonPos);
				}
				else if(nCommentPos > 0)
				{
					// The comment starts at the '#'
				}
				else if(nSemicolonPos > 0)
				{
					nCommentPos = nSemicolonPos;
				}
				else
				{
					nCommentPos = -1;
				}
		
				if(nCommentPos > 0)
				{
					sLineData = sLineData.substring(0, nCommentPos);
					sLineData = sLineData.trim();
				}
		          
				// Keys match only at the start of the line and need a non-empty value taken as-is
				// after '='; "MTServerPort=7890" parses, "MTServerPort =7890" is ignored, and
				// "MTServerPort= 7890" makes parseInt throw, failing the call.
				if(sLineData.indexOf("MTServerIP=") == 0 && sLineData.length() > 11)
				{
					m_sISMGAddr = sLineData.substring(11);

				}
				else if(sLineData.indexOf("MTServerPort=") == 0 && sLineData.length() > 13)
				{
					m_nISMGPort = Integer.parseInt(sLineData.substring(13));
				}
				else if(sLineData.indexOf("MoServerIP=") == 0 && sLineData.length() > 11)
				{
					m_sMoISMGAddr = sLineData.substring(11);

				}
				else if(sLineData.indexOf("MoServerPort=") == 0 && sLineData.length() > 13)
				{
					m_nMoISMGPort = Integer.parseInt(sLineData.substring(13));
				}
				else if(sLineData.indexOf("IcpShareKey=") == 0 && sLineData.length() > 12)
				{
					m_sShareKey = sLineData.substring(12);

				}
				else if(sLineData.indexOf("IcpId=") == 0 && sLineData.length() > 6)
				{
					m_sICPNo = sLineData.substring(6);
				}
				else if(sLineData.indexOf("ClientIP=") == 0 && sLineData.length() > 9)
				{
					m_sClientIP = sLineData.substring(9);
				}
				else if(sLineData.indexOf("SubmitRetry=") == 0 && sLineData.length() > 12)
				{
					m_nSubmitRetry = Integer.parseInt(sLineData.substring(12));
				}
				else if(sLineData.indexOf("WithPrevPage=") == 0 && sLineData.length() > 13)
				{
					sWithPrevPage = sLineData.substring(13);
				}
				else if(sLineData.indexOf("WithNextPage=") == 0 && sLineData.length() > 13)
				{
					sWithNextPage = sLineData.substring(13);
				}
				else if(sLineData.indexOf("PageSpaceAscii=") == 0 && sLineData.length() > 15)
				{
					m_nPageSpaceAscii = Integer.parseInt(sLineData.substring(15));
				}
				else if(sLineData.indexOf("PageSpaceGB=") == 0 && sLineData.length() > 12)
				{
					m_nPageSpaceGB = Integer.parseInt(sLineData.substring(12));
				}
				else if(sLineData.indexOf("PageSpaceBinary=") == 0 && sLineData.length() > 16)
				{
					m_nPageSpaceBinary = Integer.parseInt(sLineData.substring(16));
				}
				else if(sLineData.indexOf("WithPageIndex=") == 0 && sLineData.length() > 14)
				{
					// Only the value 1 enables page indexes.
					nWithPageIndex = Integer.parseInt(sLineData.substring(14));
				}
				else if(sLineData.indexOf("MaxPage=") == 0 && sLineData.length() > 8)
				{
					m_nMaxPage = Integer.parseInt(sLineData.substring(8));
				}
				else if(sLineData.indexOf("RequestTimeout=") == 0 && sLineData.length() > 15)
				{
					m_nRequestTimeout = Integer.parseInt(sLineData.substring(15));
				}
				else if(sLineData.indexOf("ConnectionCount=") == 0 && sLineData.length() > 16)
				{
					m_nConnectCnt = Integer.parseInt(sLineData.substring(16));
				}
			}
			
			if(m_nPageSpaceAscii < 1)
				m_nPageSpaceAscii = 160;

			if(m_nPageSpaceGB < 1)
				m_nPageSpaceGB = 70;

			if(m_nPageSpaceBinary < 1)
				m_nPageSpaceBinary = 140;

			if(nWithPageIndex == 1)
				m_bWithPageIndex = true;
			else
				m_bWithPageIndex = false;

			// Without a marker key the current buffer keeps its size but its first byte becomes
			// zero, which DoSplitSM reads as an empty marker.
			if(sWithPrevPage == null)
				m_sWithPrevPage[0] = '\0';
			else
				m_sWithPrevPage = sWithPrevPage.getBytes();

			if(sWithNextPage == null)
				m_sWithNextPage[0] = '\0';
			else
				m_sWithNextPage = sWithNextPage.getBytes();

			// Required settings are checked after parsing, so a missing one fails the call
			// although the values above are already stored.
			if(m_sISMGAddr == null)
			{
				if(bOutPutException == true)
					System.err.println("Can not get Mt ServerIP from file: " + sPath);
				return(1);
			}
			if(m_nISMGPort == -1)
			{
				if(bOutPutException == true)
					System.err.println("Can not get Mt ServerPort from file: " + sPath);
				return(1);
			}
			if(m_sMoISMGAddr == null)
			{
				if(bOutPutException == true)
					System.err.println("Can not get Mo ServerIP from file: " + sPath);
				return(1);
			}
			if(m_nMoISMGPort == -1)
			{
				if(bOutPutException == true)
					System.err.println("Can not get Mo ServerPort from file: " + sPath);
				return(1);
			}
			if(m_sShareKey == null)
			{
				if(bOutPutException == true)
					System.err.println("Can not get IcpShareKey from file: " + sPath);
				return(1);
			}
			if(m_sICPNo == null)
			{
				if(bOutPutException == true)
					System.err.println("Can not get IcpId from file: " + sPath);
				return(1);
			}
			if(m_sClientIP == null)
			{
				if(bOutPutException == true)
					System.err.println("Can not get ClientIP from file: " + sPath);
				return(1);
			}
			if(m_nSubmitRetry < 0)
				m_nSubmitRetry = 3;

			if(m_nRequestTimeout <= 0)
				m_nRequestTimeout = CMPP_TIMEOUT;
				
			if(m_nConnectCnt <= 0 || m_nConnectCnt > MAX_CACHE_SOCKET)
				m_nConnectCnt = 50;
		}
		catch (SecurityException e)
		{
			if(bOutPutException == true)
		    	System.err.println("Fail to read file " + sPath);
			return(1);
		}
		catch (FileNotFoundException e)
		{
		 	if(bOutPutException == true)
		     	System.err.println("Error: file " + sPath + " not found!");
		 	return(1);
		}
		catch (IOException | NumberFormatException e)
		{
			if(bOutPutException == true)
		     	System.out.println("Fail to read file: " + sPath);
		 	return(1);
		}

		// Pools are built once per process: the MT pool with ConnectionCount sockets, the MO pool
		// with one, both with the request timeout.
		if(m_nInitCacheSocket == 0)
		{
			m_pSocketPool.InitSocketPool(m_sISMGAddr, m_nISMGPort, m_nConnectCnt, m_nRequestTimeout);
			m_pSocketPool.SetOption(bOutPutException);
			
			m_pSocketPoolMO.InitSocketPool(m_sMoISMGAddr, m_nMoISMGPort, 1, m_nRequestTimeout);
			m_pSocketPoolMO.SetOption(bOutPutException);

			m_nInitCacheSocket = 1;
		}

		return(0);
	}

	/**
	 * Big-endian: 0x12345678 gives 12 34 56 78, and -1 gives four 0xFF bytes.
	 */
	private byte[] Int2Byte(int nValue)
	{
		byte[]  b = new byte[4];

		b[3] = (byte)(nValue);
		nValue >>>= 8;
		b[2] = (byte)nValue;
		nValue >>>= 8;
		b[1] = (byte)nValue;
		nValue >>>= 8;
		b[0] = (byte)nValue;

		return(b);
	}

	/**
	 * Sends a 27-byte CMPP_QUERY body with the 8-byte date at 0, TpType at 8 and, when sNumber is
	 * not null, a 10-byte code at 9; the rest stays zero. Reply counters go into QueryInfo, and
	 * the socket is closed afterward.
	 */
	public int Query(byte[] sDate, int TpType, byte[] sNumber, CMPPQueryResp QueryInfo)
	{
		CMPPHead stHead = new CMPPHead();
		byte[] sBuf = new byte[100];

		if(ConnectISMG(0, m_nRequestTimeout, 0) != 0)
		{
			return(1);
		}

		stHead.nSize     = QUERY_PACKET_LEN + CONNECT_HEAD_LEN;
		stHead.nCommandID= COMMAND_CMPP_QUERY;
		stHead.nSequence = 0;

		System.arraycopy(sDate, 0, sBuf, 0, 8);
		sBuf[8] = (byte)TpType;

		if(sNumber != null)
			System.arraycopy(sNumber, 0, sBuf, 9, 10);
	
		if(SendCMPPPacket(stHead, sBuf) != 0)
		{
			DestroyConnection(0);
			return(1);
		}

		if(RecvCMPPPacket(QueryInfo, stHead, m_nRequestTimeout) != 0)
		{
			DestroyConnection(0);
			return(1);
		}

		if(stHead.nCommandID != COMMAND_CMPP_QUERY_RESP)
		{
			DestroyConnection(0);
			return(1);
		}
		
		DestroyConnection(0);
		
		return(0);
	}

	/**
	 * Reads only the 12-byte header and leaves the body in DataRec for the caller; unlike
	 * RecvCMPPPacket it destroys the connection itself on failure.
	 */
	public int RecvCMPPHead(CMPPHead stHead, int TimeOut, int nType)
	{
		try
		{
			m_pSocketInfo.pSocket.setSoTimeout(TimeOut * 1000);

			stHead.nSize       = DataRec.readInt();
			stHead.nCommandID  = DataRec.readInt();
			stHead.nSequence   = DataRec.readInt();

			return(0);
		}
		catch (IOException e)
		{
			if(bOutPutException == true)
			    System.err.println("Failed I/O: " + e);

			DestroyConnection(nType);
			return(1);
		}

	}

	/**
	 * Reads a whole packet and returns its body, e.g. nSize 24 yields 12 bytes; a header-only
	 * packet yields an empty array, not null. Returns null when nSize is below 12 or on I/O error,
	 * leaving cleanup to the caller.
	 */
	public byte[] RecvCMPPPacket(CMPPHead stHead, int TimeOut)
	{
		try
		{
			byte[] sBuf;

			m_pSocketInfo.pSocket.setSoTimeout(TimeOut * 1000);

			stHead.nSize       = DataRec.readInt();
			stHead.nCommandID  = DataRec.readInt();
			stHead.nSequence   = DataRec.readInt();

			if(stHead.nSize < CONNECT_HEAD_LEN)
			{
				return(null);
			}

			sBuf = new byte[stHead.nSize - CONNECT_HEAD_LEN];

			DataRec.readFully(sBuf, 0, stHead.nSize - CONNECT_HEAD_LEN);

			return(sBuf);
		}
		catch (IOException e)
		{
			if(bOutPutException == true)
			    System.err.println("Failed I/O: " + e);

			return(null);
		}
	}

	/**
	 * After the header, skips 19 bytes (8 + 1 + 10, the echoed date, type and code) and reads
	 * eight four-byte counters into QueryInfo; returns 1 when nSize is not positive or on I/O
	 * error, closing nothing.
	 */
	public int RecvCMPPPacket(CMPPQueryResp QueryInfo, CMPPHead stHead, int TimeOut)
	{
		try
		{
			m_pSocketInfo.pSocket.setSoTimeout(TimeOut * 1000);

			stHead.nSize       = DataRec.readInt();
			stHead.nCommandID  = DataRec.readInt();
			stHead.nSequence   = DataRec.readInt();

			if(stHead.nSize <= 0)
			{
				return(1);
			}

			DataRec.skipBytes(19);

			QueryInfo.nMT_TLMsg = DataRec.readInt();
			QueryInfo.nMT_TLusr = DataRec.readInt();
			QueryInfo.nMT_Scs   = DataRec.readInt();
			QueryInfo.nMT_WT    = DataRec.readInt();
			QueryInfo.nMT_FL    = DataRec.readInt();
			QueryInfo.nMO_Scs   = DataRec.readInt();
			QueryInfo.nMO_WT    = DataRec.readInt();
			QueryInfo.nMO_FL    = DataRec.readInt();

			return(0);
		}	
		catch (IOException e)
		{
			if(bOutPutException == true)
			    System.err.println("Failed I/O: " + e);
			return(1);
		}
	}
	
	/**
	 * Writes the header, then nSize - 12 bytes of sMsg, which must be at least that long; a null
	 * sMsg sends the header alone. On error returns 1 and leaves the connection to the caller.
	 */
	private int SendCMPPPacket(CMPPHead stHead, byte[] sMsg)
	{
		int nMsgLen = stHead.nSize - CONNECT_HEAD_LEN;
		byte[] b = Head2Byte(stHead);

		try
		{
			DataSend.write(b, 0, CONNECT_HEAD_LEN);

			if(nMsgLen > 0 && sMsg != null)
			{
				DataSend.write(sMsg, 0, nMsgLen);
			}

			DataSend.flush();

			return(0);
		}
		catch (IOException e)
		{
			if(bOutPutException == true)
        			System.err.println("Failed I/O: " + e);

			return(1);
		}
	}

	/**
	 * Sends COMMAND_CMPP_SET_KEY with nSize 42, i.e. 30 body bytes from a zeroed 100-byte buffer
	 * starting with sKey; sKey over 100 bytes makes arraycopy throw. Returns 0 when the matching
	 * response arrives; the socket is closed either way.
	 */
	public int SetKey(byte[] sKey)
	{
		CMPPHead stHead = new CMPPHead();
		byte[] sBuf = new byte[100];
		
		if(ConnectISMG(0, m_nRequestTimeout, 0) != 0)
		{
			return(1);
		}

		stHead.nSize     = 42;
		stHead.nCommandID= COMMAND_CMPP_SET_KEY;

		System.arraycopy(sKey, 0, sBuf, 0, sKey.length);

		if(SendCMPPPacket(stHead, sBuf) != 0)
		{
			DestroyConnection(0);
			return(1);
		}

		if((RecvCMPPPacket(stHead, m_nRequestTimeout) == null))
		{
			DestroyConnection(0);
			return(1);
		}

		if(stHead.nCommandID != COMMAND_CMPP_SET_KEY_RESP)
		{
			DestroyConnection(0);
			return(1);
		}
		
		DestroyConnection(0);
		
		return(0);
	}

	/**
	 * Affects only this instance; InitAPI hands the flag to the pools on its first call only.
	 */
	public int SetOption(boolean bShowExcp)
	{
		bOutPutException = bShowExcp;

		return(0);
	}

	/**
	 * Sends sMsgContent as one CMPP_SUBMIT per page on the MT pool and copies each page's
	 * 20-character Msg_Id into sMsgID, so the last page's id remains. On a page that fails its
	 * retries or gets a nonzero Result it stops, writes "-1" and a zero byte into sMsgID and
	 * returns 1; an unexpected reply command or failed body read returns 1 at once.
	 */
	public int Submit(byte cRegisterDeliver,  byte nMsgLevel, byte[] sServiceID,
		byte nMsgFormat,        byte[] sFeeType,  byte[] sFeeCode,
		byte[] sValIdTime,      byte[] sAtTime,   byte[] sSrcTermID,
		int nMsgContentLen,	byte[] sMsgContent, byte[] sMsgID,
		byte nDestTermIDCount,  byte[] sDestTermID, byte nFeeUserType,
		byte[] sFeeTermCodeValue, byte cTp_udhi, byte nFeeTermType,
		byte nTp_pid,             byte nDestTermType, byte[] sLinkID)
	{
		CMPPHead stHead = new CMPPHead();
		int k;
		int j;
		int i;
		int nGBWordNo = 0;
		boolean bContentIsGB = false;
		int nCount,n;
		byte[] sData = new byte[10*1024];
		int[] nSequence = new int[1];
		byte[] sUnTreated;
		String[] strId = new String[1];
        SplitSM SS = new SplitSM();

		// Look for high bytes in a short ASCII message
		if(nMsgFormat == MSG_FORMAT_ASCII && nMsgContentLen < m_nPageSpaceAscii)
		{
			for(i=0; i<nMsgContentLen; i++)
			{
				if(sMsgContent[i] < 0)
				{
					bContentIsGB = true;
					break;
				}
			}
		}

		// Characters are counted as in DoSplitSM, so 4 ASCII bytes and 6 high bytes make 7.
		if(nMsgFormat == MSG_FORMAT_GB || 
		   bContentIsGB == true)
		{
			for(nGBWordNo=0,n=0,i=0; i<nMsgContentLen; i++)
			{
				if(sMsgContent[i] < 0)
				{
					n ++;
					if(n == 2)
					{
						n = 0;
						nGBWordNo++;
					}
				}
				else
				{
					nGBWordNo++;
				}
			}
		}

		// Splitting applies to ASCII longer than the ASCII page in bytes and to GB text, declared
		// or detected, longer than the GB page in characters; 80 GB characters split at the
		// default 70, 60 do not.
		if ( (nMsgFormat == MSG_FORMAT_ASCII) && (nMsgContentLen > m_nPageSpaceAscii) ||
		     (nMsgFormat == MSG_FORMAT_GB) && (nGBWordNo > m_nPageSpaceGB) ||
		     (nMsgFormat == MSG_FORMAT_ASCII) && (bContentIsGB == true) && nGBWordNo > m_nPageSpaceGB )
		{
			DoSplitSM(sMsgContent, nMsgContentLen, SS);
		}
		else if(nMsgFormat == MSG_FORMAT_BINARY && nMsgContentLen > m_nPageSpaceBinary)
		{
		   j=0;
		   SS.nCount=0;

		   // Binary content is cut into plain m_nPageSpaceBinary-byte pages; 300 bytes at 140 give
		   // 140, 140 and 20.
		   for(nCount=0; nCount<m_nMaxPage && j < nMsgContentLen; nCount++)
		   {
			  k = 0;
			  while( (j < nMsgContentLen) && ( k < m_nPageSpaceBinary ))
			  {
				 SS.sSM[nCount][k++] = sMsgContent[j++];
			  }
			  SS.nCount++;
			  SS.nMsgLen[nCount]   = k;
			  SS.nMsgFormat[nCount]= nMsgFormat;
		   }
		}
		else
		{
			SS.nCount    = 1;

			if(bContentIsGB == true)
				SS.nMsgFormat[0] = MSG_FORMAT_GB;
			else
		        	SS.nMsgFormat[0] = nMsgFormat;

			SS.nMsgLen[0]    = nMsgContentLen;
			System.arraycopy(sMsgContent, 0, SS.sSM[0], 0, nMsgContentLen);
			SS.sSM[0][nMsgContentLen] = '\0';

			// ASCII with any high byte is sent as GB, which also covers lengths the first scan
			// skipped, such as exactly m_nPageSpaceAscii bytes.
			if(nMsgFormat == MSG_FORMAT_ASCII)
			{
				for(i=0; i<nMsgContentLen; i++)
				{
					if(sMsgContent[i] < 0)
					{
						SS.nMsgFormat[0] = MSG_FORMAT_GB;
					}
				}
			}
		}

		for(i=0; i<SS.nCount; i++)
		{
   			  // Fixed body fields total 151 bytes (131 before the content plus the 20-byte
   			  // LinkID); one destination and a 70-byte page give 12 + 151 + 32 + 70 = 265.
   			  stHead.nSize       = CONNECT_HEAD_LEN + 151 + nDestTermIDCount * 32 + SS.nMsgLen[i];
		          stHead.nCommandID  = COMMAND_CMPP_SUBMIT;

				// Body only; the first 8 bytes (Msg_Id) stay zero
				sData[8]  = (byte)SS.nCount;
				// The page number is 1-based.
				sData[9]  = (byte)(i+1);
				sData[10] = cRegisterDeliver;
				sData[11] = nMsgLevel;
				
				System.arraycopy(sServiceID, 0, sData, 12, 10);
			
				sData[22] = nFeeUserType;
				
				System.arraycopy(sFeeTermCodeValue, 0, sData, 23, 32);

				sData[55] = nFeeTermType;
				
				sData[56] = nTp_pid;

				sData[57] = cTp_udhi;
				sData[58] =  (byte)SS.nMsgFormat[i];

				// The ICP id goes into a six-byte slot at 59; later copies from 65 overwrite
				// anything longer.
				System.arraycopy(m_sICPNo.getBytes(), 0, sData, 59, m_sICPNo.length()); 
				System.arraycopy(sFeeType, 0, sData, 65, 2);

				System.arraycopy(sFeeCode, 0, sData, 67, 6);
				System.arraycopy(sValIdTime, 0, sData, 73, 17);
				System.arraycopy(sAtTime, 0, sData, 90, 17);
				System.arraycopy(sSrcTermID, 0, sData, 107, 21);
				sData[128] = nDestTermIDCount;

				// Each destination takes 32 bytes, so later offsets shift with nDestTermIDCount;
				// sDestTermID must hold count times 32 bytes.
				System.arraycopy(sDestTermID, 0, sData, 129, nDestTermIDCount*32);
				sData[129+nDestTermIDCount*32] = nDestTermType;

				sData[130+nDestTermIDCount*32] = (byte)SS.nMsgLen[i];
				System.arraycopy(SS.sSM[i], 0, sData, 131 + nDestTermIDCount*32, SS.nMsgLen[i]);

				System.arraycopy(sLinkID, 0, sData, 131 + nDestTermIDCount*32 + SS.nMsgLen[i], 20);

				// sData is reused for every page, and bytes left from a longer earlier page are
				// never sent because nSize bounds the write. The outer loop resends this page
				// while the gateway answers 111 or 112; the inner loop gives m_nSubmitRetry
				// attempts for connect, send and reply-header failures.
				while(true)
				{
					int cntr = 0;

					while(cntr < m_nSubmitRetry)
					{
						nErrorCode = 0;

						if(ConnectISMG(0, m_nRequestTimeout, 0) != 0)
						{
							cntr++;
							continue;
						}
			
						if(SendCMPPPacket(stHead, sData) != 0)
						{
							nErrorCode = ERROR_CODE_CONNECT_FAIL;
							DestroyConnection(0);
							cntr++;
							continue;
						}

						if(RecvCMPPHead(stHead, m_nRequestTimeout, 0) != 0)
						{
							nErrorCode = ERROR_CODE_GET_RESP_FAIL;
							DestroyConnection(0);
							cntr++;
							continue;
						}

						if(stHead.nCommandID != COMMAND_CMPP_SUBMIT_RESP)
						{
							nErrorCode = ERROR_CODE_GET_RESP_FAIL;
							DestroyConnection(0);
							return(1);
						}

						sUnTreated = new byte[8];

						try
						{
							DataRec.readFully(sUnTreated, 0, 8);

							DecodeCMPPMsgID(sUnTreated, nSequence, strId);

							System.arraycopy(strId[0].getBytes(), 0, sMsgID, 0, strId[0].length());

							// The four-byte Result becomes nErrorCode; only 0 lets Submit go on to
							// the next page.
							nErrorCode = DataRec.readInt();
						}
						catch (IOException e)
						{
							if(bOutPutException == true)
								System.err.println("Failed I/O: " + e);

							DestroyConnection(0);

							return(1);
						}

						break;
					}

					// Any other outcome leaves the loop, including exhausted retries, whose last
					// code (107, 108 or 109) stays in nErrorCode.
					if(nErrorCode != ERROR_CODE_EXCEED_LIMIT && nErrorCode != ERROR_CODE_QUEUE_FULL)
						break;

					// Gateway is busy: wait, then submit this page again
					try
					{
						// 100000 ms is 100 seconds, with no limit on resends of a busy page; an
						// interrupt just ends the wait early.
						Thread.sleep(100000);
					}
					catch (InterruptedException e)
					{
						if(bOutPutException == true)
						    System.err.println("Failed to sleep: " + e);
					}
				}
				
				if(nErrorCode != 0)
				{
					sMsgID[0] = '-';
					sMsgID[1] = '1';
					sMsgID[2] = '\0';
					CloseConnection(0);

					return(1);
				}
		}
		
		CloseConnection(0);

		if(nErrorCode != 0)
			return(1);

		return(0);
	}
	
	/**
	 * Reads up to the first eight bytes as a big-endian unsigned value; {0x01, 0x02} gives 258,
	 * and an empty array gives 0.
	 */
	public static long getLongByBytesBe(byte[] b)
	{
		int _MAX_LENGTH = 8;
		int length = (b.length < _MAX_LENGTH ? b.length : _MAX_LENGTH);
		long ret = 0;
		for(int i=0; i<length; i++)
		{
			ret = (ret << 8) | (0x00000000000000FF&b[i]);
		}
		return ret;
	}
	/**
	 * Little-endian counterpart over the same first eight bytes; {0x01, 0x02} gives 513.
	 */
	public static long getLongByBytesLe(byte[] b)
	{
		int _MAX_LENGTH = 8;
		int length = (b.length < _MAX_LENGTH ? b.length : _MAX_LENGTH);
		long ret = 0;
		for(int i=0; i<length; i++)
		{
			ret = (ret << 8) | (0x00000000000000FF&b[length-i-1]);
		}
		return ret;
	}

	/**
	 * Prints the int as unsigned hex by adding 2^32 and taking it off again for non-negative
	 * input; -1 gives ffffffff and 255 gives ff.
	 */
	private String printHex(int i)
	{
		BigInteger bi = BigInteger.valueOf((long)i + 2 * (long)Integer.MAX_VALUE + 2);
		BigInteger bi2 = BigInteger.valueOf(2 * (long)Integer.MAX_VALUE + 2);
		if(bi.compareTo(bi2) != -1)
		{
			bi = bi.subtract(bi2);
		}

		return bi.toString(16);
	}
	/**
	 * The leading zero byte keeps BigInteger from reading the first byte as a sign; leading zero
	 * digits are not printed, so {0x00, 0x0A} gives a.
	 */
	private String printHex(byte[] b)
	{
		byte[] bytes = new byte[b.length+1];
		bytes[0] = (byte)0x00;
		System.arraycopy(b, 0, bytes, 1, b.length);
		BigInteger bi = new BigInteger(bytes);
		return bi.toString(16);
	}
}
