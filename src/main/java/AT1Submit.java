/*
 * Submits a return file to a fixed SOAP 1.2 web service and saves the reply. main reads the
 * content-file path and the output path from its arguments. connect wraps the content file's text
 * in a CDATA section inside a fileReturn envelope and posts it. It puts the serialized reply, or
 * an error text, into the one-element strReturns array, which main then writes to the output file.
 * The static flags, shared by both methods, choose the test or live endpoint and whether request
 * and response copies go to the temp directory.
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

public class AT1Submit {

	/**
	 * Stays true on every path through main, so request and response copies are always written to
	 * the temp directory.
	 */
	static boolean bSaveLog = true;
	/**
	 * Set in main and read by connect: true selects the test endpoint and also keeps the content
	 * file from being deleted.
	 */
	static boolean bTestWSDL = false;
	
	/**
	 * Read file contents as string
	 */
	public static String ReadTextFile(String strFilePath) {
		StringBuffer contents = new StringBuffer();
		BufferedReader reader = null;

		try {
			reader = new BufferedReader(new InputStreamReader(new FileInputStream(strFilePath), "UTF-8"));
			String text = null;

			// repeat until all lines is read
			while ((text = reader.readLine()) != null) {
				// Lines are appended without separators, so line breaks in the file are dropped.
				contents.append(text);
			}
		} catch (FileNotFoundException e) {
			// Errors are only printed; the caller receives the text read so far, which is an empty
			// string when the file cannot be opened.
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (reader != null) {
					reader.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}	
		}
		
		return contents.toString();
	}
	
	public static boolean WriteTextFile(String strFilePath, String strText) throws IOException {
		
		
		// Opening the file is outside the try, so a failure to create it throws IOException to the
		// caller, which main turns into exit code 3.
		Writer out =new OutputStreamWriter(new FileOutputStream(strFilePath));
		try {
			out.write(strText);
			out.close();
		}catch(IOException ex) {
			ex.printStackTrace();
			try {
				// On a write failure, tries to record the stack trace plus the text, wrapped in an
				// XML comment, under the given file name in the temp directory, then reports false.
				String strTempDir = System.getProperty("java.io.tmpdir");
				File file = new File(strTempDir, new File(strFilePath).getName());
				PrintStream ps = new PrintStream(file);
				ex.printStackTrace(ps);
				ps.append("<!-- " + strText + " -->");
				ps.close();
			}
			catch(Exception e2) {
				e2.printStackTrace();
			}
			return false;
		}
		finally {
			out.close();
		}
		return true;
	}

	
	public static void main(String[] args){
		
		String strContentFile = "";
		String strOutput = "";
		// Fewer than two arguments ends the process with exit code 1 before any work.
		if (args.length < 2) {
			System.exit(1);
		}
		if(2 == args.length) {
			bTestWSDL = false;
		}
		else if(3 == args.length && args[2].equals("debug")) {
			bSaveLog = true;
			bTestWSDL = true;
		}

		strContentFile = args[0];
		strOutput = args[1];
		
		// One-element array used as an out parameter: connect always fills index 0 with the reply
		// or an error text, so the output file is written even when the call fails, and connect's
		// boolean result is not used here.
		String[] strReturns = new String[1];
		connect(strContentFile, strReturns, strOutput);

		try {
			
			if(!WriteTextFile(strOutput, strReturns[0])) System.exit(3);
			if(!bTestWSDL) {
				// The input file is removed only for live submissions; in debug mode it is kept.
				File f = new File(strContentFile);
				f.delete();
			}
		}
		catch(Exception e) {
			JOptionPane.showMessageDialog(null,"Failed to save response information("+e.getMessage()+
					 "). Please close Ledgerly, right-click on the Ledgerly icon and select \"Run as Administrator\", then submit again.","Ledgerly Submission",  JOptionPane.INFORMATION_MESSAGE);
			System.out.println(e.getMessage());
			System.exit(3);
		}
		
		System.exit(0);
	}
	
	
	public static boolean connect(String strContentFile, String[] strReturns, String strOutput)
	{
		// get the ID for the log
		String strIDstring = strOutput;
		// The log ID is the output path from the last "~" onward, tilde included; for example
		// "out~42.xml" gives "~42.xml", and a path without "~" is used whole.
		int nIndex = strIDstring.lastIndexOf("~");
		if(-1 != nIndex)
		{
			strIDstring = strOutput.substring(nIndex);
		}

		String strWebService = "";

		 if(bTestWSDL)
		 {
			 strWebService = "https://citsoftwarecert.finance.gov.ab.ca/CITNetFile-PublicWebServices-context-root/CITReturnFilingSoap12HttpPort?WSDL";
		 }
		 else
		 {
			 strWebService = "https://citnetfile.finance.gov.ab.ca/CITNetFile-PublicWebServices-context-root/CITReturnFilingSoap12HttpPort?WSDL";
		 }
		 
		 String strBody = "";
		 // The file text goes inside CDATA without escaping, so the whole return reaches the
		 // service as one text argument.
		 strBody = "<cit:fileReturn  xmlns:cit=\"http://cit.tra.fin.goa/\" ><arg0><![CDATA[" + ReadTextFile(strContentFile) + "]]>" + "</arg0>" + "</cit:fileReturn>";

		String xmlString = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?><soap:Envelope xmlns:soap=\"http://www.w3.org/2003/05/soap-envelope\" xmlns:cit=\"http://cit.tra.fin.goa/\"><soap:Header/><soap:Body>"
				+ strBody + "</soap:Body>" +"</soap:Envelope>";

		String strTempDir = System.getProperty("java.io.tmpdir");
		try {
			MessageFactory mf = MessageFactory.newInstance("SOAP 1.2 Protocol");
			// The envelope string is turned into bytes with the platform default charset before
			// parsing, and the SOAPAction header is then set to the endpoint URL.
			SOAPMessage smsg = mf.createMessage(new MimeHeaders(), new ByteArrayInputStream(xmlString.getBytes()));
			MimeHeaders mimeHeaders = smsg.getMimeHeaders();
			mimeHeaders.setHeader("SOAPAction", strWebService);		
			// Appends a backslash so the log file names can be concatenated directly; for example
			// "C:\Temp" becomes "C:\Temp\".
			if (!strTempDir.isEmpty() && (strTempDir.charAt(strTempDir.length() - 1 ) != '\\')) {
				strTempDir+="\\";
			}
			if(bSaveLog)
			{
				try {
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					smsg.writeTo(out);
					String strMsg = new String(out.toByteArray());
					strMsg += "<!-- " + strIDstring + " -->";


					WriteTextFile(strTempDir+"AT1request.xml", strMsg);
					
				}
				catch(Exception e) {
					e.printStackTrace();
				}
			}
			
			// These JVM-wide properties are set before the connection is created so they apply to
			// this call, and the default SSL socket factory is replaced for every later HTTPS
			// connection in the process.
			System.setProperty("jsse.enableSNIExtension", "false");
			System.setProperty("java.net.useSystemProxies", "true");
			
        	boolean isHttps = strWebService.toLowerCase().startsWith("https");
        	HttpsURLConnection httpsConnection = null;
        	if (isHttps) {
	        	 SSLContext sslContext = SSLContext.getInstance("SSL") ;
	             // use the default trust managers so server certificates are validated
	             sslContext.init(null, null,  new SecureRandom()) ;
	             HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory()) ;
        	}
        	
			System.setProperty("https.protocols", "TLSv1.2");

			SOAPConnection conn = SOAPConnectionFactory.newInstance().createConnection();	           
			SOAPMessage response = conn.call(smsg, strWebService);
			
			if(bSaveLog)
			{
				try {
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					response.writeTo(out);
					String strMsg = new String(out.toByteArray());
					strMsg += "<!-- " + strIDstring + " -->";
					WriteTextFile(strTempDir+"AT1response.xml", strMsg);

					
				}
				catch(Exception e) {
					e.printStackTrace();
				}
			}


			// The reply is serialized a second time, separately from the logging copy, to produce
			// the text that main saves.
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			response.writeTo(out);
			strReturns[0] = new String(out.toByteArray());
		} catch(Exception e) {
			e.printStackTrace();
			// An exception with no message falls back to its toString, so index 0 is never null or
			// empty.
			strReturns[0] = e.getMessage();
			if (strReturns[0] == null || strReturns[0].length() == 0) {
				strReturns[0] = e.toString();
			}
			if(bSaveLog)
			{
				try {
					// On failure the response log holds the stack trace and the log ID in place of
					// a reply.
					File file = new File(strTempDir+"AT1response.xml");
					PrintStream ps = new PrintStream(file);
					e.printStackTrace(ps);
					ps.append("<!-- " + strIDstring + " -->");
					ps.close();
				}
				catch(Exception e2) {
					e2.printStackTrace();
				}
			}
			return false;
		}
		return true;
	}
}
