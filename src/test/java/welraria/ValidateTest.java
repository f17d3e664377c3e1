/*
 * Tests Validate's mail sending against a local GreenMail SMTP server and its licence check in a
 * child JVM. Mail tests point mail.smtp.host and port at a freshly chosen free port through system
 * properties, cleared after each test. The licence tests start java with the temporary folder
 * first on the classpath, so a welraria.properties written there is the one found.
 */
package welraria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.util.Scanner;

import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

public class ValidateTest {
	private static final String AFTER_CHECK = "after ExpirationCheck";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** 子进程入口：许可检查关闭虚拟机时，其后的一行不会打印 */
	public static void main(String[] args) {
		Validate.ExpirationCheck();
		System.out.println(AFTER_CHECK);
	}

	@After
	public void clearSmtpSetting() {
		System.clearProperty("mail.smtp.host");
		System.clearProperty("mail.smtp.port");
	}

	private static int useFreeSmtpPort() throws IOException {
		// Binding port 0 then closing finds a port with nothing listening, unless GreenMail is
		// started on it.
		ServerSocket socket = new ServerSocket(0);
		int port = socket.getLocalPort();
		socket.close();
		System.setProperty("mail.smtp.host", "127.0.0.1");
		System.setProperty("mail.smtp.port", String.valueOf(port));
		return port;
	}

	@Test
	public void emailValidateSendsTheCode() throws Exception {
		GreenMail greenMail = new GreenMail(new ServerSetup(useFreeSmtpPort(), "127.0.0.1", ServerSetup.PROTOCOL_SMTP))
				.withConfiguration(GreenMailConfiguration.aConfig().withDisabledAuthentication());
		greenMail.start();
		try {
			// The returned text is the success message, and the received mail must carry the fixed
			// subject, the one recipient and the body unchanged.
			assertEquals("发送成功！", new Validate().emailValidate("user@mail.example", "验证码：123456"));
			assertTrue(greenMail.waitForIncomingEmail(5000, 1));
			MimeMessage message = greenMail.getReceivedMessages()[0];
			assertEquals("邮箱随机码验证", message.getSubject());
			assertEquals("user@mail.example", ((InternetAddress) message.getAllRecipients()[0]).getAddress());
			assertEquals("验证码：123456", message.getContent().toString().trim());
		} finally {
			greenMail.stop();
		}
	}

	@Test
	public void emailValidateAnswersNullWithNoServer() throws Exception {
		useFreeSmtpPort();
		// With no server on the port, sending fails and the method answers null.
		assertNull(new Validate().emailValidate("user@mail.example", "123456"));
	}

	/** 在子虚拟机中运行许可检查，classpath前面是临时目录 */
	private String runExpirationCheck() throws Exception {
		// A fresh JVM is needed because the check closes the virtual machine and would otherwise
		// end the test run.
		ProcessBuilder builder = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
				"-cp", folder.getRoot().getPath() + File.pathSeparator + System.getProperty("java.class.path"), ValidateTest.class.getName());
		builder.redirectErrorStream(true);
		Process process = builder.start();
		Scanner scanner = new Scanner(process.getInputStream(), "UTF-8").useDelimiter("\\A");
		String output = scanner.hasNext() ? scanner.next() : "";
		// Exit status 0 is expected even though the check stops the child before its last print.
		assertEquals(output, 0, process.waitFor());
		return output;
	}

	@Test
	public void expirationCheckClosesWithoutLicenceFile() throws Exception {
		String output = runExpirationCheck();
		// Without the file, the output names the missing classpath resource.
		assertTrue(output, output.contains("/welraria.properties"));
		assertFalse(output, output.contains(AFTER_CHECK));
	}

	@Test
	public void expirationCheckClosesOnAWrongDigest() throws Exception {
		FileOutputStream out = new FileOutputStream(new File(folder.getRoot(), "welraria.properties"));
		// A key whose digest part does not match its date; the check must still stop the child,
		// now without the missing-file message.
		out.write("welraria=2099123100000000000000000000000000000000\n".getBytes("UTF-8"));
		out.close();
		String output = runExpirationCheck();
		assertFalse(output, output.contains("/welraria.properties"));
		assertFalse(output, output.contains(AFTER_CHECK));
	}
}
