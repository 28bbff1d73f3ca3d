/*
 * Sends queued print jobs over a Bluetooth socket on its own thread. enqueue adds a job and wakes
 * the thread; run repeatedly drains the queue through printJob and then waits on lock until the
 * next enqueue or cancel. printJob turns each job's data into bytes according to ptype, wraps them
 * with CommandEncoder.encode and writes them in chunks; each job ends in one SEND_DATA message
 * with a PrintResult holding its taskId and OK or ERROR. An exception from the socket ends run,
 * which posts DIS_CONNECTED unless cancel cleared running.
 */
package com.zalvobex.printsdk.core.bluetooth;

import android.bluetooth.BluetoothSocket;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;

import com.dorvinix.imgconvert.cmd.TJmCmdDot24;
import com.dorvinix.imgconvert.cmd.TJmCmdDot9;
import com.dorvinix.imgconvert.cmd.TJmCmdThermal;
import com.zalvobex.printsdk.bean.PrintParameters;
import com.zalvobex.printsdk.bean.PrintResult;
import com.zalvobex.printsdk.bean.table.TableManage;
import com.zalvobex.printsdk.core.States;
import com.zalvobex.printsdk.util.PrintUtils;
import com.zalvobex.printsdk.util.TableEscRenderer;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

public class BluetoothWriteThread extends Thread {
	private BluetoothSocket socket;
	private Handler handler;
	public boolean stopped;
	//发送队列
	private ConcurrentLinkedQueue<PrintParameters> queue = new ConcurrentLinkedQueue<>();

	//打印状态
	private boolean sending = false;

	/**
	 * Cleared only by cancel, so run reports DIS_CONNECTED just for stops that cancel did not
	 * cause.
	 */
	public boolean running = true;
	//休眠锁
	private final Object lock;

	public BluetoothWriteThread(BluetoothSocket socket, Handler handler) {
		this.handler = handler;
		this.socket = socket;

		queue.clear();
		stopped = false;
		lock = new Object();
	}

	//添加发送任务
	public void enqueue(PrintParameters param) {
		// After cancel, new jobs are dropped without any result message.
		if (stopped) {
			return;
		}
		queue.offer(param);
		//如果队列准备下一个任务时，线程应是休眠状态
		if(!sending) {
			// The wake is skipped while sending is true, since processQueue polls the queue again
			// before it waits.
			wakeUp();
		}
	}

	private void wakeUp() {
		//唤醒队列
		synchronized (lock) {
			lock.notifyAll();
		}
	}

	public void cancel() {
		stopped = true;
		running = false;
		queue.clear();
		// 唤醒休眠中的写线程
		wakeUp();
	}

	@Override
	public void run() {
		while (!stopped) {
			try {
				processQueue();
			} catch (Exception e) {
				// An IOException from writing ends the thread.
				break;
			}
		}
		if(running) {
			handler.sendEmptyMessage(States.DIS_CONNECTED);
		}
		stopped = true;
	}

	//遍历发送队列
	private void processQueue() throws IOException {
		PrintParameters poll;
		//如果发送队列不存在下一个任务
		//结束当前发送任务，线程进入休眠
		while ((poll = queue.poll()) != null) {
			printJob(poll);
		}
		// Reset only once the queue has been drained, so enqueue calls made during sending rely on
		// the poll loop rather than a wake.
		sending = false;
		if(!stopped) {
			waitForWork();//进入休眠
		}
	}

	//线程进入休眠
	private void waitForWork() {
		synchronized (lock) {
			try {
				PrintUtils.logDebug("pauseThread");
				// Checking the queue while holding the lock catches a job offered after the poll
				// loop ended whose enqueue skipped wakeUp because sending was still true; a later
				// wakeUp needs the lock, so it cannot slip in before wait.
				if (queue.isEmpty()) lock.wait();
			} catch (InterruptedException ignored) {
			}
		}
	}


