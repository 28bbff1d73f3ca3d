/*
 * Sends queued print jobs over a TCP socket on its own thread. enqueue adds a job and interrupts
 * the thread, which spends idle time in a 20-second sleep. Each pass of run drains the queue
 * through processQueue, then sleeps and, if the full sleep elapsed, posts CHECK_TIME. processQueue
 * converts each job according to ptype and frames it with a PrintUtils pack method, and writeBytes
 * sends it in pieces with a pause after each. Problems with a single job are posted as ERROR
 * messages with a text, while an exception ends the thread and posts one ERROR unless cancel was
 * called.
 */
package com.zalvobex.printsdk.core.net;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;

import com.dorvinix.imgconvert.cmd.TJmCmdDot24;
import com.dorvinix.imgconvert.cmd.TJmCmdDot9;
import com.dorvinix.imgconvert.cmd.TJmCmdThermal;
import com.zalvobex.printsdk.bean.PrintParameters;
import com.zalvobex.printsdk.bean.table.TableManage;
import com.zalvobex.printsdk.core.States;
import com.zalvobex.printsdk.core.bluetooth.CommandEncoder;
import com.zalvobex.printsdk.util.PrintUtils;
import com.zalvobex.printsdk.util.TableEscRenderer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

public class WifiWriteThread extends Thread {
	Socket socket;
	private ConcurrentLinkedQueue<PrintParameters> queue = new ConcurrentLinkedQueue<>();
	public boolean stopped;
	private Handler handler;
	private boolean notifyOnError = true;

	public WifiWriteThread(Socket socket, Handler handler) {
		this.socket = socket;
		this.handler = handler;

		queue.clear();
		stopped = false;
	}

	/**
	 * The interrupt cuts the idle sleep short so the job goes out at once; if it lands while
	 * writeBytes pauses, only that pause ends, and the running poll loop still picks up the new
	 * job.
	 */
	public synchronized void enqueue(PrintParameters param) {
		if (stopped)
			return;
		this.queue.offer(param);
		interrupt();
	}

	public void cancel() {
		PrintUtils.logError("tcp stopTcpSend");
		stopped = true;
		notifyOnError = false;
		// The interrupt ends the sleep so the loop sees stopped at once.
		interrupt();
	}

	@Override
	public void run() {
		try {
			while (!stopped) {
				processQueue();
				try {
					// An interrupt from enqueue or cancel is swallowed here, skipping CHECK_TIME
					// and going straight back to the loop check.
					Thread.sleep(20000);
					handler.sendEmptyMessage(States.CHECK_TIME);
				} catch (final Exception ignored) {
				}
			}
		} catch (final Exception e) {
			// Reached by an IOException from writeBytes or any runtime exception from conversion.
			e.printStackTrace();
			PrintUtils.logError("TCP 发送出现异常:" + notifyOnError);
			stopped = true;
			if (notifyOnError) {
				Message.obtain(handler, States.ERROR, "数据发送异常").sendToTarget();
			}
		}
	}

