package evlazo.jcmppapi30;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;

/**
 * Starts the gateway stand-in (stubs/IsmgStub.java, in the unnamed package) in this JVM on two free
 * ports, and writes the client's ini for it.
 */
final class IsmgFixture
{
	static String Start(String sClientShareKey) throws Exception
	{
		ServerSocket pMT = new ServerSocket(0);
		ServerSocket pMO = new ServerSocket(0);
		String sIni = "MTServerIP=127.0.0.1\nMTServerPort=" + pMT.getLocalPort() + "\nMoServerIP=127.0.0.1\nMoServerPort="
			+ pMO.getLocalPort() + "\nIcpId=901234\nIcpShareKey=secret\nClientIP=127.0.0.1\nRequestTimeout=2\n";
		pMT.close();
		pMO.close();

		String sStubIni = Write(sIni);
		// Called by reflection because a class in a named package cannot import one in the unnamed
		// package. main returns once both links listen.
		Class.forName("IsmgStub").getMethod("main", String[].class).invoke(null, (Object)new String[] { sStubIni });

		// Only the client's key varies, so that a test can get a refused login.
		return(Write(sIni.replace("IcpShareKey=secret", "IcpShareKey=" + sClientShareKey)));
	}

	static String Write(String sText) throws Exception
	{
		File pFile = File.createTempFile("cmpp", ".ini");
		pFile.deleteOnExit();
		Files.write(pFile.toPath(), sText.getBytes());

		return(pFile.getPath());
	}
}
