/*
 * Command-line tool that posts a prepared SOAP request file to one of several remote filing
 * services and writes the raw reply, or an error text, to an output file. main parses the
 * arguments and sets the static endpoint flag. connect then picks the endpoint URL from a
 * one-letter type code, wraps the file content read by ReadTextFile in a SOAPMessage and calls the
 * service. main finally saves the resulting string with WriteTextFile. connect reads both static
 * flags, so main has to set them before calling it.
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
import java.nio.charset.Charset;
import java.security.SecureRandom;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.swing.JOptionPane;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPConnection;
import javax.xml.soap.SOAPConnectionFactory;
import javax.xml.soap.SOAPMessage;

public class T1Submit
{
	/**
	 * Read by connect: when true, copies of the request and the reply (or the error stack trace)
	 * are saved under the temp directory. main never clears it.
	 */
	static boolean m_bSaveLog = true;
	/**
	 * Selects the test host over the production host in connect. In main it also keeps the content
	 * file instead of deleting it. Only a seventh argument of exactly "debug" sets it.
	 */
	static boolean m_bTestWSDL = false;

	/**
	 * Returns the UTF-8 file content with line breaks dropped, because readLine strips
	 * terminators: lines "<a>" and "</a>" give "<a></a>". On a missing or unreadable file the
	 * error is printed and whatever was read so far, possibly an empty string, is returned.
	 */
	public static String ReadTextFile(String strFilePath)
	{
		StringBuffer s_buf = new StringBuffer();
		BufferedReader ins = null;

		try
		{
			ins = new BufferedReader(new InputStreamReader(new FileInputStream(strFilePath), "UTF-8"));

			String line = null;
			while((line = ins.readLine()) != null)
			{
				s_buf.append(line);
			}

		}
		catch (FileNotFoundException ex)
		{
			  ex.printStackTrace();
		}
		catch (IOException ex)
		{
			  ex.printStackTrace();
		} finally
		{
			  try
			  {
				 // ins stays null when the file could not be opened, so only an opened reader is
				 // closed here.
				 if (ins != null) { ins.close(); }
			  } catch (IOException ex)
			  {
				  ex.printStackTrace();
			  }
		}

		return s_buf.toString();
	}

	/**
	 * Writes the text as UTF-8 through an encoder that reports bad input instead of replacing it,
	 * so unencodable characters raise an IOException. A failure to open the file is thrown to the
	 * caller. A failure while writing is caught, returns false and leaves a stack trace copy.
	 */
	public static boolean WriteTextFile(String strFilePath, String strText) throws IOException
	{
		OutputStreamWriter out = new OutputStreamWriter(new FileOutputStream(strFilePath), Charset.forName("UTF-8").newEncoder());

		try
		{
			out.write(strText);
			out.close();
		}
		catch(IOException ex)
		{
			ex.printStackTrace();
			try
			{
				// The fallback copy has the original file name in the temp directory. The text
				// follows the stack trace as an XML comment.
				String strTempDir = System.getProperty("java.io.tmpdir");
				File file = new File(strTempDir, new File(strFilePath).getName());
				PrintStream ps = new PrintStream(file);
				ex.printStackTrace(ps);
				ps.append("<!-- " + strText + " -->");
				ps.close();
			}
			catch (Exception ex2)
			{
				ex2.printStackTrace();
			}
			return false;
		}
		finally
		{
			// Runs after the close in the try block as well; closing an already closed writer has
			// no further effect.
			out.close();
		}
		return true;
	}

	public static void main(String[] args)
	{
		// Arguments: content file, output file, service type, efile number, efile password, year, optional "debug"
		String strContentFile = "";
		String strOutput = "";
		// Fewer than six arguments ends the process with exit code 1 before any network call. With
		// eight or more, the debug argument is never checked and production endpoints are used.
		if (args.length < 6)
		{
			System.exit(1);
		}
		else
		{
			if (6 == args.length)
			{
				m_bTestWSDL = false;
			}
			else
			{
				if (7 == args.length)
				{
					if (args[6].equals("debug"))
					{
						m_bSaveLog = true;
						m_bTestWSDL = true;
					}
				}
			}
			strContentFile = args[0];	// file path
			strOutput = args[1];		// return code file path
			String strType = args[2];	// active services
			String strEfileNumber = args[3];	// efile number
			String strEfilePassword = args[4];	// efill password
			String strYear = args[5];	// fiscal year
			String[] strReturns = new String[1];
			// main relies on strReturns[0] rather than the returned boolean. After the call it
			// holds either the serialized reply or an error text, and that string is written to
			// the output file.
			connect(strContentFile, strReturns, strEfileNumber, strEfilePassword, strType, strYear, strOutput);

			try
			{
				if (!WriteTextFile(strOutput, strReturns[0])) { System.exit(3); }
				// The content file is deleted only after the reply has been written, and is kept
				// in debug mode. A write failure skips the delete and exits with code 3.
				if (!m_bTestWSDL)
				{
					File f = new File(strContentFile);
					f.delete();
				}
			}
			catch (Exception ex)
			{
				JOptionPane.showMessageDialog(
								null,
                                "Failed to save response information(" + ex.getMessage() + "). Please close FutureTax, right-click on the FutureTax icon and select \"Run as Administrator\", then submit again.",
                                "FutureTax Submission",
                                JOptionPane.INFORMATION_MESSAGE
                );
				System.out.println(ex.getMessage());
				System.exit(3);
			}
			System.exit(0);
		}
	}

	/**
	 * Builds the endpoint URL, posts the request file as a SOAP message and stores the reply text,
	 * or an error text, in strReturns[0]. strReturns must have at least one element. Returns true
	 * only when a reply was received and serialized.
	 */
	public static boolean connect(String strContentFile, String[] strReturns, String strEfileNumber, String strEfilePassword, String strType, String strYear, String strOutput)
	{
		String strIDstring = strOutput;
		// The part of the output path from its last "~" onward tags each log file: an output of
		// "ret~42.txt" yields "~42.txt". With no "~" the whole path is used.
		int nIndex = strIDstring.lastIndexOf("~");
		if (-1 != nIndex)
		{
			strIDstring = strOutput.substring(nIndex);
		}

		String strWebService = "";
		// Each type letter maps to one service; "a" and "o" also embed the year in the path. An
		// unrecognized letter leaves the URL empty, so the call below fails and an error text is
		// returned. "e" is tested by a separate if, but it matches none of the following branches,
		// so its URL is kept.
		if (m_bTestWSDL)
		{
			if (strType.equals("e"))
				strWebService = "https://apps-ct.cra-arc.gc.ca/ebci/pfeo/ws/services/FileReturnService?wsdl";
			if (strType.equals("n"))
				strWebService = "https://apps-ct.cra-arc.gc.ca/ebci/pfno/ws/services/FileReturnService?WSDL";
			else if (strType.equals("s"))
				strWebService = "https://apps-ct.cra-arc.gc.ca/ebci/efes/efws/services/EOLPlusWebService?wsdl";
			else if (strType.equals("f"))
				strWebService = "https://apps-ct.cra-arc.gc.ca/ebci/efes/frrms/ws/services/FileFormService?wsdl";
			else if (strType.equals("p"))
				strWebService = "https://apps-ct.cra-arc.gc.ca/ebci/rjpt/epads_ws/services/PadCreateService?wsdl";
			else if (strType.equals("a"))
			{
				strWebService = "https://apps-ct.cra-arc.gc.ca/ebci/awsc/tdd/ws/" + strYear;
				// A four-character year selects the delivery service. Any other length selects the
				// T2 service under the same year path.
				if (strYear.length() == 4)
					strWebService += "/CertTestDeliveryService";
				else
					strWebService += "/CertTestT2Service";
			}
			else if (strType.equals("o"))
			{
				strWebService = "https://apps-ct.cra-arc.gc.ca/ebci/awsc/tdd/ws/" + strYear;
				if (strYear.length() == 4)
					strWebService += "/CertTestNOAService";
				else
					strWebService += "/CertTestT2Service";
			}
			else if (strType.equals("r"))
				strWebService = "https://apps-ct.cra-arc.gc.ca/ebci/klco/webservices/services/ERC59Service?wsdl";
		}
		else
		{
			if (strType.equals("e"))
				strWebService = "https://apps.cra-arc.gc.ca/ebci/pfeo/ws/services/FileReturnService?wsdl";
			if (strType.equals("n"))
				strWebService = "https://apps.cra-arc.gc.ca/ebci/pfno/ws/services/FileReturnService?WSDL";
			else if (strType.equals("s"))
				strWebService = "https://apps.cra-arc.gc.ca/ebci/efes/efws/services/EOLPlusWebService";
			else if (strType.equals("f"))
				strWebService = "https://apps.cra-arc.gc.ca/ebci/efes/frrms/ws/services/FileFormService?wsdl";
			else if (strType.equals("p"))
				strWebService = "https://apps.cra-arc.gc.ca/ebci/rjpt/epads_ws/services/PadCreateService?wsdl";
			else if (strType.equals("a"))
			{
				if (strYear.length() == 4)
					strWebService = "https://apps.cra-arc.gc.ca/ebci/awsc/tdd/ws/" + strYear + "/TaxDataDeliveryService";
				else
					strWebService = "https://apps.cra-arc.gc.ca/ebci/awsc/tdd/ws/" + strYear + "/T2TaxDataDeliveryService";
			}
			else if (strType.equals("o"))
			{
				if (strYear.length() == 4)
					strWebService = "https://apps.cra-arc.gc.ca/ebci/awsc/tdd/ws/" + strYear + "/NoticeOfAssessmentService";
				else
					strWebService = "https://apps.cra-arc.gc.ca/ebci/awsc/tdd/ws/" + strYear + "/T2NoticeOfAssessmentService";
			}
			else if (strType.equals("r"))
				strWebService = "https://apps.cra-arc.gc.ca/ebci/klco/webservices/services/ERC59Service?wsdl";
		}

		String xmlString = ReadTextFile(strContentFile);
		String strTempDir = System.getProperty("java.io.tmpdir");

		try
		{
			// Create a message from the input file.
			MessageFactory mf = MessageFactory.newInstance();
			MimeHeaders headers = new MimeHeaders();
			headers.setHeader("Content-Type", "text/xml; charset=UTF-8");
			// SOAPAction carries the endpoint URL itself.
			headers.setHeader("SOAPAction", strWebService);
			SOAPMessage smsg = mf.createMessage(headers, new ByteArrayInputStream(xmlString.getBytes("UTF-8")));

			// A backslash is appended when missing so log file names join onto the directory, e.g.
			// "C:\Temp" becomes "C:\Temp\". An empty temp path is left as is.
			if (!strTempDir.isEmpty() && (strTempDir.charAt(strTempDir.length() - 1) != '\\'))
			{
				strTempDir += "\\";
			}

			if (m_bSaveLog)
			{
				try
				{
					ByteArrayOutputStream requestBytes = new ByteArrayOutputStream();
					smsg.writeTo( requestBytes );
					// The request copy is decoded with the platform default charset, while the
					// reply below is decoded as UTF-8.
					String strMsg = new String(requestBytes.toByteArray());
					strMsg += "<!-- " + strIDstring + " -->";
					WriteTextFile(strTempDir + "request-" + strType + ".xml", strMsg);
				}
				catch (Exception e2)
				{
					e2.printStackTrace();
				}
			}

			// These settings are JVM-wide and are made before the SOAP connection is created, so
			// they apply to its HTTPS link and to any later connection in the process.
			System.setProperty("jsse.enableSNIExtension", "false");
			System.setProperty("java.net.useSystemProxies", "true");
			boolean isHttps = strWebService.toLowerCase().startsWith("https");
			HttpsURLConnection httpsConnection = null;
			if (isHttps)
			{
				// Use the platform's default trust managers for certificate validation.
				SSLContext sslContext = SSLContext.getInstance("SSL");
				sslContext.init(null, null, new SecureRandom());
				// Installing this as the default factory affects every HttpsURLConnection created
				// afterwards in this JVM.
				HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
			}

			System.setProperty("https.protocols", "TLSv1.2");
			// Create a SOAP connection.
			SOAPConnection conn = SOAPConnectionFactory.newInstance().createConnection();

			// Send the message to the specified URL.
			SOAPMessage response = conn.call(smsg, strWebService);
			if (m_bSaveLog)
			{
				try
				{
					ByteArrayOutputStream responseLogBytes = new ByteArrayOutputStream();
					response.writeTo(responseLogBytes);
					String strResponseMsg = new String(responseLogBytes.toByteArray(), "UTF-8");
					strResponseMsg += "<!-- " + strIDstring + " -->";
					WriteTextFile(strTempDir + "response-" + strType + ".xml", strResponseMsg);
				}
				catch (Exception e2)
				{
					e2.printStackTrace();
				}
			}
			
			// Convert the result to a string for the caller.
			ByteArrayOutputStream resultBytes = new ByteArrayOutputStream();
			response.writeTo( resultBytes );
			// The reply is serialized again from the message, independent of the log copy, and
			// decoded as UTF-8.
			strReturns[0] = new String(resultBytes.toByteArray(), "UTF-8");

			return true;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			// Falls back to toString when the exception has no message, so strReturns[0] is never
			// null or empty when main writes it.
			strReturns[0] = e.getMessage();
			if (strReturns[0] == null || 0 == strReturns[0].length())
				strReturns[0] = e.toString();
			if (m_bSaveLog)
			{
				try
				{
					// The error trace reuses the response log name, replacing any earlier reply
					// saved for the same type.
					File file = new File(strTempDir + "response-" + strType + ".xml");
					PrintStream ps = new PrintStream(file);
					e.printStackTrace(ps);
					ps.append("<!-- " + strIDstring + " -->");
					ps.close();
				}
				catch (Exception e2)
				{
					e2.printStackTrace();
				}
			}
	   }
	   return false;
	}
}
