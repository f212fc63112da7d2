package de.ixveza.platform.marketplace.licensing.client;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.exceptions.AlgorithmMismatchException;
import com.auth0.jwt.exceptions.JWTVerificationException;
import com.auth0.jwt.exceptions.TokenExpiredException;
import com.auth0.jwt.interfaces.DecodedJWT;
import com.auth0.jwt.interfaces.JWTVerifier;
import com.yattasolutions.platform.marketplace.client.MarketplaceClient;
import com.yattasolutions.platform.marketplace.client.MarketplaceClientErrorHandler;
import com.yattasolutions.platform.marketplace.client.communication.QueryLicenseRequest;
import com.yattasolutions.platform.marketplace.client.communication.ReturnLicenseRequest;
import com.yattasolutions.platform.marketplace.client.communication.StartTrialRequest;
import com.yattasolutions.platform.marketplace.client.rest.ApplicationInterfaceImplementation;

import de.ixveza.eclipse.launcher.ApplicationInterface;
import de.ixveza.eclipse.launcher.communication.HttpException;
import de.ixveza.eclipse.launcher.communication.NotFoundException;
import de.ixveza.eclipse.launcher.communication.utils.HttpRequestContext;
import de.ixveza.eclipse.launcher.utils.LogManager;
import de.ixveza.platform.marketplace.internal.licensing.client.LicensingClientRequestFactory;
import de.ixveza.platform.marketplace.internal.licensing.client.LicensingUtils;
import de.ixveza.platform.marketplace.internal.licensing.client.StatusWithResult;
import de.ixveza.platform.marketplace.internal.licensing.client.SynchronousLicensingClient;
import de.ixveza.platform.marketplace.licensing.client.LicenseResponse.Authorization;
import de.ixveza.platform.marketplace.licensing.client.LicenseResponse.Validity;
import de.ixveza.platform.marketplace.licensing.client.LicenseResponseCache.LicenseResponseKey;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.URISyntaxException;
import java.nio.file.AccessDeniedException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.jobs.ISchedulingRule;
import org.eclipse.core.runtime.jobs.Job;

/**
 * The client is the central enty point for all licensing related actions. It corrects too frequent server calls in
 * order to avoid triggering (temporary) blockages by the server. It also supports async execution of license
 * validation and returning licenses to the Licensing Server. The Class is thread save and has therefore only one
 * instance per JVM, that can be accessed via {@link #get()}.
 *
 */
public class LicensingClient {
	/**
	 * Claim names of the license JWT. Within this class only TOKEN_VALIDITY is read.
	 */
	static final String TOKEN_AUTHORIZATION = "authorization"; //$NON-NLS-1$
	static final String TOKEN_CHECKED_OUT_AT = "checkedOutAt"; //$NON-NLS-1$
	static final String TOKEN_CHECKED_OUT_UNTIL = "checkedOutUntil"; //$NON-NLS-1$
	static final String TOKEN_VALID_FROM = "validFrom"; //$NON-NLS-1$
	static final String TOKEN_VALID_UNTIL = "validUntil"; //$NON-NLS-1$
	static final String TOKEN_LICENSE_TYPE = "licenseType"; //$NON-NLS-1$
	static final String TOKEN_LICENSE_TYPE_ID = "licenseTypeId"; //$NON-NLS-1$
	static final String TOKEN_SOLUTION_FEATURE_ID = "solutionFeatureId"; //$NON-NLS-1$
	static final String TOKEN_USER = "user"; //$NON-NLS-1$
	static final String TOKEN_VALIDITY = "validity"; //$NON-NLS-1$
	static final String TOKEN_VERSION = "version"; //$NON-NLS-1$
	static final String TOKEN_TIME_DELTA = "timeDelta"; //$NON-NLS-1$
	static final String TOKEN_CHECKOUTID = "checkoutId"; //$NON-NLS-1$

	/**
	 * Path of the {@link Preferences}. The {@link Preferences} are used to store licenses on the marketplace client.
	 */
	public static final String PREFERENCE_PATH_MARKETPLACE = "de/ixveza/marketplace"; //$NON-NLS-1$

	/**
	 * Path of {@link Preferences} used to store licenses.
	 */
	public static final String PREFERENCE_PATH_MARKETPLACE_LICENSES = PREFERENCE_PATH_MARKETPLACE + "/licenses"; //$NON-NLS-1$

	/**
	 * Switch for tracing the actions of the licensing client.
	 */
	private static final boolean TRACE_LICENSING = false;

	/**
	 * The maximum number of calls per second allowed by the Licensing Server per feature.
	 */
	public static final int REQUESTS_PER_SECOND = 5;

	/**
	 * The minimum delay in milliseconds between two requests to the Licensing Server.
	 */
	public static final int REQUEST_TIMER_DELAY = 1000 / REQUESTS_PER_SECOND;

	/**
	 * How long valid licenses or trial licenses are kept in the cache. The value is in seconds.
	 */
	public static final int VALID_LICENSE_CACHE_DURATION = 900;

	/**
	 * How long invalid/unauthorized licenses are kept in the cache. The value is in seconds.
	 */
	public static final int INVALID_LICENSE_CACHE_DURATION = 15;

	/**
	 * A map containing on for each {@link LicenseRequest#getApiKey()} the time in milliseconds that has to pass to do
	 * a server request for a feature, since the last request to the server was started.
	 */
	private final Map<String, Long> featureRequestMap = new HashMap<>();
	/**
	 * A map containing the registered listener for changes of the license state. The {@link Map} maps from the
	 * licensed {@link LicenseRequest#getSolutionFeatureId()} to a list containing all the registered
	 * {@link LicenseStateListener}.
	 */
	private final Map<String, List<LicenseStateListener>> licenseStateListeners = new ConcurrentHashMap<>();

	/**
	 * A map containing the registered listener for changes in the returning of a license. The {@link Map} maps from
	 * the licensed {@link LicenseRequest#getSolutionFeatureId()} to a list containing all the registered
	 * {@link ReturnLicenseListener}.
	 */
	private final Map<String, List<ReturnLicenseListener>> returnLicenseListeners = new ConcurrentHashMap<>();

	/**
	 * Contains all features with flag if the feature was logged with exception. If a feature is contained it won't be
	 * logged again when an exception occurs until it is again verified.
	 */
	private final Set<String> featureLoggedErrors = ConcurrentHashMap.newKeySet();

