/*
 * Checks InitCMPPAPI on three ini files, and CMPPAnalyzeStatusReport on one hand-built report and
 * two short inputs. The first test's call order matters because the settings stay in statics.
 */
package evlazo.jcmppapi30;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * The calls that need no gateway.
 */
public class CMPPAPIOfflineTest
{
	@Test
	public void InitCMPPAPIRefusesAFileWithoutIcpIdOrNoFileAndLoadsTheShippedOne() throws Exception
	{
		// cmppclass keeps the settings in statics: the file without IcpId comes before any good one
		List<String> pLines = new ArrayList<String>();
		for(String sLine : Files.readAllLines(Paths.get("config/javacmppc.ini")))
		{
			if(!sLine.startsWith("IcpId="))
				pLines.add(sLine);
		}
		File pNoIcpId = File.createTempFile("noicpid", ".ini");
		pNoIcpId.deleteOnExit();
		Files.write(pNoIcpId.toPath(), pLines);

		CMPPAPI pApi = new CMPPAPI();
		// A file lacking IcpId and a missing file both give 1; the shipped file then loads.
		assertEquals(1, pApi.InitCMPPAPI(pNoIcpId.getPath()));
		assertEquals(1, pApi.InitCMPPAPI("config/no-such.ini"));
		assertEquals(0, pApi.InitCMPPAPI("config/javacmppc.ini"));
	}

	@Test
	public void CMPPAnalyzeStatusReportSplitsTheReportAndRefusesShortOnes()
	{
		// 12-12 13:45:56, gateway 12345, sequence 678
		long lMsgID = (12L << 60) | (12L << 55) | (13L << 50) | (45L << 44) | (56L << 38) | (12345L << 16) | 678;
		// The 8-byte id, the 7-byte status, the two 10-byte times and the destination fill 46 of
		// the 71 bytes. The rest, including the 4-byte sequence, stays zero.
		byte[] pReport = ByteBuffer.allocate(71).putLong(lMsgID).put("DELIVRD".getBytes())
			.put("2612121345".getBytes()).put("2612121346".getBytes()).put("13800138000".getBytes()).array();
		String[] sMsgID = new String[1];
		byte[] sStat = new byte[7];
		byte[] sSubTime = new byte[10];
		byte[] sDoneTime = new byte[10];
		byte[] sDest = new byte[32];
		int[] nSMGNo = new int[1];

		CMPPAPI pApi = new CMPPAPI();
		assertEquals(0, pApi.CMPPAnalyzeStatusReport(pReport, sMsgID, sStat, sSubTime, sDoneTime, sDest, nSMGNo));
		// Fields sit at bits 60, 55, 50, 44, 38 and 16, giving month 12, day 12, 13:45:56, gateway
		// 12345 and sequence 678. They read back as MMDDHHMMSS, a five-digit gateway and a
		// five-digit sequence (00678).
		assertEquals("12121345561234500678", sMsgID[0]);
		assertEquals("DELIVRD", new String(sStat));
		assertEquals("2612121345", new String(sSubTime));
		assertEquals("2612121346", new String(sDoneTime));
		assertArrayEquals(ByteBuffer.allocate(32).put("13800138000".getBytes()).array(), sDest);

		// 5 bytes give -1 and 40 bytes give 1.
		assertEquals(-1, pApi.CMPPAnalyzeStatusReport(new byte[5], sMsgID, sStat, sSubTime, sDoneTime, sDest, nSMGNo));
		assertEquals(1, pApi.CMPPAnalyzeStatusReport(new byte[40], sMsgID, sStat, sSubTime, sDoneTime, sDest, nSMGNo));
	}
}
