package welraria.example;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletContainerInitializer;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.Context;
import org.apache.catalina.LifecycleException;
import org.apache.catalina.startup.Tomcat;
import org.springframework.web.context.ContextLoaderListener;
import org.springframework.web.context.support.GenericWebApplicationContext;

import welraria.UploadFiles;

/**
 * 示例宿主：嵌入式Tomcat 9，带Spring根上下文，在/files/*下调用UploadFiles
 * 启动：mvn -q test-compile exec:java（端口默认8080，可用 -Dexec.args=端口 指定）
 */
public class UploadExample {
	public static void main(String[] args) throws Exception {
		// Without an argument the port is 8080; a non-numeric argument throws
		// NumberFormatException.
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		start(port, new File("target/webroot")).getServer().await();
	}

	/**
	 * @param port 端口，0为任意空闲端口
	 * @param webroot 文档根目录
	 * @return 已启动的Tomcat
	 */
	public static Tomcat start(int port, File webroot) throws LifecycleException {
		webroot.mkdirs();
		Tomcat tomcat = new Tomcat();
		tomcat.setPort(port);
		// Tomcat's work directory sits beside webroot rather than inside it, so its files don't
		// appear under the served root.
		tomcat.setBaseDir(new File(webroot.getAbsoluteFile().getParentFile(), "tomcat").getPath());
		Context context = tomcat.addContext("", webroot.getAbsolutePath());
		context.addServletContainerInitializer(new ServletContainerInitializer() {
			public void onStartup(Set<Class<?>> classes, ServletContext servletContext) {
				// The initializer runs at context startup, so the Spring listener and the servlet
				// are in place before the first request.
				servletContext.addListener(new ContextLoaderListener(new GenericWebApplicationContext()));
				servletContext.addServlet("files", new FilesServlet()).addMapping("/files/*");
			}
		}, null);
		// In Tomcat 9 this call creates the default connector on the set port; without it no HTTP
		// connector would start.
		tomcat.getConnector();
		tomcat.start();
		return tomcat;
	}

	/**
	 * 每个路径对应UploadFiles的一个公共方法，返回其结果
	 */
	static class FilesServlet extends HttpServlet {
		/**
		 * One UploadFiles per servlet is shared by all requests, so anything it keeps lasts across
		 * requests.
		 */
		private final UploadFiles uploadFiles = new UploadFiles();

		protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
			String path = request.getPathInfo();
			String url = request.getParameter("url");
			Object result = null;
			if ("/upload".equals(path)) {
				Map<String, String> data = new HashMap<String, String>();
				// Parameters absent from the request are put as null.
				for (String key : new String[] { "type", "size", "url", "name", "saveMethod" }) {
					data.put(key, request.getParameter(key));
				}
				result = uploadFiles.uploadFilesMain(data, request, response);
			} else if ("/exists".equals(path)) {
				result = uploadFiles.isFileCloude(url, request, response);
			} else if ("/oldName".equals(path)) {
				result = uploadFiles.getOldFileNameByUrl(url);
			} else if ("/forgetName".equals(path)) {
				uploadFiles.removeOldFileNameByUrl(url);
			} else if ("/unlist".equals(path)) {
				uploadFiles.removeVuploadByUrl(url);
			} else if ("/clear".equals(path)) {
				uploadFiles.clearVuploadObj();
			} else if ("/remove".equals(path)) {
				uploadFiles.removeFile(url, request, response);
			} else {
				response.sendError(HttpServletResponse.SC_NOT_FOUND);
				return;
			}
			response.setCharacterEncoding("UTF-8");
			// A null result, as from the void calls, prints as the text "null".
			response.getWriter().print(result);
		}
	}
}