	/**
	 * The temporary UUID for the case that no marketplace UUID is available.<br/>
	 * Will be <code>null</code> if the marketplace UUID gets available.
	 */
	private UUID temporaryUuid;

	/**
	 * Methods returns the used request factory used to send requests to the Licensing Server.
	 *
	 * @return The {@link LicensingClientRequestFactory}. Will never be null.
	 */
	synchronized LicensingClientRequestFactory getRequestFactory() {
		// Created lazily on first use, guarded by this method's lock.
		if (requestFactory == null) {
			/* Needs a proxy - RequestContext */
			HttpRequestContext requestContext = getApplicationInterface().getRequestContext();
			requestFactory = new LicensingClientRequestFactory(requestContext);
		}
		return requestFactory;
	}

	/**
	 * Returns the client instance for license requests.
	 *
	 * @return Will return the client instance. Will never be null.
	 */
	public static LicensingClient get() {
		return getAsynchronous();
	}

	/**
	 * Returns a client instance for synchronous license requests.
	 *
	 * @return Will return a synchronous license client.
	 */
	public static LicensingClient getSynchronous() {
		// Each call wraps the same singleton. All wrappers therefore share its cache, throttle map
		// and listeners.
		return new SynchronousLicensingClient(LazyLicensingClientHolder.INSTANCE);
	}

	/**
	 * Returns an instance for asynchronous license requests.
	 *
	 * @return Will return an asynchronous license client.
	 */
	public static LicensingClient getAsynchronous() {
		return LazyLicensingClientHolder.INSTANCE;
	}

	/**
	 * The request factory used to send requests to the server.
	 */
	private LicensingClientRequestFactory requestFactory;
	/**
	 * Contains the {@link ApplicationInterface} implementation which is used to provide communication with the Marketplace
	 * Client.<br/>
	 * Do not access this variable directly, use the getter.
	 */
	private ApplicationInterface applicationInterface;
	
	/**
	 * Contains the {@link LicensingUtils} which is used to access the class LicensingUtils more easily.<br/>
	 * Do not access this variable directly, use the getter.
	 */
	private LicensingUtils licensingUtils;

	/**
	 * Returns the {@link ApplicationInterface}, creating it on first use.
	 *
	 * @return Will return the {@link ApplicationInterface}. Will never be <code>null</code>.
	 */
	public final ApplicationInterface getApplicationInterface() {
		if (applicationInterface == null) {
			applicationInterface = new ApplicationInterfaceImplementation();
		}
		return applicationInterface;
	}

	/**
	 * Fetches the license utilities to be used to access features.
	 * 
	 * @return Will return the {@link LicensingUtils}. Will never be <code>null</code>.
	 */
	private final LicensingUtils getLicensingUtils() {
		if (licensingUtils == null) {
			licensingUtils = new LicensingUtils();
		}
		return licensingUtils;

	}
	/**
	 * Returns all currently checked out licenses back to the Licensing Server.
	 */
	protected void returnLicenses() {
		Map<String, List<LicenseResponse>> licenseResponsesMap = new HashMap<>();
		/* Get all license responses to return */
		LicenseResponseCache licenseResponseCache = LicenseResponseCache.get();
		for (Entry<LicenseResponseKey, LicenseResponse> entry : licenseResponseCache.getLicenseResponses().entrySet()) {
			LicenseResponse licenseResponse = entry.getValue();
			// Only responses with a positive checkout ID are checked out on the server. They are
			// grouped by vendor key because each return is sent with its vendor's key, which gives
			// one return job per vendor.
			if (licenseResponse.getCheckoutId() > 0) {
				LicenseResponseKey licenseResponseKey = entry.getKey();
				List<LicenseResponse> licenseResponses = licenseResponsesMap.get(licenseResponseKey.getVendorKey());
				if (licenseResponses == null) {
					licenseResponses = new ArrayList<>();
					licenseResponsesMap.put(licenseResponseKey.getVendorKey(), licenseResponses);
				}
				licenseResponses.add(licenseResponse);
			}
		}
		for (Map.Entry<String, List<LicenseResponse>> entry : licenseResponsesMap.entrySet()) {
			returnLicenseToServer(entry.getValue(), entry.getKey());
		}
	}

	/**
	 * Returns all current valid license back to the Licensing Server, that are linked to the given <tt>apiKey</tt>.
	 */
	public void returnLicenses(String apiKey) {
		LicenseResponseCache licenseResponseCache = LicenseResponseCache.get();
		Set<LicenseResponse> licensesToReturn = new HashSet<>();
		/* Get all license responses to return */
		for (Entry<LicenseResponseKey, LicenseResponse> entry : licenseResponseCache.getLicenseResponses().entrySet()) {
			LicenseResponseKey licenseResponseKey = entry.getKey();
			if (licenseResponseKey.getVendorKey().equals(apiKey)) {
				LicenseResponse licenseResponse = entry.getValue();
				// Unlike returnLicenses() without arguments, this also requires the response to be
				// valid.
				if (licenseResponse.isValid() && licenseResponse.getCheckoutId() > 0) {
					licensesToReturn.add(licenseResponse);
				}
			}
		}
		returnLicenses(apiKey, licensesToReturn);
	}

	/**
	 * Returns the given licenses back to the Licensing Server.
	 *
	 * @param apiKey           The vendor key of the licenses to return. <b>This key is important to make sure that
	 *                         you do only return licenses related to your API key account.</b>
	 * @param licensesToReturn The {@link LicenseResponse}s to return.
	 */
	public void returnLicenses(String apiKey, Set<LicenseResponse> licensesToReturn) {
		returnLicenseToServer(licensesToReturn, apiKey);
	}

