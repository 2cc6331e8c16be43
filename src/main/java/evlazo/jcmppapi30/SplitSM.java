package evlazo.jcmppapi30;

/**
 * Pages of one message as Submit sends them: up to 99 pages (MaxPage's default), each at most 255
 * bytes (Msg_Length is one byte) and a terminating 0.
 */
public final class SplitSM
{
	private static final int MAX_PAGE     = 99;
	/**
	 * 255 bytes of text and a terminating 0.
	 */
	private static final int MAX_PAGE_LEN = 256;

	public int nCount;
	public int[] nMsgFormat;
	public int[] nMsgLen;
	public byte[][] sSM;

	public SplitSM()
	{
		nCount = 0;
		nMsgFormat = new int[MAX_PAGE];
		nMsgLen = new int[MAX_PAGE];
		// Allocated up front: 99 × 256 = 25344 bytes for each SplitSM.
		sSM = new byte[MAX_PAGE][MAX_PAGE_LEN];
	}
}
