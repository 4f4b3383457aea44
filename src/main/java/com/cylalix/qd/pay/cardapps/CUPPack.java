/*
 * Converts transaction messages between field-per-element objects and XML DOM trees, and prepares
 * outgoing messages by encrypting fields and computing a MAC through a card device. Incoming XML
 * goes through parseXML, which walks the tree and builds dotted paths such as
 * "cupMobile.transaction.submitTime" or "cupMobile.transaction:type" for attributes; handleElement
 * matches each path against the TAG constants, checks the value's length and stores it in the
 * matching ele field. Outgoing messages go through buildXML: it sets defaults, then doICCWork
 * reads card data and overwrites fields with their encrypted forms, countMAC signs the
 * space-joined field string, and toXMLDoc writes the non-empty fields back into a new DOM. The ele
 * fields are the shared state between all of these steps, so their values change meaning from
 * plain to encrypted partway through a build.
 */
package com.cylalix.qd.pay.cardapps;

import android.text.TextUtils;

import com.cylalix.qd.pay.common.ApplicationConfig;
import com.cylalix.qd.pay.common.Log;
import com.cylalix.qd.pay.devices.DeviceManager;
import com.cylalix.qd.pay.info.BankCardInfo;
import com.cylalix.qd.pay.info.PBOCCardInfo;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Text;

/**
 * Holds one message as public string fields; null and "" are both treated as an absent field when
 * building XML and when assembling the MAC input.
 */
public class CUPPack
{
	public static final String TAG001_APPLICATION="cupMobile:application";
	public static final String TAG002_VERSION="cupMobile:version";
	public static final String TAG003_TRANSACTION_TYPE="cupMobile.transaction:type";
	public static final String TAG004_TRANSACTION_SUBMITTIME="cupMobile.transaction.submitTime";
	public static final String TAG005_TRANSACTION_MERCHANT_ID="cupMobile.transaction.merchant:id";
	public static final String TAG006_TRANSACTION_MERCHANT_NAME="cupMobile.transaction.merchant:name";
	public static final String TAG007_TRANSACTION_MERCHANT_COUNTRY="cupMobile.transaction.merchant:country";
	public static final String TAG008_TRANSACTION_TERMINAL_NAME="cupMobile.transaction.terminal:id";
	public static final String TAG009_TRANSACTION_ORDER_ID="cupMobile.transaction.order:id";
	public static final String TAG010_TRANSACTION_SETTLE_DATE="cupMobile.transaction.settleDate";
	public static final String TAG011_TRANSACTION_TRANSAMOUT="cupMobile.transaction.transAmount";
	public static final String TAG012_TRANSACTION_TRANSAMOUT_CURRENTCY="cupMobile.transaction.transAmount:currency";
	public static final String TAG013_TRANSACTION_BILLAMOUNT="cupMobile.transaction.billAmount";
	public static final String TAG014_TRANSACTION_BILLAMOUNT_CURRENCY="cupMobile.transaction.billAmount:currency";
	public static final String TAG015_TRANSACTION_BILLAMOUNT_CONVERTRATE="cupMobile.transaction.billAmount:convertRate";
	public static final String TAG016_TRANSACTION_ACCOUNTNUMBER1="cupMobile.transaction.accountNumber1";
	public static final String TAG017_TRANSACTION_PIN="cupMobile.transaction.pin";
	public static final String TAG019_TRANSACTION_RESPONSECODE="cupMobile.transaction.responseCode";
	public static final String TAG020_TRANSACTION_ORIGSUBMITTIME="cupMobile.transaction.origSubmitTime";
	public static final String TAG024_TRANSACTION_TRANSSERIALNUMBER="cupMobile.transaction.transSerialNumber";
	public static final String TAG025_TRANSACTION_TRACK2DATA="cupMobile.transaction.track2Data";
	public static final String TAG026_TRANSACTION_TRACK3DATA="cupMobile.transaction.track3Data";
	public static final String TAG027_TRANSACTION_CARDHOLDERIDINFO="cupMobile.transaction.cardholderIdInfo";
	public static final String TAG028_TRANSACTION_CARDSERIALNUMBER="cupMobile.transaction.cardSerialNumber";
	public static final String TAG029_TRANSACTION_CMSPRESERVED="cupMobile.transaction.cmspReserved";
	public static final String TAG030_TRANSACTION_ACCOUNTBALANCE="cupMobile.transaction.accountBalance";
	public static final String TAG031_TRANSACTION_ACCOUNTBALANCE_CURRENCY="cupMobile.transaction.accountBalance:currency";
	public static final String TAG032_TRANSACTION_UPCASHDATA="cupMobile.transaction.upCashData";
	public static final String TAG033_TRANSACTION_ACCOUNTNUMBER2="cupMobile.transaction.accountNumber2";
	public static final String TAG034_TRANSACTION_EXPIREDATE="cupMobile.transaction.expireDate";
	public static final String TAG035_TRANSACTION_SERVICEINFO="cupMobile.transaction.serviceInfo";
	public static final String TAG036_TRANSACTION_DYNAMICKEYDATA="cupMobile.transaction.dynamicKeyData";
	public static final String TAG037_SECURITYCHIPTP="cupMobile.securityChipTp";
	public static final String TAG038_TRANSACTION_SPID="cupMobile.transaction.Spid";
	public static final String TAG039_TRANSACTION_ICNUMBER="cupMobile.transaction.ICNumber";
	/**
	 * Has no TAG constant and no branch in handleElement, so it is never filled from parsed XML;
	 * toXMLDoc writes it as "SysProvide" only when a caller has set it.
	 */
	public String ele040_transaction_SysProvide = "";
	public static final String TAG251_TRANSACTION_DCDATA = "cupMobile.transaction.DCData";
	public static final String TAG252_MERCHANTAUTHENTICATION_DIGEST="cupMobile.merchantAuthentication.digest";
	public static final String TAG253_MERCHANTAUTHENTICATION_SIGNATURE="cupMobile.merchantAuthentication.signature";
	public static final String TAG254_SENDERSIGNATURE="cupMobile.senderSignature";
	public static final String TAG255_MAC="cupMobile.mac";

	public static final String VAL001_UPCASH = "UPCash";
	public static final String VAL001_UPCARDS = "UPCards";
	public static final String VAL001_UPCASHDC = "UPCashDC";
	public static final String VAL001_UPCARDDC = "UPCardDC";
	public static final String VAL002_VERSION = "1.01";
	public static final String VAL003_TRANSACTION_TYPE_NAME_LOAD="Load";
	public static final String VAL003_TRANSACTION_TYPE_NAME_LOADCONFIRM="LoadConfirm";
	public static final String VAL003_TRANSACTION_TYPE_NAME_CARDINFORETRIEVAL="CardInfoRetrieval";
	public static final String VAL003_TRANSACTION_TYPE_NAME_BALANCEENQUIRY="BalanceEnquiry";
	public static final String VAL003_TRANSACTION_TYPE_NAME_BILLENQUIRY="BillEnquiry";
	public static final String VAL003_TRANSACTION_TYPE_NAME_PURCHASE="Purchase";
	public static final String VAL003_TRANSACTION_TYPE_NAME_PURCHASEADVICE="PurchaseAdvice";
	public static final String VAL003_TRANSACTION_TYPE_NAME_REVERSAL="Reversal";
	public static final String VAL003_TRANSACTION_TYPE_DIRECTION_APREQ="APReq";
	public static final String VAL003_TRANSACTION_TYPE_DIRECTION_PARSP="PARsp";
	public static final String VAL003_TRANSACTION_TYPE_DIRECTION_PMREQ="PMReq";
	public static final String VAL003_TRANSACTION_TYPE_DIRECTION_MPRSP="MPRsp";
	public static final String VAL008_TRANSACTION_TERMINAL_ID_BANDCARDTRANSFERS="10000441";
	public static final String VAL037_SECURITYCHIPTP="01";
	/**
	 * Read from ApplicationConfig when the class is initialised, not each time a message is built.
	 */
	public static final String VAL038_TRANSACTION_SPID= ApplicationConfig.Spid;
	public static final String VAL007_TRANSACTION_MERCHANT_COUNTRY_PRC="156";
	public static final String VAL_BANKCARDTRANSFER_SERVICEINFO="PAZZ0074#";
	public static final String VAL_CREDITCARDREPAYMENTS_SERVICEINFO="PA080074#";
	