	/**
	 * Queries the license for the feature of the given request, using the product key (API key) provided
	 * (licenseRequest.getApiKey()).<br/>
	 * <br/>
	 * If the request is done too soon after the preceding one, the required information for it will be retrieved from
	 * the already cached information. <br/>
	 * If the LicenseResponse information is either not valid anymore or is not existing, then a new license response
	 * will be queried in a background job and a dummy LicenseResponse will be returned to the caller.<br/>
	 * When the next query is executed then the response might already contain new information.
	 *
	 * @param licenseRequest A {@link LicenseRequest} for which to request the license information from the Licensing
	 *                       server.
	 * @return Will return the {@link LicenseResponse} containing the license information.
	 */
	public LicenseResponse queryLicense(LicenseRequest licenseRequest) {
		// Retrieve information from the request (checking done previously)
		boolean tooFast = false;
		String apiKey = licenseRequest.getApiKey();
		String version = licenseRequest.getVersion();
		String solutionFeatureId = licenseRequest.getSolutionFeatureId();

		/**
		 * 1. Prevent too frequent checks to the server by checking if the latest request against the server that was
		 * already completed.
		 */
		synchronized (featureRequestMap) {
			// featureRequestMap is a plain HashMap, so every access happens under its own monitor.
			// The same monitor also serializes cache updates in the refresh job.
			long now = System.currentTimeMillis();
			Long nextAllowedRequestTime = featureRequestMap.get(apiKey);
			// A missing entry means no request was scheduled for this API key yet, so the first
			// call is never throttled.
			if (nextAllowedRequestTime != null && now < nextAllowedRequestTime) {
				tooFast = true;
			}
			LicenseResponseCache.get().resetLicenses(apiKey, solutionFeatureId, version, licenseRequest.isForceRefresh());
		}

		/**
		 * 2. Retrieve a cached (when available) or updated license response for the requested license.
		 */
		LicenseResponse licenseResponse;
		if (tooFast) {
			licenseResponse = fetchAndRefreshCachedLicense(licenseRequest);
			if (licenseResponse == null) {
				String freeText = String.format(
						"The API call was too fast after the previous one. You must wait %s milliseconds between API calls", //$NON-NLS-1$
						Integer.valueOf(REQUEST_TIMER_DELAY));
				// When throttled with nothing cached, the caller gets a WAIT placeholder that is
				// returned but not cached.
				return new LicenseResponse(getLocalAuthorization(), Validity.WAIT, solutionFeatureId, version, freeText);
			}
		} else {
			// still need to check license cache
			licenseResponse = fetchAndRefreshCachedLicense(licenseRequest);
			if (licenseResponse == null) {
				String freeText = "Requested license will be updated from the server"; //$NON-NLS-1$
				// A WAIT placeholder is returned while the refresh runs in the background. This
				// method never blocks on the server.
				return new LicenseResponse(getLocalAuthorization(), Validity.WAIT, solutionFeatureId, version, freeText);
			}
			/**
			 * 3. If the license response is not null and the validity is set to unauthorized or invalid- then the
			 * validations are triggered again
			 */
			switch (licenseResponse.getValidity()) {
			// These two validities are sent to the server again on every call that is not
			// throttled, instead of waiting for the entry to age. The current response is still
			// returned.
			case UNAUTHORIZED_REQUEST:
			case INVALID_API_USAGE:
				updateLicenseFromServer(licenseRequest, licenseResponse);
				break;
			default:
				break;
			}
		}

		return licenseResponse;
	}

	/**
	 * Returns the current local authorization status as a result.
	 *
	 * @return Returns {@link Authorization#AUTHORIZED} if there is a user logged on who verified his/her e-mail,
	 * otherwise {@link Authorization#NOT_AUTHENTICATED}.
	 */
	private final Authorization getLocalAuthorization() {
		final MarketplaceClient marketplaceClient = MarketplaceClient.get();
		// MarketplaceClient.get() can return null, which counts as not authenticated.
		if (marketplaceClient == null) {
			return Authorization.NOT_AUTHENTICATED;
		}

		if (MarketplaceClient.get().isAccountVerified()) {
			return Authorization.AUTHORIZED;
		}
		return Authorization.NOT_AUTHENTICATED;
	}

	/**
	 * Will retrieve a {@link LicenseResponse} for the provided (api key, feature id, version) tuple from the cache.
	 * <br/>
	 * A refresh from the server is started if there is no cached response, if a user logged in since the cached
	 * response was received, if the cached response is too old or if it is not valid for the requested checkout
	 * duration.
	 *
	 * @param licenseRequest The license request containing the api key, feature id, version, and checkout duration
	 *                       minutes of the request made
	 * @return The license response in the cache that matched the api key, feature id, and version provided, or
	 * <code>null</code> if there was none.
	 */
	private final LicenseResponse fetchAndRefreshCachedLicense(LicenseRequest licenseRequest) {
		// Fetch request values
		String apiKey = licenseRequest.getApiKey();
		String solutionFeatureId = licenseRequest.getSolutionFeatureId();
		String version = licenseRequest.getVersion();
		long checkoutDurationMinutes = licenseRequest.getCheckoutDurationMinutes();

		/**
		 * 1. Ask the cache first for the requested license response
		 */
		LicenseResponse licenseResponse = LicenseResponseCache.get().getLicenseResponseFor(apiKey, solutionFeatureId,
				version);
		if (licenseResponse == null) {
			// Get a new response from the server since we do not have a cached one
			updateLicenseFromServer(licenseRequest, licenseResponse);
		} else {
			/**
			 * 2. If the previous request was made when the user was not logged in then force an update despite cache
			 * status
			 */
			Authorization responseLicensedState = licenseResponse.getAuthorization();
			// Only a change from not authorized to authorized forces a refresh. setForceRefresh
			// changes the caller's request object. The job then skips its freshness check, and
			// later uses of that same object stay forced.
			if (!responseLicensedState.equals(Authorization.AUTHORIZED)
					&& getLocalAuthorization().equals(Authorization.AUTHORIZED)) {
				// Log in was changed since then -> get new licence and ignore cached one.
				licenseRequest.setForceRefresh(true);
				updateLicenseFromServer(licenseRequest, licenseResponse);
			} else if (!licenseResponse.checkAge()) {
				/**
				 * 3. If the license response is too old, get a new one from the server
				 */
				updateLicenseFromServer(licenseRequest, licenseResponse);
			} else if (!licenseResponse.checkValidity(checkoutDurationMinutes)) {
				/**
				 * 4. If the response has expired, get a new one from the server
				 */
				updateLicenseFromServer(licenseRequest, licenseResponse);
			}
		}

		// In every branch the response returned is the one cached at this moment. A scheduled
		// refresh only shows up in the cache once its job completes.
		return licenseResponse;
	}

