/*
 * InitCMPPAPI accepts a mismatched share key; the refusal shows only when a link is made, as error
 * 108.
 */
package evlazo.jcmppapi30;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CMPPAPILoginTest
{
	@Test
	public void LoginWithAWrongShareKeyIsRefused() throws Exception
	{
		CMPPAPI pApi = new CMPPAPI();

		assertEquals(0, pApi.InitCMPPAPI(IsmgFixture.Start("wrongkey")));
		assertEquals(1, pApi.CMPPActiveTest(true));
		assertEquals(108, pApi.GetErrCode());
	}
}