	public static final String CURRENTCY_RMB="156";
	public static final String NO_PIN = "nopin";
	
	/**
	 * -1 means no bank card record is read in doICCWork; any other value is sent to the card as
	 * cardIndex + 1, so 0 asks for record 1.
	 */
	public int cardIndex = -1;
	public int cardType = 0;// 0为银联卡 ,1为普通PBOC卡
	public int cardDevice=-1;// -1: not set; 3: the card is accessed through NetUPCard
	
	/**
	 * Each ele field carries the number of the TAG constant whose path fills it, so ele016 is set
	 * from TAG016 by handleElement and written as "accountNumber1" by toXMLDoc.
	 */
	public String ele001_application="";
	public String ele002_version="";
	public String ele003_transaction_type_name="";
	public String ele003_transaction_type_direction="";
	public String ele004_transaction_submittime="";
	public String ele005_transaction_merchant_id="";
	public String ele006_transaction_merchant_name="";
	public String ele007_transaction_merchant_country="";
	public String ele008_transaction_terminal_id="";
	public String ele009_transaction_order_id="";
	public String ele010_transaction_settle_date="";
	public String ele011_transaction_transamout="";
	public String ele012_transaction_transamout_currentcy="";
	public String ele013_transaction_billamount="";
	public String ele014_transaction_billamount_currency="";
	public String ele015_transaction_billamount_convertrate="";
	public String ele016_transaction_accountnumber1="";
	public String ele017_transaction_pin="";
	public String ele019_transaction_responsecode="";
	public String ele020_transaction_origsubmittime="";

	public String ele024_transaction_transserialnumber="";
	/**
	 * These start as null rather than "", but every reader here tests for both, so either value
	 * leaves the element out of the XML and out of the MAC input.
	 */
	public String ele025_transaction_track2data= null;
	public String ele026_transaction_track3data= null;
	public String ele027_transaction_cardholderidinfo= null;//刷卡器加密的持卡人信息
	public String ele028_transaction_cardserialnumber="";//IC卡序列号
	public String ele029_transaction_cmspreserved="";
	public String ele030_transaction_accountbalance="";
	public String ele031_transaction_accountbalance_currency="";
	public String ele032_transaction_upcashdata= null;
	public String ele033_transaction_accountnumber2="";
	public String ele034_transaction_expiredate="";
	public String ele035_transaction_serviceinfo="";
	public String ele036_transaction_dynamickeydata= null;
	public String ele037_securitychiptp="";
	public String ele038_transaction_spid="";
	public String ele039_transaction_ICNumber="";
	
	public String ele251_transaction_dcdata = null;
	public String ele252_merchantauthentication_digest= null;
	public String ele253_merchantauthentication_signature= null;
	public String ele254_sendersignature= null;
	public String ele255_mac= null;
	
	/**
	 * Holds only the message from the most recent failure; each setErrorString call replaces it,
	 * and no code here resets it to "".
	 */
	private String errorString="";
	
	/**
	 * Walks from the document's root element, so the root tag name becomes the first segment of
	 * every path, e.g. "cupMobile". An empty root is rejected before any field is touched.
	 */
	public boolean parseXML(Document doc)
	{
		int ele_count;
		Element ele=doc.getDocumentElement();
		ele_count=ele.getChildNodes().getLength();

		if(ele_count<=0)
		{
			setErrorString("没有找到任何元素");
			return false;
		}
		// Starts with an empty prefix so the root's own name is used without a leading dot.
		parseXMLElement(ele,"");
		return true;
	}
	
	/**
	 * Synchronized so two threads cannot interleave the in-place encryption of the same object's
	 * fields. Returns null when the MAC step fails, and throws when no card device is set or
	 * cardholder info cannot be read.
	 */
	public synchronized Document buildXML() throws Exception
	{
		// Must run before doICCWork, so the defaults are in place when toXMLDoc writes the root
		// attributes; any parsed application or version value is overwritten here.
		this.fillDefaultData();
		// doICCWork replaces plain fields with ciphertext, so calling buildXML a second time on
		// the same object would encrypt the already encrypted values.
		if(!doICCWork())
		{
			return null;
		}
		return toXMLDoc();
	}

	public String getErrorString()
	{
		return errorString;
	}
	
	
	/**
	 * Builds the dotted path for rootele, sends each attribute as "path:attrName" and its trimmed
	 * text as "path" to handleElement, then recurses into child elements. Example:
	 * <cupMobile><transaction type="Purchase.APReq"> gives "cupMobile.transaction:type" with value
	 * "Purchase.APReq". The boolean from handleElement is ignored, so the walk continues past a
	 * rejected field.
	 */
	private void parseXMLElement(Element rootele,String rootpath)
	{
		String nodestr;
		String value;
		if(rootpath.equals(""))
		{
			nodestr=rootele.getNodeName();
		}
		else
		{
			nodestr=rootpath+"."+rootele.getNodeName();
		}
		
		int childCount=rootele.getChildNodes().getLength();
		int attrCount=rootele.getAttributes().getLength();
		
		NamedNodeMap map=rootele.getAttributes();
		for(int i=0;i<attrCount;i++)
		{
			String nodename=map.item(i).getNodeName();
		    String nodevalue=map.item(i).getNodeValue();
		    
		    // The colon separator is what distinguishes attribute paths from element paths in the
		    // TAG constants, e.g. TAG012 ends in "transAmount:currency".
		    String nodefullname=nodestr+":"+nodename;
		    handleElement(nodefullname,nodevalue);
		}
		
		// An element with no child nodes has no text, so after its attributes there is nothing
		// left to read or recurse into.
		if(childCount<=0)
			return;
		
		// Whitespace-only text is dropped after trimming, so indentation between tags does not
		// reach handleElement.
		value=rootele.getTextContent();
		if(value!=null)
		{
			value=value.trim();
			if(!value.equals("")) {
				handleElement(nodestr,value);
			}
		}

		// Only Element children are followed; text and other node types were already covered by
		// the getTextContent call above.
		for(int i=0;i<childCount;i++)
		{
			Object o=rootele.getChildNodes().item(i);
			if(o instanceof Element )
			{
				parseXMLElement((Element)o,nodestr);
			}
		}
	}
	