	/**
	 * Executes the query to the Licensing Server in a separate Job, so that this method does not block other threads
	 * until the server responds. <br\>
	 * If the query was succesfull, the returned <tt>cachedLicense</tt> will be overwritten by the the new value coming
	 * from the server. If the query was unsuccesfull, then the <tt>cachedLicense</tt> will be overwritten only when is
	 * not valid anymore.
	 *
	 * @param licenseRequest The {@link LicenseRequest} to query the Licensing Server for.
	 * @param cachedLicense  The already cached {@link LicenseResponse} of the given
	 *                       {@link LicenseRequest#getApiKey()}.
	 */
	private final void updateLicenseFromServer(LicenseRequest licenseRequest, LicenseResponse cachedLicense) {
		/* 1. Generate arguments for new job. */
		final String solutionFeatureId = licenseRequest.getSolutionFeatureId();
		final String version = licenseRequest.getVersion();
		final String apiKey = licenseRequest.getApiKey();

		final String description = String.format("Update License for %s%s", solutionFeatureId, //$NON-NLS-1$
				version == null ? "" : " with version " + version); //$NON-NLS-1$

		/* 2. Execute update job. */
		Job updateJob = new Job(description) {

			@Override
			protected IStatus run(IProgressMonitor monitor) {
				SubMonitor subMonitor = SubMonitor.convert(monitor, "Refreshing license", 100); //$NON-NLS-1$
				/* 3. Retrieve already cached license from other possibly parallel running background job. */
				LicenseResponse cachedLicense = LicenseResponseCache.get().getLicenseResponseFor(apiKey,
						solutionFeatureId, version);
				// Re-reads the cache because another job for the same key may have finished while
				// this one waited for its scheduling rule. The server call is skipped only when
				// that entry is fresh, valid, not outdated and no refresh was forced.
				if (cachedLicense != null && cachedLicense.checkAge() && cachedLicense.isValid()
						&& !cachedLicense.isOutdated() && !licenseRequest.isForceRefresh()) {
					return Status.OK_STATUS;
				}
				subMonitor.internalWorked(10);
				/* 4. We will need this KEY for later use. */
				LicenseResponseKey licenseResponseKey = new LicenseResponseKey(apiKey, solutionFeatureId, version);
				// The narrower IOException subtypes (not-found, access denied, connect) must stay
				// ahead of the general IOException catch. Not-found and access-denied are definite
				// answers from the server. They are cached as UNKNOWN_FEATURE or
				// UNAUTHORIZED_REQUEST without consulting an offline license. Every other failure
				// first tries the stored offline license. Cancellation returns CANCEL_STATUS and
				// leaves the cache as it was.
				try {
					/* 5. Get parameter, which are needed to connect to Licensing Server. */
					long checkoutDurationMinutes = licenseRequest.getCheckoutDurationMinutes();
					String licenseSecret = licenseRequest.getLicenseSecret();
					String userUUID = getOrCreateClientInstallationUUID();

					/* 6. Create request. */
					QueryLicenseRequest request = getRequestFactory().createQueryLicenseRequest(solutionFeatureId,
							version, userUUID, licenseSecret, checkoutDurationMinutes, apiKey);
					// Cancellation is checked once, just before the network call.
					if (monitor.isCanceled()) {
						throw new OperationCanceledException();
					}

					/* 7. Execute the request. */
					String licenseToken = request.execute();
					subMonitor.internalWorked(60);

					/* 8. Verify license JWT token. */
					DecodedJWT verifiedLicense = verify(licenseToken);

					Validity validity = verifiedLicense.getClaim(TOKEN_VALIDITY).as(Validity.class);

					/* 9. Synchronize access to cache. */
					synchronized (featureRequestMap) {
						/* 10. Transform the license response from the server to the local license response. */
						LicenseResponse licenseResponse = LicenseResponse.toLicenseResponse(verifiedLicense,
								getAccountUuid());
						licenseResponse.setLicenseRequest(licenseRequest);
						// Only a LICENSED result is stored for offline use. A non-licensed result
						// replaces a cached LICENSED one only when that one is outdated, so one
						// negative answer does not revoke a working license. cachedLicense here is
						// the entry read at step 3 of this job.
						if (validity == Validity.LICENSED) {
							/* 11. If everything is fine, store the new license in cache. */
							storeOfflineLicense(licenseResponseKey, licenseResponse);
							addLicenseToCache(licenseResponseKey, licenseResponse);
						} else {
							/* 12. If a response is not valid, only overwrite a licensed one if it was out dated before. */
							if (cachedLicense == null || cachedLicense.getValidity() != Validity.LICENSED) {
								/* 12.a If there was no licensed cached license before, update cache. */
								addLicenseToCache(licenseResponseKey, licenseResponse);
							} else if (cachedLicense != null && cachedLicense.getValidity() == Validity.LICENSED
									&& cachedLicense.isOutdated()) {
								/* 12.b If the cached license is outdated, update cache. */
								addLicenseToCache(licenseResponseKey, licenseResponse);
							}
						}

						/* 13. Remove last logged error. */
						featureLoggedErrors.remove(solutionFeatureId);
					}
				} catch (ParseException pe) {
					return restoreOfflineLicenseAfterException(licenseResponseKey, pe, "Received invalid value from server."); //$NON-NLS-1$
				} catch (IllegalArgumentException e1) {
					return restoreOfflineLicenseAfterException(licenseResponseKey, e1, "Illegal state of License SDK."); //$NON-NLS-1$
				} catch (NotFoundException | FileNotFoundException nfe) {
					LicenseResponse licenseResponse = new LicenseResponse(getLocalAuthorization(),
							Validity.UNKNOWN_FEATURE, solutionFeatureId, version,
							String.format("Requested feature %s is unknown", solutionFeatureId)); //$NON-NLS-1$
					addLicenseToCache(apiKey, solutionFeatureId, version, licenseResponse);
				} catch (AccessDeniedException e) {
					LicenseResponse licenseResponse = new LicenseResponse(getLocalAuthorization(),
							Validity.UNAUTHORIZED_REQUEST, solutionFeatureId, version,
							"License request feature is not authorized"); //$NON-NLS-1$
					addLicenseToCache(apiKey, solutionFeatureId, version, licenseResponse);
				} catch (HttpException | URISyntaxException e1) {
					return restoreOfflineLicenseAfterException(licenseResponseKey, e1, "Internal Error."); //$NON-NLS-1$
				} catch (ConnectException e) {
					return restoreOfflineLicenseAfterException(licenseResponseKey, e, "Could not connect to licensing server."); //$NON-NLS-1$
				} catch (CertificateException | AlgorithmMismatchException e) {
					return restoreOfflineLicenseAfterException(licenseResponseKey, e, "Received license is not signed correctly."); //$NON-NLS-1$
				} catch (IOException ie) {
					String freeText = String
							.format("Could not receive a valid response for solution feature %s from the license server.", //$NON-NLS-1$
									solutionFeatureId);
					return restoreOfflineLicenseAfterException(licenseResponseKey, ie, freeText);
				} catch (OperationCanceledException e) {
					return Status.CANCEL_STATUS;
				} catch (Exception e) {
					return restoreOfflineLicenseAfterException(licenseResponseKey, e, "Internal Error."); //$NON-NLS-1$
				}
				return Status.OK_STATUS;
			}
		};

		/* 14. Configure job rule to not parallelize jobs for the same feature. */
		updateJob.setRule(new LicenseRefreshSchedulingRule(solutionFeatureId, version, apiKey));
		updateJob.setSystem(true);
		synchronized (featureRequestMap) {
			// The next allowed time is set when the job is scheduled, not when it completes. With
			// REQUEST_TIMER_DELAY at 200 ms (1000 / 5), a job scheduled at t=1000 makes queries
			// before t=1200 take the tooFast path. The map is keyed by API key, so all features of
			// one vendor share this window.
			featureRequestMap.put(apiKey, System.currentTimeMillis() + REQUEST_TIMER_DELAY);
		}
		updateJob.schedule();
	}

