/*
 * Wraps one MessageDigest per instance: update adds the first nLen bytes of data, and md5final
 * copies the 16-byte hash into digest, which also resets the digest for the next use.
 */
package evlazo.jcmppapi30;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 digest for the login authenticator, handed on to java.security.MessageDigest.
 */
public final class MD5
{
	private MessageDigest m_pDigest;

	public MD5()
	{
		try
		{
			m_pDigest = MessageDigest.getInstance("MD5");
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new IllegalStateException(e);
		}
	}

	public void update(byte[] data, int nLen)
	{
		m_pDigest.update(data, 0, nLen);
	}

	public void md5final(byte[] digest)
	{
		System.arraycopy(m_pDigest.digest(), 0, digest, 0, 16);
	}
}