	/**
	 * Builds a fresh DOM in a fixed element order: root attributes, the transaction block,
	 * securityChipTp, merchantAuthentication, then senderSignature and mac. Grouping elements such
	 * as merchant or billAmount are created only when at least one of their parts is non-empty,
	 * and single fields are skipped when null or "".
	 */
	private  Document toXMLDoc() throws ParserConfigurationException
	{
		Document newDoc = null;
		DocumentBuilderFactory builderFactory=DocumentBuilderFactory.newInstance();
		DocumentBuilder builder=builderFactory.newDocumentBuilder();
		newDoc=builder.newDocument();
		// createAnyway is true for container elements, so they exist even though they carry no
		// text of their own.
		Element rootEle=createElement(newDoc,"cupMobile",null, true);

		rootEle.setAttribute("application",ele001_application);
		rootEle.setAttribute("version",ele002_version);
		
		Element transaction=createElement(rootEle,"transaction",null,true);
		// Joins name and direction with a dot, the same form handleElement splits; "Purchase" and
		// "APReq" give "Purchase.APReq".
		transaction.setAttribute("type",ele003_transaction_type_name+"."+ele003_transaction_type_direction);
		createElement(transaction,"submitTime",ele004_transaction_submittime,false);
		// The merchant element appears if any one of id, name or country is set, and each
		// attribute is then added only for its own non-empty value.
		if(ele005_transaction_merchant_id!=null&&!"".equals(ele005_transaction_merchant_id)||
		ele006_transaction_merchant_name!=null&&!"".equals(ele006_transaction_merchant_name)||
		ele007_transaction_merchant_country!=null&&!"".equals(ele007_transaction_merchant_country))
		{
			Element merchant=createElement(transaction,"merchant",null,true);
			if(ele005_transaction_merchant_id!=null&&!"".equals(ele005_transaction_merchant_id))
			{
				merchant.setAttribute("id", ele005_transaction_merchant_id);
			}
			if(ele006_transaction_merchant_name!=null&&!"".equals(ele006_transaction_merchant_name))
			{
				merchant.setAttribute("name", ele006_transaction_merchant_name);
			}
			if(ele007_transaction_merchant_country!=null&&!"".equals(ele007_transaction_merchant_country))
			{
				merchant.setAttribute("country", ele007_transaction_merchant_country);
			}
		}
		if(ele008_transaction_terminal_id!=null&&!"".equals(ele008_transaction_terminal_id))
		{
			Element terminal=createElement(transaction,"terminal",null,true);
			terminal.setAttribute("id", ele008_transaction_terminal_id);
		}
		if(ele009_transaction_order_id!=null&&!"".equals(ele009_transaction_order_id))
		{
			Element order=createElement(transaction,"order",null,true);
			order.setAttribute("id", ele009_transaction_order_id);
		}
		createElement(transaction,"settleDate",ele010_transaction_settle_date,false);
		if(ele011_transaction_transamout!=null&&!"".equals(ele011_transaction_transamout))
		{
			Element transAmount=createElement(transaction,"transAmount",ele011_transaction_transamout,true);
			if(ele012_transaction_transamout_currentcy!=null&&!"".equals(ele012_transaction_transamout_currentcy))
			{
				transAmount.setAttribute("currency", ele012_transaction_transamout_currentcy);
			}
		}
		if((ele013_transaction_billamount!=null&&!"".equals(ele013_transaction_billamount))
				||(ele014_transaction_billamount_currency!=null&&!"".equals(ele014_transaction_billamount_currency))
				||(ele015_transaction_billamount_convertrate!=null&&!"".equals(ele015_transaction_billamount_convertrate)))
			{
			// billAmount is created when any of amount, currency or rate is set; with only a
			// currency the element carries an empty text node and just the currency attribute.
			Element billAmount=createElement(transaction,"billAmount",ele013_transaction_billamount,true);
			if(ele014_transaction_billamount_currency!=null&&!"".equals(ele014_transaction_billamount_currency)){
				billAmount.setAttribute("currency", ele014_transaction_billamount_currency);
			}
			if(ele015_transaction_billamount_convertrate!=null&&!"".equals(ele015_transaction_billamount_convertrate))
			{
				billAmount.setAttribute("convertRate", ele015_transaction_billamount_convertrate);
			}
		}
		createElement(transaction,"accountNumber1",ele016_transaction_accountnumber1,false);
		createElement(transaction,"pin",ele017_transaction_pin,false);
		createElement(transaction,"responseCode",ele019_transaction_responsecode,false);
		createElement(transaction,"origSubmitTime",ele020_transaction_origsubmittime,false);
		
		createElement(transaction,"transSerialNumber",ele024_transaction_transserialnumber,false);
		createElement(transaction,"track2Data",ele025_transaction_track2data,false);
		createElement(transaction,"track3Data",ele026_transaction_track3data,false);
		createElement(transaction,"cardholderIdInfo",ele027_transaction_cardholderidinfo,false);
		createElement(transaction,"cardSerialNumber",ele028_transaction_cardserialnumber,false);
		createElement(transaction,"cmspReserved",ele029_transaction_cmspreserved,false);
		
		if((ele030_transaction_accountbalance!=null&&!"".equals(ele030_transaction_accountbalance))
				||(ele031_transaction_accountbalance_currency!=null&&!"".equals(ele031_transaction_accountbalance_currency)))
		{
			Element accountBalance = createElement(transaction,"accountBalance",ele030_transaction_accountbalance,true);
			if(ele031_transaction_accountbalance_currency!=null&&!"".equals(ele031_transaction_accountbalance_currency)){
				accountBalance.setAttribute("currency", ele031_transaction_accountbalance_currency);
			}
		}
		createElement(transaction,"upCashData",ele032_transaction_upcashdata,false);
		createElement(transaction,"accountNumber2",ele033_transaction_accountnumber2,false);
				
		
		createElement(transaction,"expireDate",ele034_transaction_expiredate,false);
		createElement(transaction,"serviceInfo",ele035_transaction_serviceinfo,false);
		createElement(transaction,"dynamicKeyData",ele036_transaction_dynamickeydata,false);
		
		// Written under the tag name "SpId", while the parse path in TAG038 ends in "Spid".
		if(ele038_transaction_spid!=null&&!"".equals(ele038_transaction_spid))
		{
			createElement(transaction,"SpId",ele038_transaction_spid,false);
		}
		if(ele039_transaction_ICNumber!=null&&!"".equals(ele039_transaction_ICNumber))
		{
			createElement(transaction,"ICNumber",ele039_transaction_ICNumber,false);
		}
        if(ele040_transaction_SysProvide!=null && !"".equals(ele040_transaction_SysProvide))
		{
        	createElement(transaction,"SysProvide",ele040_transaction_SysProvide,false);
		}
        if(ele251_transaction_dcdata!=null && !"".equals(ele251_transaction_dcdata))
		{
        	createElement(transaction,"DCData",ele251_transaction_dcdata,false);
		}
		
		// The field only decides whether the element appears; the text written is always
		// VAL037_SECURITYCHIPTP, not the field's value.
		if(ele037_securitychiptp!=null&&!"".equals(ele037_securitychiptp))
		{
			createElement(rootEle,"securityChipTp",VAL037_SECURITYCHIPTP,false);
		}
		
		// merchantAuthentication is created only if digest or signature is present, and then holds
		// only the parts that are non-empty.
		if((ele252_merchantauthentication_digest!=null&&!"".equals(ele252_merchantauthentication_digest))
				||(ele253_merchantauthentication_signature!=null&&!"".equals(ele253_merchantauthentication_signature)))
		{
			Element merchantAuthentication=createElement(rootEle,"merchantAuthentication",null,true);
			if((ele252_merchantauthentication_digest!=null&&!"".equals(ele252_merchantauthentication_digest)))
			{
				createElement(merchantAuthentication,"digest",ele252_merchantauthentication_digest,false);
			}
			if((ele253_merchantauthentication_signature!=null&&!"".equals(ele253_merchantauthentication_signature)))
			{
				createElement(merchantAuthentication,"signature",ele253_merchantauthentication_signature,false);
			}
		}
		
		
		
		// senderSignature and mac are written after everything else, so a filled ele255_mac from
		// countMAC ends up as the last child of the root.
		createElement(rootEle,"senderSignature",ele254_sendersignature,false);
		createElement(rootEle,"mac",ele255_mac,false);
		
		return newDoc;
	}
	
	
	/**
	 * Checks one path/value pair against the TAG constants and stores it in the matching field.
	 * Each branch either rejects the value, setting errorString and returning false with the field
	 * unchanged, or stores it and returns true. A path matching no constant is rejected with an
	 * unknown-element message.
	 */
	private boolean handleElement(String tagEleName,String tagEleValue)
	{
		if(tagEleName.equals(TAG001_APPLICATION))
		{
			// Only the four VAL001 values are accepted; anything else, including an empty string,
			// is rejected.
			if(
			!VAL001_UPCASH.equals(tagEleValue)
			&&
			!VAL001_UPCARDS.equals(tagEleValue)
			&&
			!VAL001_UPCASHDC.equals(tagEleValue)
			&&
			!VAL001_UPCARDDC.equals(tagEleValue)
			)
			{
				setErrorString("非法字符串:"+tagEleValue);
				return false;
			}
			ele001_application=tagEleValue;
		}		
		else if(tagEleName.equals(TAG002_VERSION))
		{
			// Only the length is checked, so any four-character value such as "1.01" passes.
			if(tagEleValue.length()!=4)
			{
				setErrorString("非法字符串:"+tagEleValue);
				return false;
			}
			this.ele002_version=tagEleValue;
		}
		else if(tagEleName.equals(TAG003_TRANSACTION_TYPE))
		{
			String name;
			String direction;
			// i<=0 rejects both a value with no dot and one starting with a dot; for "Load.PMReq",
			// i is 4, name is "Load" and direction is "PMReq".
			int i=tagEleValue.indexOf(".");
			if(i<=0)
			{
				setErrorString("非法字符串:"+tagEleValue);
				return false;
			}
			name=tagEleValue.substring(0,i);
			direction=tagEleValue.substring(i+1,tagEleValue.length());
			// Only six names pass this check; BillEnquiry and PurchaseAdvice have constants but
			// are rejected here.
			if(
					!name.equals(VAL003_TRANSACTION_TYPE_NAME_LOAD)
					&&
					!name.equals(VAL003_TRANSACTION_TYPE_NAME_LOADCONFIRM)
					&&
					!name.equals(VAL003_TRANSACTION_TYPE_NAME_CARDINFORETRIEVAL)
					&&
					!name.equals(VAL003_TRANSACTION_TYPE_NAME_BALANCEENQUIRY)
					&&
					!name.equals(VAL003_TRANSACTION_TYPE_NAME_PURCHASE)
					&&
					!name.equals(VAL003_TRANSACTION_TYPE_NAME_REVERSAL)//撤销
				

			)
			{
				
			setErrorString("非法字符串:"+tagEleValue);
			return false;
			}
			// The name is stored before the direction is checked, so a valid name with a bad
			// direction still updates ele003_transaction_type_name while the call returns false.
			this.ele003_transaction_type_name=name;
			
			if(
				!direction.equals(VAL003_TRANSACTION_TYPE_DIRECTION_APREQ)
				&&
				!direction.equals(VAL003_TRANSACTION_TYPE_DIRECTION_PARSP)
				&&
				!direction.equals(VAL003_TRANSACTION_TYPE_DIRECTION_PMREQ)
				&&
				!direction.equals(VAL003_TRANSACTION_TYPE_DIRECTION_MPRSP)
			  )
			{
				setErrorString("非法字符串:"+tagEleValue);
				return false;
			}
			
			this.ele003_transaction_type_direction=direction;
		}
		else if(tagEleName.equals(TAG004_TRANSACTION_SUBMITTIME))
		{
			// Fixed-length fields such as this one must match exactly; a 13- or 15-character value
			// is rejected.
			if(tagEleValue.length()!=14)
			{
				setErrorString("非法字符串:"+tagEleValue);
				return false;
			}
			this.ele004_transaction_submittime=tagEleValue;
		}
		
		else if(tagEleName.equals(TAG005_TRANSACTION_MERCHANT_ID))
		{
			if(tagEleValue.length()!=15)
			{
				setErrorString("非法字符串:"+tagEleValue);
				return false;
			}
			this.ele005_transaction_merchant_id=tagEleValue;
		}
		else if(tagEleName.equals(TAG006_TRANSACTION_MERCHANT_NAME))
		{
			// The limit is exclusive: a 63-character name passes, a 64-character one is rejected.
			if(tagEleValue.length()>=64)
			{
				setErrorString("非法字符串:"+tagEleValue);
				return false;
			}
			this.ele006_transaction_merchant_name=tagEleValue;
		}
		else if(tagEleName.equals(TAG007_TRANSACTION_MERCHANT_COUNTRY))
		{
			if(tagEleValue.length()!=3)
			{
				setErrorString("非法字符串:"+tagEleValue);
				return false;
			}
			
			this.ele007_transaction_merchant_country=tagEleValue;
		}
		else if(tagEleName.equals(TAG008_TRANSACTION_TERMINAL_NAME))
		{
			if(tagEleValue.length()!=8)
			{
				setErrorString("非法字符串:"+tagEleValue);
				return false;
			}
			this.ele008_transaction_terminal_id=tagEleValue;
		}
		else if(tagEleName.equals(TAG009_TRANSACTION_ORDER_ID))
		{
			if(tagEleValue.length()!=8)
			{
				setErrorString("非法字符串:"+tagEleValue);
				return false;
			}
			this.ele009_transaction_order_id=tagEleValue;
		}
		else if(tagEleName.equals(TAG010_TRANSACTION_SETTLE_DATE))
		{
			if(tagEleValue.length()!=8)
			{
				setErrorString("非法字符串:"+tagEleValue);
				return false;
			}
			this.ele010_transaction_settle_date=tagEleValue;
		}
		
		else if(tagEleName.equals(TAG011_TRANSACTION_TRANSAMOUT))
		{
			// The amount must already be exactly 12 characters when parsed; the zero padding in
			// doICCWork only affects values set directly by callers.
			if(tagEleValue.length()!=12)
			{
				setErrorString("非法字符串:"+tagEleValue);
				return false;
			}
			this.ele011_transaction_transamout=tagEleValue;
		}
		else if(tagEleName.equals(TAG012_TRANSACTION_TRANSAMOUT_CURRENTCY))
		{
			if(tagEleValue.length()!=3)
			{
				setErrorString("非法字符串:"+tagEleValue);
				return false;
			}
			this.ele012_transaction_transamout_currentcy=tagEleValue;
		}
		else if(tagEleName.equals(TAG013_TRANSACTION_BILLAMOUNT))
		{
			if(tagEleValue.length()!=12)
			{
				setErrorString("非法字符串:"+tagEleValue);
				return false;
			}
			this.ele013_transaction_billamount=tagEleValue;
		}
		else if(tagEleName.equals(TAG014_TRANSACTION_BILLAMOUNT_CURRENCY))
		{
			if(tagEleValue.length()!=3)
			{
				setErrorString("非法字符串:"+tagEleValue);
				return false;
			}
			this.ele014_transaction_billamount_currency=tagEleValue;
		}
		else if(tagEleName.equals(TAG015_TRANSACTION_BILLAMOUNT_CONVERTRATE))
		{
			if(tagEleValue.length()!=8)
			{
				setErrorString("非法字符串:"+tagEleValue);
				return false;
			}
			this.ele015_transaction_billamount_convertrate=tagEleValue;
		}
		else if(tagEleName.equals(TAG016_TRANSACTION_ACCOUNTNUMBER1))
		{
			// Fields like this one set only an upper bound, so an empty string passes the check
			// and is stored.
			if(tagEleValue.length()>32)
			{
				setErrorString("非法字符串:"+tagEleValue);
				return false;
			}
			this.ele016_transaction_accountnumber1=tagEleValue;
		}
		else if(tagEleName.equals(TAG017_TRANSACTION_PIN))
		{
			if(tagEleValue.length()>32)
			{
				setErrorString("非法字符串:"+tagEleValue);
				return false;
			}
			this.ele017_transaction_pin=tagEleValue;
		}
		else if(tagEleName.equals(TAG019_TRANSACTION_RESPONSECODE))
		{
			if(tagEleValue.length()!=2)
			{
				setErrorString("非法字符串:"+tagEleValue);
				return false;
			}
			this.ele019_transaction_responsecode=tagEleValue;
		}
		else if(tagEleName.equals(TAG020_TRANSACTION_ORIGSUBMITTIME))
		{
			if(tagEleValue.length()!=14)
			{
				setErrorString("非法字符串:"+tagEleValue);
				return false;
			}
			this.ele020_transaction_origsubmittime=tagEleValue;
		}
		else if(tagEleName.equals(TAG024_TRANSACTION_TRANSSERIALNUMBER))
		{
			if(tagEleValue.length()!=6)
			{
				setErrorString("非法字符串:"+tagEleValue);
				return false;
			}
			this.ele024_transaction_transserialnumber=tagEleValue;
		}
		else if(tagEleName.equals(TAG025_TRANSACTION_TRACK2DATA))
		{
			if(tagEleValue.length()>40)
			{
				setErrorString("非法字符串:"+tagEleValue);
				return false;
			}
			this.ele025_transaction_track2data=tagEleValue;
		}
		else if(tagEleName.equals(TAG026_TRANSACTION_TRACK3DATA))
		{
			if(tagEleValue.length()>108)
			{
				setErrorString("非法字符串:"+tagEleValue);
				return false;
			}
			this.ele026_transaction_track3data=tagEleValue;
		}
		else if(tagEleName.equals(TAG027_TRANSACTION_CARDHOLDERIDINFO))
		{
			if(tagEleValue.length()>256)
			{
				setErrorString("非法字符串:"+tagEleValue);
				return false;
			}
			this.ele027_transaction_cardholderidinfo=tagEleValue;
		}
		else if(tagEleName.equals(TAG028_TRANSACTION_CARDSERIALNUMBER))
		{
			if(tagEleValue.length()>32)
			{
				setErrorString("非法字符串:"+tagEleValue);
				return false;
			}
			this.ele028_transaction_cardserialnumber=tagEleValue;
		}
		else if(tagEleName.equals(TAG029_TRANSACTION_CMSPRESERVED))
		{
			if(tagEleValue.length()>256)
			{
				setErrorString("非法字符串:"+tagEleValue);
				return false;
			}
			this.ele029_transaction_cmspreserved=tagEleValue;
		}
		else if(tagEleName.equals(TAG030_TRANSACTION_ACCOUNTBALANCE))
		{
			if(tagEleValue.length()!=12)
			{
				setErrorString("非法字符串:"+tagEleValue);
				return false;
			}
			this.ele030_transaction_accountbalance=tagEleValue;
		}
		else if(tagEleName.equals(TAG031_TRANSACTION_ACCOUNTBALANCE_CURRENCY))
		{
			if(tagEleValue.length()!=3)
			{
				setErrorString("非法字符串:"+tagEleValue);
				return false;
			}
			this.ele031_transaction_accountbalance_currency=tagEleValue;
		}
		else if(tagEleName.equals(TAG032_TRANSACTION_UPCASHDATA))
		{
			if(tagEleValue.length()>100)
			{
				setErrorString("非法字符串:"+tagEleValue);
				return false;
			}
			this.ele032_transaction_upcashdata = tagEleValue;
		}
		else if(tagEleName.equals(TAG033_TRANSACTION_ACCOUNTNUMBER2))
		{
			if(tagEleValue.length()>32)
			{
				setErrorString("非法字符串:"+tagEleValue);
				return false;
			}
			this.ele033_transaction_accountnumber2=tagEleValue;
		}
		else if(tagEleName.equals(TAG034_TRANSACTION_EXPIREDATE))
		{
			if(tagEleValue.length()!=4)
			{
				setErrorString("非法字符串:"+tagEleValue);
				return false;
			}
			this.ele034_transaction_expiredate=tagEleValue;
		}
		else if(tagEleName.equals(TAG035_TRANSACTION_SERVICEINFO))
		{
			if(tagEleValue.length()>256)
			{
				setErrorString("非法字符串:"+tagEleValue);
				return false;
			}
			this.ele035_transaction_serviceinfo=tagEleValue;
		}
		else if(tagEleName.equals(TAG036_TRANSACTION_DYNAMICKEYDATA))
		{
			if(tagEleValue.length()!=16)
			{
				setErrorString("非法字符串:"+tagEleValue);
				return false;
			}
			this.ele036_transaction_dynamickeydata=tagEleValue;
		}
		else if(tagEleName.equals(TAG037_SECURITYCHIPTP))
		{
			if(tagEleValue.length()!=2)
			{
				setErrorString("非法字符串:"+tagEleValue);
				return false;
			}
			this.ele037_securitychiptp=tagEleValue;
		}
		else if(tagEleName.equals(TAG038_TRANSACTION_SPID))
		{
			if(tagEleValue.length()!=4)
			{
				setErrorString("非法字符串:"+tagEleValue);
				return false;
			}
			this.ele038_transaction_spid=tagEleValue;
		}
		else if(tagEleName.equals(TAG039_TRANSACTION_ICNUMBER))
		{
			if(tagEleValue.length()!=3)
			{
				setErrorString("非法字符串:"+tagEleValue);
				return false;
			}
			this.ele039_transaction_ICNumber=tagEleValue;
		}
		else if(tagEleName.equals(TAG252_MERCHANTAUTHENTICATION_DIGEST))
		{
			if(tagEleValue.length()!=40)
			{
				setErrorString("非法字符串:"+tagEleValue);
				return false;
			}
			this.ele252_merchantauthentication_digest=tagEleValue;
		}
		else if(tagEleName.equals(TAG253_MERCHANTAUTHENTICATION_SIGNATURE))
		{
			if(tagEleValue.length()!=256)
			{
				setErrorString("非法字符串:"+tagEleValue);
				return false;
			}
			this.ele253_merchantauthentication_signature=tagEleValue;
		}
		else if(tagEleName.equals(TAG254_SENDERSIGNATURE))
		{
			if(tagEleValue.length()!=256)
			{
				setErrorString("非法字符串:"+tagEleValue);
				return false;
			}
			this.ele254_sendersignature=tagEleValue;
		}
		else if(tagEleName.equals(TAG251_TRANSACTION_DCDATA))
		{
			if(tagEleValue.length()!=256)
			{
				setErrorString("非法字符串:"+tagEleValue);
				return false;
			}
			this.ele251_transaction_dcdata=tagEleValue;
		}
		else if(tagEleName.equals(TAG255_MAC))
		{
			if(tagEleValue.length()!=8)
			{
				setErrorString("非法字符串:"+tagEleValue);
				return false;
			}
			this.ele255_mac=tagEleValue;
		}
		else
		{
			// Reached by any path matching no TAG constant, including intermediate paths like
			// "cupMobile.transaction" when their combined text is not empty.
			setErrorString("非法元素名:"+tagEleName);
			return false;
		}
		return true;
		
	}
	

	
	
