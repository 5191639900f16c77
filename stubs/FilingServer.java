/*
 * Stand-in for the government filing services that the programs call (the CRA and Alberta SOAP
 * web services), which can't be reached here. It listens on 127.0.0.1:443 for every host name and
 * path, reads the SOAP 1.1, SOAP 1.2 or multipart/related message that was posted, and answers in
 * the request's SOAP version with an element named after the first body element plus "Response",
 * holding what it computed from that request: a confirmation number (a digest of the bytes
 * received), the host and path posted to, the WS-Security Username, each attachment's Content-ID
 * and size, and for getOnlineWac an access code from the BusinessNumber and PostalZipCode. A
 * message that can't be read, an empty body, or an href="cid:..." naming no attachment gets a
 * SOAP Fault with HTTP 500.
 *
 * Its certificate, for the four host names in stubs/hosts, is made with keytool on the first
 * start as stubs/server.p12, and its certificate alone is saved as the trust store
 * stubs/trust.p12 (password "changeit") that the programs are pointed at.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.namespace.QName;
import javax.xml.soap.AttachmentPart;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.MimeHeader;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPConstants;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public class FilingServer
{
	static final String KEY_STORE = "stubs/server.p12";
	static final String TRUST_STORE = "stubs/trust.p12";
	static final char[] PASSWORD = "changeit".toCharArray();
	static final String HOSTS = "apps-ct.cra-arc.gc.ca,apps.cra-arc.gc.ca,citsoftwarecert.finance.gov.ab.ca,citnetfile.finance.gov.ab.ca";
	static final String WSSE = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd";

	public static void main(String[] args) throws Exception
	{
		start();
		System.out.println("Stand-in filing server listening on https://127.0.0.1:443/");
	}

	/** Makes the certificate and trust store when absent, then starts listening. */
	public static HttpsServer start() throws Exception
	{
		if (!new File(KEY_STORE).exists())
		{
			String keytool = System.getProperty("java.home") + "/bin/keytool";
			Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "filing", "-keyalg", "RSA",
					"-keysize", "2048", "-validity", "3650", "-dname", "CN=filing stand-in",
					"-ext", "SAN=dns:" + HOSTS.replace(",", ",dns:"), "-storetype", "PKCS12",
					"-keystore", KEY_STORE, "-storepass", new String(PASSWORD)).inheritIO().start();
			if (p.waitFor() != 0)
				throw new IllegalStateException("keytool failed");
			KeyStore trust = KeyStore.getInstance("PKCS12");
			trust.load(null, null);
			trust.setCertificateEntry("filing", KeyStore.getInstance(new File(KEY_STORE), PASSWORD).getCertificate("filing"));
			try (OutputStream out = new FileOutputStream(TRUST_STORE))
			{
				trust.store(out, PASSWORD);
			}
		}
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(KEY_STORE))
		{
			keys.load(in, PASSWORD);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, PASSWORD);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);

		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/", FilingServer::handle);
		server.start();
		return server;
	}

	static void handle(HttpExchange exchange) throws java.io.IOException
	{
		byte[] received = exchange.getRequestBody().readAllBytes();
		MimeHeaders headers = new MimeHeaders();
		for (Map.Entry<String, List<String>> h : exchange.getRequestHeaders().entrySet())
			for (String value : h.getValue())
				headers.addHeader(h.getKey(), value);
		String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
		String protocol = contentType != null && contentType.contains("soap+xml") ? SOAPConstants.SOAP_1_2_PROTOCOL : SOAPConstants.SOAP_1_1_PROTOCOL;

		int status = 200;
		SOAPMessage reply;
		try
		{
			try
			{
				SOAPMessage request = MessageFactory.newInstance(SOAPConstants.DYNAMIC_SOAP_PROTOCOL).createMessage(headers, new ByteArrayInputStream(received));
				SOAPBody body = request.getSOAPBody();
				if (SOAPConstants.URI_NS_SOAP_1_2_ENVELOPE.equals(body.getNamespaceURI()))
					protocol = SOAPConstants.SOAP_1_2_PROTOCOL;
				reply = answer(request, body, received, protocol, exchange);
			}
			catch (SOAPException | RuntimeException ex)
			{
				status = 500;
				reply = fault(protocol, ex.getMessage() != null ? ex.getMessage() : ex.toString());
			}
			reply.saveChanges();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			reply.writeTo(out);
			for (Iterator<MimeHeader> it = reply.getMimeHeaders().getAllHeaders(); it.hasNext();)
			{
				MimeHeader h = it.next();
				exchange.getResponseHeaders().add(h.getName(), h.getValue());
			}
			exchange.sendResponseHeaders(status, out.size());
			exchange.getResponseBody().write(out.toByteArray());
		}
		catch (SOAPException ex)
		{
			exchange.sendResponseHeaders(500, -1);
		}
		exchange.close();
	}

	static SOAPMessage answer(SOAPMessage request, SOAPBody body, byte[] received, String protocol, HttpExchange exchange) throws SOAPException
	{
		Element first = firstElement(body);
		if (first == null)
			return fault(protocol, "The SOAP body is empty");
		NodeList all = body.getElementsByTagName("*");
		for (int i = 0; i < all.getLength(); i++)
		{
			Element e = (Element) all.item(i);
			if (e.getAttribute("href").startsWith("cid:") && request.getAttachment((SOAPElement) e) == null)
				return fault(protocol, "No attachment part for href " + e.getAttribute("href"));
		}

		SOAPMessage reply = MessageFactory.newInstance(protocol).createMessage();
		String ns = first.getNamespaceURI() == null ? "" : first.getNamespaceURI();
		String prefix = first.getPrefix() == null ? "" : first.getPrefix();
		SOAPElement response = reply.getSOAPBody().addChildElement(new QName(ns, first.getLocalName() + "Response", prefix));
		add(response, "ConfirmationNumber", digest(received));
		add(response, "Host", exchange.getRequestHeaders().getFirst("Host"));
		add(response, "Path", exchange.getRequestURI().getPath());
		if (request.getSOAPHeader() != null)
		{
			NodeList user = request.getSOAPHeader().getElementsByTagNameNS(WSSE, "Username");
			if (user.getLength() > 0)
				add(response, "Username", user.item(0).getTextContent());
		}
		for (Iterator<AttachmentPart> it = request.getAttachments(); it.hasNext();)
		{
			AttachmentPart part = it.next();
			SOAPElement attachment = add(response, "Attachment", null);
			add(attachment, "ContentId", part.getContentId());
			add(attachment, "Size", String.valueOf(part.getRawContentBytes().length));
		}
		if ("getOnlineWac".equals(first.getLocalName()))
		{
			String bn = text(body, "BusinessNumber"), postal = text(body, "PostalZipCode");
			add(response, "AccessCode", digest((bn + postal).getBytes(StandardCharsets.UTF_8)));
		}
		return reply;
	}

	/** The confirmation number and access code: the first 16 hex digits of the SHA-256 digest. */
	static String digest(byte[] data)
	{
		try
		{
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("SHA-256").digest(data))
				hex.append(String.format("%02X", b));
			return hex.substring(0, 16);
		}
		catch (java.security.NoSuchAlgorithmException ex)
		{
			throw new IllegalStateException(ex);
		}
	}

	static SOAPMessage fault(String protocol, String reason) throws SOAPException
	{
		SOAPMessage reply = MessageFactory.newInstance(protocol).createMessage();
		QName code = SOAPConstants.SOAP_1_2_PROTOCOL.equals(protocol) ? SOAPConstants.SOAP_SENDER_FAULT
				: new QName(SOAPConstants.URI_NS_SOAP_1_1_ENVELOPE, "Client");
		reply.getSOAPBody().addFault(code, reason);
		return reply;
	}

	static SOAPElement add(SOAPElement parent, String name, String text) throws SOAPException
	{
		SOAPElement child = parent.addChildElement(new QName(parent.getNamespaceURI() == null ? "" : parent.getNamespaceURI(), name, parent.getPrefix() == null ? "" : parent.getPrefix()));
		if (text != null)
			child.addTextNode(text);
		return child;
	}

	static Element firstElement(Node parent)
	{
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
			if (n.getNodeType() == Node.ELEMENT_NODE)
				return (Element) n;
		return null;
	}

	static String text(SOAPBody body, String localName)
	{
		NodeList found = body.getElementsByTagNameNS("*", localName);
		return found.getLength() > 0 ? found.item(0).getTextContent() : "";
	}
}