	/**
	 * Every failed lookup creates a fresh random UUID, so repeated failures do not share one. A
	 * successful lookup clears temporaryUuid.
	 */
	private UUID getAccountUuid() {
		try {
			UUID uuid = MarketplaceClient.get().getAccountUuid();
			temporaryUuid = null;
			return uuid;
		} catch (Exception e) {
			MarketplaceClientErrorHandler.logError("Problem retrieving marketplace UUID, an own UUID will be used.", e); //$NON-NLS-1$
			temporaryUuid = UUID.randomUUID();
			return temporaryUuid;
		}
	}

	/**
	 * Called in case any error occured in the {@link LicensingClient#updateLicenseFromServer(LicenseRequest, LicenseResponse)} Method.
	 * We then try to restore the license offline.
	 * @param licenseResponseKey The license reponse key of the license to restore.
	 * @param e the exception that occured during the validation process.
	 * @param errorMessage the message to report.
	 * @return the status returned by {@link #log(String, String, Throwable)}.
	 */
	private final IStatus restoreOfflineLicenseAfterException(LicenseResponseKey licenseResponseKey, Exception e,
			String errorMessage) {
		// A restored offline license is added to the cache. That notifies listeners only if its
		// validity differs from the cached entry.
		boolean restoredOfflineLicense = restoreOfflineLicense(licenseResponseKey);
		if (restoredOfflineLicense) {
			return log(licenseResponseKey.getSolutionFeatureId(), errorMessage + " Using offline license.", e); //$NON-NLS-1$
		}
		// Without an offline license, listeners are told UNLICENSED directly. The cache entry is
		// left unchanged.
		fireNewLicenseResponse(new LicenseResponse(getLocalAuthorization(), Validity.UNLICENSED,
				licenseResponseKey.getSolutionFeatureId(), licenseResponseKey.getVersion(), errorMessage));
		return log(licenseResponseKey.getSolutionFeatureId(), errorMessage, e);
	}

	/**
	 * Makes a non-blocking request to return the given licenses to the Licensing Server. If a license was returned
	 * successfully, its <tt>licenseResponse</tt> will be invalidated.
	 *
	 * @param licenseResponses    The {@link LicenseResponse}s that need to be returned to the server.
	 * @param vendorAPIKey The vendor's API key of the license responses
	 */
	private final void returnLicenseToServer(final Collection<LicenseResponse> licenseResponses,
			final String vendorAPIKey) {

		// No job is scheduled for an empty collection.
		if (licenseResponses.isEmpty()) {
			return;
		}

		Job returnJob = new Job("Return Licenses") { //$NON-NLS-1$

			@Override
			protected IStatus run(IProgressMonitor monitor) {
				// 10 work units per license: 4 once the request is built, 6 after it has run.
				// Three licenses give a total of 30.
				SubMonitor subMonitor = SubMonitor.convert(monitor, "Returning license", 10 * licenseResponses.size()); //$NON-NLS-1$
				for (LicenseResponse licenseResponse : licenseResponses) {
					String solutionFeatureId = licenseResponse.getFeatureId();
					try {
						ReturnLicenseRequest request = getRequestFactory().createReturnLicenseRequest(
								solutionFeatureId, null, getOrCreateClientInstallationUUID(),
								licenseResponse.getCheckoutId(), vendorAPIKey);
						// OperationCanceledException is not among the caught types below.
						// Cancelling therefore ends the loop, and the remaining licenses are not
						// returned.
						if (monitor.isCanceled()) {
							throw new OperationCanceledException();
						}
						subMonitor.worked(4);
						// Only Boolean.TRUE counts as returned. False or null leaves the response
						// valid, and listeners are told the outcome either way.
						boolean successfullyReturned = Boolean.TRUE.equals(request.execute());
						if (successfullyReturned) {
							licenseResponse.invalidate();
						}
						fireLicenseReturned(licenseResponse, successfullyReturned);
						subMonitor.worked(6);
					} catch (IllegalArgumentException | URISyntaxException | IOException | NullPointerException e) {
						LogManager.get().log(Level.SEVERE,
								String.format("Failed to return a license for %s", solutionFeatureId), e); //$NON-NLS-1$
					}
				}
				return Status.OK_STATUS;
			}
		};
		returnJob.setSystem(true);
		returnJob.schedule();
	}

	public TrialActivation startTrial(String solutionFeatureId, String version, String secret, String apiKey) {
		createStartTrialJob(solutionFeatureId, version, secret, apiKey);
		// The activation outcome is only available from the scheduled job's StatusWithResult. This
		// method always returns UNKNKOWN.
		return TrialActivation.UNKNKOWN;
	}