	/**
	 * 在parent下生成一个子节点
	 * @param parent
	 * @param tagEleName 标签名
	 * @param tagValue 标签值
	 * @param createAnyway 无论tagValue的值是否为空都生成
	 * @return
	 */
	private Element createElement(Document parent,String tagEleName,String tagValue,boolean createAnyway)
	{
		// Document overload, used only for the root: with createAnyway it always creates the
		// element, appending an empty text node when tagValue is null or "". Without createAnyway
		// it creates nothing and returns null for an empty value, so callers that use the return
		// value pass true.
		Element ele=null;
		Text val=null;
		
		if(createAnyway)
		{
			ele=parent.createElement(tagEleName);
			if(tagValue!=null&&!"".equals(tagValue))
			{
				val=parent.createTextNode(tagValue);
				ele.appendChild(val);
			}else
			{
				val=parent.createTextNode("");
				ele.appendChild(val);
			}
			// Appending to the Document itself makes this element the document root; a document
			// accepts only one root element.
			parent.appendChild(ele);
		}
		else
		{
			if(tagValue!=null&&!"".equals(tagValue))
			{
				ele=parent.createElement(tagEleName);
				val=parent.createTextNode(tagValue);
				ele.appendChild(val);
				parent.appendChild(ele);
			}
		}
		return ele;
		
	}	
	
