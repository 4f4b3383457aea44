/*
 * Collects error reports in the local table and uploads them from one background thread. report
 * builds a JSON payload with app, OS and device details, stores it under a numeric key and wakes
 * the worker. The worker waits for the previous batch, reads rows with count 0 or else the rest,
 * and posts each to sendHandler, which starts a POST on the thread that created the reporter. A
 * successful response deletes the row by key and drops it from sendingList; once that map empties,
 * the worker is woken for the next batch.
 */
package com.cylalix.qd.pay.common.errorreport;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.cylalix.qd.pay.common.ApplicationConfig;
import com.cylalix.qd.pay.common.ApplicationUrl;
import com.cylalix.qd.pay.common.InstallUtils;
import com.cylalix.qd.pay.common.JsonOperation;
import com.cylalix.qd.pay.common.Log;
import com.cylalix.qd.pay.common.net.LoadControler;
import com.cylalix.qd.pay.common.net.OnLoadListener;
import com.cylalix.qd.pay.common.net.ResourceLoader;
import com.cylalix.qd.pay.devices.DeviceManager;
import com.cylalix.qd.pay.devices.impl.HeadSetDevice;
import com.cylalix.qd.pay.devices.impl.ICDevice;
import com.cylalix.qd.pay.devices.impl.hardware.headset.DovilaAPI;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class ErrorReporter implements Runnable{
	
	private static String VerCode = null;
	private static String VerName = null;
	private static String OSName = null;
	private static String OSVer = null;
	private static String OEM = null;
	private static String PhoneType = null;	
	private Thread upLoadThread = null;
	private boolean running = true;
	private static ErrorReporter errorReporter = null;
	private LoadControler mLoadControler;
	/**
	 * Maps key to JSON for the batch in flight; the worker waits until it is empty, and report
	 * skips storing a payload whose JSON is already in it.
	 */
	private Hashtable<String, String> sendingList = new Hashtable<String, String>();
	private List<ErrorInfo> errorList = new ArrayList<ErrorInfo>();
	private ErrorReportDatabase database;
	private Context mContext = null;
	private static ErrorInfo errorInfo = new ErrorInfo();
    
    /**
     * The first call builds the instance, opens the database and starts the worker; it must come
     * from an Activity on a thread with a Looper, because buildJSON casts the context to Activity
     * and sendHandler binds to the constructing thread's Looper.
     */
    public static ErrorReporter getInstance(Context _context){  
		if (errorReporter == null)  {  
			errorReporter = new ErrorReporter(_context);
		}  
		return errorReporter;
    } 
    
    Random rand;
    
    private ErrorReporter(Context _context){
    	rand = new Random();
    	mContext = _context;
    	database = ErrorReportDatabase.getInstance(_context);
    	initPhoneState();
    	// Field initializers, including lock and sendHandler, have already run here, so the new
    	// worker never sees a null lock.
    	startTask();
    }
    
    private void initPhoneState(){
    	String versionNam = null;
		int versionCode = 0;
		//初始化手机信息和当前程序版本信息
		try {
			PackageManager pm = mContext.getPackageManager();
			PackageInfo pInfo = pm.getPackageInfo(mContext.getPackageName(), 0);
			versionNam = pInfo.versionName;
			versionCode = pInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
		}
		VerCode = versionCode + "";
		VerName = versionNam;
		OSName = "Android";
		OSVer = android.os.Build.VERSION.RELEASE;
		OEM = android.os.Build.BRAND;
		PhoneType = android.os.Build.MODEL;
    }
    
    private void startTask(){
    	upLoadThread = new Thread(this);
    	upLoadThread.start();
    }
    
    /**
     * Clears running and wakes any wait; the interrupt makes a waiting worker return at once.
     */
    public synchronized void destory(){  
        this.running = false;
        synchronized (lock) {
            lock.notifyAll();
        }
        upLoadThread.interrupt();  
    }
    
	public void report(String ErrorType, String Action, String APP_ID, String Class_Name, String Content){
		// If the time and random digits end in 04005123, the leading zero makes every '0' become
		// '1', giving 14115123. Eight digits always fit the int that msg.what needs, and the
		// listener rebuilds the key with actionId + "", which cannot reproduce a leading zero.
		String key = System.currentTimeMillis() + "" + rand.nextInt(100);
		key = key.substring(key.length() - 8);
		if(key.charAt(0) == '0'){
			key = key.replace('0', '1');
		}
		// The payload is built twice, once for this check and once for the stored row.
		if(!sendingList.containsValue(buildJSON(ErrorType, Action, APP_ID, Class_Name, Content).toString())){
			database.addErrorInfo(new ErrorInfo(key,
					buildJSON(ErrorType, Action, APP_ID, Class_Name, Content).toString(), 0));
		}
		
		synchronized (lock) {
			lock.notifyAll();
		}
	}
	
	private JSONObject buildJSON(String ErrorType, String Action, String APP_ID, String Class_Name, String Content){
		JSONObject error = new JSONObject();  
		
		// choose the device CSN according to the connected headset type
		String csn = "";
		if(HeadSetDevice.headDeviceType == -1) {
			csn = DeviceManager.DEVICES.get(0).CSN;
		}
		else if (HeadSetDevice.headDeviceType == 0) {
			csn = DeviceManager.DEVICES.get(3).CSN;
		}
		else {
			csn = DeviceManager.DEVICES.get(1).CSN;
		}
		if(TextUtils.isEmpty(csn) && ApplicationConfig.isSupport) {
			csn = DeviceManager.DEVICES.get(2).CSN;
		}
		
		
		// sn is empty for type -1, ICDevice.SN for type 0, and DovilaAPI.SN otherwise.
		String sn = "";
		if(HeadSetDevice.headDeviceType == -1) {
			sn = "";
		}
		else if (HeadSetDevice.headDeviceType == 0) {
			sn = ICDevice.SN;
		}
		else {
			sn = DovilaAPI.SN;
		}
		try {
			error.put("VER_CODE", VerCode);  
			error.put("VER_NAME", VerName);  
			error.put("OS_NAME", OSName);  
			error.put("OS_VER", OSVer);  
			error.put("OEM", OEM);  
			error.put("PHONE_TYPE", PhoneType);    
			
			error.put("ERROR", ErrorType);  
			error.put("ACTION", Action);  
			error.put("APP_ID", APP_ID);  
			error.put("CLASS_NAME", Class_Name);  
			error.put("CONTENT", Content);  
			error.put("SN", sn);  
			error.put("CSN", csn);
			error.put("ERROR_CODE", "");  
		} catch (JSONException e) {
			e.printStackTrace();
		}  
		
		JSONObject root = null;
		try {
			root = JsonOperation.buildJSON("CLIENT_ERROR_INFO", error, (Activity) mContext, "999", true);
		} catch (JSONException e) {
			e.printStackTrace();
		}   
		Log.e("Report", root.toString());
		return root;
	}
	
	
	@Override
	public void run() {
		Message msg = null;
		while(running){
			// A single wait, not a loop: any notify, such as the one report sends, resumes the
			// pass.
			if(!InstallUtils.isNetworkOk(mContext)){     //没联网则等待
				synchronized (lock) {
					try {
						lock.wait();
					} catch (InterruptedException e) {
						return;    // destory()
					}
				}
			}
			
			// Looped because report() can wake the thread while sends are still pending.
			// Checked under lock, so the last response's notify cannot fall between check and wait.
			synchronized (lock) {
				while(!sendingList.isEmpty()){    //正在发送则等待
					try {
						lock.wait();
					} catch (InterruptedException e) {
						return;    // destory()
					}
				}
			}
			
			// Rows never sent (count 0) go first; rows with a raised count are read only when no
			// count-0 rows exist.
			errorList = database.getErrorList(true);
			if(errorList.isEmpty()){
				errorList = database.getErrorList(false);
				// After this wait errorList is still empty, so the loop below sends nothing and
				// the pass starts over with fresh checks.
				if(errorList.isEmpty()){    //队列为空则等待
					synchronized (lock) {
						try {
							lock.wait();
						} catch (InterruptedException e) {
							return;    // destory()
						}
					}
				}
			}
			
			sendingList.clear();
			// A response can clear errorList before the loop ends, so the loop sends from a copy.
			List<ErrorInfo> sending = new ArrayList<ErrorInfo>(errorList);
			for(int i = 0; i < sending.size(); i++){
				errorInfo = sending.get(i);
				msg = new Message();
				// The 8-digit key becomes the message id, passed on as the last argument of
				// startLoadingResource; the listener deletes by actionId.
				msg.what = Integer.parseInt(errorInfo.getKey());
				JSONObject object = null;
				// When two rows share a JSON, only the first key is tracked, though both are
				// posted.
				if(!sendingList.containsValue(errorInfo.getJson())) {
				    sendingList.put(errorInfo.getKey(), errorInfo.getJson());
				}
				try {
					object = new JSONObject(errorInfo.getJson());
				} catch (JSONException e) {
					e.printStackTrace();
				}
				msg.obj = object;
				sendHandler.sendMessage(msg);
			}
		}
	}

	private Object lock = new Object(); 
	/**
	 * Created with no Looper argument, so it runs on the Looper of the thread that built the
	 * reporter; each message starts one POST of the payload bytes to BusinessURL, tagged with
	 * msg.what.
	 */
	Handler sendHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			mLoadControler = ResourceLoader.getInstance(mContext)
					.startLoadingResource(ApplicationUrl.BusinessURL, "POST", null,
							null, msg.obj.toString().getBytes(), 0, 0,
							false, false, mOnLoadListener, msg.what);
		}
	};
	
	private OnLoadListener mOnLoadListener = new OnLoadListener() {
		
		@Override
		public void data(byte[] data, int length, String url, int requestId, int actionId) {
			// Deletes the row before touching sendingList; the worker resumes only after the last
			// tracked key is removed here.
			database.deleteErrorInfo(actionId + "");
			if(sendingList.containsKey(actionId + "")){
				sendingList.remove(actionId + "");
			}
			if(sendingList.isEmpty()){
				errorList.clear();
				synchronized (lock) {
					lock.notifyAll();
				}
			}
		}
		
		@Override
		public void error(int id, String description, String failingUrl, int requestId, int actionId) {
			// The row stays in the database and is sent again on the pass that the next report
			// starts.
			Log.e("sendError", actionId + ":" + description);
			sendingList.remove(actionId + "");
		}
		
	};

}
