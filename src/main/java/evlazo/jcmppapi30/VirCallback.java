package evlazo.jcmppapi30;

/**
 * Extended by the library's caller and handed to CMPPAPI.CMPPDeliverCallback, which calls OnDeliver
 * for each delivered message; a nonzero return stops the delivery.
 */
public abstract class VirCallback
{
	/**
	 * The gateway test expects CMPPDeliverCallback to give 0 after a stop.
	 */
	public abstract int OnDeliver(CMPPDeliverResp theResponse);
}