	/**
	 * 在parent下生成一个子节点
	 * @param parent
	 * @param tagEleName 标签名
	 * @param tagValue 标签值
	 * @param createAnyway 无论tagValue的值是否为空都生成
	 * @return
	 */
	private Element createElement(Element parent,String tagEleName,String tagValue,boolean createAnyway)
	{
		// Element overload: nodes are created through the parent's owner document so they belong
		// to the same tree they are appended to. Returns null when createAnyway is false and
		// tagValue is null or "".
		Element ele=null;
		Text val=null;
		
		if(createAnyway)
		{
			ele=parent.getOwnerDocument().createElement(tagEleName);
			if(tagValue!=null&&!"".equals(tagValue))
			{
				val=parent.getOwnerDocument().createTextNode(tagValue);
				ele.appendChild(val);
			}else{
				val=parent.getOwnerDocument().createTextNode("");
				ele.appendChild(val);
			}
			parent.appendChild(ele);
		}
		else
		{
			if(tagValue!=null&&!"".equals(tagValue))
			{
				ele=parent.getOwnerDocument().createElement(tagEleName);
				val=parent.getOwnerDocument().createTextNode(tagValue);
				ele.appendChild(val);
				parent.appendChild(ele);
			}
		}
		
		
		return ele;
		
	}
	
	
	
