package com.lorrevik.tsource;

import android.content.Context;

import com.crashlytics.android.Crashlytics;

import java.io.StringReader;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Fetches the backend's XML answers and reads values from them.
 */
public class XMLParser {

	private Context mContext;

	public XMLParser(Context context) {
		mContext = context;
	}

	// GET: the response body, or null when the request fails
	public String getXmlFromUrl(String url) {
		return execute(new HttpGet(url));
	}

	// POST of the form fields: the response body, or null when the request fails
	public String getXmlFromUrl(String url, List<NameValuePair> params) {
		try {
			HttpPost post = new HttpPost(url);
			post.setEntity(new UrlEncodedFormEntity(params));
			return execute(post);
		} catch (Exception e) {
			Crashlytics.logException(e);
			return null;
		}
	}

	private String execute(HttpUriRequest request) {
		try {
			HttpClient client = new DefaultHttpClient();
			return client.execute(request, new BasicResponseHandler());
		} catch (Exception e) {
			Crashlytics.logException(e);
			return null;
		}
	}

	public Document getDomElement(String xml) {
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// keep external entities out of the parsed response
			dbf.setExpandEntityReferences(false);
			try {
				dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
				dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (Exception ignored) {
				// feature not supported by this parser
			}
			DocumentBuilder db = dbf.newDocumentBuilder();
			return db.parse(new InputSource(new StringReader(xml)));
		} catch (Exception e) {
			Crashlytics.logException(e);
			return null;
		}
	}

	// The text of the first tag element below item, "" when there is none or it is empty
	public String getValue(Element item, String tag) {
		NodeList n = item.getElementsByTagName(tag);
		StringBuilder value = new StringBuilder();
		if (n.getLength() > 0) {
			for (Node child = n.item(0).getFirstChild(); child != null; child = child.getNextSibling()) {
				if (child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE)
					value.append(child.getNodeValue());
			}
		}
		return value.toString();
	}
}
