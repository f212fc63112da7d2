/*
 * Checks how LicenseDetailsHolder fetches marketplace license information. The first fetch for a
 * solution waits and is then answered from the server. A later fetch answers from the cache, and
 * an unreadable cached entry gives no information. An answer whose end date has passed is not
 * kept. After each test the marketplace answer is reset to null, which the holder reports as
 * unlicensed.
 */
package de.ixveza.platform.marketplace.licensing.client.ui.preferences;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.yattasolutions.platform.marketplace.client.CheckoutEnvironment;
import com.yattasolutions.platform.marketplace.client.MarketplaceClient;
import com.yattasolutions.platform.marketplace.client.model.license.FetchState;
import com.yattasolutions.platform.marketplace.client.model.license.LicenseInformation;
import com.yattasolutions.platform.marketplace.client.model.license.LicenseInformationState;
import com.yattasolutions.platform.marketplace.client.model.license.LicenseKind;
import com.yattasolutions.platform.marketplace.client.model.license.LicensePattern;

import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class LicenseDetailsHolderTest {

	@BeforeAll
	static void startHost() throws Exception {
		UiHost.start();
	}

	@AfterEach
	void answerUnpaid() {
		MarketplaceClient.get().setLicenseInformation(null);
	}

	/**
	 * Checks the state the holder answers at once, then waits until the marketplace's answer has arrived.
	 */
	private static LicenseInformationState fetch(LicenseDetailsHolder holder, String solutionId, FetchState expected,
			boolean expectInformation) {
		AtomicBoolean updated = new AtomicBoolean();
		LicenseInformationState state;
		// Jobs are held back, so the state returned at once is checked before the background fetch
		// can answer.
		Job.getJobManager().suspend();
		try {
			// The callback only sets a flag, and waitFor below polls for that flag.
			state = holder.fetchLicensingInfo(() -> updated.set(true),
					solutionId, CheckoutEnvironment.LIVE);
			assertEquals(expected, state.getFetchState());
			assertEquals(expectInformation, state.getLicenseInformation() != null);
		} finally {
			Job.getJobManager().resume();
		}
		// The wait comes after the resume, since a suspended job manager would never run the
		// fetch.
		UiHost.waitFor(updated::get);
		// The returned object is the one handed out at once; the tests find it updated in place,
		// as the WAITING state that later reads FROM_SERVER shows.
		return state;
	}

	@Test
	void theMarketplaceAnswerComesFromTheServerAndThenFromTheCache() {
		LicenseDetailsHolder holder = new LicenseDetailsHolder();
		LicenseInformationState state = fetch(holder, "holder", FetchState.WAITING, false);
		assertEquals(FetchState.FROM_SERVER, state.getFetchState());
		assertTrue(state.getLicenseInformation().isUnlicensed());
		// A second fetch for the same solution is answered at once from the cache, with
		// information.
		fetch(holder, "holder", FetchState.FROM_CACHE, true);

		// a cached answer that cannot be read is not answered with the one read before for another solution
		InstanceScope.INSTANCE.getNode("com.yattasolutions.platform.marketplace.client/licenses.info")
				.putByteArray("unreadable", new byte[] { 1, 2, 3 });
		// The entry is found in the cache but gives null information, not the answer read just
		// before for "holder".
		fetch(holder, "unreadable", FetchState.FROM_CACHE, false);
	}

	@Test
	void aCachedAnswerWhoseEndDateHasPassedIsDropped() {
		// The end date lies long in the past.
		MarketplaceClient.get().setLicenseInformation(new LicenseInformation("Product", LicenseKind.SUBSCRIPTION,
				LicensePattern.PERSONAL_USE, "monthly", "2020-01-31T00:00:00Z", false));
		fetch(new LicenseDetailsHolder(), "ended", FetchState.WAITING, false);
		// A fresh holder still waits, so the ended answer was not cached, and the cache being
		// checked is not tied to one holder.
		fetch(new LicenseDetailsHolder(), "ended", FetchState.WAITING, false);
	}
}