	private void setErrorString(String errorString)
	{
		this.errorString=errorString;
	}
	
	/**
	 * Reads card data into the fields, encrypts the sensitive fields in place, then calls
	 * countMAC. Each device call uses the submit time as its second argument. Device 3 routes
	 * every card call through the NetUPCard singleton; any other device uses the UPCard or PBOC
	 * instance in sd.
	 */
	private boolean doICCWork() throws Exception {
		UPCard sd=null;
		NetUPCard netsd = null;
		netsd = NetUPCard.getInstance();
		// Checked first, so no field is modified when the device was never chosen.
		if(cardDevice==-1)
			throw new Exception("未设置卡片所在设备");
		// Submit time is read before any field changes and is passed to every encryption call and
		// to countMAC, so it has to be set before buildXML.
		String traceTime=this.ele004_transaction_submittime;
		// cardType 0 reads cardholder info and, when cardIndex is set, the bank card record;
		// cardType 1 takes the PBOC path; any other value skips card reading and goes straight to
		// encryption.
		if (cardType == 0) {// 银联卡
			sd=UPCard.getInstance(cardDevice);
			if(cardDevice==3)
			{
				ele027_transaction_cardholderidinfo = netsd.getCardHolderInfo();
			}else{
			ele027_transaction_cardholderidinfo = sd.getCardHolderInfo();
			}

			// A null cardholder info from either device aborts the build with an exception instead
			// of a false return.
			if (ele027_transaction_cardholderidinfo == null) {
				throw new Exception("获取持卡人信息失败");
			}
			if(cardIndex!=-1)
			{
				String cardInfo = "";
				if(cardDevice==3)
				{
					// The card record index is 1-based, so cardIndex 0 reads record 1; traceTime
					// is passed with it.
					cardInfo = netsd.getBankCardInfo(cardIndex + 1, traceTime);
				}else
				{
					cardInfo = sd.getBankCardInfo(cardIndex + 1, traceTime);
				}

				Log.e("CUPPack", "cardIndex: " + cardIndex);

				// BankCardInfo receives the same 1-based index used for the read, together with
				// the raw record string.
				BankCardInfo info = new BankCardInfo(cardIndex + 1, cardInfo);

				ele025_transaction_track2data = info.getTrack2();

				// Track 3 is skipped when it is null or begins with "FFFF" or "0000", leaving the
				// field at its previous value, null by default.
				if (info.getTrack3() != null
						&& !"".endsWith(info.getTrack3())
						&& !info.getTrack3().startsWith("FFFF")
						&& !info.getTrack3().startsWith("0000")) {
					ele026_transaction_track3data = info.getTrack3();
				}

				// The account number read from the card replaces any value a caller put in ele016
				// before encryption.
				ele016_transaction_accountnumber1 = info.getAccount();

				ele036_transaction_dynamickeydata = info.getDynamicKeyData();

				if (cardDevice == 3) {
					ele028_transaction_cardserialnumber = netsd
							.getCardSerialNumber();
				} else {
					ele028_transaction_cardserialnumber = sd
							.getCardSerialNumber();
				}
			}
			
        } else
    if(cardType == 1)//PBOC卡
        {
                // The result is stored in sd, so the encryption calls below use this PBOC instance
                // when the device is not 3.
                sd=PBOC.getInstance_2(this.cardDevice);
                String cardInfo = sd.getCardHolderInfo();
                // Setting ICNumber here also adds it to the XML and to the MAC input, since both
                // include it when it is non-empty.
                this.ele039_transaction_ICNumber="001";
                PBOCCardInfo info = new PBOCCardInfo(cardInfo);
                this.ele016_transaction_accountnumber1 = info.getAccount();
                String CSN="";
                // Uses the CSN of device entry 1 and falls back to entry 0 when that one is empty;
                // both entries must exist in DEVICES or get() throws.
                CSN=DeviceManager.DEVICES.get(1).CSN;
                if(TextUtils.isEmpty(CSN))
                	CSN=DeviceManager.DEVICES.get(0).CSN;
                this.ele028_transaction_cardserialnumber =CSN;
                // getDcData
                if(this.ele251_transaction_dcdata==null || this.ele251_transaction_dcdata.length()==0) {
                	// DC data is built only when the caller left ele251 empty, so a value set
                	// beforehand is kept.
                	Tag55Maker tag55 = new Tag55Maker();
                	this.ele251_transaction_dcdata=tag55.buildData(traceTime,cardDevice);
                }
                Log.e("ELE251>>>", this.ele251_transaction_dcdata);
        }
		
		
		
		
		

		// From here on, each non-empty field is replaced by its encrypted form, so the MAC input
		// and the XML both carry ciphertext for these fields.
		if (this.ele005_transaction_merchant_id != null
				&& !"".equals(this.ele005_transaction_merchant_id))
		{
			if(cardDevice==3)
			{
				this.ele005_transaction_merchant_id=netsd.encryptMsg(this.ele005_transaction_merchant_id, traceTime);
			}else
			{
				this.ele005_transaction_merchant_id=sd.encryptMsg(this.ele005_transaction_merchant_id, traceTime);
			}
			
		}
		if (this.ele008_transaction_terminal_id != null
				&& !"".equals(this.ele008_transaction_terminal_id))
		{
			if(cardDevice==3)
			{
				this.ele008_transaction_terminal_id=netsd.encryptMsg(this.ele008_transaction_terminal_id, traceTime);
			}else{
				this.ele008_transaction_terminal_id=sd.encryptMsg(this.ele008_transaction_terminal_id, traceTime);
			}
			
		}
		if (this.ele009_transaction_order_id != null
				&& !"".equals(this.ele009_transaction_order_id))
		{
			if(cardDevice==3)
			{
				this.ele009_transaction_order_id=netsd.encryptMsg(this.ele009_transaction_order_id, traceTime);
			}else
			{
				this.ele009_transaction_order_id=sd.encryptMsg(this.ele009_transaction_order_id, traceTime);
			}	
		}
		if (this.ele011_transaction_transamout != null
				&& !"".equals(this.ele011_transaction_transamout))
		{// 12前补0
			// Left-pads to 12 characters before encryption, e.g. "100" becomes "000000000100"; a
			// value already 12 or longer is passed unchanged.
			StringBuffer buf = new StringBuffer(
					ele011_transaction_transamout);
			while (buf.length() < 12) {
				buf.insert(0, '0');
			}
			if(cardDevice==3)
			{
				this.ele011_transaction_transamout=netsd.encryptMsg(buf.toString(),traceTime);
			}else
			{
				this.ele011_transaction_transamout=sd.encryptMsg(buf.toString(),traceTime);
			}	
		}
		if (this.ele012_transaction_transamout_currentcy != null
				&& !"".equals(this.ele012_transaction_transamout_currentcy))
		{
			if(cardDevice==3){
				this.ele012_transaction_transamout_currentcy = netsd.encryptMsg(this.ele012_transaction_transamout_currentcy, traceTime);
			}else{
			this.ele012_transaction_transamout_currentcy = sd.encryptMsg(this.ele012_transaction_transamout_currentcy, traceTime);
			}	
		}
		if (this.ele013_transaction_billamount != null
				&& !"".equals(this.ele013_transaction_billamount))
		{
			if(cardDevice==3){
				this.ele013_transaction_billamount = netsd.encryptMsg(this.ele013_transaction_billamount, traceTime);
			}else{
			this.ele013_transaction_billamount = sd.encryptMsg(this.ele013_transaction_billamount, traceTime);
			}
		}
		if (this.ele014_transaction_billamount_currency != null
				&& !"".equals(this.ele014_transaction_billamount_currency))
		{
			if(cardDevice==3){
				this.ele014_transaction_billamount_currency = netsd.encryptMsg(this.ele014_transaction_billamount_currency, traceTime);
			}else
			{
				this.ele014_transaction_billamount_currency = sd.encryptMsg(this.ele014_transaction_billamount_currency, traceTime);
			}	
		}
		if (this.ele015_transaction_billamount_convertrate != null
				&& !"".equals(this.ele015_transaction_billamount_convertrate)){
			if(cardDevice==3)
			{
				this.ele015_transaction_billamount_convertrate = netsd.encryptMsg(this.ele015_transaction_billamount_convertrate, traceTime);
			}else
			{
				this.ele015_transaction_billamount_convertrate = sd.encryptMsg(this.ele015_transaction_billamount_convertrate, traceTime);
			}
		}
		if (this.ele016_transaction_accountnumber1 != null
				&& !"".equals(this.ele016_transaction_accountnumber1))
		{
			if(cardDevice==3)
			{
				this.ele016_transaction_accountnumber1 = netsd.encryptMsg(this.ele016_transaction_accountnumber1, traceTime);
			}else
			{
				this.ele016_transaction_accountnumber1 = sd.encryptMsg(this.ele016_transaction_accountnumber1, traceTime);
			}
		}
		if (this.ele033_transaction_accountnumber2 != null
				&& !"".equals(this.ele033_transaction_accountnumber2))
		{
			if(cardDevice==3)
			{
				this.ele033_transaction_accountnumber2 = netsd.encryptMsg(this.ele033_transaction_accountnumber2, traceTime);
			}else
			{
				this.ele033_transaction_accountnumber2 = sd.encryptMsg(this.ele033_transaction_accountnumber2, traceTime);
			}
		}
		if (this.ele034_transaction_expiredate != null
				&& !"".equals(this.ele034_transaction_expiredate))
		{
			if(cardDevice==3)
			{
				this.ele034_transaction_expiredate = netsd.encryptMsg(this.ele034_transaction_expiredate, traceTime);
			}else
			{
				this.ele034_transaction_expiredate = sd.encryptMsg(this.ele034_transaction_expiredate, traceTime);
			}
		}
		// The comparison ignores case, so "NOPIN" also counts; any other value, including the
		// default "", goes to encryptPIN.
		if(!NO_PIN.equalsIgnoreCase(ele017_transaction_pin))
		{
			if(cardDevice==3)
			{
				ele017_transaction_pin = netsd.encryptPIN(ele017_transaction_pin, traceTime);
			}else
			{
				ele017_transaction_pin = sd.encryptPIN(ele017_transaction_pin, traceTime);
			}
		}else
		{
			// Setting the PIN to null makes toXMLDoc leave the pin element out.
			ele017_transaction_pin = null;
		}
		Log.i("", "CUPpack  doICCWork ==countMAC(traceTime)===之前");
		// The MAC must be computed after all encryption above, because packMACSource reads the
		// fields as they are now.
		if(!countMAC(traceTime))
		{
			return false;
		}
		Log.i("", "CUPpack  doICCWork ==countMAC(traceTime)===之后");
		return true;
	}
	
