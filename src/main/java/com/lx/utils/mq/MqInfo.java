/*
 * Serializable envelope for delayed MQ calls. It names one or more targets as parallel arrays of
 * service, bean and method names, carries the payload, tenant and request id, and records
 * per-method success and a retry count, so a redelivered copy reruns only the methods that failed.
 * Constructors take the request id from MDC or generate one, and record OS.getFirmId(). The first
 * send waits delay seconds; retry n waits retryList[n-1].
 */
package com.lx.utils.mq;

import com.lx.util.LX;
import com.lx.utils.OS;

import java.io.Serializable;

import lombok.Data;
import lombok.experimental.Accessors;

import org.slf4j.MDC;

@Data
@Accessors(chain = true)
public class MqInfo implements Serializable{

	/**
	 * Fixed so that serialized copies stay readable after the class changes.
	 */
	public static final long serialVersionUID = 5000994421832722661L;

	/**
	 * 功能名称,用于记录消息执行情况,如"CfgUser订单添加"
	 */
	private String nameOfFunction;

	/** requestId */
	private String requestId;

	/** 租户ID */
	private String firmId;

	/**
	 * 消息体
	 */
	private Object msg;

	/**
	 * 首次发送的延迟时间(秒)<br>
	 *     重试时改取retryList[retryCount-1]
	 */
	private long delay;

	/** 服务名称 **/
	private String[] serviceName;

	/** 调用对象名称 */
	private String[] className;

	/** 调用对象的方法名称 */
	private String[] methodName;

	/** 调用对象的对应方法是否执行成功 */
	private Boolean[] methodSuccessed ;

	/**
	 * 已经重试的次数<br>
	 *     第一次执行，值为0<br>
	 *     执行一次自增一次<br>
	 *     此数值用来决定实际延迟的时间取 delay 还是 retryList[retryCount-1]
	 */
	private int retryCount;

	private String email ;

	/** 每次重试的延迟时间(秒) */
	private  long[] retryList;

	private MqInfo(){

	}

	protected MqInfo(String nameOfFunction,String serviceName,String className,String methodName){
		// No delay and no retry list, so the first failure goes straight to the final-failure
		// branch in RabbitUtil.retry.
		this(nameOfFunction,0,null,serviceName,className,methodName);
	}

	protected MqInfo(String nameOfFunction,long delay,long[] retryList,String serviceName,String className,String methodName){
		this(nameOfFunction,delay,retryList,new String[]{serviceName},new String[]{className},new String[]{methodName});
	}

	protected MqInfo(String nameOfFunction,long delay,long[] retryList,String[] serviceName,String[] className,String[] methodName){
		this.nameOfFunction=nameOfFunction;
		this.delay=delay;
		this.serviceName=serviceName;
		this.className=className;
		this.methodName=methodName;
		// Sized from methodName; elements start null, which the consumer treats as not yet run.
		this.methodSuccessed = new Boolean[methodName.length];
		LX.exMsg(
				serviceName.length != className.length ||
						className.length != methodName.length
				,"请检查参数是否正确!");
		// When LX.isEmpty(requestId) holds, a generated id replaces it and is passed to
		// OS.setLogTraceId, so logs and the message share one id.
		this.requestId= MDC.get("requestId");
		this.retryList=retryList;
		if(this.retryList==null){
			// null becomes an empty array so addCount can read length without a null check.
			this.retryList=new long[0];
		}
		if(LX.isEmpty(requestId)){
			this.requestId=LX.uuid32(10);
			OS.setLogTraceId(requestId);
		}
		this.firmId=OS.getFirmId();
	}

	public boolean addCount(){
		// Always increments, and returns true while the count before incrementing is below the
		// list length; with retryList {10,60}: 0→1 true, 1→2 true, 2→3 false.
		return this.retryList.length>this.retryCount++;
	}

	//实际延迟的时间(秒)
	public long getActualDelay(){
		// After addCount moves the count to 1 this returns retryList[0]; with {10,60} that is 10
		// seconds, then 60.
		return this.retryCount==0?this.delay:this.retryList[this.retryCount-1];
	}
}
