/*
 * Wraps one cmppclass instance with checked entry points for sending, querying, cancelling and
 * receiving short messages, and keeps the latest failure code in nErrorCode for GetErrCode. The
 * send methods copy each caller byte array into a fixed-width, zero-padded buffer. They reject
 * null, over-long or non-numeric fields with a specific error code, then pass the buffers to
 * Submit. CMPPSendBatch reads destination numbers line by line from a file, groups up to 50 per
 * Submit, and writes one tab-separated result line per number to an output file. Most methods
 * return 0 on success and 1 on failure, and the detail is read afterwards through GetErrCode.
 */
package evlazo.jcmppapi30;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * nErrorCode is per instance and holds only the latest outcome, so GetErrCode is meaningful right
 * after the call it belongs to; concurrent calls on one instance overwrite each other's code.
 */
public final class CMPPAPI
{
private static final int NEED_REPLY_YES = 1;
private static final int NEED_REPLY_NO = 0;
//Message Format
private static final int MSG_FORMAT_ASCII = 0;
private static final int MSG_FORMAT_WRITE_CARD = 3;
private static final int MSG_FORMAT_BINARY = 4;
private static final int MSG_FORMAT_UCS2 = 8;
private static final int MSG_FORMAT_GB = 15;

//Error Codes
private static final int ERROR_CODE_OK = 0;
private static final int ERROR_CODE_INVALID_PACKET = 1;		//非法序列包
private final static int ERROR_CODE_INVALID_LEN = 4;		//非法包长
private final static int ERROR_CODE_INVALID_FEECODE = 5;	//费用代码非法
private final static int ERROR_CODE_TOO_LONG = 6;		//短消息超过最大长度
private final static int ERROR_CODE_INVALID_SERVICEID = 7;	//企业代码非法
private final static int ERROR_CODE_TOO_FAST = 8;			//发送流量过大
private final static int ERROR_CODE_WRONG_FORWARD = 9;		//信息转发错误
private final static int ERROR_CODE_INVALID_SRCTERMID = 10;	//源号码非法
private final static int ERROR_CODE_INVALID_ICP = 11;		//ICP/ISP非法
private final static int ERROR_CODE_INVALID_FEETERMID = 12;	//收费号码非法
private final static int ERROR_CODE_INVALID_DESTTERMID = 13;//目的号码非法
private final static int ERROR_CODE_INVALID_MSGFORMAT = 100;		//消息格式
private final static int ERROR_CODE_INVALID_FEETYPE = 101;		//收费类型非法
private final static int ERROR_CODE_INVALID_VALIDTIME = 102;		//提交时有效期非法
private final static int ERROR_CODE_INVALID_ATTIME = 103;			//提交时定时时间非法
private final static int ERROR_CODE_INVALID_DESTTERMIDFILE = 104;	//到达用户数据非法
private final static int ERROR_CODE_INVALID_MSGFILE = 105;			//消息内容数据非法
private final static int ERROR_CODE_INVALID_MSG = 106;				//消息内容非法
private final static int ERROR_CODE_CONNECT_FAIL = 107;			//连接错误
private final static int ERROR_CODE_LOGIN_FAIL = 108;				//登录认证错误
private final static int ERROR_CODE_GET_RESP_FAIL = 109;			//获得响应错误
private final static int ERROR_CODE_INVALID_USER_TYPE = 110;		//用户状态非法
private final static int ERROR_CODE_INVALID_LINKID = 111;			//不存在的LinkID
private final static int ERROR_CODE_QUEUE_FULL = 111;				//消息队列满
private final static int ERROR_CODE_EXCEED_LIMIT = 112;      //超上限
private final static int ERROR_CODE_FAIL_TO_CHARGE_FROM_SCP =113;      //扣费失败
private final static int ERROR_CODE_SAFE_CHECK_FAIL=114;        //安全检测拒绝
private final static int ERROR_CODE_DEST_USR_TL_FAIL=115;       //连接被叫失败
private final static int ERROR_CODE_SYSTEM_ERROR = 199;			//服务器错误

//For Query
private static final int QUERY_TYPE_TOTAL = 0;
/**
 * CMPPQuery treats only QUERY_TYPE_TOTAL specially; this value and any other pass sFeeCode through
 * to the query.
 */
private static final int QUERY_TYPE_SERVICEID = 1;

//For GetSMStatus
private static final int SM_STATUS_IN_QUEUE = 0;
private static final int SM_STATUS_SEND_SMC_OK = 1;
private static final int SM_STATUS_SEND_SMC_FAIL = 2;
private static final int SM_STATUS_USER_RECV_OK = 3;
private static final int SM_STATUS_USER_NO_RECV = 4;

/**
 * Created in the constructor and never replaced, so every method of this wrapper works through the
 * same underlying object.
 */
private cmppclass theCmppClass;
/**
 * The send, query, cancel, status, test and deliver calls reset this and then set it from the
 * wrapped GetErrCode or a local validation code; CMPPAnalyzeStatusReport, CMPPSetKey and
 * CMPPDeliverCallback leave it untouched.
 */
private int nErrorCode;
/**
 * Off by default; SetOption turns on stderr messages for caught exceptions and file errors.
 */
private boolean bOutPutException = false;

public CMPPAPI()
{
	theCmppClass = new cmppclass();
}

/**
 * nSMStatus is passed through as an output holder; any non-zero wrapped result becomes 1 with the
 * wrapped error code recorded.
 */
public int CMMPGetSMStatus(final byte[] sMsgID, int[] nSMStatus)
{
	nErrorCode = ERROR_CODE_OK;
	if (theCmppClass.GetSMStatus(sMsgID, nSMStatus) != 0)
	{
		nErrorCode = theCmppClass.GetErrCode();
		return 1;
	}
	return ERROR_CODE_OK;
}

/**
 * Unlike the other wrappers, this returns the wrapped call's own result rather than 1. nErrorCode
 * is reset after the call, so it reflects only this test.
 */
public int CMPPActiveTest(boolean bMt)
{
	int nRet = theCmppClass.ActiveTest(bMt);
	nErrorCode = ERROR_CODE_OK;
	if (nRet != 0)
		nErrorCode = theCmppClass.GetErrCode();

	return nRet;
}

/**
 * Splits a status-report body by fixed offsets: an 8-byte id at 0, a 7-byte stat at 8, a 10-byte
 * submit time at 15, a 10-byte done time at 25 and a 32-byte destination at 35. A full report
 * therefore needs 67 bytes, and the output arrays must be preallocated to at least 7, 10, 10 and
 * 32 bytes. It returns -1 for a body outside 8..160 bytes, 1 when a copy hits null or a short
 * array, and otherwise 0.
 */
public int CMPPAnalyzeStatusReport(
	final byte[] pMsg, final String[] sMsgID, final byte[] sStat,
	final byte[] sSubTime, final byte[] sDoneTime, final byte[] sDestTerminalID,
	final int[] nSMGNo)
{
	// The guard only ensures the id can be read. A 20-byte body passes, copies the id and stat,
	// then throws at the submit-time copy and returns 1.
	if(pMsg.length > 160 || pMsg.length < 8)
	{
		return -1;
	}

	byte[] pMsgID = new byte[8];
	int[] nError = new int[1];
	try
	{
		System.arraycopy(pMsg, 0, pMsgID, 0, 8);
		System.arraycopy(pMsg, 8, sStat, 0, 7);
		System.arraycopy(pMsg, 15, sSubTime, 0, 10);
		System.arraycopy(pMsg, 25, sDoneTime, 0, 10);
		System.arraycopy(pMsg, 35, sDestTerminalID, 0, 32);
		// nSMGNo is set to 0 on every successful split; it is not read from the body.
		nSMGNo[0] = 0;
	}
	catch (NullPointerException e)
	{
		if (bOutPutException)
		{
			System.err.println("NullPointerException " + e.toString());
		}

		return 1;
	}
	catch (IndexOutOfBoundsException e)
	{
		if (bOutPutException)
		{
			System.err.println("IndexOutOfBoundsException" + e.toString());
		}

		return 1;
	}

	// Decoding runs only after all copies succeed, so a failed split never touches sMsgID.
	theCmppClass.DecodeCMPPMsgID(pMsgID, nError, sMsgID);

	return 0;
}

public int CMPPCancel(final byte[] sMsgID)
{
	nErrorCode = ERROR_CODE_OK;
	if (theCmppClass.Cancel(sMsgID) != 0)
	{
		nErrorCode = theCmppClass.GetErrCode();
		return 1;
	}
	return ERROR_CODE_OK;
}

/**
 * Retries Deliver until it returns 0. With a positive timeOut in seconds, each retry gets only the
 * time left: with timeOut 10 and 4 seconds gone, the next attempt gets 6, and once 10 seconds have
 * passed it returns 1. With timeOut zero or negative, the same value is passed each time and the
 * loop ends only when a Deliver succeeds.
 */
public int CMPPDeliver(int timeOut, CMPPDeliverResp theResponse)
{
	int nSecond = (int) (System.currentTimeMillis() / 1000);
	int nTimeOut = timeOut;
	nErrorCode = ERROR_CODE_OK;
	while (theCmppClass.Deliver(theResponse, nTimeOut) != 0)
	{
		// If a later attempt succeeds, nErrorCode still holds this failed attempt's code, since it
		// is not reset after the loop.
		nErrorCode = theCmppClass.GetErrCode();
		if (timeOut > 0)
		{
			nTimeOut = timeOut -
			((int) (System.currentTimeMillis() / 1000) - nSecond);

			if (nTimeOut <= 0)
			{
				return 1;
			}
		}
	}
	return ERROR_CODE_OK;
}

/**
 * Forwards the callback and returns the wrapped result unchanged, without touching nErrorCode.
 */
public int CMPPDeliverCallback(VirCallback theCallback)
{
	return theCmppClass.DeliverCallback(theCallback);
}

/**
 * For QUERY_TYPE_TOTAL, null replaces sFeeCode. For any other type, sFeeCode is forwarded as
 * given, without the length checks the send methods apply.
 */
public int CMPPQuery(final byte[] sTime, int nQueryType, final byte[] sFeeCode, CMPPQueryResp theResp)
{
	nErrorCode = ERROR_CODE_OK;
	if (nQueryType == QUERY_TYPE_TOTAL)
	{
		if (theCmppClass.Query(sTime, nQueryType, null, theResp) != 0)
		{
			nErrorCode = theCmppClass.GetErrCode();
			return 1;
		}
	}
	else
	{
		if (theCmppClass.Query(sTime, nQueryType, sFeeCode, theResp) != 0)
		{
			nErrorCode = theCmppClass.GetErrCode();
			return 1;
		}
	}

	return ERROR_CODE_OK;
}

/**
 * Validates the shared fields once, then streams destination numbers from sFileName and writes one
 * result line per number to sDestFileName. Each Submit outcome is recorded only in that file and
 * in nErrorCode.
 */
public int CMPPSendBatch(byte nPkTotal,
						byte nPkNumber,
						final byte[] sServiceID,
						byte cFeeUserType,
						final byte[] sFeeType,
						final byte[] sFeeCode,
						final byte[] sValidTime,
						final byte[] sAtTime,
						final byte[] sSrcTerminalID,
						String sFileName,
						int nMsgLen,
					final byte[] sMsgCont,
						String sDestFileName,
						byte cPid,
						final byte[] sLinkID,
						byte cUdhi,
						byte cMsgFormat,
						byte cRegDelivery,
						byte cMsgLevel,
						final byte[] sAgentFlag)
{
	// Destinations per Submit. pDestTerminalID holds them as 50 slots of 32 bytes (1600 bytes),
	// with slot i starting at i*32.
	final int MAXNUM = 50;
	// Before each Submit this is set to the zero-terminated text "-1"; the result lines show
	// whatever it holds after Submit returns.
	byte[] sMsgID = new byte[21];
	int nCount = 0;
	byte[] pDestTerminalID = new byte[MAXNUM * 32];
	String sDestTerminalID;
	// OR of every WriteMsgIDToFile result, so it becomes 1 if any result line failed to write.
	int nWriteRet = 0;

	// LinkID is optional: null leaves 32 zero bytes, and longer input is cut to its first 32 bytes
	// without error.
	byte[] sLinkIDBuf = new byte[32];
	if (sLinkID != null)
	{
		if (sLinkID.length > 32)
		{
			System.arraycopy(sLinkID, 0, sLinkIDBuf, 0, 32);
		}
		else
		{
			System.arraycopy(sLinkID, 0, sLinkIDBuf, 0, sLinkID.length);
		}
	}

	nErrorCode = ERROR_CODE_OK;

	//for service id
	if (sServiceID == null)
	{
		nErrorCode = ERROR_CODE_INVALID_SERVICEID;
		return 1;
	}

	byte[] sServiceIDBuf = new byte[10];
	int nServiceIDLen;

	// Longer input is accepted only if the byte just past the field is 0: "1234567890" followed by
	// a zero byte passes as 10 bytes, while 11 non-zero bytes fail. Shorter input is copied and
	// left zero-padded.
	if (sServiceID.length > 10)
	{
		if (sServiceID[10] != 0)
		{
			nErrorCode = ERROR_CODE_INVALID_SERVICEID;
			return 1;
		}
		else
		{
			nServiceIDLen = 10;
		}
	}
	else
	{
		nServiceIDLen = sServiceID.length;
	}

	System.arraycopy(sServiceID, 0, sServiceIDBuf, 0, nServiceIDLen);
	//end for service id

	//for fee type
	if (sFeeType == null)
	{
		nErrorCode = ERROR_CODE_INVALID_FEETYPE;
		return 1;
	}

	byte[] sFeeTypeBuf = new byte[2];
	int nFeeTypeLen;

	// Same terminator rule as the service id, for a 2-byte field.
	if (sFeeType.length > 2)
	{
		if (sFeeType[2] != 0)
		{
			nErrorCode = ERROR_CODE_INVALID_FEETYPE;
			return 1;
		}
		else
		{
			nFeeTypeLen = 2;
		}
	}
	else
	{
		nFeeTypeLen = sFeeType.length;
	}

	System.arraycopy(sFeeType, 0, sFeeTypeBuf, 0, nFeeTypeLen);
	//end for fee type

	//for fee code
	if (sFeeCode == null)
	{
		nErrorCode = ERROR_CODE_INVALID_FEECODE;
		return 1;
	}

	byte[] sFeeCodeBuf = new byte[6];
	int nFeeCodeLen;

	// Same terminator rule, for a 6-byte field.
	if (sFeeCode.length > 6)
	{
		if (sFeeCode[6] != 0)
		{
			nErrorCode = ERROR_CODE_INVALID_FEECODE;
			return 1;
		}
		else
		{
			nFeeCodeLen = 6;
		}
	}
	else
	{
		nFeeCodeLen = sFeeCode.length;
	}

	System.arraycopy(sFeeCode, 0, sFeeCodeBuf, 0, nFeeCodeLen);
	//end for fee code

	//for valid time
	if (sValidTime == null)
	{
		nErrorCode = ERROR_CODE_INVALID_VALIDTIME;
		return 1;
	}

	byte[] sValidTimeBuf = new byte[17];
	int nValidTimeLen;

	// Same terminator rule, for a 17-byte field.
	if (sValidTime.length > 17)
	{
		if (sValidTime[17] != 0)
		{
			nErrorCode = ERROR_CODE_INVALID_VALIDTIME;
			return 1;
		}
		else
		{
			nValidTimeLen = 17;
		}
	}
	else
	{
		nValidTimeLen = sValidTime.length;
	}

	System.arraycopy(sValidTime, 0, sValidTimeBuf, 0, nValidTimeLen);
	//end for valid time

	//for at time
	if (sAtTime == null)
	{
		nErrorCode = ERROR_CODE_INVALID_ATTIME;
		return 1;
	}

	byte[] sAtTimeBuf = new byte[17];
	int nAtTimeLen;

	// Same terminator rule, for a 17-byte field.
	if (sAtTime.length > 17)
	{
		if (sAtTime[17] != 0)
		{
			nErrorCode = ERROR_CODE_INVALID_ATTIME;
			return 1;
		}
		else
		{
			nAtTimeLen = 17;
		}
	}
	else
	{
		nAtTimeLen = sAtTime.length;
	}

	System.arraycopy(sAtTime, 0, sAtTimeBuf, 0, nAtTimeLen);
	//end for at time

	//for msg_src
	if (sSrcTerminalID == null)
	{
		nErrorCode = ERROR_CODE_INVALID_SRCTERMID;
		return 1;
	}

	byte[] sSrcTerminalIDBuf = new byte[21];
	int nSrcTerminalIDLen;

	// Same terminator rule, for a 21-byte field.
	if (sSrcTerminalID.length > 21)
	{
		if (sSrcTerminalID[21] != 0)
		{
			nErrorCode = ERROR_CODE_INVALID_SRCTERMID;
			return 1;
		}
		else
		{
			nSrcTerminalIDLen = 21;
		}
	}
	else
	{
		nSrcTerminalIDLen = sSrcTerminalID.length;
	}

	System.arraycopy(sSrcTerminalID, 0, sSrcTerminalIDBuf, 0, nSrcTerminalIDLen);

	// Digits only, with an optional '+' at index 0 (&& binds tighter than ||). The scan stops at
	// the first zero byte, so an empty source passes, "+8613" passes, and "86-13" fails at '-'.
	for (int i = 0; i < 21 && sSrcTerminalIDBuf[i] != 0; ++i)
	{
		if (i == 0 && sSrcTerminalIDBuf[i] == '+' ||
			sSrcTerminalIDBuf[i] >= '0' && sSrcTerminalIDBuf[i] <= '9')
		{
			continue;
		}
		else
		{
			nErrorCode = ERROR_CODE_INVALID_SRCTERMID;
			return 1;
		}
	}
	//end for msg_src

	//for linkid
	byte[] sAgentFlagBuf = new byte[20];

	// The 20-byte agent flag follows the same terminator rule, but a failure is reported as
	// ERROR_CODE_INVALID_LINKID. sAgentFlag must not be null, since it is read without a check.
	if (sAgentFlag.length <= 20 || sAgentFlag[20] == 0)
	{
		System.arraycopy(sAgentFlag, 0, sAgentFlagBuf, 0, Math.min(sAgentFlag.length, 20));
	}
	else
	{
		nErrorCode = ERROR_CODE_INVALID_LINKID;
		return 1;
	}
	//end for link

	//for msg_cont
	if (sMsgCont == null)
	{
		// Only null content is rejected here; nMsgLen is passed on unchecked.
		nErrorCode = ERROR_CODE_INVALID_MSG;
		return 1;
	}
	//end for msg_cont

	BufferedReader inFile;
	// The input file holds one destination number per line. Failures opening it return 1 without
	// changing nErrorCode, so GetErrCode still reports OK.
	try
	{
		inFile = new BufferedReader(new InputStreamReader(
				new FileInputStream(sFileName)));
	}
	catch (SecurityException e)
	{
		if (bOutPutException)
		{
			System.err.println("Fail to read file " + sFileName);
		}
		return 1;
	}
	catch (FileNotFoundException e)
	{
		if (bOutPutException)
		{
			System.err.println("Error: file " + sFileName + " not found!");
		}
		return 1;
	}
	catch (IOException e)
	{
		if (bOutPutException)
		{
			System.err.println(" I/O Error. ");
		}
		return 1;
	}

	FileOutputStream outFile;
	try
	{
		// The output file is created or truncated. If that fails, the already open reader is
		// closed before returning.
		outFile = new FileOutputStream(sDestFileName);
	}
	catch (SecurityException e)
	{
		if (bOutPutException)
		{
			System.err.println("Fail to create file " + sDestFileName);
		}
		CloseFile(inFile);
		return 1;
	}
	catch (FileNotFoundException e)
	{
		if (bOutPutException)
		{
			System.err.println("No such file:" + sDestFileName);
		}
		CloseFile(inFile);
		return 1;
	}
	catch (IOException e)
	{
		if (bOutPutException)
		{
			System.err.println(" I/O Error. ");
		}
		return 1;
	}

	String sLine;
	try
	{
		// Each line is written straight to the result file as rejected with id -1, skipped when
		// empty, or queued into the next 32-byte slot.
		while ((sLine = inFile.readLine()) != null)
		{
			if (sLine.length() > 32)
			{
				// nErrorCode stays at this code until the next Submit, so a file of only rejected
				// lines leaves GetErrCode at 13 while the method may still return 0.
				nErrorCode = ERROR_CODE_INVALID_DESTTERMID;
				nWriteRet |= WriteMsgIDToFile(outFile, "-1".getBytes(),
								nErrorCode, sLine.getBytes());
			}
			else if (sLine.length() < 1)
			{
				continue;
			}
			else
			{
				byte[] pMsg = sLine.getBytes();
				int i = 0;
				// The loop has an empty body: i stops at the first byte that is neither a digit
				// nor a leading '+', and reaching pMsg.length means the whole line is valid.
				for (i = 0; i < pMsg.length && ((i == 0 && pMsg[i] == '+')
					|| (pMsg[i] >= '0' && pMsg[i] <= '9')); ++i);
				if (i < pMsg.length)
				{
					//not all number, so invalid
					nErrorCode = ERROR_CODE_INVALID_DESTTERMID;
					nWriteRet |= WriteMsgIDToFile(outFile,
									"-1".getBytes(),
									nErrorCode,
									sLine.getBytes());
				}
				else
				{
					//is all number, so valid
					System.arraycopy(pMsg, 0, pDestTerminalID, nCount * 32, pMsg.length);
					// The slot was zeroed, so a shorter number stays zero-terminated. A 32-byte
					// number fills the slot with no terminator, which the readers below handle by
					// capping their scan at 32.
					++nCount;
				}
			}

			// Flushes when 50 numbers are queued. For example, 120 valid lines give Submits of 50
			// and 50 here and a final one of 20 after the loop.
			if (nCount >= MAXNUM)
			{
				sMsgID[0] = '-';
				sMsgID[1] = '1';
				sMsgID[2] = 0;
				nErrorCode = ERROR_CODE_OK;

				// The outcome recorded for each number is GetErrCode after this call, not Submit's
				// return value.
				theCmppClass.Submit(nPkTotal, nPkNumber,
										sServiceIDBuf,
										cFeeUserType,
										sFeeTypeBuf,
										sFeeCodeBuf,
										sValidTimeBuf,
										sAtTimeBuf,
										sSrcTerminalIDBuf,
										nMsgLen,
										sMsgCont,
										sMsgID, (byte) nCount,
										pDestTerminalID,
										cPid,
										sLinkIDBuf,
										cUdhi,
										cMsgFormat,
										cRegDelivery,
										cMsgLevel,
										sAgentFlagBuf);

				nErrorCode = theCmppClass.GetErrCode();

				// Each number is recovered from its slot by scanning to the first zero byte or to
				// 32 bytes.
				for (int i = 0; i < nCount; ++i)
				{
					//print status to file
					int nDestLen;
					for (nDestLen = 0; nDestLen < 32 && pDestTerminalID[i * 32 + nDestLen] != 0; ++nDestLen);
					sDestTerminalID = new String(pDestTerminalID, i * 32, nDestLen);
					nWriteRet |= WriteMsgIDToFile(outFile, sMsgID, nErrorCode, sDestTerminalID.getBytes());
				}

				// All 1600 bytes are cleared so that shorter numbers in the next batch do not keep
				// tail bytes from the previous ones.
				nCount = 0;
				//clear the buffer
				for (int k = 0; k < pDestTerminalID.length; ++k)
				{
					pDestTerminalID[k] = 0;
				}
			}

		}
	}
	catch (IOException e)
	{
		// A read failure closes both files and returns 1; result lines already written stay in the
		// output file.
		if (bOutPutException)
		{
			System.err.println("File to read file: " + sFileName);
		}
		CloseFile(inFile);
		CloseFile(outFile);
		return 1;
	}

	// Flushes the 1 to 49 numbers left after the last full batch; with none left, no Submit
	// happens.
	if (nCount > 0)
	{
		sMsgID[0] = '-';
		sMsgID[1] = '1';
		sMsgID[2] = 0;
		nErrorCode = ERROR_CODE_OK;

		theCmppClass.Submit(nPkTotal, nPkNumber,
								sServiceIDBuf,
								cFeeUserType,
								sFeeTypeBuf,
								sFeeCodeBuf,
								sValidTimeBuf,
								sAtTimeBuf,
								sSrcTerminalIDBuf,
								nMsgLen,
								sMsgCont,
								sMsgID, (byte) nCount,
								pDestTerminalID,
								cPid,
								sLinkIDBuf,
								cUdhi,
								cMsgFormat,
								cRegDelivery,
								cMsgLevel,
								sAgentFlagBuf);

		nErrorCode = theCmppClass.GetErrCode();

		for (int i = 0; i < nCount; ++i)
		{
			//print status to file
			int nDestLen;
			for (nDestLen = 0; nDestLen < 32 && pDestTerminalID[i * 32 + nDestLen] != 0; ++nDestLen);
			sDestTerminalID = new String(pDestTerminalID, i * 32, nDestLen);
			nWriteRet |= WriteMsgIDToFile(outFile, sMsgID, nErrorCode, sDestTerminalID.getBytes());
		}
	}

	// Returns 1 if closing fails, otherwise the OR of all write results.
	try
	{
		inFile.close();
		outFile.close();
	}
	catch (IOException e)
	{
		if (bOutPutException)
		{
			System.err.println("I/O fail when close file: " + sDestFileName + e);
		}
		return 1;
	}

	return nWriteRet;
}

/**
 * Single-destination form of the batch send. It applies the same field rules, and also checks the
 * destination like the source within a 32-byte field and requires a positive nMsgLen. It returns 1
 * with nErrorCode set on any check or Submit failure.
 */
public int CMPPSendSingle(byte nPkTotal,
						byte nPkNumber,
						final byte[] sServiceID,
						byte cFeeUserType,
						final byte[] sFeeType,
						final byte[] sFeeCode,
						final byte[] sValidTime,
						final byte[] sAtTime,
						final byte[] sSrcTerminalID,
						final byte[] sDestTerminalID,
						int nMsgLen,
						final byte[] sMsgCont,
						byte[] sMsgID,
						byte cPid,
						final byte[] sLinkID,
						byte cUdhi,
						byte cMsgFormat,
						byte cRegDelivery,
						byte cMsgLevel,
						final byte[] sAgentFlag)
{
	byte[] sLinkIDBuf = new byte[32];
	if (sLinkID != null)
	{
		if (sLinkID.length > 32)
		{
			System.arraycopy(sLinkID, 0, sLinkIDBuf, 0, 32);
		}
		else
		{
			System.arraycopy(sLinkID, 0, sLinkIDBuf, 0, sLinkID.length);
		}
	}

	nErrorCode = ERROR_CODE_OK;

	//for service id
	if (sServiceID == null)
	{
		nErrorCode = ERROR_CODE_INVALID_SERVICEID;
		return 1;
	}

	byte[] sServiceIDBuf = new byte[10];
	int nServiceIDLen;

	if (sServiceID.length > 10)
	{
		if (sServiceID[10] != 0)
		{
			nErrorCode = ERROR_CODE_INVALID_SERVICEID;
			return 1;
		}
		else
		{
			nServiceIDLen = 10;
		}
	}
	else
	{
		nServiceIDLen = sServiceID.length;
	}

	System.arraycopy(sServiceID, 0, sServiceIDBuf, 0, nServiceIDLen);
	//end for service id

	//for fee type
	if (sFeeType == null)
	{
		nErrorCode = ERROR_CODE_INVALID_FEETYPE;
		return 1;
	}

	byte[] sFeeTypeBuf = new byte[2];
	int nFeeTypeLen;

	if (sFeeType.length > 2)
	{
		if (sFeeType[2] != 0)
		{
			nErrorCode = ERROR_CODE_INVALID_FEETYPE;
			return 1;
		}
		else
		{
			nFeeTypeLen = 2;
		}
	}
	else
	{
		nFeeTypeLen = sFeeType.length;
	}

	System.arraycopy(sFeeType, 0, sFeeTypeBuf, 0, nFeeTypeLen);
	//end for fee type

	//for fee code
	if (sFeeCode == null)
	{
		nErrorCode = ERROR_CODE_INVALID_FEECODE;
		return 1;
	}

	byte[] sFeeCodeBuf = new byte[6];
	int nFeeCodeLen;

	if (sFeeCode.length > 6)
	{
		if (sFeeCode[6] != 0)
		{
			nErrorCode = ERROR_CODE_INVALID_FEECODE;
			return 1;
		}
		else
		{
			nFeeCodeLen = 6;
		}
	}
	else
	{
		nFeeCodeLen = sFeeCode.length;
	}

	System.arraycopy(sFeeCode, 0, sFeeCodeBuf, 0, nFeeCodeLen);
	//end for fee code

	//for valid time
	if (sValidTime == null)
	{
		nErrorCode = ERROR_CODE_INVALID_VALIDTIME;
		return 1;
	}

	byte[] sValidTimeBuf = new byte[17];
	int nValidTimeLen;

	if (sValidTime.length > 17)
	{
		if (sValidTime[17] != 0)
		{
			nErrorCode = ERROR_CODE_INVALID_VALIDTIME;
			return 1;
		}
		else
		{
			nValidTimeLen = 17;
		}
	}
	else
	{
		nValidTimeLen = sValidTime.length;
	}

	System.arraycopy(sValidTime, 0, sValidTimeBuf, 0, nValidTimeLen);
	//end for valid time

	//for at time
	if (sAtTime == null)
	{
		nErrorCode = ERROR_CODE_INVALID_ATTIME;
		return 1;
	}

	byte[] sAtTimeBuf = new byte[17];
	int nAtTimeLen;

	if (sAtTime.length > 17)
	{
		if (sAtTime[17] != 0)
		{
			nErrorCode = ERROR_CODE_INVALID_ATTIME;
			return 1;
		}
		else
		{
			nAtTimeLen = 17;
		}
	}
	else
	{
		nAtTimeLen = sAtTime.length;
	}

	System.arraycopy(sAtTime, 0, sAtTimeBuf, 0, nAtTimeLen);
	//end for at time

	//for msg_src
	if (sSrcTerminalID == null)
	{
		nErrorCode = ERROR_CODE_INVALID_SRCTERMID;
		return 1;
	}

	byte[] sSrcTerminalIDBuf = new byte[21];
	int nSrcTerminalIDLen;

	if (sSrcTerminalID.length > 21)
	{
		if (sSrcTerminalID[21] != 0)
		{
			nErrorCode = ERROR_CODE_INVALID_SRCTERMID;
			return 1;
		}
		else
		{
			nSrcTerminalIDLen = 21;
		}
	}
	else
	{
		nSrcTerminalIDLen = sSrcTerminalID.length;
	}

	System.arraycopy(sSrcTerminalID, 0, sSrcTerminalIDBuf, 0, nSrcTerminalIDLen);

	for (int i = 0; i < 21 && sSrcTerminalIDBuf[i] != 0; ++i)
	{
		if (i == 0 && sSrcTerminalIDBuf[i] == '+' ||
			sSrcTerminalIDBuf[i] >= '0' && sSrcTerminalIDBuf[i] <= '9')
		{
			continue;
		}
		else
		{
			nErrorCode = ERROR_CODE_INVALID_SRCTERMID;
			return 1;
		}
	}
	//end for msg_src

	//for msg_dest
	if (sDestTerminalID == null)
	{
		nErrorCode = ERROR_CODE_INVALID_DESTTERMID;
		return 1;
	}

	byte[] sDestTerminalIDBuf = new byte[32];
	int nDestTerminalIDLen;

	// The destination follows the same terminator rule with 32 bytes, so a 33-byte array ending in
	// 0 is accepted as 32 bytes.
	if (sDestTerminalID.length > 32)
	{
		if (sDestTerminalID[32] != 0)
		{
			nErrorCode = ERROR_CODE_INVALID_DESTTERMID;
			return 1;
		}
		else
		{
			nDestTerminalIDLen = 32;
		}
	}
	else
	{
		nDestTerminalIDLen = sDestTerminalID.length;
	}

	System.arraycopy(sDestTerminalID, 0, sDestTerminalIDBuf, 0, nDestTerminalIDLen);

	// Same digit check as the source; an all-zero destination buffer passes it.
	for (int i = 0; i < 32 && sDestTerminalIDBuf[i] != 0; ++i)
	{
		if (i == 0 && sDestTerminalIDBuf[i] == '+' ||
			sDestTerminalIDBuf[i] >= '0' && sDestTerminalIDBuf[i] <= '9')
		{
			continue;
		}
		else
		{
			nErrorCode = ERROR_CODE_INVALID_DESTTERMID;
			return 1;
		}
	}
	//end for msg_dest

	//for msg_cont
	if (sMsgCont == null)
	{
		nErrorCode = ERROR_CODE_INVALID_MSG;
		return 1;
	}

	// Zero or negative lengths are rejected; nMsgLen is not compared with sMsgCont.length.
	if (nMsgLen <= 0)
	{
		nErrorCode = ERROR_CODE_INVALID_LEN;
		return 1;
	}
	//end for msg_cont

	//for link
	byte[] sAgentFlagBuf = new byte[20];

	// Same agent-flag rule and error code as in CMPPSendBatch.
	if (sAgentFlag.length <= 20 || sAgentFlag[20] == 0)
	{
		System.arraycopy(sAgentFlag, 0, sAgentFlagBuf, 0, Math.min(sAgentFlag.length, 20));
	}
	else
	{
		nErrorCode = ERROR_CODE_INVALID_LINKID;
		return 1;
	}
	//end for link

	if (theCmppClass.Submit(nPkTotal, nPkNumber,
							sServiceIDBuf,
							cFeeUserType,
							sFeeTypeBuf,
							sFeeCodeBuf,
							sValidTimeBuf,
							sAtTimeBuf,
							sSrcTerminalIDBuf,
							nMsgLen,
							sMsgCont,
							sMsgID,
							(byte) 1,
							sDestTerminalIDBuf,
							cPid,
							sLinkIDBuf,
							cUdhi,
							cMsgFormat,
							cRegDelivery,
							cMsgLevel,
							sAgentFlagBuf) != 0)
	{
		nErrorCode = theCmppClass.GetErrCode();
		return 1;
	}

	return 0;
}

public int CMPPSetKey(final byte[] sKey)
{
	return theCmppClass.SetKey(sKey);
}

public int GetErrCode()
{
	return nErrorCode;
}

/**
 * A null path falls back to "../config/javacmppc.ini"; the wrapped InitAPI result is returned
 * unchanged.
 */
public int InitCMPPAPI(String sFileName)
{
	if (sFileName == null)
	{
		sFileName = "../config/javacmppc.ini";
	}

	return theCmppClass.InitAPI(sFileName);
}

/**
 * Sets both this wrapper's flag and the wrapped object's flag, and always returns 0.
 */
public int SetOption(boolean bOutPutException)
{
	this.bOutPutException = bOutPutException;
	theCmppClass.SetOption(bOutPutException);
	return 0;
}

// For the early returns of CMPPSendBatch; a close error is only printed
private void CloseFile(Closeable pFile)
{
	try
	{
		pFile.close();
	}
	catch (IOException e)
	{
		if (bOutPutException)
		{
			System.err.println("I/O fail when close file: " + e);
		}
	}
}

/**
 * Writes one line of id, tab, decimal code, tab, destination and newline, with both byte arrays
 * cut at their first zero byte. For example, "-1", code 13 and "12a" give -1<TAB>13<TAB>12a. It
 * returns 1 only when a write throws.
 */
public int WriteMsgIDToFile(FileOutputStream outFile,
							final byte[] sMsgID,
							final int nResult,
							final byte[] sDestTerminalID)
{
	int i = 0, j = 0;
	for (i = 0; i < sMsgID.length && sMsgID[i] != 0; ++i);
	for (j = 0; j < sDestTerminalID.length && sDestTerminalID[j] != 0; ++j);

	try
	{
		outFile.write(sMsgID, 0, i);
		outFile.write('\t');
		outFile.write(Integer.toString(nResult).getBytes());
		outFile.write('\t');
		outFile.write(sDestTerminalID, 0, j);
		outFile.write('\n');
	}
	catch (IOException e)
	{
		if (bOutPutException)
		{
			System.err.println("write I/O error!" + e);
		}
		return 1;
	}

	return 0;
}
}
