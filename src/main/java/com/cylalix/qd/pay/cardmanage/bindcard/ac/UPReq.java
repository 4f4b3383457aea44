/*
 * Sends card-binding requests as hex-encoded bytes and parses the hex-encoded, bitmap-driven 8583
 * replies into fields that later steps read. A subclass builds a request in buildReq and passes it
 * to sendToNet. The loader posts it, and resultLoadListener either hex-encodes the reply into
 * processRsp or reports ERR_NET to the UPReqListener. Subclass parsing can call parse8583, which
 * stores ACCOUNT, responseCode, money, the APDU pieces and the PIK and MAK keys in instance fields
 * shared across steps. pinKey must already be set when a reply carrying field 62 is parsed.
 */
package com.cylalix.qd.pay.cardmanage.bindcard.ac;

import com.cylalix.qd.pay.common.JsonOperation;
import android.content.Context;

import com.cylalix.qd.pay.common.ApplicationUrl;
import com.cylalix.qd.pay.common.CommonMethods;
import com.cylalix.qd.pay.common.Log;
import com.cylalix.qd.pay.common.Utils;
import com.cylalix.qd.pay.common.net.LoadControler;
import com.cylalix.qd.pay.common.net.OnLoadListener;
import com.cylalix.qd.pay.common.net.ResourceLoader;

import java.util.HashMap;

public abstract class UPReq {

	public String req;	
	
	/**
	 * Status codes passed as the second argument of UPReqListener.onResult; the network error path
	 * below reports ERR_NET.
	 */
	public   static final class STATUS {
		public final static int OK	= 0;
		public final static int ERR_DATA	= 1;
	
		public final static int ERR_APDU	= 2;
		public final static int ERR_NET	= 3;
		public final static int ERR_QUERY	= 4;
		public final static int ERR	= 4;
	}
	
	/**
	 * Step identifiers; parse8583 picks the bitmap offset and the field layouts from STEP_CHKIN,
	 * STEP_QUERY, STEP_DOWNLOAD and STEP_REDOWNLOAD, and leaves the bitmap string empty for any
	 * other value.
	 */
	public final static int STEP_EXCHANGEKEY=0, STEP_CHKIN=1, STEP_QUERY=2, STEP_REEXCHANGEKEY=3, STEP_DOWNLOAD = 4, STEP_REDOWNLOAD=5, STEP_SAVECARD = 6, STEP_EXECAPDU = 7;	

    
    /**
     * Filled by parse8583: responseCode from field 39, ACCOUNT from field 2 in the query step and
     * money from field 54.
     */
    public String responseCode = null;
    public String ACCOUNT = null;
    public String money = null;
    
	protected String merchantId = null;
	protected String terminalId = null;
	/**
	 * Key under which parse8583 decrypts both keys in field 62; it must be set before such a reply
	 * is parsed.
	 */
	protected String pinKey = null;
	protected String exchangeKey = null;
	protected String SK = null;
	/**
	 * Plain PIK and MAK, stored only after their check values match.
	 */
	protected String PIK,  MAK;	
	/**
	 * APDU1 to APDU3 come from field 61 in the download step, APDU_BIND_CARD in the redownload
	 * step.
	 */
	protected String APDU1, APDU2, APDU3, APDU_BIND_CARD; 
	protected String DOWNLOAD_60_PART3;
	
	/**
	 * Tags every request and reply in the log and is the first argument of each onResult call.
	 */
	protected int currTransType = -1;
	LoadControler mLoadControler = null;
	UPReqListener uprl = null;
	Context mContext = null;
	HashMap header = new HashMap();
	
	/**
	 * Stores the context, listener and transaction type; the subclass sets the keys and
	 * identifiers it needs.
	 */
	protected UPReq(Context context, UPReqListener _uprl, int transType, String ...params){
		mContext = context;
		uprl = _uprl;
		currTransType = transType;
		header.put("Content-type", "application/x-www-form-urlencoded");
	}
	
	
	
	
	/**
	 * 交易执行 
	 */
	public abstract void execute();
	
