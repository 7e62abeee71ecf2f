/*
 * Lazily created singleton that batches messages for Elasticsearch. offer() hands each message to
 * a task on a shared pool, which drops messages without hosts or an index and trims the oldest
 * entry once the in-memory queue passes 9000. start() occupies one pool thread forever, draining
 * up to 500 messages per batch and sending them in one insertList call to the index name plus the
 * current date. A batch uses the hosts, index and type of the last message polled into it.
 */
package com.lx.utils.es;

import com.lx.util.LX;
import com.lx.utils.es.entity.EsInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ESUtil {

	private static final Logger log = LoggerFactory.getLogger(ESUtil.class);

	private final static ThreadPoolExecutor threadPoolExecutor ; 

	private final static LinkedBlockingQueue<EsInfo> QUEUES ;

	/**
	 * volatile so the double-checked null test in getInstans sees a fully constructed instance.
	 */
	private static volatile ESUtil esUtil = null ;

	private  ESUtil(){}

	static {
		// 4 core and 8 max threads with a 5000-slot task queue; extra threads start only once that
		// queue is full, and when all are busy and the queue is full DiscardOldestPolicy silently
		// drops the oldest pending task. One core thread is permanently taken by start().
		threadPoolExecutor = new ThreadPoolExecutor(4, 8, 10l, TimeUnit.SECONDS, new ArrayBlockingQueue<>(5000), new ThreadPoolExecutor.DiscardOldestPolicy());
		QUEUES = new LinkedBlockingQueue<>();
	}

	public static ESUtil getInstans() {
		if (esUtil == null){
			synchronized (ESUtil.class){
				if (esUtil == null){
					esUtil = new ESUtil();
					// Called inside the lock, so only one draining loop is ever started.
					esUtil.start();
				}
			}
		}
		return esUtil;
	}

	public void offer(EsInfo msg){
		threadPoolExecutor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					if (LX.isEmpty(msg.getEsHosts())) {
						//如果没有ES就不走队列，直接return
						return;
					}
					if (LX.isEmpty(msg.getIndex())) {
						//如果ES的索引为空就不把消息加入到队列中
						return;
					}
					// The size check and the offer are separate steps, so concurrent tasks can
					// push the queue slightly past the limit.
					if (QUEUES.size() > 9000) {
						//队列超过9000条则直接删除队列头的数据
						QUEUES.poll();
					}
					QUEUES.offer(msg);
				}catch (Exception e){

				}
			}
		});
	}

	private void start(){
		threadPoolExecutor.execute(new Runnable() {
			@Override
			public void run() {
				List<String> ls= null;
				while (true) {
					try {
						while (true) {
							ls = new ArrayList<>(500);
							EsInfo e = null;
							// A batch closes at 500 messages or at the first 5-second gap with no
							// message; an empty batch sends nothing and loops again.
							for (int j = 0; j < 500; j++) {
								EsInfo msg = QUEUES.poll(5, TimeUnit.SECONDS);
								if (msg == null) {
									break;
								}
								e = msg;
								ls.add(msg.getMsg());
							}

							if (ls.size() > 0) {
								// The index gets an eight-digit date suffix, e.g. index "app-log"
								// becomes "app-log" followed by the yyyyMMdd digits, so each day
								// writes to its own index.
								ElasticLowerClient.getInstance(e.getEsHosts(), "", "").insertList(ls, (e.getIndex() + LX.getDate("yyyyMMdd")), e.getType());
							}
						}
					} catch (Exception e) {
						// Messages already polled into the failed batch are not put back; the
						// outer loop then resumes draining.
						log.info("上传日志失败!",e);
					}
				}
			}
		});
	}

	private static void sleep(long t){
		try {
			Thread.sleep(t);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
}
