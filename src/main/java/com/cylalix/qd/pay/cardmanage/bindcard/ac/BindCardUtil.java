/*
 * Drives the card-binding sequence as a chain of UPReq steps. Each step reports back through
 * onResult, which stores what the step returned and starts the next one. The constructor must run
 * first because it creates the first key-exchange step; start then applies any non-empty ids and
 * PIN key and launches that step. The order is key exchange, check-in, query, then (unless
 * selectDev is 3) a second key exchange, key download, APDU execution, re-download, and for
 * selectDev 1 a save-card step. The caller's Handler gets what -1 on a failed step, 4 when the
 * flow ends after the query, and 0 on completion.
 */
package com.cylalix.qd.pay.cardmanage.bindcard.ac;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.cylalix.qd.pay.devices.DeviceManager;

/**
 * 绑卡业务工具类
 *
 */
public class BindCardUtil implements UPReqListener {
	private final static String TAG = BindCardUtil.class.getSimpleName();
	
	Handler bindCardResultHandler = null; // 绑卡结果处理
	ExchangeKey exKey = null;
	CheckIn ckin = null;
	Query query = null;
	DownLoad download = null;
	ReDownLoad reDownload = null;
	SaveCard saveCard = null;
	ExecAPDU execAPDU = null;
	
	Context mContext = null;
	private String track2 = null; // 二磁道
	private String track3 = null; // 三磁道
	private String pwd = null;   // 密码
	private String money = null;
	private String devPasswrod = null;
	
	private String PIK = null;
	private String MAK = null;
	private String CSN = null;
	private String shortCSN = null;
	private String SK = null;
	private String exchangeKey = null;
	private String download60_p3 = null;
	private String account = null; // tn信息。用于下载密钥
	
	private String responseCode = null;
	
	/**
	 * These defaults stay unless start receives non-empty replacements; terminalId and merchantId
	 * are passed to every later request step, pinKey only to CheckIn.
	 */
	protected String merchantId = "301520060001024";
	protected String terminalId = "00000001";
	protected String pinKey = "PIN_KEY_PLACEHOLDER";
	
	/**
	 * Branches the flow: 3 stops after the query, and 1 adds the save-card step after re-download.
	 */
	private int selectDev = 0;
	
	public void start(String merchantId, String terminalId, String pinKey) {
		if(!TextUtils.isEmpty(merchantId)) {
			this.merchantId = merchantId;
		}
		
		if(!TextUtils.isEmpty(terminalId)) {
			this.terminalId = terminalId;
		}
		
		if(!TextUtils.isEmpty(pinKey)) {
			this.pinKey = pinKey;
		}
		// The fields must be set before this call, because each later step copies them when
		// onResult creates it.
		exKey.execute();
	}
	
	/**
	 * 绑定银行卡构造方法
	 * @param _bindCardResultHandler 绑卡结果处理
	 * @param _account tn信息。用于下载密钥
	 * @param psw  密码
	 * @param devPasswrod 闪付密码
	 * @param selectDev 当前使用设备标识
	 */
	public BindCardUtil(Context _mContext, Handler _bindCardResultHandler,
			String _account, String _track2, String _track3, String psw, String devPasswrod,
			int selectDev){
		this.mContext = _mContext;
		this.bindCardResultHandler = _bindCardResultHandler;
		this.account = _account;
		this.track2 = _track2;
		this.track3 = _track3;
		this.pwd = psw;
		this.devPasswrod = devPasswrod;
		this.selectDev = selectDev;
		// CSN is read once here from entry 3 of DeviceManager.DEVICES and passed to Query,
		// DownLoad and ReDownLoad.
		this.CSN = DeviceManager.DEVICES.get(3).CSN;
		exKey = new ExchangeKey(mContext, UPReq.STEP_EXCHANGEKEY, this);
	}
	
