/*
 * Runs each submit program's main in a child JVM, then checks its exit code, the reply it wrote,
 * and which input files remain. The reply is built by the HTTPS server that FilingServer starts
 * from the request it received, so it shows what the program sent. startServer runs once before
 * any test: it starts that server and creates target/runs, where write, out and read keep inputs,
 * outputs and the child's tmp directory. Tests share that directory and reuse file names, so out
 * deletes each output before a run that should create it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpsServer;

/**
 * Starts each program as the desktop program does, in a child JVM from the built classes, against
 * the stand-in filing server of stubs/, and checks what reached the server (as its reply tells)
 * and what the program left behind.
 */
public class SubmitProgramsTest
{
	/**
	 * A SOAP 1.1 envelope whose first body element is fileReturn, so the server answers with
	 * fileReturnResponse.
	 */
	static final String T1_ENVELOPE = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\">\n"
			+ "<soapenv:Body><t1:fileReturn xmlns:t1=\"urn:t1\"><t1:Return>data</t1:Return></t1:fileReturn></soapenv:Body>\n"
			+ "</soapenv:Envelope>";

	/**
	 * Shared by all tests: started once before the first and stopped after the last.
	 */
	static HttpsServer server;
	static Path dir;

	@BeforeClass
	public static void startServer() throws Exception
	{
		server = FilingServer.start();
		// createDirectories succeeds when the directory already exists, so files from earlier runs
		// stay; out clears outputs for that reason.
		dir = Files.createDirectories(Paths.get("target", "runs"));
	}

	@AfterClass
	public static void stopServer()
	{
		// A zero delay stops at once, without waiting for exchanges still in progress.
		server.stop(0);
	}

