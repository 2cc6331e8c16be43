package evlazo.jcmppapi30;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.management.UnixOperatingSystemMXBean;

/**
 * The network jobs against the gateway stand-in. Each test takes the reports it asks for, so that
 * none waits for the next one.
 */
public class CMPPAPIGatewayTest
{
	private static final String SOURCE = "10658888";
	private static CMPPAPI m_pApi;
	private static String m_sIni;

	@BeforeClass
	public static void StartGateway() throws Exception
	{
		m_pApi = new CMPPAPI();
		m_sIni = IsmgFixture.Start("secret");
		assertEquals(0, m_pApi.InitCMPPAPI(m_sIni));
	}

	// CMPPSendSingle hands its arguments to Submit by position: the first is Registered_Delivery,
	// the fourth the message format (0, ASCII), the eighteenth TP_pid
	private static int Send(String sSource, String sDest, String sServiceID, String sText, int nReport, int nPid,
		byte[] sMsgID)
	{
		return(m_pApi.CMPPSendSingle((byte)nReport, (byte)0, sServiceID.getBytes(), (byte)0, "01".getBytes(),
			"000000".getBytes(), new byte[17], new byte[17], sSource.getBytes(), sDest.getBytes(), sText.length(),
			sText.getBytes(), sMsgID, (byte)0, null, (byte)0, (byte)0, (byte)nPid, (byte)0, new byte[0]));
	}

	private static String Send(String sDest, String sServiceID, int nReport)
	{
		byte[] sMsgID = new byte[21];

		assertEquals(0, Send(SOURCE, sDest, sServiceID, "hello", nReport, 0, sMsgID));
		// The id buffer has 21 bytes, but only the first 20 are read, which gives ids such as the
		// 20 digits the first test checks.
		return(new String(sMsgID, 0, 20));
	}

	private static int Batch(String sNumbers, String sResults)
	{
		byte[] sText = "hello".getBytes();

		return(m_pApi.CMPPSendBatch((byte)0, (byte)0, "BATCH".getBytes(), (byte)0, "01".getBytes(),
			"000000".getBytes(), new byte[17], new byte[17], SOURCE.getBytes(), sNumbers, sText.length, sText,
			sResults, (byte)0, null, (byte)0, (byte)0, (byte)0, (byte)0, new byte[0]));
	}

	private static CMPPQueryResp Query(int nType, String sServiceID)
	{
		CMPPQueryResp pResp = new CMPPQueryResp();
		byte[] sDate = new SimpleDateFormat("yyyyMMdd").format(new Date()).getBytes();

		assertEquals(0, m_pApi.CMPPQuery(sDate, nType, Arrays.copyOf(sServiceID.getBytes(), 10), pResp));
		return(pResp);
	}

	private static long OpenFiles()
	{
		return(((UnixOperatingSystemMXBean)ManagementFactory.getOperatingSystemMXBean()).getOpenFileDescriptorCount());
	}

	// The message id and the destination that a status report names
	private static String[] Report(CMPPDeliverResp pResp)
	{
		String[] sMsgID = new String[1];
		byte[] sDest = new byte[32];

		// The report is the first nMsgLen bytes of sMsgContent, and trim strips the zero padding
		// of the 32-byte destination.
		assertEquals(0, m_pApi.CMPPAnalyzeStatusReport(Arrays.copyOf(pResp.sMsgContent, pResp.nMsgLen), sMsgID,
			new byte[7], new byte[10], new byte[10], sDest, new int[1]));
		return(new String[] { sMsgID[0], new String(sDest).trim() });
	}

	@Test
	public void CMPPSendSingleGivesEachMessageAnIdRefusesABadSourceAndSplitsLongText() throws Exception
	{
		String sFirst = Send("13900000001", "SINGLE", 0);
		String sSecond = Send("13900000001", "SINGLE", 0);
		assertTrue(sFirst.matches("\\d{20}") && sSecond.matches("\\d{20}"));
		assertNotEquals(sFirst, sSecond);

		// A source number that contains a letter fails with 1 and error code 10.
		assertEquals(1, Send("1065888a", "13900000001", "SINGLE", "hello", 0, 0, new byte[21]));
		assertEquals(10, m_pApi.GetErrCode());
		// The stand-in refuses a Fee_terminal_type other than 0 or 1
		assertEquals(0, Send(SOURCE, "13900000001", "SINGLE", "hello", 0, 0x41, new byte[21]));
		// There are three pages: the two earlier SINGLE sends and the TP_pid 0x41 one, which is
		// accepted and counted.
		assertEquals(3, Query(1, "SINGLE").nMT_TLMsg);

		char[] sLong = new char[300];
		Arrays.fill(sLong, 'x');
		// More two-page messages than the MT pool's 50 links: all pages of one go out on one link
		for(int i=0; i<51; i++)
			assertEquals(0, Send(SOURCE, "13900000001", "LONG", new String(sLong), 0, 0, new byte[21]));
		assertEquals(102, Query(1, "LONG").nMT_TLMsg);

		// Page numbers without a previous-page marker: the middle one of 3 pages stays within 160 bytes
		assertEquals(0, m_pApi.InitCMPPAPI(IsmgFixture.Write(new String(Files.readAllBytes(Paths.get(m_sIni)))
			+ "WithPageIndex=1\n")));
		int nRet = Send(SOURCE, "13900000001", "INDEX", new String(sLong) + new String(sLong, 0, 100), 0, 0,
			new byte[21]);
		// After a re-init with WithPageIndex=1 added, 400 bytes go out in 3 pages. The plain ini
		// is restored before nRet is checked, so a failed send still leaves later tests on the
		// normal settings.
		assertEquals(0, m_pApi.InitCMPPAPI(m_sIni));
		assertEquals(0, nRet);
	}