	@Override
	public void onResult(int step, int status, String... objs) {
		switch (step) {
			case UPReq.STEP_EXCHANGEKEY:     // 绑卡并交换密钥任务
				// Expects exactly two values, session key then exchange key; any other count is
				// treated as failure even with status OK.
				if(status == UPReq.STATUS.OK && objs != null && objs.length == 2) {
					SK = objs[0];
					exchangeKey = objs[1];
					ckin = new CheckIn(mContext, this, new String[]{SK, exchangeKey, terminalId, merchantId, pinKey});
					ckin.execute();

				} else {
					Message msg = bindCardResultHandler.obtainMessage();
					msg.what = -1;
					// The error payload is the first returned value, or an empty string when
					// nothing came back.
					msg.obj = (objs == null || objs.length <= 0) ? "" : objs[0];
					msg.sendToTarget();
				}
				break;
	
			case UPReq.STEP_CHKIN:     // 签到
				if(status == UPReq.STATUS.OK && objs != null && objs.length == 2) {
					PIK = objs[0];
					MAK = objs[1];
					query = new Query(mContext, this, new String[]{SK, exchangeKey, terminalId, merchantId, PIK, MAK, 
							track2, track3, CSN, pwd});
					query.execute();

				} else {
					Message msg = bindCardResultHandler.obtainMessage();
					msg.what = -1;
					msg.obj = (objs == null || objs.length <= 0) ? "" : objs[0];
					msg.sendToTarget();
				}
				break;
				
			case UPReq.STEP_QUERY:     // 绑定卡查询
				if(status == UPReq.STATUS.OK) {
					// Only status is checked here; for selectDev 3 the binding ends with what 4
					// and no key download.
					if(selectDev == 3) {
						Message msg = bindCardResultHandler.obtainMessage();
						msg.what = 4;
						msg.sendToTarget();
					} else {
						// A new exchange with a different step id, so its result lands in the
						// REEXCHANGEKEY case and replaces the SK and exchangeKey used by the
						// download steps.
						exKey = new ExchangeKey(mContext, UPReq.STEP_REEXCHANGEKEY, this);
						exKey.execute();
					}

				} else {
					Message msg = bindCardResultHandler.obtainMessage();
					msg.what = -1;
					msg.obj = (objs == null || objs.length <= 0) ? "" : objs[0];
					msg.sendToTarget();
				}
				break;
				
			case UPReq.STEP_REEXCHANGEKEY:     // 重新下载业务密钥时的交换密钥任务
				if(status == UPReq.STATUS.OK && objs != null && objs.length == 2) {
					SK = objs[0];
					exchangeKey = objs[1];
					download = new DownLoad(mContext, this, new String[]{SK, exchangeKey, terminalId, merchantId, account, CSN});
					download.execute();

				} else {
					Message msg = bindCardResultHandler.obtainMessage();
					msg.what = -1;
					msg.obj = (objs == null || objs.length <= 0) ? "" : objs[0];
					msg.sendToTarget();
				}
				break;
				
			case UPReq.STEP_DOWNLOAD:     // 业务密钥下载
				// Of the four values, only the last is kept; ReDownLoad later receives it as
				// download60_p3.
				if(status == UPReq.STATUS.OK && objs != null && objs.length == 4) {
					download60_p3 = objs[3];			
					execAPDU = new ExecAPDU(mContext, this);
					execAPDU.execute();

				} else {
					Message msg = bindCardResultHandler.obtainMessage();
					msg.what = -1;
					msg.obj = (objs == null || objs.length <= 0) ? "" : objs[0];
					msg.sendToTarget();
				}
				break;
				
			case UPReq.STEP_REDOWNLOAD:     // 低频指令执行任务
				// The single value is the re-download result; for selectDev 1 it goes to SaveCard,
				// otherwise straight to the Handler as obj with what 0.
				if(status == UPReq.STATUS.OK && objs != null && objs.length == 1) {
					if(selectDev == 1) {
						saveCard = new SaveCard(mContext, this,
								this.devPasswrod, objs);
						saveCard.execute();
					} else {
						Message msg = bindCardResultHandler.obtainMessage();
						msg.what = 0;
						msg.obj = objs[0];
						msg.sendToTarget();
					}

				} else {
					Message msg = bindCardResultHandler.obtainMessage();
					msg.what = -1;
					msg.obj = (objs == null || objs.length <= 0) ? "" : objs[0];
					msg.sendToTarget();
				}
				break;
				
			case UPReq.STEP_SAVECARD:  // 保存卡信息任务
				if(status == UPReq.STATUS.OK) {
					Message msg = bindCardResultHandler.obtainMessage();
					msg.what = 0;
					msg.obj = null;
					msg.sendToTarget();
				} else {
					Message msg = bindCardResultHandler.obtainMessage();
					msg.what = -1;
					msg.obj = (objs == null || objs.length <= 0) ? "" : objs[0];
					msg.sendToTarget();
				}
				break;
				
			case UPReq.STEP_EXECAPDU:  // 重新下载业务密钥
				if(status == UPReq.STATUS.OK){
					// objs[0] is the APDU result, passed to ReDownLoad after the stored
					// download60_p3.
					String result_p1 = objs[0];
					reDownload = new ReDownLoad(mContext, this,
							new String[]{SK, exchangeKey, terminalId, merchantId,
							account, CSN, download60_p3, result_p1});
					reDownload.execute();
				}else{
					Message msg = bindCardResultHandler.obtainMessage();
					msg.what = -1;
					msg.obj = (objs == null || objs.length <= 0) ? "" : objs[0];
					msg.sendToTarget();
				}
				
				break;
		}
	}

}
