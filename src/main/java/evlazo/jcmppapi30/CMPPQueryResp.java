/*
 * Result holder handed to CMPPQuery, with eight public int counters grouped under MT and MO
 * prefixes.
 */
package evlazo.jcmppapi30;

public final class CMPPQueryResp
{
public int nMT_TLMsg;
public int nMT_TLusr;
public int nMT_Scs;
public int nMT_WT;
public int nMT_FL;
public int nMO_Scs;
public int nMO_WT;
public int nMO_FL;
}
