/*
 * Public-field holder for one delivered message. The constructor preallocates a 10-byte service
 * id, 32-byte source, 21-byte destination, 160-byte content and 20-byte link id, and starts the
 * message id as an empty string.
 */
package evlazo.jcmppapi30;

public final class CMPPDeliverResp
{
public String sMsgID;				//msg_id
public byte nMsgLevel;			//msg_level
public byte[] sServiceID;		//service_id
public byte nMsgFormat;				//msg_fmt
public byte[] sSrcTermID;		//src_terminal_id
public byte[] sDestTermID;		//dest_id
public byte cTpPid;					//tppid
public byte cTpUdhi;				//tpudhi
public byte nIsReply;
public int nMsgLen;
public byte[] sMsgContent;
public byte cSrcTermType;
public byte[] sLinkID;

public CMPPDeliverResp(){
	sMsgID = new String();
	sServiceID = new byte[10];
	sSrcTermID = new byte[32];
	sDestTermID = new byte[21];
	sMsgContent = new byte[160];
	sLinkID = new byte[20];
}
}
