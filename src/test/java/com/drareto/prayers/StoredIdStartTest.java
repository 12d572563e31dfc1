package com.drareto.prayers;

import static com.drareto.prayers.MidletHost.requests;
import static com.drareto.prayers.MidletHost.waitFor;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.app.Config;
import org.microemu.app.util.FileRecordStoreManager;

/** A start after an earlier run, whose id and session length the host's file store holds. */
public class StoredIdStartTest {

	@Test
	public void startReportCarriesTheStoredIdAndDuration() throws Exception {
		// This is set before the store is written and the host is started, so both use the same
		// fresh home.
		System.setProperty("user.home", Files.createTempDirectory(Paths.get("target"), "home").toAbsolutePath().toString());
		// the store as the earlier run left it, where the host's file store looks for it: a host
		// started by class name has no suite name
		FileRecordStoreManager earlierRun = new FileRecordStoreManager() {
			protected File getSuiteFolder() {
				return new File(Config.getConfigPath(), "suite-null");
			}
		};
		earlierRun.init(null);
		RecordStore store = earlierRun.openRecordStore(MidletHost.STORE, true);
		// In a new store the first two records get ids 1 and 2: the id, then the session length.
		store.addRecord("77".getBytes(), 0, 2);
		store.addRecord("65000".getBytes(), 0, 5);
		store.closeRecordStore();

		// The peer answers without an analytic id, so only the stored id can appear in the report.
		MidletHost.trackingPeer(exchange -> exchange.sendResponseHeaders(200, -1));
		MidletHost.start("--rms", "file");
		waitFor("the start report", () -> !requests.isEmpty());
		assertTrue(requests.get(0), requests.get(0).endsWith("&mn=Prayers&mv=Drareto&vr=0.0.8&uId=77&st=65000"));
	}
}