	/**
	 * A null data fails at once and leaves sending unchanged. For ptype 0 to 4 a data object of
	 * the wrong class is only logged, so success stays false and the job is reported as failed.
	 */
	private void printJob(PrintParameters pp) throws IOException {
		//是否发送成功
		boolean success = false;
		PrintResult pr = new PrintResult();
		pr.taskId = pp.taskid;
		if (pp.data == null) {
			pr.state = States.ERROR;
			pr.msg = "打印失败：data为空";
			Message.obtain(handler, States.SEND_DATA, pr).sendToTarget();
			return;
		}
		sending = true;

		// ptype 0 is raw bytes, 1 a text string, 2 a hex string, 3 a table and 4 a bitmap, each
		// framed with the matching CommandEncoder type.
		if (pp.ptype == 0) {
			if (pp.data instanceof byte[]) {
				byte[] bytes = (byte[]) pp.data;
				byte[] frame = CommandEncoder.encode(CommandEncoder.TYPE_RAW, bytes);   //组成协议
				success = writeBytesChunked(frame, pp.printType);     //分块发送
			} else {
				PrintUtils.logError("CLASSIC: data数据类型错误");
			}
		} else if (pp.ptype == 1) {
			if (pp.data instanceof String) {
				String str = (String) pp.data;
				byte[] frame = CommandEncoder.encode(CommandEncoder.TYPE_TEXT, str);  //组成协议
				success = writeBytesChunked(frame, pp.printType);     //分块发送
			} else {
				PrintUtils.logError("CLASSIC: data数据类型错误");
			}
		} else if (pp.ptype == 2) {
			if (pp.data instanceof String) {
				String hex = (String) pp.data;
				byte[] frame = CommandEncoder.encode(CommandEncoder.TYPE_HEX, hex);   //组成协议
				success = writeBytesChunked(frame, pp.printType);     //分块发送
			} else {
				PrintUtils.logError("CLASSIC: data数据类型错误");
			}
		} else if (pp.ptype == 3) {
			if (pp.data instanceof TableManage) {
				TableManage table = (TableManage) pp.data;
				List<byte[]> columnJobs = TableEscRenderer.toEscBytes(table, pp.paper_width, pp.paper_height);
				// Each column job is framed and sent on its own; the first failure skips the rest
				// and the whole job is reported as failed.
				for (byte[] job : columnJobs) {
					// 纸张高度 + 打印内容 + 换纸
					byte[] customTable = PrintUtils.concatBytes(CommandEncoder.paperHeightCommand(pp.paper_height), job);
					customTable = PrintUtils.concatBytes(customTable, CommandEncoder.feedCommand());
					byte[] frame = CommandEncoder.encode(CommandEncoder.TYPE_RAW, customTable);   //组成协议
					success = writeBytesChunked(frame, pp.printType); //分块发送
					//分块上传，如果一块失败，则标记失败
					if (!success) {
						PrintUtils.logError("CLASSIC: 发送失败");
						break;
					}
				}
			} else {
				PrintUtils.logError("CLASSIC: data数据类型错误");
			}
		} else if (pp.ptype == 4) {
			//打印图片
			if (pp.data instanceof Bitmap) {
				//把bitmap转换成byte数组
				Bitmap bitmap = (Bitmap) pp.data;
				byte[] data = null;
				// Any printType other than PT_DOT9 or PT_DOT24 falls back to thermal conversion.
				if (pp.printType == PrintParameters.PT_DOT9) {
					//九针点阵
					data = new TJmCmdDot9().convertImage(bitmap);
				} else if (pp.printType == PrintParameters.PT_DOT24) {
					//24针点阵
					data = new TJmCmdDot24().convertImage(bitmap);
				} else {
					//热敏
					data = new TJmCmdThermal().convertImage(bitmap);
				}
				// Unlike tables, images get the paper height and feed commands only when
				// paper_height is positive.
				if (pp.paper_height > 0) {
					// 纸张高度 + 打印内容 + 换纸
					data = PrintUtils.concatBytes(CommandEncoder.paperHeightCommand(pp.paper_height), data);
					data = PrintUtils.concatBytes(data, CommandEncoder.feedCommand());
				}
				byte[] frame = CommandEncoder.encode(CommandEncoder.TYPE_RAW, data);   //组成协议
				success = writeBytesChunked(frame, pp.printType); //分块发送
			} else {
				PrintUtils.logError("CLASSIC: data数据类型错误");
			}

		} else {
			//不支持的类型
			PrintUtils.logError("CLASSIC: 不支持的打印类型");
		}
		if (success) {
			//发送成功
			pr.state = States.OK;
			pr.msg = "打印成功";
		} else {
			pr.state = States.ERROR;
			pr.msg = "打印失败";
		}
		Message.obtain(handler, States.SEND_DATA, pr).sendToTarget();
	}

	//分块发送
	private boolean writeBytesChunked(byte[] bytes, int printType) throws IOException {
		// A null frame becomes an empty array, so the chunk loop still runs and the job counts as
		// sent.
		if (bytes == null) {
			bytes = new byte[]{};
		}
		List<byte[]> sendPackets;
		//打印类型为2时使用1MB分块
		if (printType == 2) {
			// printType 2 uses 1048576-byte chunks and every other type 102400-byte chunks.
			sendPackets = PrintUtils.splitBytes(bytes, 1048576);
		} else {
			sendPackets = PrintUtils.splitBytes(bytes, 102400);
		}
		for (int i = 0; i < sendPackets.size(); i++) {
			if (writeBytes(sendPackets.get(i))) {
				try {
					// A 50 ms pause follows every chunk, including the last; an interrupt only
					// shortens the pause.
					Thread.sleep(50);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			} else {
				return false;
			}
		}
		return true;
	}

	//单块发送
	private boolean writeBytes(byte[] bytes) throws IOException {
		OutputStream stream = null;
		try {
			// A failing getOutputStream makes the job fail through a false return, whereas a
			// failing write or flush throws and ends run.
			stream = socket.getOutputStream();
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (stream == null) {
			return false;
		}
		stream.write(bytes);
		stream.flush();
		PrintUtils.logDebug("bt socket write " + bytes.length + " bytes");
		return true;
	}
}
