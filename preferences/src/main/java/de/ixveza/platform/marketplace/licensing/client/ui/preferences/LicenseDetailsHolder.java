/*
 * Keeps license information for a solution in a cache stored in Eclipse instance-scope preferences
 * and refreshes it from the marketplace server. fetchLicensingInfo returns the cached state at
 * once and schedules a background job that later fills the same state object from the server,
 * saves it and runs a callback on the UI thread. load wraps this for the widgets, and cached
 * entries can also be read by the license request's solution feature id. Entries are
 * Java-serialized LicenseInformation objects stored under the solution id key.
 */
package de.ixveza.platform.marketplace.licensing.client.ui.preferences;

import com.yattasolutions.platform.marketplace.client.CheckoutEnvironment;
import com.yattasolutions.platform.marketplace.client.MarketplaceClient;
import com.yattasolutions.platform.marketplace.client.MarketplaceClientPlugin;
import com.yattasolutions.platform.marketplace.client.model.license.FetchState;
import com.yattasolutions.platform.marketplace.client.model.license.LicenseInformation;
import com.yattasolutions.platform.marketplace.client.model.license.LicenseInformationState;

import de.ixveza.platform.marketplace.licensing.client.LicenseResponse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.time.Instant;
import java.util.Date;

import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.osgi.service.prefs.BackingStoreException;
import org.osgi.service.prefs.Preferences;

public class LicenseDetailsHolder {
	
	/**
	 * Last non-null information seen by load, or read from the cache by the deprecated getter.
	 */
	private LicenseInformation licenseInformation;
	private LicenseResponse licenseResponse;
	
	protected LicenseDetailsHolder() {
		
	}
	
	@Deprecated
	public LicenseInformation getLicenseInformationOrCached() {
		if(licenseInformation == null) {
			licenseInformation = getLicenseInformationFromCachedLicenseResponse();
		}
		return licenseInformation;
	}