	/**
	 * Helper method which facilitates to start a trial. This method can be used to get a trial without triggering the
	 * license refresh.
	 *
	 * @param solutionFeatureId The solution feature id (API key), called licenseId within this client.
	 * @param version           The version to request. Can be null.
	 * @param secret            Secret of the trial vendor. Must not be null.
	 * @param apiKey            The Vendor key (API key)
	 * @return Will return the initiated job.
	 */
	public final Job createStartTrialJob(String solutionFeatureId, String version, String secret, String apiKey) {
		Job startTrialJob = new Job(String.format("Start trial for %s", solutionFeatureId)) { //$NON-NLS-1$

			@Override
			protected IStatus run(IProgressMonitor monitor) {
				SubMonitor subMonitor = SubMonitor.convert(monitor, "Starting trial", 100); //$NON-NLS-1$
				try {
					StartTrialRequest request = getRequestFactory().createStartTrialRequest(solutionFeatureId, null,
							secret);
					if (monitor.isCanceled()) {
						throw new OperationCanceledException();
					}
					String trialActivationValue = request.execute();
					TrialActivation trialActivation;
					try {
						// An unknown or null value from the server makes valueOf throw. It is
						// mapped to FAILURE instead of failing the job.
						trialActivation = TrialActivation.valueOf(trialActivationValue);
					} catch (Exception e) {
						trialActivation = TrialActivation.FAILURE;
					}
					subMonitor.internalWorked(60);
					if (trialActivation == TrialActivation.FAILURE) {
						return new StatusWithResult(IStatus.WARNING,
								String.format("Failed to start the trial for %s", solutionFeatureId), trialActivation); //$NON-NLS-1$
					}
					return new StatusWithResult(Status.OK_STATUS.getSeverity(), trialActivation);
				} catch (IllegalArgumentException | URISyntaxException | IOException e) {
					String message = String.format("Failed to start the trial for %s", solutionFeatureId); //$NON-NLS-1$
					LogManager.get().log(Level.SEVERE, message, e);
					return new Status(IStatus.WARNING, LicensingPlugin.PLUGIN_ID, message);
				}
			}
		};
		// The trial job's rule has a null version. It serializes only with refresh jobs for the
		// same feature and API key whose version is also null.
		startTrialJob.setRule(new LicenseRefreshSchedulingRule(solutionFeatureId, null, apiKey));
		startTrialJob.setSystem(true);
		startTrialJob.schedule();
		return startTrialJob;
	}

	/**
	 * Registers the given listener to all license state changes of the given feature ID.<br/>
	 *
	 * @param featureId The solution ID to register the listener to.
	 * @param listener  The listener to register.
	 */
	public final void registerLicenseStateListener(String featureId, LicenseStateListener listener) {
		registerLicenseListener(featureId, licenseStateListeners, listener);
	}

	/**
	 * Removes a previous registered listener from the license state listener list. No more state changes will be
	 * received through this listener.
	 *
	 * @param featureId The solution ID to register the listener to.
	 * @param listener  The listener to unregister.
	 */
	public final void unregisterLicenseStateListener(String featureId, LicenseStateListener listener) {
		unregisterLicenseListener(featureId, licenseStateListeners, listener);
	}

	private final void fireNewLicenseResponse(LicenseResponse licenseResponse) {
		String solutionFeatureId = licenseResponse.getFeatureId();
		// A response without a feature ID cannot be matched to listeners, so it is dropped.
		if (solutionFeatureId == null) {
			return;
		}

		List<LicenseStateListener> list = licenseStateListeners.get(solutionFeatureId);
		if (list == null) {
			return;
		}
		for (LicenseStateListener stateListener : list) {
			stateListener.stateChanged(licenseResponse);
		}
	}

	/**
	 * Registers the given listener to all return licence state changes of the given feature ID.<br/>
	 *
	 * @param featureId The solution ID to register the listener to.
	 * @param listener  The listener to register.
	 */
	public final void registerReturnLicenseListener(String featureId, ReturnLicenseListener listener) {
		registerLicenseListener(featureId, returnLicenseListeners, listener);
	}

	/**
	 * Removes a previous registered listener from the return license listener list. No more state changes will be
	 * received through this listener.
	 *
	 * @param featureId The solution ID to register the listener to.
	 * @param listener  The listener to unregister.
	 */
	public final void unregisterReturnLicenseListener(String featureId, ReturnLicenseListener listener) {
		unregisterLicenseListener(featureId, returnLicenseListeners, listener);
	}

	/**
	 * Registers the given listener to all (return) license state changes of the given feature ID.<br/>
	 *
	 * @param <T>               The type of the listener to register.
	 * @param featureId         The solution ID to register the listener to.
	 * @param licenseListeners  The map in which the given listener should be registered.
	 * @param licenseListener   The listener to register.
	 */
	private final <T> void registerLicenseListener(String featureId, Map<String, List<T>> licenseListeners,
			T licenseListener) {
		// CopyOnWriteArrayList lets the fire methods iterate while other threads add or remove
		// listeners. The contains check keeps one listener from being registered twice for a
		// feature.
		List<T> list = licenseListeners.computeIfAbsent(featureId, key -> new CopyOnWriteArrayList<>());
		if (!list.contains(licenseListener)) {
			list.add(licenseListener);
		}
	}

	/**
	 * Removes a previous registered listener from the (return) license state listener list. No more state changes will
	 * be received through this listener.
	 *
	 * @param <T>               The type of the listener to unregister.
	 * @param featureId         The solution ID to unregister the listener from.
	 * @param licenseListeners  The map in which the given listener is registered.
	 * @param licenseListener   The listener to unregister.
	 */
	private final <T> void unregisterLicenseListener(String featureId, Map<String, List<T>> licenseListeners,
			T licenseListener) {
		List<T> list = licenseListeners.get(featureId);
		if (list == null) {
			return;
		}
		// An emptied list stays in the map. Firing over it does nothing.
		list.remove(licenseListener);
	}

	/**
	 * @param licenseResponse The {@link LicenseResponse} of the returned license to be used.
	 * @param returnSuccessful Flag indicating if the return request was successful.
	 */
	private final void fireLicenseReturned(LicenseResponse licenseResponse, boolean returnSuccessful) {
		String solutionFeatureId = licenseResponse.getFeatureId();
		if (solutionFeatureId == null) {
			return;
		}

		List<ReturnLicenseListener> list = returnLicenseListeners.get(solutionFeatureId);
		if (list == null) {
			return;
		}
		for (ReturnLicenseListener stateListener : list) {
			stateListener.licenseReturned(licenseResponse, returnSuccessful);
		}
	}

