/*
 * Command-line tool that sends a return file as a MIME attachment to a fixed remote SOAP service
 * and writes the reply or an error text to an output file. The user name and password go in a
 * WS-Security header. main reads the credentials and paths and sets the static endpoint flag
 * before calling connect. connect builds the envelope, attaches the file, logs and posts the
 * message, and fills strReturns[0]. main then saves that string with WriteTextFile.
 */
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.security.SecureRandom;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.swing.JOptionPane;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.soap.AttachmentPart;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPConnection;
import javax.xml.soap.SOAPConnectionFactory;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPMessage;
import javax.xml.soap.SOAPPart;

public class T2Submit
{
	/**
	 * Read by connect to save the request with the password masked, the reply or the error trace
	 * under the temp directory. Nothing here sets it to false.
	 */
	static boolean m_bSaveLog = true;
	/**
	 * Selects the test host instead of production; main sets it when any argument equals "debug".
	 */
	static boolean m_bTestWSDL = false;

	/**
	 * Returns the file text with line terminators removed. Errors are printed, and the partial or
	 * empty text read so far is returned.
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
				 if (ins != null) { ins.close(); }
			  } catch (IOException ex)
			  {
				  ex.printStackTrace();
			  }
		}

		return s_buf.toString();
	}

	/**
	 * FileWriter encodes with the platform default charset. A failure to open the file propagates
	 * to the caller. A write failure returns false after saving a stack trace under the original
	 * file name in the temp directory.
	 */
	public static boolean WriteTextFile(String strFilePath, String strText) throws IOException
	{
		FileWriter out = new FileWriter(strFilePath);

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
			// The writer may already be closed by the try block; a second close has no further
			// effect.
			out.close();
		}
		return true;
	}

	public static void main(String[] args)
	{
		String strContentFile = "";
		String strOutput = "";
		String strHwnd = "";
		// Fewer than four arguments exits with code 1 before any network call.
		if (args.length < 4)
		{
			System.exit(1);
		}
		else
		{
			m_bTestWSDL = false;
			// Every argument is scanned, so "debug" may appear in any position, even among the
			// first four where it is also read as a credential or path.
			for (int i = 0; i < args.length; ++i)
			{
				if (args[i].equals("debug"))
				{
					m_bTestWSDL = true;
				}
			}

			// Arguments: uid password filePath outputPath [debug]
			String uid = args[0];
			String pwd = "";

			// A first argument of "WAC" in any letter case means the second argument is the user
			// id and the password is sent empty. Otherwise arguments one and two are the user id
			// and the password.
			if (uid.equalsIgnoreCase("WAC"))
			{
				uid = args[1];
				pwd = "";
			}
			else
			{
				pwd = args[1];
			}
			strContentFile = args[2];	// file path
			strOutput = args[3];		// return code file path
			String[] strReturns = new String[1];
			// The reply or error text is taken from strReturns[0] regardless of the returned
			// boolean. The content file is not deleted afterwards.
			connect(uid, pwd, "2012", strContentFile, strReturns, strOutput);

			try
			{
				if (!WriteTextFile(strOutput, strReturns[0])) { System.exit(3); }
			}
			catch (Exception ex)
			{
				JOptionPane.showMessageDialog(null, "Failed to save response information(" + ex.getMessage() + "). Please close FutureTax, right-click on the FutureTax icon and select \"Run as Administrator\", then submit again.", "FutureTax Submission", JOptionPane.INFORMATION_MESSAGE);
				System.out.println(ex.getMessage());
				System.exit(3);
			}
			System.exit(0);
		}
	}

	/**
	 * Returns true only when the call succeeds. strReturns must have at least one element and
	 * receives either the serialized reply or a "Submitting Error: " text.
	 */
	public static boolean connect(String uid, String pwd, String type, String filePath, String[] strReturns, String strOutput)
	{
		String strIDstring = strOutput;
		// The output path's suffix from its last "~" onward, or the whole path when there is none,
		// is appended to each log as an XML comment.
		int nIndex = strIDstring.lastIndexOf("~");
		if (-1 != nIndex)
		{
			strIDstring = strOutput.substring(nIndex);
		}

		String strWebService;
		if (m_bTestWSDL)
		{
			strWebService = "https://apps-ct.cra-arc.gc.ca/ebci/tgif/t2ws/services/T2FileReturnService?wsdl";
		}
		else
		{
			strWebService = "https://apps.cra-arc.gc.ca/ebci/tgif/t2ws/services/T2FileReturnService?wsdl";
		}

		// Both credentials are upper-cased inside the UsernameToken. The body holds only an empty
		// fileReturn element; the return itself travels as the attachment.
		String xmlString = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\r\n " +
							"<soap-env:Envelope xmlns:soap-env=\"http://schemas.xmlsoap.org/soap/envelope/\">\r\n " +
							"<soap-env:Header>\r\n " +
							"<wsse:Security xmlns:wsse=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd\">\r\n " +
							"<wsse:UsernameToken>\r\n <wsse:Username>" + uid.toUpperCase() + 
							"</wsse:Username>\r\n" +
							" <wsse:Password>" + pwd.toUpperCase() + 
							"</wsse:Password>\r\n" +
							" </wsse:UsernameToken>\r\n" +
							" </wsse:Security>\r\n" +
							" </soap-env:Header>\r\n" +
							" <soap-env:Body>\r\n" +
							"   <tgif:fileReturn xmlns:tgif=\"http://www.cra-arc.gc.ca/xmlns/tgif\" />\r\n" +
							" </soap-env:Body>\r\n" + " </soap-env:Envelope>";
		String strTempDir = System.getProperty("java.io.tmpdir");

		try
		{
			System.setProperty("java.net.useSystemProxies", "true");
			MessageFactory mf = MessageFactory.newInstance();
			SOAPMessage smsg = mf.createMessage(new MimeHeaders(), new ByteArrayInputStream(xmlString.getBytes()));

			SOAPPart sp = smsg.getSOAPPart();
			SOAPEnvelope se = sp.getEnvelope();
			se.getBody();
			DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
			docBuilderFactory.setNamespaceAware(true);
			docBuilderFactory.newDocumentBuilder();

			// Add attachment to above message
			File file = new File(filePath);
			// The file is attached unchanged, and FileDataSource derives its content type from the
			// file name.
			DataHandler dh = new DataHandler(new FileDataSource(file));
			AttachmentPart attachment = smsg.createAttachmentPart(dh);
			smsg.addAttachmentPart(attachment);
			// saveChanges updates the message's MIME headers to describe the attachment before
			// SOAPAction is added to them below.
			smsg.saveChanges();

			MimeHeaders mimeHeaders = smsg.getMimeHeaders();
			mimeHeaders.setHeader("SOAPAction", strWebService);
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
					String strMsg = new String(requestBytes.toByteArray());
					// Keep the password out of the saved request log.
					strMsg = strMsg.replace("<wsse:Password>" + pwd.toUpperCase() + "</wsse:Password>", "<wsse:Password>****</wsse:Password>");
					// The masking matches the upper-cased password, so "abc" is logged as ****. An
					// empty password's empty element is masked the same way.
					strMsg += "<!-- " + strIDstring + " -->";
					WriteTextFile(strTempDir + "t2request.xml", strMsg);
				}
				catch (Exception e2)
				{
					e2.printStackTrace();
				}
			}

			// These JVM-wide settings disable SNI and, below, restrict HTTPS to TLSv1.2 for this
			// and every later connection in the process.
			System.setProperty("jsse.enableSNIExtension", "false");
			boolean isHttps = strWebService.toLowerCase().startsWith("https");
			HttpsURLConnection httpsConnection = null;
			if (isHttps)
			{
				// Use the platform's default trust managers for certificate validation.
				SSLContext sslContext = SSLContext.getInstance("SSL");
				sslContext.init(null, null, new SecureRandom());
				// Replaces the default socket factory for all HttpsURLConnection objects created
				// later in the JVM.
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
					// The reply log is decoded with the platform default charset, while the string
					// returned to main below is decoded as UTF-8.
					String strResponseMsg = new String(responseLogBytes.toByteArray());
					strResponseMsg += "<!-- " + strIDstring + " -->";
					WriteTextFile(strTempDir + "t2response.xml", strResponseMsg);
				}
				catch (Exception e2)
				{
					e2.printStackTrace();
				}
			}
			// Convert the result to a string for the caller.
			ByteArrayOutputStream resultBytes = new ByteArrayOutputStream();
			response.writeTo( resultBytes );
			strReturns[0] = new String(resultBytes.toByteArray(), "UTF-8");

			return true;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			// The prefix marks the text written to the output file as an error rather than a
			// reply.
			strReturns[0] = "Submitting Error: " + e.getMessage();
			if (null == e.getMessage() || 0 == e.getMessage().length())
				strReturns[0] = "Submitting Error: " + e.toString();
			if (m_bSaveLog)
			{
				try
				{
					// Overwrites any earlier t2response.xml with the stack trace, tagged like the
					// other logs.
					File file = new File(strTempDir + "t2response.xml");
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
