package com.welnora.update;

import android.os.Handler;
import android.util.Log;

import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 多线程下载: 先取文件大小, 再按线程数分段 (HTTP Range) 同时下载到目标文件,
 * 进度写入 DownConst.per (0-100), 全部下载完成后给 handler 发送 0x123。
 */
public class MultiThreadDownload extends Thread {
	public static final String TAG = "MultiThreadDownload";
	//下载完成的消息
	public static final int DOWN_OVER = 0x123;

	private String url;
	private String targetPath;
	private Handler handler;
	private int threadNum;
	//文件总大小
	private long fileSize;
	//已下载的字节数
	private long downSize;

	public MultiThreadDownload(String url, String targetPath, Handler handler, int threads) {
		this.url = url;
		this.targetPath = targetPath;
		this.handler = handler;
		this.threadNum = threads;
	}

	@Override
	public void run() {
		try {
			//获取文件大小
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setRequestMethod("HEAD");
			conn.setConnectTimeout(5000);
			fileSize = conn.getContentLength();
			conn.disconnect();
			Log.i(TAG, "文件大小:" + fileSize);
			if (fileSize <= 0) {
				return;
			}

			RandomAccessFile file = new RandomAccessFile(targetPath, "rw");
			file.setLength(fileSize);
			file.close();

			//每个线程下载一段, 最后一段到文件末尾
			long block = fileSize / threadNum;
			DownThread[] threads = new DownThread[threadNum];
			for (int i = 0; i < threadNum; i++) {
				long start = i * block;
				long end = (i == threadNum - 1) ? fileSize - 1 : start + block - 1;
				threads[i] = new DownThread(start, end);
				threads[i].start();
			}
			for (int i = 0; i < threadNum; i++) {
				threads[i].join();
			}

			if (downSize == fileSize) {
				Log.i(TAG, "下载完成:" + targetPath);
				handler.sendEmptyMessage(DOWN_OVER);
			} else {
				Log.i(TAG, "下载未完成:" + downSize + "/" + fileSize);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	//累计下载字节, 更新进度
	private synchronized void addDownSize(int len) {
		downSize += len;
		DownConst.per = (int) (downSize * 100 / fileSize);
	}

	//下载文件的一段 [start, end]
	private class DownThread extends Thread {
		private long start;
		private long end;

		DownThread(long start, long end) {
			this.start = start;
			this.end = end;
		}

		@Override
		public void run() {
			if (start > end) {
				return;
			}
			try {
				HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
				conn.setConnectTimeout(5000);
				conn.setRequestProperty("Range", "bytes=" + start + "-" + end);
				InputStream in = conn.getInputStream();
				RandomAccessFile file = new RandomAccessFile(targetPath, "rw");
				file.seek(start);
				byte[] buffer = new byte[4096];
				int len;
				while ((len = in.read(buffer)) != -1) {
					file.write(buffer, 0, len);
					addDownSize(len);
				}
				file.close();
				in.close();
				conn.disconnect();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
