/*
 * Runs a single worker thread that takes BleTask items from a queue in order and performs them
 * over one BluetoothGatt connection. Print tasks are turned into bytes according to ptype, run
 * through CommandEncoder, split into chunkSize pieces and written without response, with a
 * one-second pause after each piece; the outcome is posted to the handler as a SEND_DATA
 * PrintResult. Notification tasks only toggle characteristic notification. The thread starts in
 * the constructor, blocks on a lock while the queue is empty, is woken by addTask, and exits after
 * cancel.
 */
package com.zalvobex.printsdk.core.bluetooth2;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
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
import com.zalvobex.printsdk.core.bluetooth.CommandEncoder;
import com.zalvobex.printsdk.util.PrintUtils;
import com.zalvobex.printsdk.util.TableEscRenderer;

import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * ble 写数据线程
 */
public class BleWriteThread extends Thread {
    private boolean running = false;
    /**
     * Set by cancel; run's loop ends once it reads true.
     */
    private boolean stopped = false;
    private BluetoothGatt gatt;
    /**
     * Monitor used only for the idle wait and its wake-up; the queue itself is a concurrent queue
     * and needs no lock.
     */
    private final Object lock;
    private ConcurrentLinkedQueue<BleTask> taskQueue = new ConcurrentLinkedQueue<>();
    private Handler handler;

    /**
     * 分包大小，每包写入后等待1000ms
     */
    private int chunkSize = 20;

    public BleWriteThread(BluetoothGatt gatt, Handler handler) {
        this.gatt = gatt;
        this.handler = handler;
        lock = new Object();
        // The thread starts at once, so gatt and handler are assigned first; the loop then blocks
        // in waitForTask until the first task arrives.
        start();
    }

    public boolean addTask(BleTask task) {
        // offer on this unbounded queue returns true for any non-null task and throws on null.
        // wakeUp with no waiting thread has no effect, and a busy thread picks the task up on its
        // next poll.
        boolean succ = taskQueue.offer(task);
        if (!running) {
            //有任务 就唤醒线程处理
            wakeUp();
        }
        return succ;
    }

    /**
     * 默认20，最小20
     */
    public void setChunkSize(int size) {
        // Values below 20 are raised to 20, e.g. setChunkSize(8) stores 20; larger values are
        // stored as given.
        if (size < 20) {
            size = 20;
        }
        chunkSize = size;
    }

    public void wakeUp() {
        synchronized (lock) {
            lock.notifyAll();
        }
    }

    private void waitForTask() {
        synchronized (lock) {
            try {
                // Checking emptiness under the lock lets a task queued just before this skip the
                // wait; an interrupt simply returns to run, which polls again.
                if (taskQueue.isEmpty()) lock.wait();
            } catch (InterruptedException e) {
            }
        }
    }

    public boolean isStopped() {
        return stopped;
    }

    public void cancel() {
        // Clearing first means the woken thread finds no work; queued tasks are dropped without
        // any SEND_DATA result, while a task already executing still runs to its end.
        taskQueue.clear();//清除消息队列
        wakeUp();
        stopped = true;
    }

    @Override
    public void run() {
        // Each pass drains the queue, then blocks until woken.
        while (!stopped) {
            processTasks();
        }
    }