	@Test
	public void CMPPSendBatchWritesAnIdForEachValidNumberAndCode13ForTheOthers() throws Exception
	{
		String sForty = "1234567890123456789012345678901234567890";
		String sNumbers = IsmgFixture.Write("13900000011\n1390000001a\n" + sForty + "\n13900000012\n");
		String sResults = sNumbers + ".out";

		new File(sResults).deleteOnExit();
		assertEquals(0, Batch(sNumbers, sResults));

		List<String> pLines = Files.readAllLines(Paths.get(sResults));
		// The results file lists the refused numbers first, as -1, code 13 and the number. It then
		// has one line for each sent number, with its 20-digit id and code 0. Each group keeps the
		// file's order.
		assertEquals(4, pLines.size());
		assertEquals("-1\t13\t1390000001a", pLines.get(0));
		assertEquals("-1\t13\t" + sForty, pLines.get(1));
		assertTrue(pLines.get(2).matches("\\d{20}\t0\t13900000011"));
		assertTrue(pLines.get(3).matches("\\d{20}\t0\t13900000012"));

		// Neither file stays open, also when the results file cannot be made
		long nOpen = OpenFiles();
		// The count is taken after a first batch, so both later calls must leave it unchanged.
		// This includes the second one, whose results path lies under a directory that does not
		// exist.
		assertEquals(0, Batch(sNumbers, sResults));
		assertEquals(1, Batch(sNumbers, sResults + ".d/out"));
		assertEquals(nOpen, OpenFiles());
	}

	@Test
	public void CMPPDeliverTakesTheReportOfASendAndTimesOutWhenNoneWaits()
	{
		String sMsgID = Send("13900000021", "DELIVER", 1);
		CMPPDeliverResp pResp = new CMPPDeliverResp();

		// Waits up to 5 seconds; the report arrives with nIsReply 1 and names this id and this
		// destination.
		assertEquals(0, m_pApi.CMPPDeliver(5, pResp));
		assertEquals(1, pResp.nIsReply);
		assertArrayEquals(new String[] { sMsgID, "13900000021" }, Report(pResp));

		assertEquals(1, m_pApi.CMPPDeliver(1, new CMPPDeliverResp()));
	}

	@Test
	public void CMPPQueryCountsWhatWasSent()
	{
		// Reads today's total over all services first, so pages that other tests sent earlier drop
		// out of the final check.
		int nTotal = Query(0, "").nMT_TLMsg;

		Send("13900000031", "QUERY", 0);
		Send("13900000032", "QUERY", 0);

		CMPPQueryResp pResp = Query(1, "QUERY");
		// Two pages went to two users; both are still waiting because no report was asked for, and
		// none has been received.
		assertEquals(2, pResp.nMT_TLMsg);
		assertEquals(2, pResp.nMT_TLusr);
		assertEquals(2, pResp.nMT_WT);
		assertEquals(0, pResp.nMT_Scs);
		assertEquals(nTotal + 2, Query(0, "").nMT_TLMsg);
	}

	@Test
	public void CMPPActiveTestOnBothLinksAndCMPPSetKeyAreAnswered()
	{
		assertEquals(0, m_pApi.CMPPActiveTest(true));
		assertEquals(0, m_pApi.CMPPActiveTest(false));
		assertEquals(0, m_pApi.CMPPSetKey("0123456789".getBytes()));
	}

	@Test
	public void CMMPGetSMStatusFollowsAMessageUntilItsReportIsTaken()
	{
		byte[] sMsgID = Send("13900000041", "STATUS", 1).getBytes();
		int[] nStatus = new int[1];

		// Status is 1 right after sending, and 3 once CMPPDeliver has taken the report and
		// answered it.
		assertEquals(0, m_pApi.CMMPGetSMStatus(sMsgID, nStatus));
		assertEquals(1, nStatus[0]);

		assertEquals(0, m_pApi.CMPPDeliver(5, new CMPPDeliverResp()));
		assertEquals(0, m_pApi.CMMPGetSMStatus(sMsgID, nStatus));
		assertEquals(3, nStatus[0]);
	}

	@Test
	public void CMPPCancelCancelsAMessageOnce()
	{
		byte[] sMsgID = Send("13900000051", "CANCEL", 0).getBytes();
		int[] nStatus = new int[1];

		// The first cancel succeeds; the second returns 1 because the page is no longer in sent
		// state, which then reads as status 4.
		assertEquals(0, m_pApi.CMPPCancel(sMsgID));
		assertEquals(1, m_pApi.CMPPCancel(sMsgID));
		assertEquals(0, m_pApi.CMMPGetSMStatus(sMsgID, nStatus));
		assertEquals(4, nStatus[0]);
	}

	@Test
	public void CMPPDeliverCallbackHandsOnEachReportUntilTheCallbackStops()
	{
		final List<String> pSeen = new ArrayList<String>();
		String sFirst = Send("13900000061", "CALLBACK", 1);
		String sSecond = Send("13900000062", "CALLBACK", 1);
		VirCallback pCallback = new VirCallback()
		{
			public int OnDeliver(CMPPDeliverResp theResponse)
			{
				pSeen.add(Report(theResponse)[0]);
				// Returning 1 at the second report ends the first CMPPDeliverCallback call, which
				// returns 0.
				return(pSeen.size() == 2 ? 1 : 0);
			}
		};

		assertEquals(0, m_pApi.CMPPDeliverCallback(pCallback));
		assertEquals(Arrays.asList(sFirst, sSecond), pSeen);

		// With no report pending, a second call returns 1.
		assertEquals(1, m_pApi.CMPPDeliverCallback(pCallback));
	}
}
