/*
 * Saves the files of a multipart request under the web application's real root path and records
 * each saved relative url with the file's original client name. Each file is checked for its
 * extension against a type list and for its byte size against a cap. Shared state lives in two
 * servlet-context attributes: "vUploadList" holds urls marked for deletion after thirty minutes,
 * and "urlToOldFileName" maps each url to its original name. Most public methods reload both into
 * the instance fields before use. Files saved with saveMethod "true" get a daemon Timer task that
 * later deletes the file only if its url is still listed. Every path built from request-supplied
 * parts is first checked by isWithin for containment under the root.
 */
package welraria;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.springframework.web.context.ContextLoader;
import org.springframework.web.context.WebApplicationContext;

public class UploadFiles {
	/**
	 * Default per-file byte cap when data has no "size"; 3 × 1024³ = 3221225472 exceeds int range,
	 * hence a long parsed from a string.
	 */
	private final long FILE_SIZE = Long.valueOf("3221225472"); // 3G
	//上传文件集合，存放需定时删除的文件相对路径
	private List<String> vUploadList = null;
	//服务器路径
	private String serverUrl = null;
	//新文件地址对应旧文件名称
	private Map<String, String> urlToOldFileName = null;

	/**
	 * 上传文件控制器 
	 * @param data 其中传入参数： type属性 文件类型    为空   则表示所有文件都能选择上传
	 *                                                 all      所有文件都可以选择上传
	 *                                                 pic      上传类型为图片
	 *                                                 video     上传类型为视频
	 *                                                 office    上传类型为文档文件
	 *                          size属性 上传大小   默认不传    表示上传大小上限为3G  单位为字节
	 *                          url属性 存放地址   默认不传    表示文件上传地址为uploadFiles/
	 *                          name属性 新文件名称   若不传    其值为五位随机字符串，保存的文件名为日期_名称.后缀
	 *                          saveMethod属性 存放方式   为true时文件半小时后删除
	 * @return 返回上传成功地址map 状态值
	 */
	public Map<String, Object> uploadFilesMain(Map<String, String> data,HttpServletRequest request,HttpServletResponse response) {
		//获取项目中spring的ioc容器    
		WebApplicationContext webApplicationContext = ContextLoader.getCurrentWebApplicationContext();
		//获取servletContext上下文对象
		ServletContext servletContext = webApplicationContext.getServletContext();
		// Reload the shared collections so this instance sees entries written by earlier requests;
		// a fresh list or map is made only when the attribute is absent, and it reaches the
		// context only after a successful write.
		this.vUploadList=servletContext.getAttribute("vUploadList")==null?new ArrayList<String>(): (ArrayList<String>) servletContext.getAttribute("vUploadList");
		this.urlToOldFileName=servletContext.getAttribute("urlToOldFileName")==null?new HashMap<String, String>(): (HashMap<String, String>) servletContext.getAttribute("urlToOldFileName");
		Map<String, Object> resultMap = new HashMap<String, Object>();
		// With null data nothing is parsed, the response type is untouched and an empty map is
		// returned.
		if(data != null){
			response.setContentType("text/html");
        	response.setCharacterEncoding("UTF-8");
        	
        	SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");//设置日期格式
        	SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");//设置日期格式 
        	
        	String url = Utils.isEmpty(data.get("url"))?"":data.get("url"); // url 存放位置   
    		String type = Utils.isEmpty(data.get("type"))?"all":data.get("type"); // type 存放文件类型   all(任何文件) pic(图片) video(视频)  office（文档）
    		// maxSize stays a string and is parsed with Long.valueOf for each file, so a
    		// non-numeric "size" throws NumberFormatException, which the FileUploadException catch
    		// below does not handle.
    		String maxSize = Utils.isEmpty(data.get("size"))?String.valueOf(FILE_SIZE):data.get("size"); // size 限制单文件存储空间大小 单位字节     
    		// The name is drawn once per call, so every file item in one request gets the same
    		// name part.
    		String name = Utils.isEmpty(data.get("name"))?RandomUtil.generateString(5):data.get("name"); //name	文件名称 默认为五位随机字符串
    		String saveMth = Utils.isEmpty(data.get("saveMethod"))?"false":data.get("saveMethod"); // saveMethod 存放方式  true(保存半小时)   false（长期保存）
    		
    		// Once cleared by a failed type check, flag stays false for all later file items in
    		// the same request.
    		boolean flag = true;//参数合法标识
    		//处理文件上传
			// 创建DiskFileItemFactory工厂类
			DiskFileItemFactory dfif = new DiskFileItemFactory();
			dfif.setSizeThreshold(-1073741824); // 设置缓冲区阈值                              
			// Temp directory under the root, created on first use, where the fileupload factory
			// stores items it keeps on disk while parsing.
			String tempFileUrl = request.getSession().getServletContext().getRealPath("/") + "uploadTemp"; // 临时目录
			File tempFile = new File(tempFileUrl);
			if (!tempFile.exists()) {
				tempFile.mkdirs(); // 创建临时目录
			}
			dfif.setRepository(tempFile); // 设置临时目录

			// 利用所创建DiskFileItemFactory工厂类创建ServletFileUpload
			ServletFileUpload sfu = new ServletFileUpload(dfif);
			List<?> fileList = null; // 解析request请求
			try {
				Map<String, String> voMap = null;//非文件域集合
				// Parsing reads the whole multipart body; form fields and files come back in one
				// list in request order.
				fileList = sfu.parseRequest(request); // 解析request请求

				Iterator<?> iterator = fileList.iterator();
				while (iterator.hasNext()) {
					FileItem fileItem = (FileItem) iterator.next(); // 列举接收到的文件

					if (fileItem == null) {
						continue;
					}
					// Non-empty form fields are gathered into voMap and returned under "param";
					// with none, voMap stays null and "param" maps to null.
					if (fileItem.isFormField()) {// 普通表单元素
						if ((fileItem.getSize()) == 0) // 文本域内容为空时跳过
							continue;
						if (voMap == null) {
							voMap = new HashMap<String, String>();
						}
						voMap.put(fileItem.getFieldName(), fileItem.getString()); // 文本域内容存入voMap
					} else {
						long size = fileItem.getSize();
						String path = fileItem.getName();
						// Strip any client directory with either separator, e.g. "C:\docs\a.b.PNG"
						// gives "a.b.PNG" and then extension "PNG"; with no dot, lastIndexOf
						// returns -1, so the whole name becomes the extension.
						String oldName =path.substring(Math.max(path.lastIndexOf("\\"), path.lastIndexOf("/")) + 1);
						String fileExt =  oldName.substring(oldName.lastIndexOf(".") + 1);
						// jsp and jspx are refused whatever type was requested.
						if(fileExt.equalsIgnoreCase("jsp") || fileExt.equalsIgnoreCase("jspx")){//服务器可执行的脚本，任何类型都不予保存
							flag = false;
							resultMap.put("result", "上传文件格式无法匹配！");
						}
						// A type value other than all, pic, video or office matches no branch, so
						// any extension but jsp and jspx passes.
						if(!"all".equals(type)){//判断类型
							if("pic".equals(type)){//判断是否为图片
								if(!fileExt.equalsIgnoreCase("jpeg") 
										&& !fileExt.equalsIgnoreCase("gif")
										&& !fileExt.equalsIgnoreCase("jpg")
										&& !fileExt.equalsIgnoreCase("png")
										&& !fileExt.equalsIgnoreCase("dwg")){
									flag = false;
									resultMap.put("result", "上传图片格式无法匹配！");
								}
							}else if("video".equals(type)){
								if(!fileExt.equalsIgnoreCase("avi") 
										&& !fileExt.equalsIgnoreCase("rmvb")
										&& !fileExt.equalsIgnoreCase("wmv")
										&& !fileExt.equalsIgnoreCase("mp4")){
									flag = false;
									resultMap.put("result", "上传视频格式无法匹配！");
								}
							}else if("office".equals(type)){
								if(!fileExt.equalsIgnoreCase("txt") 
										&& !fileExt.equalsIgnoreCase("doc")
										&& !fileExt.equalsIgnoreCase("docx")
										&& !fileExt.equalsIgnoreCase("ppt")
										&& !fileExt.equalsIgnoreCase("pptx")
										&& !fileExt.equalsIgnoreCase("xls")
										&& !fileExt.equalsIgnoreCase("xlsx")
										&& !fileExt.equalsIgnoreCase("dwg")){
									flag = false;
									resultMap.put("result", "上传文件格式无法匹配！");
								}
							}
						}
						// resultMap is one map for the whole request, so with several files each
						// later one overwrites "result", "url" and the rest, and the returned
						// values describe the last file handled.
						if (flag){//若通过类型验证   再进行判断
						   // One timestamp feeds the stored file name, the url and newName, so all
						   // three agree even if the clock ticks between uses.
						   Date now = new Date();//同一文件的名称、地址只取一次时间
						   // A too-large file is skipped with only a message; nothing is written
						   // for it.
						   if(size > Long.valueOf(maxSize)){//指定文件上传大小
							   resultMap.put("result", "上传文件容量太大！");
							   continue;
						   }
						   // Remember the root so MyTask and clearVuploadObj can turn relative
						   // urls back into file paths later.
						   serverUrl = request.getSession().getServletContext().getRealPath("/");
						   
						   if("".equals(url)){//储存路径为uploadFiles文件夹
							   if(!new File(request.getSession().getServletContext().getRealPath("/")+"uploadFiles").exists()){
								   new File(request.getSession().getServletContext().getRealPath("/")+"uploadFiles").mkdirs();
							   }
							   // Result has the form
							   // <root>/uploadFiles/<yyyyMMddHHmmss>_<name>.<ext>; name and
							   // extension come from the request, which is why containment is
							   // checked before writing.
							   String newFileUrl = request.getSession().getServletContext().getRealPath("/uploadFiles") + File.separator +sdf.format(now) +"_"+ name +"."+fileExt;
							   if(!isWithin(request.getSession().getServletContext().getRealPath("/uploadFiles"), newFileUrl)){
								   resultMap.put("result", "上传文件路径不合法！");
								   continue;
							   }
								try {
									fileItem.write(new File(newFileUrl));// 写入文件
									resultMap.put("result","yes");
									// This relative forward-slash url is the key used in
									// urlToOldFileName and vUploadList, and the value removeFile
									// and the other lookups expect.
									resultMap.put("url","uploadFiles/" +sdf.format(now) +"_"+ name +"."+fileExt);
									resultMap.put("time",df.format(new Date()));
									resultMap.put("oldName", oldName);
									resultMap.put("newName", sdf.format(now) +"_"+ name);
									this.urlToOldFileName.put(resultMap.get("url").toString(), resultMap.get("oldName").toString());
									servletContext.setAttribute("urlToOldFileName", this.urlToOldFileName);
									if (saveMth.equals("true")) {// 保存半小时
										vUploadList.add("uploadFiles/" + sdf.format(now) +"_"+ name + "."+fileExt);
										servletContext.setAttribute("vUploadList", vUploadList);
										// Timer(true) runs on a daemon thread, so a pending
										// deletion does not keep the JVM alive; each saved file
										// gets its own Timer.
										Timer timer = new Timer(true);
										// 1800000毫秒后执行
										timer.schedule(new MyTask(resultMap.get("url").toString()), 30 * 60 * 1000);
									}
								} catch (Exception e) {
									// A write failure is only printed; the loop moves on and
									// "result" keeps whatever an earlier step put there.
									e.printStackTrace();
								}						   
						   }else{//分配到指定路径目录 如果url不存在   则自动创建路径
							   // The custom url is appended to the root with no separator added,
							   // so "docs/" gives <root>docs/<stamp>_<name>.<ext>; both the
							   // directory and the final file are checked before mkdirs, so no
							   // folder is created outside the root.
							   String rootPath = request.getSession().getServletContext().getRealPath("/");
							   if(!isWithin(rootPath, rootPath+url)
									   || !isWithin(rootPath, rootPath+url+sdf.format(now) +"_"+ name +"."+fileExt)){
								   resultMap.put("result", "上传文件路径不合法！");
								   continue;
							   }
							   if(!new File(request.getSession().getServletContext().getRealPath("/")+url).exists()){
								   new File(request.getSession().getServletContext().getRealPath("/")+url).mkdirs();
							   }
							   //处理需要上传文件名称
							   String newFileUrl = request.getSession().getServletContext().getRealPath("/")+url+sdf.format(now) +"_"+ name +"."+fileExt;
								try {
									fileItem.write(new File(newFileUrl));// 写入文件
									resultMap.put("result","yes");
									// Backslashes are turned into "/" only in the stored url; the
									// file itself was written using url exactly as given.
									resultMap.put("url",url.replaceAll("\\\\", "/")+sdf.format(now) +"_"+ name +"."+fileExt);
									resultMap.put("time",df.format(new Date()));
									resultMap.put("oldName", oldName);
									resultMap.put("newName", sdf.format(now) +"_"+ name);
									this.urlToOldFileName.put(resultMap.get("url").toString(), resultMap.get("oldName").toString());
									servletContext.setAttribute("urlToOldFileName", this.urlToOldFileName);
									if (saveMth.equals("true")) {// 保存半小时
										vUploadList.add(url.replaceAll("\\\\", "/") +sdf.format(now) +"_"+ name + "."+fileExt);
										servletContext.setAttribute("vUploadList", vUploadList);
										Timer timer = new Timer(true);
										// 1800000毫秒后执行
										timer.schedule(new MyTask(resultMap.get("url").toString()), 30 * 60 * 1000);
									}
								} catch (Exception e) {
									e.printStackTrace();
								}						   
						  }        
					   }
					}
				}
				resultMap.put("param", voMap);
			} catch (FileUploadException e) {
				e.printStackTrace();
			}
		}
		return resultMap;
	}
	