	/**
	 * 组包!！！！
	 * @throws Exception
	 */
	protected abstract String buildReq() throws Exception;
	
	/**
	 * 解包！！！
	 * @param rsp
	 */
	protected abstract void processRsp(String rsp);
	
	
	/**
	 * req must be a hex string, since it is converted to bytes before the POST to UpayBindURL with
	 * the 30000 timeout argument; the reply reaches resultLoadListener, and mLoadControler holds
	 * the handle of the latest request.
	 */
	protected void sendToNet(String req){
		Log.e(currTransType+" REQ:", req);
		mLoadControler = ResourceLoader.getInstance(mContext).startLoadingResource(
				ApplicationUrl.UpayBindURL, "POST", null, null, JsonOperation.hexToBytes(req), 0L, 0, false, false, resultLoadListener, 30000, 0);
	}
	
	/**
	 * Bridges the loader to the subclass: reply bytes go back to hex before processRsp, so parsing
	 * works on hex offsets. Failures skip processRsp and go straight to the listener with the
	 * description.
	 */
	protected OnLoadListener resultLoadListener = new OnLoadListener(){

		@Override
		public void data(byte[] data, int length, String url, int requestId, int actionId) {
			String rsp = Utils.hexEncode(data);
			Log.e(currTransType+" RSP:", rsp);
			processRsp(rsp);
		}

		@Override
		public void error(int id, String description, String failingUrl, int requestId, int actionId) {
			uprl.onResult(currTransType, STATUS.ERR_NET, description);
		}

		
		
	};
	
	/**
	 * Frames a packet as 02, f2, the byte length of f4, f4, an LRC byte and 03. The LRC covers the
	 * leading 02 through f4 but not the trailing 03. f4 must have an even length: "A1B2C3" gives
	 * f4len 3, while an odd length such as 5 characters is counted as 2 bytes.
	 */
	protected String buildData(String f2, String f4){
		String F1 = "02";
		String F2 = f2;
	    int f4len = f4.length()/2;
	    String F3 = CommonMethods.convertInt2String(f4len, 8);
	    String F4 = f4;
	    String F5 = Utils.hexEncode(new byte[]{Utils.calcLRC(JsonOperation.hexToBytes(F1+F2+F3+F4))});
	    String F6 = "03";
	    return F1+F2+F3+F4+F5+F6;
	}
	
	/**
	 * Drops the first byte and appends each remaining byte's decimal value, so every byte after
	 * the first must be 0 or 1 for the result to be a bit string. For example, {x,1,0,0,0,0,0,0,1}
	 * gives "10000001" before the hex conversion.
	 */
	protected String makeBitmap(byte[] bitmap){
		byte[] realbitmap = new byte[bitmap.length-1];
		System.arraycopy(bitmap, 1, realbitmap, 0, realbitmap.length);
				
		StringBuffer sbf = new StringBuffer();
		for(byte bit : realbitmap){
			sbf.append(bit);
		}
		String bitmapHex = Utils.convertBinToHex(sbf.toString());
		realbitmap = null;
		sbf = null;
		return bitmapHex;
	} 
	