	/**
	 * 拼接参与MAC计算的字段,以空格分隔
	 */
	private String packMACSource()
	{
		// The order of these appends fixes the MAC input; reordering them, or adding a field,
		// changes the MAC. Null or empty fields add nothing, so two present fields "A" and "B"
		// give "A B".
		StringBuffer str=new StringBuffer();
		appendElement2String(ele004_transaction_submittime,str);
		appendElement2String(ele005_transaction_merchant_id,str);
		appendElement2String(ele008_transaction_terminal_id,str);
		appendElement2String(ele009_transaction_order_id,str);
		appendElement2String(ele011_transaction_transamout,str);
		appendElement2String(ele012_transaction_transamout_currentcy,str);
		appendElement2String(ele013_transaction_billamount,str);
		appendElement2String(ele014_transaction_billamount_currency,str);
		appendElement2String(ele015_transaction_billamount_convertrate,str);
		appendElement2String(ele016_transaction_accountnumber1,str);
		appendElement2String(ele019_transaction_responsecode,str);
		appendElement2String(ele020_transaction_origsubmittime,str);
		appendElement2String(ele025_transaction_track2data,str);
		appendElement2String(ele026_transaction_track3data,str);
		appendElement2String(ele028_transaction_cardserialnumber,str);
		appendElement2String(ele033_transaction_accountnumber2,str);
		appendElement2String(ele034_transaction_expiredate,str);
		appendElement2String(ele039_transaction_ICNumber,str);
		appendElement2String(ele251_transaction_dcdata,str);
		appendElement2String(ele252_merchantauthentication_digest,str);
		// trim removes the trailing space left by the last appended field.
		return str.toString().trim();
	}
	
