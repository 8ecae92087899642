/*
 * Downloads a URL to a local file on its own thread and reports to Unity through UnitySendMessage:
 * byte counts go to the progress handler roughly once a second, then "true" or "false" goes to the
 * completion handler. run first compares an existing file's size with the server's Content-Length
 * and skips the transfer when they match; otherwise it resumes with an HTTP Range request and
 * streams 2048-byte blocks in append or overwrite mode. HTTPS connections use a process-wide
 * default TLS context and the platform hostname verifier. The static stop flag lets StopDown end
 * the loop, and then no completion message is sent.
 */
package com.norravex.aotu.Util;

import com.unity3d.player.UnityPlayer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;

public class HttpDownloader extends Thread {
	/**
	 * Name of the Unity object that receives the messages; the two handler fields name its methods
	 * for progress and completion.
	 */
	private String gameObject;
	private String downLoadProgressHandler;
	private String downloadCompleteHandler;
	private String url;
	/**
	 * Path written to; a file already there counts as a partial download to resume.
	 */
	private String filePath;
	/**
	 * Static, so it is shared by all instances: StopDown halts every download and each new
	 * instance clears it. Volatile, so the download thread sees a stop set from another thread.
	 */
	private static volatile boolean stop;

	public HttpDownloader(String gameObject, String downLoadProgressHandler,
						  String downloadCompleteHandler, String filePath, String url) {
		this.gameObject = gameObject;
		this.downLoadProgressHandler = downLoadProgressHandler;
		this.downloadCompleteHandler = downloadCompleteHandler;
		this.filePath = filePath;
		this.url = url;

		// Clears the shared flag for every instance, not just this one, so a stop requested
		// earlier no longer applies.
		stop = false;
	}