	/**
	 * 删除文件
	 * @param url 文件地址   新文件名地址
	 * @param request
	 * @param response
	 */
	public void removeFile(String url,HttpServletRequest request,HttpServletResponse response){
		// Null or empty url is a no-op: no collection or file is touched.
		if(url == null || "".equals(url)){
			return;
		}
		//获取项目中spring的ioc容器
		WebApplicationContext webApplicationContext = ContextLoader.getCurrentWebApplicationContext();
		//获取servletContext上下文对象
		ServletContext servletContext = webApplicationContext.getServletContext();
		this.vUploadList= servletContext.getAttribute("vUploadList")==null? new ArrayList<String>():(List<String>) servletContext.getAttribute("vUploadList");
		this.urlToOldFileName=servletContext.getAttribute("urlToOldFileName")==null?new HashMap<String, String>(): (HashMap<String, String>) servletContext.getAttribute("urlToOldFileName");
		//删除数据中对象
		for(int i=0 ; i < vUploadList.size();i++){
			if(vUploadList.get(i).equals(url)){
				vUploadList.remove(i--);
			}
		}
		// List and map are changed in place without setAttribute, so the change reaches the
		// context only when the attributes already existed.
		Iterator<String> iter = urlToOldFileName.keySet().iterator();
		while(iter.hasNext()){
			String key = iter.next();
			if(key.equals(url)){
				iter.remove();
			}
		}
		String newUrl = request.getSession().getServletContext().getRealPath("/")+url;
		// Containment is checked after the collection cleanup, so a url outside the root still
		// loses its entries but no file is deleted.
		if (!isWithin(request.getSession().getServletContext().getRealPath("/"), newUrl)) {
			return;
		}
		File f = new File(newUrl);
		if (f.exists()) {
			f.delete();
		}

	}