	/**
	 * Stores the provided response in the preferences under the provided {@link LicenseResponseKey} as the key.
	 *
	 * @param licenseResponseKey The key to use for the stored license response.
	 * @param licenseResponse    The response to store.
	 */
	private final void storeOfflineLicense(LicenseResponseKey licenseResponseKey, LicenseResponse licenseResponse) {
		// Retrieve the license preference node
		Preferences preference = Preferences.userRoot();
		try {
			boolean preferenceNodeExists = preference.nodeExists(PREFERENCE_PATH_MARKETPLACE_LICENSES);
			preference = preference.node(PREFERENCE_PATH_MARKETPLACE_LICENSES);
			// nodeExists is evaluated before node(), which creates missing nodes. A license is
			// therefore stored only when the node existed before this call.
			if (!preferenceNodeExists || preference == null) {
				LogManager.get().log(Level.FINER, "No marketplace license preference node found."); //$NON-NLS-1$
				return;
			}

			preference.put(licenseResponseKey.toString(), licenseResponse.getToken());

		} catch (BackingStoreException e) {
			LogManager.get().log(Level.SEVERE, "Failed to access system preferences", e); //$NON-NLS-1$
			return;
		}

	}

	/**
	 * Restores the license stored in the preferences for the given key and adds it to the cache.
	 *
	 * @param licenseResponseKey The key of the stored license.
	 * @return Returns <code>true</code> if a stored license could be restored and was added to the cache, or
	 * <code>false</code> if not.
	 */
	private final boolean restoreOfflineLicense(LicenseResponseKey licenseResponseKey) {
		// Retrieve the license preference node
		Preferences preference = Preferences.userRoot();
		try {
			boolean preferenceNodeExists = preference.nodeExists(PREFERENCE_PATH_MARKETPLACE_LICENSES);
			preference = preference.node(PREFERENCE_PATH_MARKETPLACE_LICENSES);
			if (!preferenceNodeExists || preference == null) {
				LogManager.get().log(Level.FINER, "No marketplace license preference node found."); //$NON-NLS-1$
				return false;
			}

			// Fetch the encoded license response token by key
			String token = preference.get(licenseResponseKey.toString(), null);

			LicenseResponse licenseResponse = restoreOfflineLicense(licenseResponseKey, preference, token);

			if (licenseResponse != null) {
				addLicenseToCache(licenseResponseKey, licenseResponse);
			}
			if (licenseResponse != null) {
				return true;
			}

		} catch (BackingStoreException e) {
			LogManager.get().log(Level.SEVERE, "Failed to access system preferences", e); //$NON-NLS-1$
		}
		return false;
	}

	/**
	 * Restore an offline license.
	 * 
	 * @param licenseResponseKey The response key of the license to restore.
	 * @param preference         The preference node holding the stored license.
	 * @param token              The encoded token of the license.
	 * @return Will return the restored license response or <code>null</code> in case the license could not be
	 * restored.
	 */
	protected final LicenseResponse restoreOfflineLicense(LicenseResponseKey licenseResponseKey, Preferences preference,
			String token) {
		// A null token means nothing was stored under this key.
		if (token != null) {
			try {
				// Verify token
				DecodedJWT verifiedLicense = verify(token);
				// Transform the license response from the server to the local license response
				LicenseResponse licenseResponse = LicenseResponse.toLicenseResponse(verifiedLicense, getAccountUuid());

				Authorization authorization = licenseResponse.getAuthorization();
				// Tokens issued while authorized or not verified are restored only for the same
				// account e-mail, and not at all while nobody is logged in. NOT_AUTHENTICATED
				// tokens are restored without a user check.
				switch (authorization) {
				case AUTHORIZED:
				case NOT_VERIFIED:
					Optional<String> userId = MarketplaceClient.get().getAccountEmail();
					if (!userId.isPresent()) {
						// No log in
						return null;
					}

					// Log in
					if (!userId.get().equals(licenseResponse.getUserId())) {
						// User changed -> Offline license is not valid.
						String message = "Offline license for %s does not match the currently logged in user %s."; //$NON-NLS-1$
						LogManager.get().log(Level.FINER, message,
								new Object[] { licenseResponse.getFeatureId(), userId });
						return null;
					}
					break;
				case NOT_AUTHENTICATED:
				default:
					break;
				}
				return licenseResponse;

			} catch (TokenExpiredException e) {
				// TokenExpiredException extends JWTVerificationException, so this catch must stay
				// ahead of the general one. An expired token is logged only at FINE, an
				// unverifiable one as SEVERE. In every failure branch the stored token is removed
				// so it is not tried again, and null is returned.
				String message = "Stored license is expired. License could not be restored."; //$NON-NLS-1$
				LogManager.get().log(Level.FINE, message, e);
				// Delete used token
				preference.remove(licenseResponseKey.toString());
				return null;
			} catch (JWTVerificationException e) {
				String message = "Stored license could not be verified. License could not be restored."; //$NON-NLS-1$
				LogManager.get().log(Level.SEVERE, message, e);
				// Delete used token
				preference.remove(licenseResponseKey.toString());
			} catch (ParseException | IllegalArgumentException e) {
				String message = "Stored license contains invalid data. License could not be restored."; //$NON-NLS-1$
				LogManager.get().log(Level.SEVERE, message, e);
				// Delete used token
				preference.remove(licenseResponseKey.toString());
			} catch (CertificateException | IOException e) {
				String message = "Stored license is not signed correctly. License could not be restored."; //$NON-NLS-1$
				LogManager.get().log(Level.SEVERE, message, e);
				// Delete used token
				preference.remove(licenseResponseKey.toString());
			}
		}
		return null;
	}

	/**
	 * Adds a {@link LicenseResponse} to the cache indexed by the passed apiKey, solutionFeatureId and version.<br/>
	 * <br/>
	 * If the provided <tt>licenseResponse</tt> will change the cache (change status of the license) then a new Job will
	 * be initiated to fire the license refresh.
	 *
	 * @param apiKey           The vendor key for which the license response is provided.
	 * @param solutionFeatureId The feature ID for which to cache the license response.
	 * @param version           The current version for which to cache the response.
	 * @param licenseResponse   the response to cache
	 */
	private final void addLicenseToCache(final String apiKey, final String solutionFeatureId, String version,
			final LicenseResponse licenseResponse) {
		LicenseResponse previousLicenseResponse = LicenseResponseCache.get().setLicenseResponse(apiKey, solutionFeatureId,
				version, licenseResponse);

		boolean currentLicenseStateChanged = previousLicenseResponse == null
				|| previousLicenseResponse.getValidity() != licenseResponse.getValidity();

		// Listeners hear only about a first entry or a change of validity. They run in their own
		// job, so listener code never runs inside the refresh job or under the featureRequestMap
		// lock held around cache updates.
		if (currentLicenseStateChanged) {
			// license validity changed
			Job fireLicenseChangedJob = new Job("Fire license changed") { //$NON-NLS-1$
				@Override
				protected IStatus run(IProgressMonitor monitor) {
					fireNewLicenseResponse(licenseResponse);
					return Status.OK_STATUS;
				}
			};
			fireLicenseChangedJob.schedule();
		}
	}