	private void fillDefaultData()
	{
		// Overwrites whatever application and version were parsed or set, so every built message
		// is sent as UPCards version 1.01.
		ele001_application=VAL001_UPCARDS;
		ele002_version=VAL002_VERSION;
	}
	
	/**
	 * Public, so it can also be called on its own; it then signs the fields exactly as they stand,
	 * encrypted or not. On success it stores the result in ele255_mac and returns true; a null or
	 * empty result sets errorString and returns false, leaving ele255_mac unchanged.
	 */
	public boolean countMAC(String datetime) throws Exception
	{
		String src=packMACSource();
		NetUPCard netsd = NetUPCard.getInstance();
		// Both device instances are obtained on every call, even though only one of them is used,
		// depending on cardDevice.
		UPCard sd=UPCard.getInstance(cardDevice);
		String ret=null;
		if(cardDevice==3)
		{
			ret=netsd.calcMAC(src, datetime);
		}else
		{
			ret=sd.calcMAC(src, datetime);
		}
		if(ret==null)
		{
			setErrorString("IC卡通信错误:计算MAC错误");
			return false;
		}
		if("".equals(ret))
		{
			setErrorString("IC卡通信错误:计算MAC错误");
			return false;
		}
		ele255_mac=ret;
		return true;
	}
	
	/**
	 * Skipping null and "" keeps absent fields from adding extra spaces to the MAC input.
	 */
	private void appendElement2String(String src,StringBuffer des)
	{
		if(src!=null&&!"".equals(src))
		{
			des.append(src);
			des.append(' ');
		}
	}
	
	/**
	 * char[] overload: converts the array to upper-case hex with bytearray2HexString and appends
	 * it the same way; a null array is skipped before conversion.
	 */
	private void appendElement2String(char[] srcC,StringBuffer des)
	{
		if(srcC==null)
			return;
		String src=bytearray2HexString(srcC);
		if(src!=null&&!"".equals(src))
		{
			des.append(src);
			des.append(' ');
		}
	}
	
	/**
	 * Turns a hex string into a char array with one 8-bit value per pair of digits, e.g. "1A3"
	 * becomes {0x1a, 0x30}. Upper- and lower-case digits are accepted, and any other character
	 * returns null. A null input throws at toLowerCase.
	 */
	public static char[] hexString2Bytearray(String hexStr)
	{
		hexStr=hexStr.toLowerCase();

		char[] byteArray;

		// An odd length needs one extra slot for the final unpaired digit; "1A3" has length 3, so
		// the array has 3/2+1 = 2 slots.
		if(hexStr.length()%2==0)
		{
			byteArray=new char[hexStr.length()/2];
		}
		else
		{
			byteArray=new char[hexStr.length()/2+1];
		}

		char tmpChar=0;

		for(int i=0;i<hexStr.length();i++)
		{
			char c=hexStr.charAt(i);
			if((c>='a')&&(c<='f'))
			{
				c=(char)(c-'a'+10);
				c=(char)(c&0x0ff);
			}
			else if((c>='0')&&(c<='9'))
			{
				c=(char)(c-'0');
				c=(char)(c&0x0ff);
			}
			else
			{
				// One bad character anywhere makes the result null, even when earlier pairs were
				// already converted.
				return null;
			}

			// even positions hold the high nibble, odd positions the low nibble
			if(i%2==0)
			{
				// Shifting by 4 puts this digit in the upper half; for "1a", '1' gives 0x10 here.
				tmpChar=(char)(c<<4);
			}
			else
			{
				// ORs the second digit into the low half; for "1a", 0x10 | 0x0a gives 0x1a stored
				// at slot 0.
				tmpChar|=(c&0x0f);
				byteArray[i/2]=tmpChar;
				tmpChar=0;
			}
		}

		// Only needed for odd lengths.
		if(tmpChar!=0)
		{
			// When the last unpaired digit is 0, the slot already holds 0 from array creation, so
			// skipping it gives the same result.
			byteArray[byteArray.length-1]=tmpChar;
		}

		return byteArray;
	}
	
	/**
	 * Writes two upper-case hex digits per char using only its low 8 bits, so {0x1a, 0x30} gives
	 * "1A30" and an empty array gives "". A null array throws.
	 */
	public static String bytearray2HexString(char[] byteArray)
	{
		String hexString="";

		for(int i=0;i<byteArray.length;i++)
		{
			char b=byteArray[i];
			// Masking after the shift drops every bit above bit 7; 0x11a gives high digit 1 and
			// low digit 10, written as "1A".
			char h=(char)((b>>4)&0x0f);
			char l=(char)(b&0x0f);

			// Values 0 to 9 map to '0' to '9' and 10 to 15 map to 'A' to 'F', so the output is
			// always upper case.
			if(h<=0x09)
			{
				h=(char)('0'+h);
			}
			else 
			{
				h=(char)('A'+h-0x0a);
			}

			if(l<=0x09)
			{
				l=(char)('0'+l);
			}
			else 
			{
				l=(char)('A'+l-0x0a);
			}

			// Builds the result by string concatenation, two characters per array entry.
			hexString+=h;
			hexString+=l;
		}

		return hexString;
	}

}