	/**
	 * Canonical paths resolve ".." and symlinks before comparing, and the trailing separator keeps
	 * "/app/root2" from counting as inside "/app/root". An IOException yields false, which every
	 * caller treats as a rejection.
	 */
	private static boolean isWithin(String base, String target) {
		try {
			String basePath = new File(String.valueOf(base)).getCanonicalPath();
			String targetPath = new File(String.valueOf(target)).getCanonicalPath();
			String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
			return targetPath.equals(basePath) || targetPath.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Inner class so run can read the outer instance's serverUrl, captured when the upload was
	 * saved.
	 */
	class MyTask extends TimerTask {
		private String url;//到期需删除的文件相对路径
		MyTask(String url) {
			this.url = url;
		}
		public void run() {//只删除本次上传的文件，已移出集合的不删
			List<String> list = (List<String>) ContextLoader.getCurrentWebApplicationContext().getServletContext().getAttribute("vUploadList");
			// Membership check: a url already removed by removeFile or removeVuploadByUrl is not
			// deleted, which lets callers cancel a pending deletion.
			if (list != null && list.contains(url)) {
				new File(serverUrl + url).delete();
				removeVuploadByUrl(url);
				removeOldFileNameByUrl(url);
			}
		}
	}
	
	/**
	 * 删除存放集合中地址为url的对象
	 * @param url 文件地址
	 */
	public void removeVuploadByUrl(String url){
		if(url == null || "".equals(url)){
			return;
		}
		//获取项目中spring的ioc容器
		WebApplicationContext webApplicationContext = ContextLoader.getCurrentWebApplicationContext();
		//获取servletContext上下文对象
		ServletContext servletContext = webApplicationContext.getServletContext();
		// Reload the list from the context; only the list is touched here, and the map is left to
		// removeOldFileNameByUrl.
		this.vUploadList= servletContext.getAttribute("vUploadList")==null? new ArrayList<String>():(List<String>) servletContext.getAttribute("vUploadList");
	    //删除数据中对象中
		for(int i=0 ; i < vUploadList.size();i++){
			if(vUploadList.get(i).equals(url)){
				vUploadList.remove(i--);
			}
		}
		// Publishing back makes a freshly created list visible to later requests.
		servletContext.setAttribute("vUploadList", vUploadList);
	}
	/**
	 * 清空集合中存储的对象，并删除存储的文件
	 */
	public void clearVuploadObj() {
		//获取项目中spring的ioc容器
		WebApplicationContext webApplicationContext = ContextLoader.getCurrentWebApplicationContext();
		//获取servletContext上下文对象
		ServletContext servletContext = webApplicationContext.getServletContext();
		this.vUploadList=servletContext.getAttribute("vUploadList") == null? new ArrayList<String>():(List<String>) servletContext.getAttribute("vUploadList");
		this.urlToOldFileName=servletContext.getAttribute("urlToOldFileName")==null?new HashMap<String, String>(): (HashMap<String, String>) servletContext.getAttribute("urlToOldFileName");
		// Walking from the end keeps remove(i) from shifting entries not yet visited. Entries
		// whose file is already gone stay in both collections, and paths use this instance's
		// serverUrl.
		if(vUploadList.size() > 0){
			for(int i = vUploadList.size()-1; i >= 0; i--){
				String url = serverUrl + vUploadList.get(i);
				File f = new File(url);
				if (f.exists()) {
					f.delete();
					this.urlToOldFileName.remove(vUploadList.get(i));
					vUploadList.remove(i);
				}
			}
			servletContext.setAttribute("vUploadList", vUploadList);
			servletContext.setAttribute("urlToOldFileName", urlToOldFileName);
		}
	}
	/**
	 * 是否存在文件
	 * @param url 可以为相对路径
	 * @param request
	 * @param response
	 * @return true 存在
	 *         false 不存在
	 */
	public Boolean isFileCloude(String url,HttpServletRequest request,HttpServletResponse response){
		// Null or empty url gives false; the "".equals check comes first but is null-safe.
		Boolean result = false;
		if(!"".equals(url) && url != null){
		    String newUrl = request.getSession().getServletContext().getRealPath("/")+url;
		    File f = new File(newUrl);
		    // True only when the path resolves inside the root and the file exists there.
		    if(isWithin(request.getSession().getServletContext().getRealPath("/"), newUrl) && f.exists()){
		    	result = true;
		    }else{
		    	result = false;
		    }
		}		
		return result;
	}
	
	/**
	 * 通过url 返回上传文件时对应名称
	 * <P> 主要是为了快速显示上传文件名称用
	 * @param url
	 * @return
	 */
	public String getOldFileNameByUrl(String url){
		//获取项目中spring的ioc容器
		WebApplicationContext webApplicationContext = ContextLoader.getCurrentWebApplicationContext();
		//获取servletContext上下文对象
		ServletContext servletContext = webApplicationContext.getServletContext();
		this.urlToOldFileName=servletContext.getAttribute("urlToOldFileName")==null?new HashMap<String, String>(): (HashMap<String, String>) servletContext.getAttribute("urlToOldFileName");
		// Returns null for a url that was never recorded or has already been removed.
		return this.urlToOldFileName.get(url);
	}
    /**
     * 删除文件中有关url中oldName
     * @param url
     */
	public void removeOldFileNameByUrl(String url){
		//获取项目中spring的ioc容器
		WebApplicationContext webApplicationContext = ContextLoader.getCurrentWebApplicationContext();
		//获取servletContext上下文对象
		ServletContext servletContext = webApplicationContext.getServletContext();
		this.urlToOldFileName=servletContext.getAttribute("urlToOldFileName")==null?new HashMap<String, String>(): (HashMap<String, String>) servletContext.getAttribute("urlToOldFileName");
		// The map is changed in place without setAttribute, so the removal reaches the context
		// only when the attribute already existed.
		if(!this.urlToOldFileName.containsKey(url)){
			return;
		}
		this.urlToOldFileName.remove(url);
	}
}