	/**
	 * Reads the state right after scheduling the fetch, so the result is whatever the cache held
	 * at that moment; a server reply is handled and saved later by the job. Returns true when that
	 * value is non-null, and a null value keeps the previously held information.
	 */
	public boolean load(String solutionId, CheckoutEnvironment environment,
			LicenseResponse licenseResponse) {
		this.licenseResponse = licenseResponse;
		String licenseSecret = null;
		if (licenseResponse != null && licenseResponse.getLicenseRequest() != null) {
			licenseSecret = licenseResponse.getLicenseRequest().getLicenseSecret();
		}
		
		// No-op callback: nothing needs refreshing when the job finishes.
		LicenseInformationState licenseInformationState = fetchLicensingInfo(() -> {
		}, solutionId, environment, licenseSecret);
		
		LicenseInformation newLicenseInformation = licenseInformationState.getLicenseInformation();
		// just in case we might store null
		if (newLicenseInformation != null) {
			this.licenseInformation = newLicenseInformation;
		}
		
		saveLicensingInformation(newLicenseInformation, solutionId);
		
		if(newLicenseInformation != null) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * @deprecated Use {@link #load(String, CheckoutEnvironment, LicenseResponse)} instead
	 */
	@Deprecated
	public void loadIfNotReady(String solutionId, CheckoutEnvironment environment,
			LicenseResponse licenseResponse) {
		load(solutionId, environment, licenseResponse);
	}
	
	/**
	 * Uses the response's solution feature id as the cache key, not a solution id; returns null
	 * when the response, its request or that id is missing, or when the entry is absent or
	 * expired.
	 */
	public LicenseInformation getLicenseInformationFromCachedLicenseResponse() {
		if(licenseResponse != null && licenseResponse.getLicenseRequest() != null &&
				licenseResponse.getLicenseRequest().getSolutionFeatureId() != null) {
			String solutionFeatureId = licenseResponse.getLicenseRequest().getSolutionFeatureId();
			LicenseInformationState licensingInformationState = loadLicensingInformation(solutionFeatureId);
			if(licensingInformationState != null) {
				return licensingInformationState.getLicenseInformation();
			}
		}
		return null;
	}


	
	public LicenseInformationState fetchLicensingInfo(Runnable updateCallback, String solutionId,
			CheckoutEnvironment environment) {
		return fetchLicensingInfo(updateCallback, solutionId, environment, null);
	}

	/**
	 * The returned state object is shared with the job thread, which may change its information
	 * and fetch state after this method returns.
	 */
	public LicenseInformationState fetchLicensingInfo(Runnable updateCallback, String solutionId,
			CheckoutEnvironment environment, String licenseSecret) {
		LicenseInformationState licenseInformationState = loadLicensingInformation(solutionId);

		Job job = Job.create("Update license information", (monitor) -> {
			LicenseInformation licenseInformation = MarketplaceClient.get().getLicenseInformation(solutionId,
					environment, licenseSecret);

			// On a null reply a cached value is kept: only a WAITING state, meaning nothing was
			// cached, becomes UNAVAILABLE.
			if (licenseInformation != null) {
				licenseInformationState.setLicenseInformation(licenseInformation);
				licenseInformationState.setFetchState(FetchState.FROM_SERVER);
				saveLicensingInformation(licenseInformationState.getLicenseInformation(), solutionId);
			} else {
				if (licenseInformationState.getFetchState() == FetchState.WAITING) {
					licenseInformationState.setFetchState(FetchState.UNAVAILABLE);
				}
			}

			// syncExec blocks the job until the callback has run on the display thread, where
			// widgets may be touched.
			MarketplaceClientPlugin.getDisplay().syncExec(updateCallback);
		});
		// INTERACTIVE priority lets this short user-facing job run ahead of longer background
		// jobs.
		job.setPriority(Job.INTERACTIVE);
		job.schedule();

		return licenseInformationState;
	}
	
	private void saveLicensingInformation(LicenseInformation licenseInformation, String solutionId) {
		if (licenseInformation == null) {
			return; // don't persist empty objects
		}

		// Same node as loadLicensingInformation; the key is the solution id.
		Preferences prefs = InstanceScope.INSTANCE.getNode("com.yattasolutions.platform.marketplace.client/licenses.info");
		ByteArrayOutputStream osb = new ByteArrayOutputStream();
		ObjectOutputStream os;
		try {
			os = new ObjectOutputStream(osb);
			os.writeObject(licenseInformation);
			os.flush();
			os.close();
			prefs.putByteArray(solutionId, osb.toByteArray());
			// flush writes the node to its backing store; failures are only printed.
			prefs.flush();
		} catch (BackingStoreException | IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Loads cached license information. May return a stale object!
	 */
	private LicenseInformationState loadLicensingInformation(String solutionId) {
		Preferences prefs = InstanceScope.INSTANCE.getNode("com.yattasolutions.platform.marketplace.client/licenses.info");
		LicenseInformation licenseInformation = null;
		try {
			// sync makes the following read reflect the backing store.
			prefs.sync();
			final byte[] licenseInfoSerialized = prefs.getByteArray(solutionId, null);
			if (licenseInfoSerialized == null) {
				// No entry gives null information in WAITING state.
				return new LicenseInformationState(null, FetchState.WAITING);
			}
			
			final ByteArrayInputStream isb = new ByteArrayInputStream(licenseInfoSerialized);
			final ObjectInputStream objectInputStream = new ObjectInputStream(isb);
			licenseInformation = (LicenseInformation) objectInputStream.readObject();
			objectInputStream.close();
		} catch(BackingStoreException | ClassNotFoundException | IOException e) {
			e.printStackTrace();
		}
		
		// cached license expires and is no longer valid
		if (licenseInformation != null && licenseInformation.getEndDate() != null &&
				Date.from(Instant.parse(licenseInformation.getEndDate())).before(new Date())) {
			saveLicensingInformation(null, solutionId);
			return new LicenseInformationState(null, FetchState.WAITING);
		}
		
		return new LicenseInformationState(licenseInformation, FetchState.FROM_CACHE);
	}
}
