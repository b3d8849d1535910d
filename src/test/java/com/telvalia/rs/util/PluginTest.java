/*
 * Tests Plugin's SFTP download and bill parsing, its record-string splitting and its MDC logging.
 * sftpServer starts an embedded SSH server on a free local port that serves one bill file from a
 * temporary folder. download then points user.home at a fresh folder whose .ssh/known_hosts holds
 * the given text, so each test decides whether the server's host key is known. user.home is
 * restored afterwards, and every test stops its server in a finally block.
 */
package com.telvalia.rs.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.telvalia.rs.mapper.WebException;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.MDC;
import org.apache.log4j.spi.LoggingEvent;
import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PluginTest {

	/**
	 * JUnit gives each test a new temporary folder and deletes it afterwards, so servers, keys and
	 * downloads never carry over between tests.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private SshServer sftpServer() throws Exception {
		Path root = tmp.newFolder("sftp").toPath();
		Files.createDirectories(root.resolve("bills"));
		// The first line holds the total and the count (30.50 and 2). Each later line is
		// consNo|bankSerial|bankDate|rcvAmt|chargeCnt|rcvDet, the mapping the first test's
		// assertions expect.
		Files.write(root.resolve("bills/DSDZ_20170105.txt"),
				"30.50|2\nC001|B01|20170105|10.50|1|gas\nC002|B02|20170105|20.00|1|gas\n".getBytes(StandardCharsets.UTF_8));
		SshServer sshd = SshServer.setUpDefaultServer();
		sshd.setHost("127.0.0.1");
		// Port 0 lets the OS choose a free port, which callers read back with getPort.
		sshd.setPort(0);
		// A host key is generated on first use and stored under the temporary root, so its public
		// half can be read back for known_hosts.
		sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(tmp.getRoot().toPath().resolve("host.ser")));
		// Only user bank with password secret logs in, matching the credentials download passes.
		sshd.setPasswordAuthenticator((user, password, session) -> "bank".equals(user) && "secret".equals(password));
		sshd.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
		// Remote paths are rooted at the temporary folder, so /bills on the server is root/bills.
		sshd.setFileSystemFactory(new VirtualFileSystemFactory(root));
		sshd.start();
		return sshd;
	}

	/** Downloads from the server into a new folder, with the given known_hosts text under user.home. */
	private JSONObject download(SshServer sshd, String knownHosts) throws Exception {
		Path home = tmp.newFolder().toPath();
		Files.createDirectories(home.resolve(".ssh"));
		Files.write(home.resolve(".ssh/known_hosts"), knownHosts.getBytes(StandardCharsets.UTF_8));
		String userHome = System.getProperty("user.home");
		// user.home is a JVM-wide property, so tests that change it must not run in parallel with
		// others reading it; the finally block puts the old value back even when the download
		// throws.
		System.setProperty("user.home", home.toString());
		try {
			// The local folder is passed with a trailing separator.
			String local = tmp.newFolder().getPath() + File.separator;
			return new Plugin().SftpDown("127.0.0.1", sshd.getPort(), "bank", "secret", "/bills", local, "DSDZ_20170105.txt");
		} finally {
			System.setProperty("user.home", userHome);
		}
	}

	@Test
	public void sftpDownDownloadsAndParsesTheFile() throws Exception {
		SshServer sshd = sftpServer();
		try {
			// loadKeys(null) returns the generated host key pair, and PublicKeyEntry renders its
			// public key as an OpenSSH "type base64" entry.
			String hostKey = PublicKeyEntry.toString(sshd.getKeyPairProvider().loadKeys(null).iterator().next().getPublic());
			JSONObject result = download(sshd, "[127.0.0.1]:" + sshd.getPort() + " " + hostKey + "\n");
			assertEquals("30.50", result.getString("sumMoney"));
			assertEquals("2", result.getString("count"));
			JSONArray list = result.getJSONArray("list");
			assertEquals(2, list.length());
			// similar compares key by key regardless of order; the amounts and dates are quoted
			// because the parsed fields are strings.
			assertTrue(new JSONObject("{bankDate:'20170105',consNo:C001,rcvAmt:'10.50',chargeCnt:'1',rcvDet:gas,bankSerial:B01}")
					.similar(list.getJSONObject(0)));
			assertEquals("C002", list.getJSONObject(1).getString("consNo"));
		} finally {
			sshd.stop();
		}
	}

	@Test
	public void sftpDownFromAServerNotInKnownHostsFails() throws Exception {
		SshServer sshd = sftpServer();
		try {
			// An empty known_hosts makes the server's key unknown, which Plugin is expected to
			// report as WebException code 4003.
			download(sshd, "");
			fail("downloaded from an unknown host");
		} catch (WebException e) {
			assertEquals(4003, e.getCode());
		} finally {
			sshd.stop();
		}
	}

	@Test
	public void getRecordsOfAMissingFileFails() {
		try {
			// A path that does not exist gives the same code 4003 as the host-key failure.
			new Plugin().getRecords(tmp.getRoot() + "/none.txt");
			fail("no error for a missing file");
		} catch (WebException e) {
			assertEquals(4003, e.getCode());
		}
	}

	@Test
	public void stringToArrSplitsRecordsAndFields() {
		// $ separates records and | separates the fields consNo, rcvblAmtId and rcvblYm, so
		// "C001|A1|202001" becomes {consNo:C001, rcvblAmtId:A1, rcvblYm:"202001"}.
		assertTrue(new JSONArray("[{consNo:C001,rcvblAmtId:A1,rcvblYm:'202001'},{consNo:C002,rcvblAmtId:A2,rcvblYm:'202002'}]")
				.similar(new Plugin().stringToArr("C001|A1|202001$C002|A2|202002")));
	}

	@Test
	public void printLogsWithTheFieldsInTheMdc() {
		Logger logger = Logger.getLogger(Plugin.class);
		List<Map<?, ?>> mdcs = new ArrayList<Map<?, ?>>();
		// The appender copies each event's MDC properties, because the MDC can be cleared after
		// logging.
		AppenderSkeleton appender = new AppenderSkeleton() {
			protected void append(LoggingEvent event) {
				mdcs.add(new HashMap<Object, Object>(event.getProperties()));
			}

			public void close() {
			}

			public boolean requiresLayout() {
				return false;
			}
		};
		logger.addAppender(appender);
		// DEBUG lets through an event logged at any level from DEBUG upward.
		logger.setLevel(Level.DEBUG);
		try {
			new Plugin().print(new JSONObject("{\"consNo\":\"C001\",\"amount\":10}"), "paid");
		} finally {
			logger.removeAppender(appender);
			// A null level makes the logger inherit its parent's level again.
			logger.setLevel(null);
		}
		assertEquals(1, mdcs.size());
		assertEquals("C001", mdcs.get(0).get("consNo"));
		// The numeric amount 10 appears in the MDC as the string "10".
		assertEquals("10", mdcs.get(0).get("amount"));
		// The MDC must be empty once print returns, so the fields do not leak into later log lines
		// on this thread.
		assertNull(MDC.get("consNo"));
	}
}
