/*
 * Sends a SOAP message with file attachments to one of two web service families and saves the
 * reply. main takes the content-file path, the output path and a type code. connect splits the
 * content file on "|" into the envelope XML and the attachment paths, builds a multipart message,
 * posts it, and returns the reply or an error text through the one-element strReturns array. For
 * type "e" each attachment gets a generated content ID, which is linked from the matching
 * DocumentFile element in the body. main writes the reply and then a "done" marker file.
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

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.swing.JOptionPane;
import javax.xml.soap.AttachmentPart;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPConnection;
import javax.xml.soap.SOAPConnectionFactory;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPMessage;
import javax.xml.soap.SOAPPart;

import org.w3c.dom.NodeList;

import util.ContentIdGenerator;

public class SubmitAttachment {

	/**
	 * Never set false here, so request and response logs named by type are always written.
	 */
	static boolean bSaveLog = true;
	/**
	 * Set by main before connect runs; true selects the test endpoints.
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
				// Lines are joined with no separator, so the envelope and the path list cannot
				// depend on line breaks; an unreadable file yields an empty or partial string.
				contents.append(text);
			}
		} catch (FileNotFoundException e) {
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
		
		
		// Opening the file is outside the try, so a failure to create it propagates as
		// IOException, which main turns into exit code 3.
		Writer out =new OutputStreamWriter(new FileOutputStream(strFilePath));
		try {
			out.write(strText);
			out.close();
		}catch(IOException ex) {
			ex.printStackTrace();
			try {
				String strTempDir = System.getProperty("java.io.tmpdir");
				// On a write failure, tries to save the stack trace and the text under the given
				// file name in the temp directory, then returns false.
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
		// Fewer than three arguments exits with code 1.
		if (args.length < 3) {
			System.exit(1);
		}
		if(3 == args.length) {
			bTestWSDL = false;
		}
		else if(4 == args.length && args[3].equals("debug")) {
			bSaveLog = true;
			bTestWSDL = true;
		}

		strContentFile = args[0];
		strOutput = args[1];
		String strAppType = args[2];
		
		String[] strReturns = new String[1];
		boolean bConnect = connect(strAppType, strContentFile, strReturns, strOutput);
		// A failed call is reported in a dialog but processing continues, so the output file still
		// receives the "Submitting Error" text.
		if(!bConnect)
		{
			JOptionPane.showMessageDialog(null,"Failed to get response from Submitting program."+
					 " Please close Ledgerly, right-click on the Ledgerly icon and select \"Run as Administrator\", then submit again.","Ledgerly Submission",  JOptionPane.INFORMATION_MESSAGE);
		}

		try {
			
			if(!WriteTextFile(strOutput, strReturns[0])) System.exit(3);
			// The marker is written only after the response file, so its presence means the
			// response write has finished; if the response file can't be opened or written, no
			// marker is created and the process exits with code 3.
			WriteTextFile(strOutput+"-1", "done");
		}
		catch(Exception e) {
			JOptionPane.showMessageDialog(null,"Failed to save response information("+e.getMessage()+
					 "). Please close Ledgerly, right-click on the Ledgerly icon and select \"Run as Administrator\", then submit again.","Ledgerly Submission", JOptionPane.INFORMATION_MESSAGE);
			System.out.println(e.getMessage());
			System.exit(3);
		}
 		
		System.exit(0);
	}
	
	
	public static boolean connect(String strAppType, String filePath, String[] strReturns, String strOutput)
	{
		// get the ID for the log
		String strIDstring = strOutput;
		// The log ID is the output path from the last "~" onward, tilde included; without a "~"
		// the whole path is used.
		int nIndex = strIDstring.lastIndexOf("~");
		if(-1 != nIndex)
		{
			strIDstring = strOutput.substring(nIndex);
		}

		String strYear = "";
		// A seven-character type code splits into a one-character type and a six-character
		// strYear; for example "e123456" gives type "e" and strYear "123456". Codes of any other
		// length leave strYear empty and the type unchanged.
		if(strAppType.length() == 7) {
			strYear = strAppType.substring(1);
			strAppType = strAppType.substring(0,1);
		}

		String strWebService = "";
		 if(bTestWSDL)
		 {
			 // Type "e" selects an endpoint whose path contains strYear; every other type uses the
			 // fixed file-return service.
			 if(strAppType.equals("e"))
			 {
				 strWebService = "https://apps-ct.cra-arc.gc.ca/ebci/awsc/tdd/ws/"+strYear+"/CertTestEDocService";
			 }
			 else {strWebService = "https://apps-ct.cra-arc.gc.ca/ebci/tgif/t2ws/services/T2FileReturnService?wsdl";}
		 }
		 else
		 {
			 if(strAppType.equals("e"))
			 {
				 strWebService = "https://apps.cra-arc.gc.ca/ebci/awsc/tdd/ws/"+strYear+"/EDocService";
			 }
			 else {strWebService = "https://apps.cra-arc.gc.ca/ebci/tgif/t2ws/services/T2FileReturnService?wsdl";}
		 }
		 
		String strContents = ReadTextFile(filePath);
		// The content has the form "envelope|path1|path2": element 0 is the SOAP envelope XML and
		// each later element is an attachment file path. String.split drops trailing empty
		// strings, so a trailing "|" adds no attachment.
		String[] strarrTransfer = strContents.split("\\|");
		String xmlString =  strarrTransfer[0];
		
		String strTempDir = System.getProperty("java.io.tmpdir");
		try {
			// The default factory is used, so the envelope must match that factory's protocol; for
			// type "e" the root part is also given an XOP content type.
			MessageFactory mf = MessageFactory.newInstance();
			MimeHeaders headers = new MimeHeaders();
			if(strAppType.equals("e")) { headers.addHeader("Content-Type", "application/xop+xml;charset=utf-8;type=\"text/xml\""); }

			SOAPMessage smsg = mf.createMessage(headers, new ByteArrayInputStream(strAppType.equals("e") ? xmlString.getBytes("UTF-8") : xmlString.getBytes()));
			SOAPPart sp = smsg.getSOAPPart();
			SOAPEnvelope se = sp.getEnvelope(); 
			SOAPBody bodyReq = se.getBody();

			// For type "e" the root part gets a generated content ID and binary transfer encoding,
			// like each attachment below.
			if(strAppType.equals("e"))  {	sp.setContentId(ContentIdGenerator.getContentId()); sp.setMimeHeader("Content-Transfer-Encoding", "binary"); }

			// Starts at 1 because element 0 is the envelope.
			for (int i = 1; i < strarrTransfer.length; i++){
				
				File file = new File(strarrTransfer[i]);
				DataHandler dh = new DataHandler(new FileDataSource(file));
				AttachmentPart attachment = smsg.createAttachmentPart(dh);
				smsg.addAttachmentPart(attachment);
				
				if(strAppType.equals("e"))
				{
					String strContentId = ContentIdGenerator.getContentId();
					attachment.setContentId("<"+ strContentId +">");
					attachment.setContentType("application/octet-stream");
					attachment.setMimeHeader("Content-Transfer-Encoding", "binary");

					// The i-th attachment is linked to the i-th DocumentFile element in body
					// order. For i = 2, the first child of the second such element gets href
					// "cid:" plus the new ID, while the attachment header carries the same ID in
					// angle brackets. Attachments beyond the element count are added without a
					// link.
					NodeList signaturesFiles = bodyReq.getElementsByTagName("ns0:DocumentFile");
					if(null != signaturesFiles && i <= signaturesFiles.getLength()){
						SOAPElement signatureFilesChildNode = (SOAPElement)signaturesFiles.item(i-1).getFirstChild();
						if(null != signatureFilesChildNode){ signatureFilesChildNode.setAttribute("href","cid:"+strContentId); }
					}
				}

			}
			// Updates the MIME headers and part structure after all attachments are added, before
			// the headers are read on the next line.
			smsg.saveChanges();
			MimeHeaders mimeHeaders = smsg.getMimeHeaders();

			mimeHeaders.setHeader("SOAPAction", strWebService);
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
					// Log names include the type, so type "e" and the other types keep separate
					// request and response files.
					WriteTextFile(strTempDir+"t2request-"+strAppType+".xml", strMsg);
				}
				catch(Exception e) {
					e.printStackTrace();
				}
			}
			
			// disable the SNI extension
			System.setProperty("jsse.enableSNIExtension", "false");
			// These JVM-wide settings, and the replaced default SSL socket factory below, stay in
			// effect for every later connection in this process.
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
					WriteTextFile(strTempDir+"t2response-"+strAppType+".xml", strMsg);
				}
				catch(Exception e) {
					e.printStackTrace();
				}
			}
			

			// The reply is serialized again, separately from the logging copy, to produce the text
			// main saves.
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			response.writeTo(out);
			strReturns[0] = new String(out.toByteArray());
		} catch(Exception e) {
			e.printStackTrace();
			// A null exception message appears as the text "null" after the prefix.
			strReturns[0] = "Submitting Error: "+e.getMessage();
			if(bSaveLog)
			{
				try {
					// On failure the typed response log holds the stack trace and the log ID in
					// place of a reply.
					File file = new File(strTempDir+"t2response-"+strAppType+".xml");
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
