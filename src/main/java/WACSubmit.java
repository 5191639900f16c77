/*
 * Builds a SOAP request from the command-line arguments, posts it to a web service and writes the
 * reply, or the error text, to the output file named by the first argument. main checks the
 * argument count and mode, connect assembles the envelope, sends it and fills a one-element array
 * with the result, and WriteTextFile stores that result. The static flags bTestWSDL and bSaveLog
 * are set in main before connect runs. They pick the test or live endpoint and decide whether the
 * request, response and errors are copied into the temp directory.
 */
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.Writer;
import java.security.SecureRandom;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.swing.JOptionPane;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPConnection;
import javax.xml.soap.SOAPConnectionFactory;
import javax.xml.soap.SOAPMessage;

public class WACSubmit
{
	static String g_strTaxYear = "2013";
	/**
	 * When true, connect copies the request, response or error trace into WACrequest.xml and
	 * WACresponse.xml under the temp directory; it already starts true, so the debug argument does
	 * not change it.
	 */
	static boolean bSaveLog = true;
	/**
	 * Selects the test endpoint in connect and, when true, skips the delete step in main.
	 */
	static boolean bTestWSDL = false;
	
	/**
	 * Reads the file as UTF-8 and joins its lines with no separator, so "a\nb" comes back as "ab";
	 * a missing or unreadable file only prints a stack trace and returns what was read so far,
	 * possibly an empty string.
	 */
	public static String ReadTextFile(String strFilePath)
	{
		StringBuffer contents = new StringBuffer();

		// declared here only to make visible to finally clause
		BufferedReader input = null;
		try
		{
			input = new BufferedReader(new InputStreamReader(new FileInputStream(strFilePath), "UTF-8"));
			String line = null; // not declared within while loop
			while (((line = input.readLine()) != null))
			{
				contents.append(line);
			}
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		finally
		{
			try
			{
				if (input != null)
				{
					input.close();
				}
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}

		return contents.toString();
	}

	// on a write error, the stack trace and the text are dumped to a file under the temp directory
	public static boolean WriteTextFile(String strFilePath, String strText) throws IOException
	{
		// Opening the stream is outside the try, so a missing folder or denied access throws to
		// the caller instead of returning false; main relies on this to show its dialog and exit
		// with code 3. The text is written in the platform default charset.
		Writer output = new OutputStreamWriter(new FileOutputStream(strFilePath));

		try
		{
			output.write(strText);
			output.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();

			try
			{
				String strTempDir = System.getProperty("java.io.tmpdir");
				// The fallback copy has the original file name in the temp directory.
				File outErrorFile = new File(strTempDir, new File(strFilePath).getName());
				PrintStream outPS = new PrintStream(outErrorFile);

				e.printStackTrace(outPS);

				outPS.append("<!-- " + strText + " -->");
				outPS.close();
			}
			catch (Exception e2)
			{
				e2.printStackTrace();
			}

			return false;
		}
		finally
		{
			output.close();
		}

		return true;
	}

	// Escapes the characters that XML text can't hold as they are, so an argument such as "R&D"
	// stays one value.
	static String EscapeXml(String strText)
	{
		return strText.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	public static void main(String[] args)
	{
		String strContentFile = "";
		String strOutput = "";

		// Fewer than nine arguments ends the run with exit code 1 before anything is sent; args[1]
		// to args[8] feed connect in order, and a tenth argument "debug" switches to the test
		// endpoint.
		if (args.length < 9) System.exit(1);

		if (9 == args.length)
		{
			// enable or disable WSDL test
			bTestWSDL = false;
		}
		else if ((10 == args.length) && args[9].equals("debug"))
		{
			bSaveLog = true;
			bTestWSDL = true;
		}

		// the first argument is the output file name
		strOutput = args[0];

		// connect fills this single slot with the response XML on success or the error text on
		// failure; main writes it either way and ignores connect's boolean result.
		String[] strReturns = new String[1];
		connect(strReturns, args[1], args[2], args[3], args[4], args[5], args[6], args[7], args[8], strOutput);

		// OUTPUT FILES
		// create output file to send return information to the client; when there is an error, it is saved in the
		// output file as well
		//
		try
		{
			if (!WriteTextFile(strOutput, strReturns[0])) System.exit(3);

			if (!bTestWSDL)
			{
				File f = new File(strContentFile);
				f.delete();
			}
		}
		catch (Exception e2)
		{
			// Reached when the output file cannot be created; the dialog asks for a rerun with
			// more rights, then the process exits with code 3.
			JOptionPane
					.showMessageDialog(
							null,
							"Failed to save response information("
									+ e2.getMessage()
									+ "). Please close FutureTax, right-click on the FutureTax icon and select \"Run as Administrator\", then submit again.",
							"FutureTax Submission", JOptionPane.INFORMATION_MESSAGE);
			System.out.println(e2.getMessage());

			System.exit(3);
		}

		System.exit(0);
	}

	public static boolean connect(String[] strReturns, String strBN, String strYearEnd, String strIncDate,
			String strPostalCode, String strLastName, String strFirstName, String strTitle, String strEndTime,
			String strOutput)
	{
		// The id tag is the output name from its last "~" on, tilde included, so "ret~42.txt"
		// gives "~42.txt"; with no tilde the whole name is used. It is appended as an XML comment
		// to each log file.
		String strIDstring = strOutput;
		int nIndex = strIDstring.lastIndexOf("~");
		if (-1 != nIndex) strIDstring = strOutput.substring(nIndex);

		// Endpoint URL
		String strWebService = "";

		if (bTestWSDL)
			strWebService = "https://apps-ct.cra-arc.gc.ca/ebci/tgif/t2ws/services/T2FileReturnService?wsdl";
		else
			strWebService = "https://apps.cra-arc.gc.ca/ebci/tgif/t2ws/services/T2FileReturnService?wsdl";

		// Create the XML string containing the SoapEnvelope
		String strEndTimeXML = "";
		// The end-time element is added only for values longer than two characters, so an empty or
		// two-character value such as "00" leaves it out of the envelope.
		if (strEndTime.length() > 2) strEndTimeXML = "<tgif:TaxationYearEndTime>" + EscapeXml(strEndTime)
				+ "</tgif:TaxationYearEndTime>";
		String xmlString = "<?xml version=\"1.0\"?>" + "<soapenv:Envelope xmlns:soapenv=\""
				+ "http://schemas.xmlsoap.org/soap/envelope/" + "\" xmlns:tgif=\"" + "http://www.cra-arc.gc.ca/xmlns/tgif"
				+ "\">" + "<soapenv:Body>" + "<tgif:getOnlineWac>" + "<tgif:WacRequest>" + "<tgif:BusinessNumber>"
				+ EscapeXml(strBN) + "</tgif:BusinessNumber>" + "<tgif:TaxationYearEndDate>" + EscapeXml(strYearEnd)
				+ "</tgif:TaxationYearEndDate>" + strEndTimeXML + "<tgif:IncorporationDate>" + EscapeXml(strIncDate)
				+ "</tgif:IncorporationDate>" + "<tgif:PostalZipCode>" + EscapeXml(strPostalCode) + "</tgif:PostalZipCode>"
				+ "<tgif:RequesterName>" + "<tgif:LastName>" + EscapeXml(strLastName) + "</tgif:LastName>" + "<tgif:FirstName>"
				+ EscapeXml(strFirstName) + "</tgif:FirstName>" + "<tgif:Title>" + EscapeXml(strTitle) + "</tgif:Title>" + "</tgif:RequesterName>"
				+ "</tgif:WacRequest>" + "</tgif:getOnlineWac>" + "</soapenv:Body>" + "</soapenv:Envelope>";

		// MessageFactory to instantiate SOAPMessage objects
		// Provide the endpoint and SOAPAction as HTTP Headers
		String strTempDir = System.getProperty("java.io.tmpdir");

		try
		{
			MessageFactory mf = MessageFactory.newInstance();
			MimeHeaders headers = new MimeHeaders();
			headers.setHeader("Content-Type", "text/xml; charset=UTF-8");
			// The SOAPAction header carries the endpoint URL itself.
			headers.setHeader("SOAPAction", strWebService);

			// Parsing the string here means malformed XML fails before any network call and lands
			// in the catch below.
			SOAPMessage smsg = mf.createMessage(headers, new ByteArrayInputStream(xmlString.getBytes("UTF-8")));
			// Ensures the temp path ends in a backslash before file names are appended, so
			// "C:\Temp" becomes "C:\Temp\".
			if (!strTempDir.isEmpty() && (strTempDir.charAt(strTempDir.length() - 1) != '\\')) strTempDir += "\\";
			// Logging failures are caught locally so they never stop the request from being sent.
			if (bSaveLog)
				try
				{
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					smsg.writeTo(out);

					String strMsg = new String(out.toByteArray(), "UTF-8");
					strMsg += "<!-- " + strIDstring + " -->";
					WriteTextFile(strTempDir + "WACrequest.xml", strMsg);
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}

			// These system properties are set before the connection is created so the HTTPS
			// handshake and proxy lookup see them; they apply to the whole JVM.
			System.setProperty("jsse.enableSNIExtension", "false");

			// enable the below option to allow java to detect system proxies.
			System.setProperty("java.net.useSystemProxies", "true");

			boolean isHttps = strWebService.toLowerCase().startsWith("https");

			HttpsURLConnection httpsConnection = null;
			if (isHttps)
			{
				// The context is installed as the default socket factory for every
				// HttpsURLConnection, which the SOAP connection then uses for the https endpoint.
				SSLContext sslContext = SSLContext.getInstance("SSL");
				// default trust managers verify the server certificate
				sslContext.init(null, null, new SecureRandom());
				HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
			}

			// always use TLS 1.2
			System.setProperty("https.protocols", "TLSv1.2");

			// Send the request message and obtain a response
			SOAPConnection conn = SOAPConnectionFactory.newInstance().createConnection();

			// Blocks until the service answers; a network, TLS or SOAP exception jumps to the
			// catch, which stores its message instead.
			SOAPMessage response = conn.call(smsg, strWebService);

			if (bSaveLog)
				try
				{
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					response.writeTo(out);

					String strMsg = new String(out.toByteArray(), "UTF-8");
					strMsg += "<!-- " + strIDstring + " -->";
					WriteTextFile(strTempDir + "WACresponse.xml", strMsg);
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}

			ByteArrayOutputStream out = new ByteArrayOutputStream();
			response.writeTo(out);
			// This copy is decoded with the platform default charset, unlike the UTF-8 log copy.
			strReturns[0] = new String(out.toByteArray());

			return true;
		}
		catch (Exception ex)
		{
			System.out.println("HELP");

			// Some exceptions have a null or empty message, so toString is used to make sure the
			// output file still gets a description, such as the exception class name.
			strReturns[0] = ex.getMessage();
			if (strReturns[0] == null || strReturns[0].length() == 0) strReturns[0] = ex.toString();

			if (bSaveLog)
				try
				{
					// On failure the stack trace overwrites the response log file, tagged with the
					// same id comment.
					File outErrorFile = new File(strTempDir + "WACresponse.xml");
					PrintStream outPS = new PrintStream(outErrorFile);

					ex.printStackTrace(outPS);
					outPS.append("<!-- " + strIDstring + " -->");
					outPS.close();
				}
				catch (Exception ex2)
				{
					ex2.printStackTrace();
				}
		}

		return false;
	}
}