    //读task并执行
    private void processTasks() {
        BleTask task;
        // Tasks run strictly in FIFO order on this one thread, so two tasks' GATT operations never
        // overlap.
        while ((task = taskQueue.poll()) != null) {
            boolean isSucc = executeTask(task);//执行task //重试三次
            // Only print tasks report back; notification tasks send no message even when they
            // fail. The taskid from params is copied so the receiver can match the result to its
            // job.
            if (task.taskType == 0) {
                PrintParameters params = task.params;
                PrintResult result = new PrintResult();
                result.taskId = params.taskid;
                if (isSucc) {
                    result.state = States.OK;
                    result.msg = "打印成功";
                    Message.obtain(handler, States.SEND_DATA, result).sendToTarget();
                } else {
                    result.state = States.ERROR;
                    result.msg = "打印失败";
                    Message.obtain(handler, States.SEND_DATA, result).sendToTarget();
                }
            }
            //任务之间间隔200ms
            try {
                // Fixed 200 ms gap after every task, successful or not, including notification
                // tasks.
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        running = false;
        // Once cancelled, skip the wait so run's loop can see stopped and exit.
        if (!isStopped()) {
            waitForTask();
        }
    }

    /**
     * Returns false when data is null or its Java type does not match ptype. A taskType other than
     * 0 or 1 does nothing and returns true.
     */
    private boolean executeTask(final BleTask task) {
        boolean isSucc = true;
        if (task.taskType == 0) {
            PrintParameters params = task.params;
            if (params.data == null) {
                PrintUtils.logError("BLE: data为空");
                return false;
            }
            // ptype 0 takes byte[], 1 a String encoded as text, 2 a String encoded as hex, 3 a
            // TableManage, 4 a Bitmap; every branch passes the bytes through CommandEncoder before
            // writing.
            if (params.ptype == 0) {//byte[]指令
                if (params.data instanceof byte[]) {
                    byte[] data = (byte[]) params.data;
                    data = CommandEncoder.encode(CommandEncoder.TYPE_RAW,data);

                    isSucc = writeData(task.serviceUuid, task.characteristicUuid, task.address, data);
                } else {
                    PrintUtils.logError("BLE: data数据类型错误");
                    return false;
                }
            } else if (params.ptype == 1) {//字符串
                if (params.data instanceof String) {
                    String data = (String) params.data;
                    byte[] bytes = CommandEncoder.encode(CommandEncoder.TYPE_TEXT,data);

                    isSucc = writeData(task.serviceUuid, task.characteristicUuid, task.address, bytes);
                } else {
                    PrintUtils.logError("BLE: data数据类型错误");
                    return false;
                }
            } else if (params.ptype == 2) {//字符串
                if (params.data instanceof String) {
                    String data = (String) params.data;
                    byte[] bytes = CommandEncoder.encode(CommandEncoder.TYPE_HEX,data);
                    isSucc = writeData(task.serviceUuid, task.characteristicUuid, task.address, bytes);
                } else {
                    PrintUtils.logError("BLE: data数据类型错误");
                    return false;
                }
            } else if (params.ptype == 3) {//表格
                if (params.data instanceof TableManage) {
                    TableManage tableData = (TableManage) params.data;

                    byte[] tableContent;
                    // A table can render into several byte blocks. Each one gets a paper-height
                    // command in front and a feed command behind and is sent separately; the first
                    // failed block stops the rest. An empty list leaves isSucc true.
                    List<byte[]> byteDatas = TableEscRenderer.toEscBytes(tableData, params.paper_width, params.paper_height);
                    for (byte[] d : byteDatas) {
                        tableContent = PrintUtils.concatBytes(CommandEncoder.paperHeightCommand(params.paper_height), d);
                        tableContent = PrintUtils.concatBytes(tableContent, CommandEncoder.feedCommand());
                        tableContent = CommandEncoder.encode(
									CommandEncoder.TYPE_RAW,tableContent);
                        isSucc = writeData(task.serviceUuid, task.characteristicUuid, task.address, tableContent);
                        if (!isSucc) {
                            PrintUtils.logError("BLE: 发送失败");
                            return isSucc;
                        }
                    }
                } else {
                    isSucc = false;
                    PrintUtils.logError("BLE: data数据类型错误");
                    return false;
                }
            } else if (params.ptype == 4) {//bitmap
                if (params.data instanceof Bitmap) {
                    Bitmap data = (Bitmap) params.data;
                    byte[] imgData;
                    // printType picks the image converter: 9-dot, 24-dot, or thermal for any other
                    // value.
                    if (params.printType == PrintParameters.PT_DOT9) {
                        imgData = new TJmCmdDot9().convertImage(data);
                    } else if (params.printType == PrintParameters.PT_DOT24) {
                        imgData = new TJmCmdDot24().convertImage(data);
                    } else {
                        imgData = new TJmCmdThermal().convertImage(data);
                    }
                    // Images get the paper-height and feed framing only when paper_height is
                    // positive, while table blocks always get it.
                    if(params.paper_height > 0){
                        imgData = PrintUtils.concatBytes(CommandEncoder.paperHeightCommand(params.paper_height), imgData);
                        imgData = PrintUtils.concatBytes(imgData, CommandEncoder.feedCommand());
                    }
                    imgData = CommandEncoder.encode(
									CommandEncoder.TYPE_RAW,imgData);
                    isSucc = writeData(task.serviceUuid, task.characteristicUuid, task.address, imgData);
                } else {
                    PrintUtils.logError("BLE: data数据类型错误");
                    return false;
                }
            } else {
                // An unknown ptype is logged and the task returns false.
                isSucc = false;
                PrintUtils.logError("BLE: 不支持的打印类型");
            }
        } else if (task.taskType == 1) {//写通知
            isSucc = setNotification(task.serviceUuid, task.characteristicUuid, task.enable);
        }
        return isSucc;
    }

    /**
     * Returns null when there is no connection or when the task's address is not the connected
     * device, so a task for another printer fails instead of writing here.
     */
    private List<BluetoothGattService> findServices(BluetoothGatt gatt, String address) {
        if (gatt == null) {
            return null;
        }
        if (!gatt.getDevice().getAddress().equals(address)) {
            return null;
        }
        return gatt.getServices();
    }

    /**
     * 写数据 (按chunkSize分包发送)
     */
    public boolean writeData(String serviceUuid, String characteristicUuid, String address, byte[] datas) {
        // Services and characteristics are matched on UUID.toString, which is lowercase with
        // hyphens, so the UUIDs given must use that same form. Only the first matching
        // characteristic is written; no match returns false.
        List<BluetoothGattService> serviceList = findServices(gatt, address);
        if (serviceList == null) {
            return false;
        }

        for (BluetoothGattService serviceItem : serviceList) {
            if (!serviceItem.getUuid().toString().equals(serviceUuid)) {
                continue;
            }
            List<BluetoothGattCharacteristic> characteristicList = serviceItem
                    .getCharacteristics();
            for (BluetoothGattCharacteristic characteristicItem : characteristicList) {
                if (!characteristicItem.getUuid().toString()
                        .equals(characteristicUuid)) {
                    continue;
                }
                //拿到这个characteristic对象进行写操作
                //先分包
                List<byte[]> subBytes = PrintUtils.splitBytes(datas, chunkSize);
                boolean isSucc = false;
                for (byte[] subData : subBytes) {
                    // The write type is set on each chunk before doWrite; no-response writes get
                    // no acknowledgement, and the pause after each chunk spaces them out.
                    characteristicItem.setValue(subData);
                    characteristicItem.setWriteType(
                            BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                    isSucc = doWrite(characteristicItem);
                    PrintUtils.logDebug("send " + subData.length + "  " + isSucc);
                    if (!isSucc) {
                        // A failed chunk ends the payload at once; chunks already sent stay sent.
                        return isSucc;
                    } else {
                        //写入成功后每次延迟1000毫秒
                        try {
                            // The 1000 ms pause follows every successful chunk, including the last
                            // one.
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
                return isSucc;
            }
        }
        return false;
    }

    /**
     * Synchronized on this thread object, so callers of the public writeData take turns at each
     * GATT write. It tries once, then retries up to three times, sleeping 200, 400 and 600 ms; it
     * returns true only when fewer than three retries were used.
     */
    private synchronized boolean doWrite(BluetoothGattCharacteristic ch) {
        if (gatt == null) {
            return false;
        }
        boolean isSucc = gatt.writeCharacteristic(ch);
        int count = 0;
        /** 尝试3次*/
        while (!isSucc && count < 3) {
            count++;
            try {
                Thread.sleep(count * 200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            isSucc = gatt.writeCharacteristic(ch);
            PrintUtils.logDebug("重新发送: " + count);
        }
        return count != 3;
    }

    /**
     * 写 Notification （读）
     */
    public boolean setNotification(String serviceUuid, String characteristicUuid,
                                   boolean enable) {
        // Unlike writeData, no address check is made; it acts on whatever device gatt is connected
        // to.
        if (gatt != null) {
            List<BluetoothGattService> serviceList = gatt.getServices();
            for (BluetoothGattService serviceItem : serviceList) {
                if (!serviceItem.getUuid().toString().equals(serviceUuid)) {
                    continue;
                }
                List<BluetoothGattCharacteristic> characteristicList = serviceItem
                        .getCharacteristics();
                for (BluetoothGattCharacteristic characteristicItem : characteristicList) {
                    if (!characteristicItem.getUuid().toString()
                            .equals(characteristicUuid)) {
                        continue;
                    }
                    // notification

                    boolean isSucc = setNotificationWithRetry(gatt, characteristicItem,
                            enable);
                    PrintUtils.logDebug("setNotification:" + isSucc);
                    return isSucc;
                }
            }
        }
        return false;
    }

    /**
     * Only calls setCharacteristicNotification and writes no client configuration descriptor. It
     * retries up to five times with sleeps growing from 200 to 1000 ms and returns true only when
     * fewer than five retries were used.
     */
    private boolean setNotificationWithRetry(BluetoothGatt gatt,
                                             BluetoothGattCharacteristic ch, boolean enable) {
        boolean isSucc = gatt.setCharacteristicNotification(ch, enable);
        int count = 0;
        while (!isSucc && count < 5) {
            count++;
            try {
                Thread.sleep(count * 200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            isSucc = gatt.setCharacteristicNotification(ch, enable);
            PrintUtils.logDebug("setNotification: " + count);
        }

        return count != 5;
    }
}