	/**
	 * Walks the hex reply field by field in ascending field number. Every length and offset counts
	 * hex characters, two per byte. Each field's end offset feeds the next field's start, so the
	 * order of the blocks must follow the field numbers. A reply shorter than the bitmap promises
	 * makes substring throw, and a non-numeric length prefix makes parseInt throw.
	 */
	protected boolean parse8583(String decodeF4, int type){
		String tag=" parse8583() ";
		String bitMapStr = "";
		if(type == STEP_CHKIN || type == STEP_QUERY){
			bitMapStr = decodeF4.substring(30, 46);
		} else if(type == STEP_DOWNLOAD || type == STEP_REDOWNLOAD){
			bitMapStr = decodeF4.substring(4, 20);
		}
		Log.d(tag, "位元表: "+bitMapStr);
		String bin = Utils.convertHexToBin(bitMapStr);
		Log.d(tag+" bin>>>: ", bin);
		String posStr = "";
		// Bits become marks such as "*2*;*3*;"; the asterisks keep a check for "*2*" from matching
		// "*25*".
		for(int i=0;i<bin.length();i++){
			String  mark = bin.substring(i,i +1);
			if(mark.equals("1")){
				posStr += "*"+(i+1)+"*;";
			}
		}
		Log.d(tag+" posStr>>>: ", posStr);
		
		int res2len = 0;
		// Field 2 starts right after the bitmap: at 46 (20+26) for check-in and query, where the
		// bitmap spans 30 to 46, and at 20 for download, where it spans 4 to 20. res2end keeps
		// that start when field 2 is absent or not parsed, as for STEP_CHKIN.
		int TPDULen = 26;
		if(type == STEP_DOWNLOAD || type == STEP_REDOWNLOAD){
    	TPDULen=0;
		}
		
	 int res2end=20+TPDULen;
		// The query layout uses a two-digit count of digits padded to even. A count of "19" reads
		// 20 characters, and ACCOUNT keeps the first 19, dropping the pad.
		if(posStr.contains("*2*") && type == STEP_QUERY){
			res2len = Integer.parseInt(decodeF4.substring(20+TPDULen, 20+TPDULen+2));
			Log.d(tag, "2域长度位: "+decodeF4.substring(20+TPDULen, 20+TPDULen+2));
			int res2len_copy = res2len;
			res2len=(res2len%2 == 0) ? res2len:res2len+1;
			Log.d(tag, "2域长度: "+res2len);
			String res2 = decodeF4.substring(20+TPDULen+2, 20+TPDULen+2+res2len);
			Log.d(tag, "2域主帐号: "+res2);
			if(res2len_copy%2 != 0){
				ACCOUNT = res2.substring(0, res2len_copy);
			}else{
				ACCOUNT = res2;
			}
			Log.d(tag, "2域主帐号ACCOUNT: "+ACCOUNT);
			res2end = 20+TPDULen+2+res2len;
		} else if(posStr.contains("*2*") && (type == STEP_DOWNLOAD || type == STEP_REDOWNLOAD)){
			res2len = Integer.parseInt(decodeF4.substring(20+TPDULen, 20+TPDULen+4));
			Log.d(tag, "2域长度位: "+decodeF4.substring(20+TPDULen, 20+TPDULen+4));
			res2len = res2len*2;
			Log.d(tag, "2域长度: "+res2len);
			String res2 = decodeF4.substring(20+TPDULen+4, 20+TPDULen+4+res2len);
			Log.d(tag, "2域主帐号: "+res2);
			
			res2end = 20+TPDULen+4+res2len;
		}
	   
		Log.d(tag+" res2end>>>: ", ""+res2end);
		int res3len = 0;
		// Fixed-length fields advance by their size in hex characters, and an absent field adds 0,
		// so the next start stays put.
		if(posStr.contains("*3*")){
			res3len = 6;
			String res3 = decodeF4.substring(res2end, res2end+6);
			Log.d(tag, "3域交易处理码: "+res3);
			
		}
		
		int res3end=res2end+res3len;
		Log.d(tag+" res3end>>>: ", ""+res3end);

		int res11len = 0;
		if(posStr.contains("*11*")){
			res11len = 6;
			String res11 = decodeF4.substring(res3end, res3end+6);
			Log.d(tag, "11域受卡方系统跟踪号: "+res11);
		}
		
		int res11end=res3end+res11len;
		Log.d(tag+" res11end>>>: ", ""+res11end);
		
		int res12len = 0;
		if(posStr.contains("*12*")){
			res12len = 6;
			String res12 = decodeF4.substring(res11end, res11end+6);
			Log.d(tag, "12域受卡方所在地时间: "+res12);
		}

		int res12end=res11end+res12len;
		Log.d(tag+" res12end>>>: ", ""+res12end);
		int res13len = 0;
		if(posStr.contains("*13*")){
			res13len = 4;
			String res13 = decodeF4.substring(res12end, res12end+4);
			Log.d(tag, "13域受卡方所在地日期: "+res13);
		}
		
		int res13end=res12end+res13len;
		Log.d(tag+" res13end>>>: ", ""+res13end);
		int res14len = 0;
		if(posStr.contains("*14*")){
			res14len = 4;
			String res14 = decodeF4.substring(res13end, res13end+4);
			Log.d(tag, "14域卡有效期: "+res14);
		}
		
		int res14end=res13end+res14len;
		Log.d(tag+" res14end>>>: ", ""+res14end);
		int res25len = 0;
		if(posStr.contains("*25*")){
			res25len = 2;
			String res25 = decodeF4.substring(res14end, res14end+2);
			Log.d(tag, "25域服务点条件码: "+res25);
		}
		
		int res25end=res14end+res25len;
		Log.d(tag+" res25end>>>: ", ""+res25end);
		int res32len = 0;
		int res32end=res25end;
		// Field 32 uses the same two-digit, rounded-up-to-even length as field 2 in the query
		// step.
		if(posStr.contains("*32*")){
			res32len = Integer.parseInt(decodeF4.substring(res25end, res25end+2));
			Log.d(tag, "32域长度位: "+decodeF4.substring(res25end, res25end+2));
			res32len=(res32len%2 == 0) ? res32len:res32len+1;
			Log.d(tag, "32域长度: "+res32len);
			String res32 = decodeF4.substring(res25end+2, res25end+2+res32len);
			Log.d(tag, "32域受理方标识码: "+res32);			
			res32end = res25end+2+res32len;
		}
		Log.d(tag+" res32end>>>: ", ""+res32end);
		int res37len = 0;
		if(posStr.contains("*37*")){
			res37len = 24;
			String res37 = decodeF4.substring(res32end, res32end+24);
			Log.d(tag, "37域 检索参考号: "+res37);
		}
		
		int res37end=res32end+res37len;
		Log.d(tag+" res37end>>>: ", ""+res37end);
		int res39len = 0;
		// responseCode is set before the check, so the listener can read the code even on failure.
		// Any value other than "3030" returns false at once, so the later fields, money, the APDUs
		// and the keys, are not parsed and keep what they held before.
		if(posStr.contains("*39*")){
			res39len = 4;
			String res39 = decodeF4.substring(res37end, res37end+4);
			Log.d(tag, "39域应答码: "+res39);
			responseCode = new String(JsonOperation.hexToBytes(res39));
			Log.d(tag, "responseCode: "+responseCode);
			if(!res39.equals("3030")){ //成功
				return false;
			}
		}
		
		int res39end=res37end+res39len;
		Log.d(tag+" res39end>>>: ", ""+res39end);
		int res41len = 0;
		if(posStr.contains("*41*")){
			res41len = 16;
			String res41 = decodeF4.substring(res39end, res39end+16);
			Log.d(tag, "41域受卡机终端标识码: "+res41);
		}
		
		int res41end=res39end+res41len;
		Log.d(tag+" res41end>>>: ", ""+res41end);
		int res42len = 0;
		if(posStr.contains("*42*")){
			res42len = 30;
			String res42 = decodeF4.substring(res41end, res41end+30);
			Log.d(tag, "42域受卡方标识码: "+res42);
		}
		
		int res42end=res41end+res42len;
		Log.d(tag+" res42end>>>: ", ""+res42end);
		int res44len = 0;
		int res44end=res42end;
		if(posStr.contains("*44*")){
			// The two-digit byte count is doubled into hex characters.
			res44len = Integer.parseInt(decodeF4.substring(res42end, res42end+2));
			Log.d(tag, "44域长度位: "+decodeF4.substring(res42end, res42end+2));
			res44len = res44len*2;
			Log.d(tag, "44域长度: "+res44len);
			String res44 = decodeF4.substring(res42end+2, res42end+2+res44len);
			Log.d(tag, "44域附加响应数据: "+res44);
			res44end = res42end+2+res44len;
		}
		Log.d(tag+" res44end>>>: ", ""+res44end);
		int res49len = 0;
		if(posStr.contains("*49*")){
			res49len = 6;
			String res49 = decodeF4.substring(res44end, res44end+6);
			Log.d(tag, "49域交易货币代码: "+res49);
		}
		
		int res49end=res44end+res49len;
		Log.d(tag+" res49end>>>: ", ""+res49end);
		int res53len = 0;
		if(posStr.contains("*53*")){
			res53len = 16;
			String res53 = decodeF4.substring(res49end, res49end+16);
			Log.d(tag, "53域安全控制信息: "+res53);
		}
		
		int res53end=res49end+res53len;
		Log.d(tag+" res53end>>>: ", ""+res53end);
		int res54len = 0;
		int res54end=res53end;
		// The four-digit byte count is doubled; the field is decoded to text and money keeps its
		// last 12 characters. Text shorter than 12 throws inside the try and leaves money
		// unchanged, while res54end still advances.
		if(posStr.contains("*54*")){
			res54len = Integer.parseInt(decodeF4.substring(res53end, res53end+4));
			Log.d(tag, "54域长度位: "+decodeF4.substring(res53end, res53end+4));
			res54len = res54len*2;
			Log.d(tag, "54域长度: "+res54len);
			String res54 = decodeF4.substring(res53end+4, res53end+4+res54len);
			Log.d(tag, "54域  附加金额: "+res54);
			try{
				String tmp = new String(JsonOperation.hexToBytes(res54));
				money = tmp.substring(tmp.length()-12);
				Log.d(tag, "54域  附加金额: "+money);
			}catch(Exception e){
				e.printStackTrace();
			}
			res54end = res53end+4+res54len;
		}
		Log.d(tag+" res54end>>>: ", ""+res54end);
		int res60len = 0;
		int res60end=res54end;
		// Check-in and query read a digit count rounded up to even; download and redownload read a
		// byte count that is doubled. When bit 60 is set for another type, res60len stays 0 and
		// the shared end below skips only the four-character prefix.
		if(posStr.contains("*60*") && (type == STEP_CHKIN || type == STEP_QUERY)){
			res60len = Integer.parseInt(decodeF4.substring(res54end, res54end+4));
			Log.d(tag, "60域长度位: "+decodeF4.substring(res54end, res54end+4));
			res60len=(res60len%2 == 0) ? res60len:res60len+1;
			Log.d(tag, "60域长度: "+res60len);
			String res60 = decodeF4.substring(res54end+4, res54end+4+res60len);
			Log.d(tag, "60域自定义域: "+res60);		
		} else if(posStr.contains("*60*") && (type == STEP_DOWNLOAD || type == STEP_REDOWNLOAD)){
			res60len = Integer.parseInt(decodeF4.substring(res54end, res54end+4));
			Log.d(tag, "60域长度位: "+decodeF4.substring(res54end, res54end+4));
			res60len=res60len*2;
			Log.d(tag, "60域长度: "+res60len);
			String res60 = decodeF4.substring(res54end+4, res54end+4+res60len);
			Log.d(tag, "60域服务请求域: "+res60);
			// Only the first download keeps characters 22 to 38 of the field, for use in a later
			// request.
			if(type == STEP_DOWNLOAD){
				String res60_1 = res60.substring(0, 16);
				Log.d(tag, "60域服务请求域part1: "+ res60_1);
				
				String res60_2 = res60.substring(16,22);
				Log.d(tag, "60域服务请求域part2: "+ res60_2);
				
	            String res60_3 = res60.substring(22,38);
	            Log.d(tag, "60域服务请求域part1: "+ res60_3);
	            
	            DOWNLOAD_60_PART3 = res60_3; 
			}
		} 
		
		if(posStr.contains("*60*")){
			res60end = res54end+4+res60len;
		}
		Log.d(tag+" res60end>>>: ", ""+res60end);
		
		int res61len = 0;
		int res61end=res60end;
		// The byte count is doubled. For download, APDU1 is characters 6 to 46 and APDU3 is 64 to
		// 94. APDU2 is characters 50 to 60 with its tenth character replaced by "2". For
		// redownload, APDU_BIND_CARD is everything after the first two characters.
		if(posStr.contains("*61*") ){
			res61len = Integer.parseInt(decodeF4.substring(res60end, res60end+4));
			Log.d(tag, "61域长度位: "+decodeF4.substring(res60end, res60end+4));
			res61len = res61len*2;
			Log.d(tag, "61域长度: "+res61len);
			String res61 = decodeF4.substring(res60end+4, res60end+4+res61len);
			Log.d(tag, "61域服务响应数据域: "+res61);
			
			if(type == STEP_DOWNLOAD){
				String res61_1 = res61.substring(6, 46);
				Log.d(tag, "61域服务响应数据域part1: "+ res61_1);
				APDU1 = res61_1;
				
				String res61_2 = res61.substring(50,60);
				Log.d(tag, "61域服务响应数据域part2: "+ res61_2);
				APDU2 = res61_2;
				APDU2 =  APDU2.substring(0, 9);
				APDU2 +="2"; 
				Log.d(tag, "61域服务响应数据域APDU2: "+ APDU2);
				
	            String res61_3 = res61.substring(64,94);
	            Log.d(tag, "61域服务响应数据域part1: "+ res61_3);
	            APDU3 = res61_3;
				
			}else if(type == STEP_REDOWNLOAD){
				APDU_BIND_CARD = res61.substring(2);
				Log.d(tag, "61域服务响应数据域APDU_BIND_CARD: "+ APDU_BIND_CARD);
			}
			
			res61end = res60end+4+res61len;
		}
		Log.d(tag+" res61end>>>: ", ""+res61end);
		int res62len = 0;
		int res62end=res61end;
		// Only lengths of 80 or 48 hex characters are decrypted; other lengths are skipped but
		// still advance res62end. In each layout a key is decrypted under pinKey with mode 1, then
		// a zero block is processed under the result with mode 0. The first 8 hex characters must
		// equal the check value. If the MAK check fails, false is returned after PIK may already
		// have been replaced.
		if(posStr.contains("*62*") ){
			res62len = Integer.parseInt(decodeF4.substring(res61end, res61end+4));
			Log.d(tag, "62域长度位: "+decodeF4.substring(res61end, res61end+4));
			res62len = res62len*2;
			Log.d(tag, "62域长度: "+res62len);
			String res62 = decodeF4.substring(res61end+4, res61end+4+res62len);
			Log.d(tag, "62域终端密钥: "+res62);
			//解密
			if(res62len == 80){
				
				//1.PIK解密
					//PIK 密文
				String pinMiContent = res62.substring(0,32);
				Log.d(tag, "pinMiContent: "+pinMiContent);
							//	解密
				String pinMingContent=MacUtils.desecb(pinKey, pinMiContent,1);
							//	校验
				String pinResultRe =  MacUtils.desecb(pinMingContent,"00000000000000000000000000000000",0);
				Log.d(tag, "pinResultRe: "+pinResultRe);
	            
	            String pinCheckValue = res62.substring(32,40);
	            Log.d(tag, "pinCheckValue: "+pinCheckValue);
	            Log.d(tag, "pinResultRe.substring(0, 8): "+pinResultRe.substring(0, 8));
	            if(pinResultRe.substring(0, 8).equals(pinCheckValue)){
	            	//解密成功 PIK 为明文
					PIK = pinMingContent;
	            }else{
	            	return false;
	            }
	            
	            //MAK解密
	            //MAK 密文
				String macMiContent = res62.substring(40, 56);
				Log.d(tag, "macMiContent: "+macMiContent);
			//	解密
				String macMingContent=MacUtils.desecb(pinKey, macMiContent,1);
			//	校验
				String macResultRe = MacUtils.desecb(macMingContent,"0000000000000000",0);
				Log.d(tag, "macResultRe: "+macResultRe);
               
                String macCheckValue = res62.substring(72,80);
                Log.d(tag, "macCheckValue: "+macCheckValue);
                Log.d(tag, "macResultRe.substring(0, 8): "+macResultRe.substring(0, 8));
                if(macResultRe.substring(0, 8).equals(macCheckValue)){
                	//解密成功 MAK 为明文
					MAK = macMingContent;
                	
                	
                }else{
                	return false;
                }
	            
	            
			} else if(res62len == 48){
				//1.PIK解密
				//PIK 密文
				String pinMiContent = res62.substring(0,16);
				Log.d(tag, "pinMiContent: "+pinMiContent);
				    //	解密
				String pinMingContent=MacUtils.desecb(pinKey, pinMiContent,1);
				//	校验
				String pinResultRe =  MacUtils.desecb(pinMingContent,"0000000000000000",0);
				Log.d(tag, "pinResultRe: "+pinResultRe);
	            
	            String pinCheckValue = res62.substring(16,24);
	            Log.d(tag, "pinCheckValue: "+pinCheckValue);
	            Log.d(tag, "pinResultRe.substring(0, 8): "+pinResultRe.substring(0, 8));
	            if(pinResultRe.substring(0, 8).equals(pinCheckValue)){
	            	//解密成功 PIK 为明文
					PIK = pinMingContent;
	            }else{
	            	return false;
	            }
	            
	            //MAK解密
	            //MAK 密文
				String macMiContent = res62.substring(24, 40);
				Log.d(tag, "macMiContent: "+macMiContent);
			//	解密
				String macMingContent=MacUtils.desecb(pinKey, macMiContent,1);
			//	校验
				String macResultRe = MacUtils.desecb(macMingContent,"0000000000000000",0);
				Log.d(tag, "macResultRe: "+macResultRe);
               
                String macCheckValue = res62.substring(40,48);
                Log.d(tag, "macCheckValue: "+macCheckValue);
                Log.d(tag, "macResultRe.substring(0, 8): "+macResultRe.substring(0, 8));
                if(macResultRe.substring(0, 8).equals(macCheckValue)){
                	//解密成功 MAK 为明文
					MAK = macMingContent;
                	
                	
                }else{
                	return false;
                }
			}
			res62end = res61end+4+res62len;
		}
		
		Log.d(tag+" res62end>>>: ", ""+res62end);
		// The 16-character MAC is only logged; reaching here means every checked part passed.
		if(posStr.contains("*64*")){
			String res64 = decodeF4.substring(res62end, res62end+16);
			Log.d(tag, "64域MAC: "+res64);
		}
		
		return true;
	}
	
	/**
	 * XORs a PAN block with a PIN block. The PAN block is the 12 digits before the last digit
	 * ahead of the "=" or "D" separator, prefixed with "0000". For "6222021234567890123=..." the
	 * separator is at 19, giving substring(6,18) = "123456789012" and the block
	 * "0000123456789012". The PIN block is a two-character length, the PIN and "FFFFFFFF"; a
	 * 6-digit PIN fills exactly 16 hex characters. A track with neither separator makes substring
	 * throw.
	 */
	protected static String calcPIN(String track, String pin){
		int dposition=track.indexOf("=");
		if(dposition==-1)
			dposition=track.indexOf("D");
		String PAN = track.substring(dposition - 1 - 12,dposition - 1);
		PAN = 0+""+0+""+0+""+0+""+PAN;
		String PIN = CommonMethods.convertInt2String(pin.length(), 2)+pin+("FFFFFFFF");
		String result = Utils.hexEncode(Utils.xor(JsonOperation.hexToBytes(PAN), JsonOperation.hexToBytes(PIN)));
		return result;
	}
}