	public void run() {
		HttpURLConnection connection = null;
		BufferedOutputStream bos = null;
		BufferedInputStream bis = null;
		boolean isHttps = false;
		URL downloadUrl;
		try {
			//开启一个流来下载文件
			//支持Https
			downloadUrl = new URL(url);
			// The protocol is upper-cased first, so "https" and "HTTPS" both take this branch.
			if (downloadUrl.getProtocol().toUpperCase().equals("HTTPS")) {
				isHttps = true;
				// Must run before openConnection, because an HttpsURLConnection takes the default
				// socket factory when it is created.
				installDefaultTlsContext();
				HttpsURLConnection httpsConnection = (HttpsURLConnection)downloadUrl.openConnection();
				// 主机名校验
				httpsConnection.setHostnameVerifier(DEFAULT_HOSTNAME_VERIFIER);
				connection = httpsConnection;
			} else {
				connection = (HttpURLConnection)downloadUrl.openConnection();
			}
			connection.setReadTimeout(10000); // 设置超时时间为10秒

			File fileTmp = new File(filePath);
			long fileLength = 0;//记录本地文件大小

			if (fileTmp.exists()) {
				//如果文件存在则续传，获取文件已下载大小，服务端文件大小,流中大小
				fileLength = fileTmp.length();
				// Reading the length connects and sends a plain request; -1 means no length was
				// given, and it never equals a file size, so a resume follows.
				long curLength = connection.getContentLength();
				// A fresh connection is opened below because Range cannot be set on a connection
				// that has already connected.
				connection.disconnect();
				if (fileLength == curLength) {
					//本地下载的文件大小等于服务器文件大小，说明文件已完整下载完,不需要下载
					//告知客户端文件完整下载完成，并提供进度
					UnityPlayer.UnitySendMessage(gameObject, downLoadProgressHandler, String.valueOf(fileLength));
					UnityPlayer.UnitySendMessage(gameObject, downloadCompleteHandler, "true");
					return;
				} else {
					//本地文件大小与服务器文件大小不一致，则执行文件续传操作
					//更新连接，跳到文件已下载位置
					if (isHttps) {
						HttpsURLConnection httpsConnection = (HttpsURLConnection)downloadUrl.openConnection();
						// 主机名校验
						httpsConnection.setHostnameVerifier(DEFAULT_HOSTNAME_VERIFIER);
						connection = httpsConnection;
					} else {
						connection = (HttpURLConnection)downloadUrl.openConnection();
					}
					// With 1000 bytes on disk this sends "bytes=1000-", asking for everything from
					// offset 1000 on.
					connection.setRequestProperty("Range", "bytes=" + fileLength + "-");
					connection.connect();
				}
			} else {
				//文件不存在则创建文件链接
				if (fileTmp.getParentFile().exists()
						|| fileTmp.getParentFile().mkdirs()) {
					fileTmp.createNewFile();
				} else {
					//无法创建保持文件的路径，直接返回
					return;
				}
			}

			// A server that ignores the Range answers 200 with the whole file: it replaces the
			// partial one. Otherwise append mode keeps the bytes already on disk, so resumed data
			// follows them.
			if (fileLength > 0 && connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				fileLength = 0;
			}
			// The full size: what stays on disk plus what the server announces, if it does.
			long totalLength = connection.getContentLength() < 0 ? -1 : fileLength + connection.getContentLength();
			// Appends only when local bytes are kept: 1000 bytes on disk plus a 206 reply of 500
			// gives totalLength 1500, and writing starts after byte 1000.
			FileOutputStream fos = new FileOutputStream(fileTmp, fileLength > 0);
			bos = new BufferedOutputStream(fos);
			bis = new BufferedInputStream(connection.getInputStream());

			// Each block is flushed right away, so the size on disk keeps up with the bytes
			// received.
			byte[] buff = new byte[2048];
			int len = 0;
			long lastTime = System.nanoTime();
			long curTime = 0;
			long tmpTime = 0;
			while ((len = bis.read(buff)) != -1) {
				bos.write(buff, 0, len);
				bos.flush();

				fileLength += len;

				//控制更新下载进度时间为1S
				curTime = System.nanoTime();
				// Adds elapsed milliseconds (nanoTime difference divided by one million); once the
				// sum passes 1000, the running total, which includes bytes from before a resume,
				// is sent and the sum restarts.
				tmpTime += (curTime - lastTime) / 1000000;
				lastTime = curTime;
				if (tmpTime > 1000) {
					UnityPlayer.UnitySendMessage(gameObject, downLoadProgressHandler, String.valueOf(fileLength));
					tmpTime = 0;
				}
				// Checked after each block, so a stop takes effect within one read and the partial
				// file stays on disk for a later resume.
				if (stop) {
					break;
				}
			}

			// Skipped after a stop. Completeness compares the size on disk to totalLength, or to
			// the counted bytes when the server sent no length.
			if (!stop) {
				//判断下载文件是否完整
				if (fileTmp.length() == (totalLength < 0 ? fileLength : totalLength)) {
					//文件下载完整
					UnityPlayer.UnitySendMessage(gameObject, downloadCompleteHandler, "true");
				} else {
					//文件下载不完整
					UnityPlayer.UnitySendMessage(gameObject, downloadCompleteHandler, "false");
				}
			}

		} catch (Exception ie) {
			ie.printStackTrace();
			// Any exception, such as a malformed URL or a failed connect, reports "false".
			UnityPlayer.UnitySendMessage(gameObject, downloadCompleteHandler, "false");
		} finally {
			// Closing bos flushes and closes the file; each close has its own try so one failure
			// does not skip the rest.
			if (bos != null) {
				try {
					bos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (bis != null) {
				try {
					bis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	//主机名校验，交由系统默认的校验器处理
	public static final HostnameVerifier DEFAULT_HOSTNAME_VERIFIER = new HostnameVerifier() {
		@Override
		public boolean verify(String hostname, SSLSession session) {
			// The default verifier is looked up on each call, so a later change to it is followed.
			return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
		}
	};

	//安装使用系统默认证书校验的TLS上下文
	public static void installDefaultTlsContext() {
		try {
			SSLContext sslContext = SSLContext.getInstance("TLS");
			// Null key and trust managers make init use the platform defaults; if this fails, the
			// error is only printed and the previous default factory stays.
			sslContext.init(null, null, new SecureRandom());
			HttpsURLConnection.setDefaultSSLSocketFactory(sslContext
					.getSocketFactory());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void StopDown() {
		stop = true;
	}
}
