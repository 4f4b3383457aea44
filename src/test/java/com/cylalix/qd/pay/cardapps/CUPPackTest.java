/*
 * Plain JUnit tests of CUPPack.parseXML, run without Robolectric, on DOM documents built by xml().
 * They cover a full purchase response whose values come from both element text and attributes, a
 * request with one malformed field, and a root with no children.
 */
package com.cylalix.qd.pay.cardapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;

public class CUPPackTest {

	/**
	 * Uses a default, non-namespace-aware DocumentBuilderFactory on the UTF-8 bytes, so non-ASCII
	 * names such as the merchant name survive parsing.
	 */
	private static Document xml(String s) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_8)));
	}

	@Test
	public void parseXmlFillsFieldsFromElementsAndAttributes() throws Exception {
		CUPPack pack = new CUPPack();
		assertTrue(pack.parseXML(xml("<cupMobile application=\"UPCards\" version=\"1.01\">"
				+ "<transaction type=\"Purchase.PARsp\"><submitTime>20240131120000</submitTime>"
				+ "<merchant id=\"123456789012345\" name=\"商户\" country=\"156\"/><terminal id=\"10000441\"/>"
				+ "<transAmount currency=\"156\"> 000000001500 </transAmount><responseCode>00</responseCode>"
				+ "<accountBalance currency=\"156\">000000010000</accountBalance></transaction>"
				+ "<mac>0A1B2C3D</mac></cupMobile>")));
		assertEquals("UPCards", pack.ele001_application);
		assertEquals("1.01", pack.ele002_version);
		// The transaction type attribute is split at the dot, giving the name and the direction.
		assertEquals("Purchase", pack.ele003_transaction_type_name);
		assertEquals("PARsp", pack.ele003_transaction_type_direction);
		assertEquals("20240131120000", pack.ele004_transaction_submittime);
		assertEquals("123456789012345", pack.ele005_transaction_merchant_id);
		assertEquals("商户", pack.ele006_transaction_merchant_name);
		assertEquals("156", pack.ele007_transaction_merchant_country);
		assertEquals("10000441", pack.ele008_transaction_terminal_id);
		// The spaces around the transAmount text are gone, so parseXML trims element text.
		assertEquals("000000001500", pack.ele011_transaction_transamout);
		// The currency comes from the attribute of the same element whose text gave the amount.
		assertEquals("156", pack.ele012_transaction_transamout_currentcy);
		assertEquals("00", pack.ele019_transaction_responsecode);
		assertEquals("000000010000", pack.ele030_transaction_accountbalance);
		assertEquals("156", pack.ele031_transaction_accountbalance_currency);
		assertEquals("0A1B2C3D", pack.ele255_mac);
	}

	@Test
	public void rejectedValueKeepsTheFieldAndSetsTheErrorString() throws Exception {
		CUPPack pack = new CUPPack();
		// A 10-digit submitTime does not fail the parse. parseXML still returns true, and the type
		// is still read.
		assertTrue(pack.parseXML(xml("<cupMobile><transaction type=\"Load.APReq\">"
				+ "<submitTime>2024013112</submitTime></transaction></cupMobile>")));
		assertEquals("Load", pack.ele003_transaction_type_name);
		// The refused value leaves the field as "". The error string reads "illegal string"
		// followed by the raw value.
		assertEquals("", pack.ele004_transaction_submittime);
		assertEquals("非法字符串:2024013112", pack.getErrorString());
	}

	@Test
	public void emptyDocumentIsRefused() throws Exception {
		CUPPack pack = new CUPPack();
		// A root with no child elements returns false with the message "no elements found".
		assertFalse(pack.parseXML(xml("<cupMobile/>")));
		assertEquals("没有找到任何元素", pack.getErrorString());
	}
}