	/**
	 * Adds a {@link LicenseResponse} to the cache under the given {@link LicenseResponseKey}. If the validity of the
	 * cached license changes, a new Job will be initiated to fire the license change.
	 *
	 * @param responseKey     Key to use for the cached {@link LicenseResponse}. Must be the same that was provided to the
	 *                        client.
	 * @param licenseResponse the {@link LicenseResponse} to cache.
	 */
	private final void addLicenseToCache(final LicenseResponseKey responseKey, final LicenseResponse licenseResponse) {
		LicenseResponse previousLicenseResponse = LicenseResponseCache.get().setLicenseResponse(responseKey, licenseResponse);

		boolean currentLicenseStateChanged = previousLicenseResponse == null
				|| previousLicenseResponse.getValidity() != licenseResponse.getValidity();

		if (currentLicenseStateChanged) {
			Job fireLicenseChangedJob = new Job("Fire license changed") { //$NON-NLS-1$
				@Override
				protected IStatus run(IProgressMonitor monitor) {
					fireNewLicenseResponse(licenseResponse);
					return Status.OK_STATUS;
				}
			};
			fireLicenseChangedJob.schedule();
		}
	}

	@SuppressWarnings("resource")
	private final DecodedJWT verify(String encryptedToken) throws CertificateException, IOException {
		// The certificate is loaded from the classpath on every verification. The stream is closed
		// by try-with-resources.
		try (InputStream cerin = LicensingClient.class.getClassLoader()
				.getResourceAsStream("de/ixveza/platform/marketplace/licensing/client/ixveza.crt")) { //$NON-NLS-1$
			CertificateFactory fact = CertificateFactory.getInstance("X.509"); //$NON-NLS-1$
			X509Certificate cer = (X509Certificate) fact.generateCertificate(cerin);
			RSAPublicKey publicKey = (RSAPublicKey) cer.getPublicKey();
			// Only the public key is supplied, so this algorithm can verify but not sign. verify()
			// checks the RS256 signature, the required issuer and the token's time claims. An
			// expired token raises TokenExpiredException.
			Algorithm algorithm = Algorithm.RSA256(publicKey, null);
			JWTVerifier verifier = JWT.require(algorithm).withIssuer("marketplace.vendor.example").build(); //$NON-NLS-1$
			DecodedJWT verify = verifier.verify(encryptedToken);
			return verify;
		}
	}

	/**
	 * For the first error of a feature a warning status with the given message is returned. Further errors of the same
	 * feature are sent to the {@link LogManager} and an OK status is returned.
	 *
	 * @param exception    The exception that occurred.
	 * @param errorKey     The error bookkeeping key.
	 * @param errorMessage The message to use.
	 * @return Will return a warning status for the first error, otherwise an OK status.
	 */
	private final IStatus log(String errorKey, String errorMessage, Throwable exception) {
		// The first error per feature yields a WARNING status for the job. Later errors go only to
		// the LogManager and the job reports OK. The key is removed again after a successful
		// refresh (step 13). Example: fail, fail, succeed, fail gives WARNING, OK, OK, WARNING.
		if (featureLoggedErrors.add(errorKey)) {
			return new Status(IStatus.WARNING, LicensingPlugin.PLUGIN_ID, errorMessage, exception);
		}
		LogManager.get().log(Level.SEVERE, errorMessage, exception);
		return Status.OK_STATUS;
	}

	private void traceSolution(String message, String solutionFeatureId, String version) {
	}

	private void traceLicense(String freeText, String solutionFeatureId, Validity validity, String licenseSecret) {
	}

	private void trace(String freeText, Object... substitutions) {
	}

	private static class LazyLicensingClientHolder {
		/**
		 * Initialization-on-demand holder: the JVM creates INSTANCE once, on first access, and
		 * class initialization makes that thread-safe.
		 */
		private static final LicensingClient INSTANCE = new LicensingClient();
	}

	/**
	 * Retrieves the UUID for the current client installation or generates a new one and stores it
	 *
	 * @return The existing or newly generated UUID associated with the current client installation
	 */
	public String getOrCreateClientInstallationUUID() {
		return getLicensingUtils().getOrCreateUserUUID();
	}

	/**
	 * A mutex rule prohibiting things to happen in parallel.
	 */
	private static class LicenseRefreshSchedulingRule implements ISchedulingRule {

		private String solutionFeatureId;
		private String version;
		private String apiKey;

		/**
		 * @param solutionFeatureId The feature ID for with to update the license
		 * @param version           The version for which to retrieve the license
		 * @param apiKey            The product API for for which to request the license
		 */
		private LicenseRefreshSchedulingRule(String solutionFeatureId, String version, String apiKey) {
			// Feature ID and API key are required. Version may be null, and then it matches only
			// other null versions.
			Assert.isNotNull(solutionFeatureId);
			Assert.isNotNull(apiKey);
			this.solutionFeatureId = solutionFeatureId;
			this.version = version;
			this.apiKey = apiKey;
		}

		@Override
		public boolean contains(ISchedulingRule rule) {
			// Two rules conflict only when API key, feature ID and version are all equal, with two
			// null versions counting as equal. The job manager therefore runs jobs for one key one
			// at a time, while jobs for different keys may run in parallel. contains uses the same
			// test.
			return this.equals(rule);
		}

		@Override
		public boolean isConflicting(ISchedulingRule rule) {
			return this.equals(rule);
		}

		@Override
		public int hashCode() {
			return Objects.hash(this.apiKey, this.solutionFeatureId, this.version);
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			LicenseRefreshSchedulingRule other = (LicenseRefreshSchedulingRule) obj;
			if (Objects.equals(this.apiKey, other.apiKey) && Objects.equals(this.solutionFeatureId, other.solutionFeatureId)
					&& Objects.equals(this.version, other.version)) {
				return true;
			}
			return false;
		}

	}
}
