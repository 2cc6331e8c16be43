/*
 * Sends one message with a status report asked for, takes the report and prints it. With the
 * gateway stand-in started and the library built (see README), run from the project root:
 *     java -cp target/classes example/SendExample.java 13800138000
 */
import java.util.Arrays;

import evlazo.jcmppapi30.CMPPAPI;
import evlazo.jcmppapi30.CMPPDeliverResp;

public class SendExample
{
	/**
	 * args[0] is the destination number; main throws when no argument is given.
	 */
	public static void main(String[] args)
	{
		CMPPAPI pApi = new CMPPAPI();
		CMPPDeliverResp pResp = new CMPPDeliverResp();
		byte[] sText = "Hello from jcmppapi30".getBytes();
		// Takes the 20-digit message id and one more byte; only the first 20 are printed.
		byte[] sMsgID = new byte[21];
		String[] sReportID = new String[1];
		// The status, such as DELIVRD, fills all 7 bytes with no terminating 0.
		byte[] sStat = new byte[7];

		pApi.SetOption(true);
		if(pApi.InitCMPPAPI("config/javacmppc.ini") != 0)
		{
			System.out.println("InitCMPPAPI failed");
			return;
		}

		// The first argument (1) asks for a status report; message format 0 (ASCII) is the fourth
		if(pApi.CMPPSendSingle((byte)1, (byte)0, "EXAMPLE".getBytes(), (byte)0, "01".getBytes(),
			"000000".getBytes(), new byte[17], new byte[17], "10658888".getBytes(), args[0].getBytes(),
			sText.length, sText, sMsgID, (byte)0, null, (byte)0, (byte)0, (byte)0, (byte)0, new byte[0]) != 0)
		{
			System.out.println("CMPPSendSingle failed: " + pApi.GetErrCode());
			return;
		}
		System.out.println("sent " + new String(sMsgID, 0, 20) + " to " + args[0]);

		// Waits up to 30 seconds; nonzero when no message comes in that time.
		if(pApi.CMPPDeliver(30, pResp) != 0)
		{
			System.out.println("CMPPDeliver failed: " + pApi.GetErrCode());
			return;
		}
		// Only the first nMsgLen bytes of sMsgContent belong to the report.
		pApi.CMPPAnalyzeStatusReport(Arrays.copyOf(pResp.sMsgContent, pResp.nMsgLen), sReportID, sStat,
			new byte[10], new byte[10], new byte[32], new int[1]);
		System.out.println("report for " + sReportID[0] + ": " + new String(sStat));
	}
}