	/** Runs the program's main with the settings that point it at the stand-in; returns the exit code. */
	static int run(String program, String... args) throws Exception
	{
		// The child uses this JVM's java. jdk.net.hosts.file takes its name lookups from
		// stubs/hosts, and the trust store lets it accept the server's certificate. java.io.tmpdir
		// moves its temporary files under target/runs/tmp, whose saved requests the tests read.
		// The class path is the built classes plus every jar in target/lib.
		List<String> command = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
				"-Djdk.net.hosts.file=stubs/hosts", "-Djavax.net.ssl.trustStore=stubs/trust.p12",
				"-Djavax.net.ssl.trustStorePassword=changeit", "-Djava.awt.headless=true",
				"-Djava.io.tmpdir=" + dir.resolve("tmp"), "-cp", "target/classes" + File.pathSeparator + "target/lib/*", program));
		command.addAll(Arrays.asList(args));
		// Standard error is merged into standard output and appended to one programs.log shared by
		// all runs. Because output goes to a file, waitFor can block until exit without a full
		// pipe stalling the child.
		return new ProcessBuilder(command).redirectErrorStream(true)
				.redirectOutput(ProcessBuilder.Redirect.appendTo(dir.resolve("programs.log").toFile())).start().waitFor();
	}

	/**
	 * Writes UTF-8 text, replacing any earlier file of that name, and returns the path as a
	 * program argument.
	 */
	static String write(String name, String text) throws Exception
	{
		Path file = dir.resolve(name);
		Files.write(file, text.getBytes(StandardCharsets.UTF_8));
		return file.toString();
	}

	static String read(String name) throws Exception
	{
		return new String(Files.readAllBytes(dir.resolve(name)), StandardCharsets.UTF_8);
	}

	/**
	 * Deleting first means a later read sees only this run's output, and a missing file means
	 * nothing was written.
	 */
	static String out(String name) throws Exception
	{
		Path file = dir.resolve(name);
		Files.deleteIfExists(file);
		return file.toString();
	}

	@Test
	public void t1SubmitPostsTheFileToTheProductionServiceAndDeletesIt() throws Exception
	{
		String content = write("t1.xml", T1_ENVELOPE);
		assertEquals(0, run("T1Submit", content, out("t1.out"), "n", "12345", "pw", "2024"));
		String reply = read("t1.out");
		assertTrue(reply, reply.contains("fileReturnResponse"));
		// Host and Path echo the request's Host header and URI path, so they show which service
		// the program chose.
		assertTrue(reply, reply.contains(">apps.cra-arc.gc.ca<"));
		assertTrue(reply, reply.contains(">/ebci/pfno/ws/services/FileReturnService<"));
		assertFalse(new File(content).exists());

		// A reply that can't be written (the disk is full) exits with 3 and keeps the content file.
		content = write("t1.xml", T1_ENVELOPE);
		// On Linux, /dev/full opens but every write to it fails.
		assertEquals(3, run("T1Submit", content, "/dev/full", "n", "12345", "pw", "2024"));
		assertTrue(new File(content).exists());
	}

	@Test
	public void t2SubmitSendsTheFileAsAttachmentWithTheUserUpperCased() throws Exception
	{
		String file = write("t2.bin", "T2 return contents");
		assertEquals(0, run("T2Submit", "abc", "secret", file, out("t2.out")));
		String reply = read("t2.out");
		assertTrue(reply, reply.contains("fileReturnResponse") && reply.contains(">apps.cra-arc.gc.ca<"));
		assertTrue(reply, reply.contains(">/ebci/tgif/t2ws/services/T2FileReturnService<"));
		// 18 is the byte length of "T2 return contents", since the server counts each attachment's
		// raw bytes; the user argument "abc" arrives upper-cased.
		assertTrue(reply, reply.contains("Username>ABC<") && reply.contains("Size>18<"));
		// Unlike T1Submit and AT1Submit, T2Submit keeps its input.
		assertTrue(new File(file).exists());
	}

	@Test
	public void at1SubmitSendsTheContentInSoap12AndDeletesIt() throws Exception
	{
		String content = write("at1.xml", "<AT1>\n<Amount>5</Amount>\n</AT1>");
		assertEquals(0, run("AT1Submit", content, out("at1.out")));
		String reply = read("at1.out");
		// The server answers in the request's SOAP version, so the 1.2 envelope namespace shows
		// the request was SOAP 1.2.
		assertTrue(reply, reply.contains("http://www.w3.org/2003/05/soap-envelope") && reply.contains("fileReturnResponse"));
		assertTrue(reply, reply.contains(">citnetfile.finance.gov.ab.ca<"));
		assertTrue(reply, reply.contains(">/CITNetFile-PublicWebServices-context-root/CITReturnFilingSoap12HttpPort<"));
		// The saved request holds the content in CDATA with its line breaks gone. Where backslash
		// is not a separator, this name resolves to one file in the run directory, backslash
		// included.
		assertTrue(read("tmp\\AT1request.xml").contains("<![CDATA[<AT1><Amount>5</Amount></AT1>]]>"));
		assertFalse(new File(content).exists());
	}

	@Test
	public void wacSubmitAsksForTheAccessCode() throws Exception
	{
		assertEquals(0, run("WACSubmit", out("wac.out"), "123456789RC0001", "2024-12-31", "2010-05-01", "T2P1A1",
				"Smith", "Jane", "Director", "23:59"));
		String reply = read("wac.out");
		assertTrue(reply, reply.contains("getOnlineWacResponse") && reply.contains(">apps.cra-arc.gc.ca<"));
		// The server's access code digests BusinessNumber followed by PostalZipCode, so a matching
		// value shows both fields arrived intact.
		assertTrue(reply, reply.contains("AccessCode>" + FilingServer.digest("123456789RC0001T2P1A1".getBytes(StandardCharsets.UTF_8)) + "<"));
		assertTrue(read("tmp\\WACrequest.xml").contains("<tgif:TaxationYearEndTime>23:59</tgif:TaxationYearEndTime>"));

		// Here the name and title carry & and angle brackets; the saved request must hold them as
		// entities, and the server must still parse it.
		assertEquals(0, run("WACSubmit", out("wac.out"), "123456789RC0001", "2024-12-31", "2010-05-01", "T2P1A1",
				"Smith & Jones", "Jane", "R&D <Director>", "23:59"));
		assertTrue(read("wac.out"), read("wac.out").contains("getOnlineWacResponse"));
		assertTrue(read("tmp\\WACrequest.xml").contains("<tgif:Title>R&amp;D &lt;Director&gt;</tgif:Title>"));
	}

	@Test
	public void submitAttachmentLinksEachDocumentFileToItsAttachment() throws Exception
	{
		String envelope = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:ns0=\"urn:edoc\">"
				+ "<soapenv:Body><ns0:submit><ns0:DocumentFile><ns0:File/></ns0:DocumentFile>"
				+ "<ns0:DocumentFile><ns0:File/></ns0:DocumentFile></ns0:submit></soapenv:Body></soapenv:Envelope>";
		// The content file holds the envelope and then each document path, joined by |; the inner
		// write calls run first, so the documents exist before it is written.
		String content = write("edoc.txt", envelope + "|" + write("doc1.pdf", "first") + "|" + write("doc2.pdf", "second file"));
		// Cleared so that reading "done" at the end proves this run wrote it.
		Files.deleteIfExists(dir.resolve("edoc.out-1"));
		assertEquals(0, run("SubmitAttachment", content, out("edoc.out"), "e202412"));
		String reply = read("edoc.out");
		assertTrue(reply, reply.contains("submitResponse") && reply.contains(">apps.cra-arc.gc.ca<"));
		assertTrue(reply, reply.contains(">/ebci/awsc/tdd/ws/202412/EDocService<"));
		// 5 and 11 are the byte lengths of "first" and "second file".
		assertTrue(reply, reply.contains("Size>5<") && reply.contains("Size>11<"));
		String request = read("tmp\\t2request-e.xml");
		// The server writes each Content-ID with its angle brackets, which the reply escapes; the
		// group takes the id between them.
		Matcher id = Pattern.compile("ContentId>&lt;([^<]+)&gt;<").matcher(reply);
		// For each attachment in reply order, the request must hold an href citing its id. The
		// server faults on an href that names no attachment, so this success also proves each href
		// resolved.
		for (int i = 0; i < 2; i++)
		{
			assertTrue(reply, id.find());
			assertTrue(request, request.contains("<ns0:File href=\"cid:" + id.group(1) + "\""));
		}
		assertEquals("done", read("edoc.out-1"));
	}

	@Test
	public void debugModeAndTheOtherBranchesPickTheirServices() throws Exception
	{
		String content = write("t1a.xml", T1_ENVELOPE);
		// With branch a and debug, the certification-test host is used and the content file is
		// kept.
		assertEquals(0, run("T1Submit", content, out("t1a.out"), "a", "12345", "pw", "2024", "debug"));
		String reply = read("t1a.out");
		assertTrue(reply, reply.contains(">apps-ct.cra-arc.gc.ca<") && reply.contains(">/ebci/awsc/tdd/ws/2024/CertTestDeliveryService<"));
		assertTrue(new File(content).exists());
		assertEquals(0, run("T1Submit", content, out("t1a.out"), "a", "12345", "pw", "202412"));
		assertTrue(read("t1a.out").contains(">/ebci/awsc/tdd/ws/202412/T2TaxDataDeliveryService<"));

		content = write("at1.xml", "<AT1/>");
		assertEquals(0, run("AT1Submit", content, out("at1.out"), "debug"));
		assertTrue(read("at1.out").contains(">citsoftwarecert.finance.gov.ab.ca<"));
		assertTrue(new File(content).exists());

		assertEquals(0, run("T2Submit", "WAC", "user1", write("t2.bin", "x"), out("t2.out"), "debug"));
		reply = read("t2.out");
		assertTrue(reply, reply.contains(">apps-ct.cra-arc.gc.ca<") && reply.contains("Username>USER1<"));

		// The time argument 00 leaves TaxationYearEndTime out of the request, unlike 23:59
		// earlier.
		assertEquals(0, run("WACSubmit", out("wac.out"), "1", "2", "3", "4", "5", "6", "7", "00", "debug"));
		assertTrue(read("wac.out").contains(">apps-ct.cra-arc.gc.ca<"));
		assertFalse(read("tmp\\WACrequest.xml").contains("TaxationYearEndTime"));

		String envelope = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\">"
				+ "<soapenv:Body><t2:fileReturn xmlns:t2=\"urn:t2\"/></soapenv:Body></soapenv:Envelope>";
		assertEquals(0, run("SubmitAttachment", write("t2.txt", envelope + "|" + write("t2.bin", "x")), out("t.out"), "t", "debug"));
		reply = read("t.out");
		assertTrue(reply, reply.contains(">apps-ct.cra-arc.gc.ca<") && reply.contains(">/ebci/tgif/t2ws/services/T2FileReturnService<"));
	}

	@Test
	public void tooFewArgumentsExitWithOneBeforeAnyCall() throws Exception
	{
		String content = write("few.xml", T1_ENVELOPE);
		// Each call gives one argument fewer than its program needs; exit 1, no few.out and the
		// kept content show each stops before any call.
		assertEquals(1, run("T1Submit", content, out("few.out"), "n", "12345", "pw"));
		assertEquals(1, run("T2Submit", "abc", "secret", content));
		assertEquals(1, run("AT1Submit", content));
		assertEquals(1, run("WACSubmit", out("few.out"), "1", "2", "3", "4", "5", "6", "7"));
		assertEquals(1, run("SubmitAttachment", content, out("few.out")));
		assertFalse(Files.exists(dir.resolve("few.out")));
		assertTrue(new File(content).exists());
	}

	@Test
	public void failedCallsAndFaultsAreWrittenToTheOutput() throws Exception
	{
		assertEquals(0, run("T1Submit", write("x.xml", T1_ENVELOPE), out("x.out"), "x", "12345", "pw", "2024"));
		// With branch x the output starts with "Bad URL" while the exit code stays 0, so this
		// failure shows only in the output.
		assertTrue(read("x.out"), read("x.out").startsWith("Bad URL"));

		assertEquals(0, run("T2Submit", "abc", "secret", dir.resolve("missing.bin").toString(), out("missing.out")));
		// A missing input file gives "Submitting Error: " in the output rather than a nonzero
		// exit.
		assertTrue(read("missing.out"), read("missing.out").startsWith("Submitting Error: "));

		String empty = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Body/></soapenv:Envelope>";
		assertEquals(0, run("T1Submit", write("empty.xml", empty), out("empty.out"), "n", "12345", "pw", "2024"));
		String reply = read("empty.out");
		// An empty body gets the server's SOAP Fault with HTTP 500, and the program writes that
		// fault out as its reply.
		assertTrue(reply, reply.contains("Fault") && reply.contains("The SOAP body is empty"));
	}
}
