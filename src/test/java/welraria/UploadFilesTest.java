/*
 * Starts the example Tomcat host once for the class on a free port with a temporary webroot, then
 * drives UploadFiles over HTTP through its /files/ paths. Uploads are hand-built multipart bodies,
 * and results are read back as printed text and checked against files on disk. Tests share one
 * server and webroot, so each picks a distinct name to find its own file.
 */
package welraria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.Servlet;

import org.apache.catalina.Context;
import org.apache.catalina.Wrapper;
import org.apache.catalina.startup.Tomcat;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import welraria.example.UploadExample;

public class UploadFilesTest {
	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();
	private static File webroot;
	private static Tomcat tomcat;

	@BeforeClass
	public static void start() throws Exception {
		webroot = new File(folder.getRoot(), "webroot");
		// Port 0 lets Tomcat pick a free port, read back later from the connector.
		tomcat = UploadExample.start(0, webroot);
	}

	@AfterClass
	public static void stop() throws Exception {
		tomcat.stop();
		tomcat.destroy();
	}

	/** 调用示例宿主；fileName不为空时带一个文本域note=hello和一个文件域的multipart请求体 */
	private static String call(String path, String fileName, int size) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + tomcat.getConnector().getLocalPort() + "/files/" + path).openConnection();
		if (fileName != null) {
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=BOUNDARY");
			OutputStream out = connection.getOutputStream();
			out.write(("--BOUNDARY\r\nContent-Disposition: form-data; name=\"note\"\r\n\r\nhello\r\n--BOUNDARY\r\n"
					+ "Content-Disposition: form-data; name=\"file\"; filename=\"" + fileName + "\"\r\n\r\n").getBytes("UTF-8"));
			// The file body is size zero bytes, so a stored file's length equals size.
			out.write(new byte[size]);
			out.write("\r\n--BOUNDARY--\r\n".getBytes("UTF-8"));
			out.close();
		}
		InputStream in = connection.getInputStream();
		// The \A delimiter makes next() return the whole response as one token; an empty body
		// gives an empty string.
		Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
		String body = scanner.hasNext() ? scanner.next() : "";
		in.close();
		return body;
	}

	private static String upload(String query, String fileName) throws IOException {
		String answer = call("upload?" + query, fileName, 10);
		// Captures the url value up to the next comma or closing brace of the printed result.
		Matcher matcher = Pattern.compile("url=([^,}]+)").matcher(answer);
		assertTrue(answer, answer.contains("result=yes") && matcher.find());
		return matcher.group(1);
	}

	private static boolean stored(File dir, String part) {
		File[] files = dir.listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			// Searches the tree recursively for any file or folder whose name contains part.
			if (files[i].getName().contains(part) || stored(files[i], part)) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void picUploadIsStoredUnderUploadFiles() throws Exception {
		// The Windows-style path checks that the original name is cut to sun.PNG; the stored name
		// is 14 digits, an underscore, the name parameter and the original extension with its case
		// kept.
		String answer = call("upload?type=pic&name=photo", "C:\\pics\\sun.PNG", 10);
		assertTrue(answer, answer.contains("result=yes") && answer.contains("oldName=sun.PNG") && answer.contains("param={note=hello}"));
		Matcher matcher = Pattern.compile("url=(uploadFiles/\\d{14}_photo\\.PNG)[,}]").matcher(answer);
		assertTrue(answer, matcher.find());
		assertEquals(10, new File(webroot, matcher.group(1)).length());
	}

	@Test
	public void rejectedUploadsStoreNothing() throws Exception {
		// Four bad requests: a text file as a picture, a size limit of 9 for 10 bytes, a url
		// climbing with ../, and a .jsp file; none may leave a file whose name contains "_bad".
		assertTrue(call("upload?type=pic&name=badtype", "notes.txt", 10).contains("result=上传图片格式无法匹配！"));
		assertTrue(call("upload?size=9&name=badsize", "a.png", 10).contains("result=上传文件容量太大！"));
		assertTrue(call("upload?url=../&name=badpath", "a.png", 10).contains("result=上传文件路径不合法！"));
		assertTrue(call("upload?name=badscript", "run.jsp", 10).contains("result=上传文件格式无法匹配！"));
		assertFalse(stored(folder.getRoot(), "_bad"));
	}

	@Test
	public void uploadWithUrlLandsInThatFolder() throws Exception {
		String url = upload("url=docs/&name=report", "report.txt");
		assertTrue(url, url.matches("docs/\\d{14}_report\\.txt"));
		assertTrue(new File(webroot, url).isFile());
	}

	@Test
	public void removeDeletesTheFileAndItsOldName() throws Exception {
		String url = upload("name=gone", "gone.png");
		assertEquals("true", call("exists?url=" + url, null, 0));
		call("remove?url=" + url, null, 0);
		assertEquals("false", call("exists?url=" + url, null, 0));
		// The old name prints as "null" once removal has also dropped it.
		assertEquals("null", call("oldName?url=" + url, null, 0));
	}

	@Test
	public void oldNameIsForgotten() throws Exception {
		String url = upload("name=named", "original.png");
		assertEquals("original.png", call("oldName?url=" + url, null, 0));
		call("forgetName?url=" + url, null, 0);
		assertEquals("null", call("oldName?url=" + url, null, 0));
	}

	@Test
	public void clearDeletesOnlyListedFiles() throws Exception {
		String temporary = upload("saveMethod=true&name=temporary", "t.png");
		String kept = upload("name=kept", "k.png");
		String unlisted = upload("saveMethod=true&name=unlisted", "u.png");
		// Unlisting takes the third upload off the list that clear works through, so only the
		// first is deleted; the upload without saveMethod=true survives as well.
		call("unlist?url=" + unlisted, null, 0);
		call("clear", null, 0);
		assertFalse(new File(webroot, temporary).exists());
		assertTrue(new File(webroot, kept).exists());
		assertTrue(new File(webroot, unlisted).exists());
	}

	@Test
	public void halfHourTaskDeletesOnlyItsOwnFile() throws Exception {
		String first = upload("saveMethod=true&name=first", "f.png");
		String second = upload("saveMethod=true&name=second", "s.png");
		// Reaches into the servlet's private uploadFiles field to run one MyTask directly instead
		// of waiting for its timer.
		Context context = (Context) tomcat.getHost().findChild("");
		Servlet servlet = ((Wrapper) context.findChild("files")).getServlet();
		Field field = servlet.getClass().getDeclaredField("uploadFiles");
		field.setAccessible(true);
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		Thread.currentThread().setContextClassLoader(context.getLoader().getClassLoader());// 如同计时器线程，在网站的类加载器下运行
		try {
			((UploadFiles) field.get(servlet)).new MyTask(first).run();
		} finally {
			// Restores the test thread's loader even if the task throws.
			Thread.currentThread().setContextClassLoader(loader);
		}
		assertFalse(new File(webroot, first).exists());
		assertTrue(new File(webroot, second).exists());
		// The task also forgets the first file's old name.
		assertEquals("null", call("oldName?url=" + first, null, 0));
	}
}