	private void processQueue() throws IOException {
		PrintParameters poll;
		while ((poll = this.queue.poll()) != null) {
			// A job without data is skipped with an ERROR and the rest of the queue is still sent.
			if (poll.data == null) {
				PrintUtils.logError("WIFI: data为空");
				Message.obtain(handler, States.ERROR, "data为空").sendToTarget();
				continue;
			}

			// ptype 0 sends raw bytes in an ESC frame, 1 a JSON built from the whole job, 2 a
			// parsed JSON with no check on the data class, 3 a table and 4 a bitmap.
			if (poll.ptype == 0)
			{
				if (poll.data instanceof byte[]) {
					byte[] bytes = (byte[]) poll.data;
					this.writeBytes(PrintUtils.packEscFrame(bytes));
				} else {
					Message.obtain(handler, States.ERROR, "数据类型错误").sendToTarget();
				}
			} else if (poll.ptype == 1)		//发送自定义文本
			{
				if (poll.data instanceof String) {
					this.writeBytes(PrintUtils.packJsonFrame(PrintUtils.buildPrintJson(poll)));
				} else {
					Message.obtain(handler, States.ERROR, "数据类型错误").sendToTarget();
				}
			} else if (poll.ptype == 2)
			{
				//自定义解析
				String json = PrintUtils.buildParsedPrintJson(poll);
				PrintUtils.logDebug("send json= " + json);
				this.writeBytes(PrintUtils.packParsedJsonFrame(json));
			} else if (poll.ptype == 3) {
				if (poll.data instanceof TableManage) {
					TableManage table = (TableManage) poll.data;
					List<byte[]> columnJobs = TableEscRenderer.toEscBytes(table, poll.paper_width,
							poll.paper_height);
					// Unlike the Bluetooth path, all column jobs are joined, each with the height
					// command before and the feed after, and sent as a single frame.
					byte[] buffer = new byte[]{};
					for (byte[] job : columnJobs) {
						PrintUtils.logDebug("bytes: " + job.length);
						// 纸张高度 + 打印内容 + 换纸
						byte[] customTable = PrintUtils.concatBytes(CommandEncoder.paperHeightCommand(poll.paper_height),
								job);
						customTable = PrintUtils.concatBytes(customTable, CommandEncoder.feedCommand());
						buffer = PrintUtils.concatBytes(buffer, customTable);
					}
					this.writeBytes(PrintUtils.packEscFrame(buffer));
				} else {
					Message.obtain(handler, States.ERROR, "数据类型错误").sendToTarget();
				}
			} else if (poll.ptype == 4) {
				//打印图片
				if (poll.data instanceof Bitmap) {
					//把bitmap转换成byte数组
					Bitmap bitmap = (Bitmap) poll.data;
					byte[] data = null;
					// Any printType other than PT_DOT9 or PT_DOT24 falls back to thermal
					// conversion.
					if (poll.printType == PrintParameters.PT_DOT9) {
						//九针点阵
						data = new TJmCmdDot9().convertImage(bitmap);
					} else if (poll.printType == PrintParameters.PT_DOT24) {
						//24针点阵
						data = new TJmCmdDot24().convertImage(bitmap);
					} else {
						//热敏
						data = new TJmCmdThermal().convertImage(bitmap);
					}
					if (poll.paper_height > 0) {
						// 纸张高度 + 打印内容 + 换纸
						data = PrintUtils.concatBytes(CommandEncoder.paperHeightCommand(poll.paper_height), data);
						data = PrintUtils.concatBytes(data, CommandEncoder.feedCommand());
					}
					this.writeBytes(PrintUtils.packEscFrame(data));
				} else {
					Message.obtain(handler, States.ERROR, "数据类型错误").sendToTarget();
				}

			} else {
				//不支持的类型
				Message.obtain(handler, States.ERROR, "不支持的打印类型").sendToTarget();
			}
		}
	}

	private boolean writeBytes(byte[] bytes) throws IOException {
		// Sets stopped without posting anything, so run exits after the current pass.
		if (socket == null) {
			stopped = true;
			return false;
		}

		OutputStream outputStream = null;
		outputStream = socket.getOutputStream();
		if (!socket.isConnected()) {
			PrintUtils.logDebug("socket disconnected, not write");
			Message.obtain(handler, States.ERROR, "连接异常，数据发送失败")
					.sendToTarget();
			// cancel clears notifyOnError, so run posts no second ERROR when it ends.
			this.cancel();
			return false;
		}
		// Each 51200-byte piece is flushed and followed by a 500 ms pause, so sending time grows
		// by half a second per piece.
		List<byte[]> packets = PrintUtils.splitBytes(bytes, 51200);
		for (byte[] packet : packets) {
			PrintUtils.logDebug("send len= " + packet.length);
			outputStream.write(packet);
			outputStream.flush();
			//延时，等待数据通过端口发送出去
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		return true;
	}

}
