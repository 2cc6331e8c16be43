/*
 * Plain holder for a header's size, command id and sequence, all starting at 0.
 */
package evlazo.jcmppapi30;

public final class CMPPHead
{
	public int nSize;
	public int nCommandID;
	public int nSequence;

	public CMPPHead() {
		nSize = 0;
		nCommandID = 0;
		nSequence = 0;
	}
}
