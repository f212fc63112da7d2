/*
 * Builds the request objects for querying a license, returning one and starting a trial, each
 * bound to the request context kept by the base factory and filled through chained setters. The
 * constructors take that context either directly as an HttpRequestContext or from an application
 * interface. Each create method declares URISyntaxException and passes it on to the caller.
 */
package de.ixveza.platform.marketplace.internal.licensing.client;

import com.yattasolutions.platform.marketplace.client.communication.QueryLicenseRequest;
import com.yattasolutions.platform.marketplace.client.communication.ReturnLicenseRequest;
import com.yattasolutions.platform.marketplace.client.communication.StartTrialRequest;

import de.ixveza.eclipse.launcher.ApplicationInterface;
import de.ixveza.eclipse.launcher.communication.utils.BasicPlatformRequestFactory;
import de.ixveza.eclipse.launcher.communication.utils.HttpRequestContext;

import java.net.URISyntaxException;

public class LicensingClientRequestFactory extends BasicPlatformRequestFactory {

  public LicensingClientRequestFactory(HttpRequestContext context) {
    super(context);
  }

  public LicensingClientRequestFactory(ApplicationInterface application) {
    super(application);
  }

  /**
   * Carries the user UUID, the license secret, the checkout duration and the API key along with
   * the feature id and version.
   */
  public QueryLicenseRequest createQueryLicenseRequest(String solutionFeatureId, String version, String userUUID, String licenseSecret, long checkDurationMinutes, String apiKey) throws URISyntaxException {
    return new QueryLicenseRequest(getRequestContext()).setSolutionFeatureId(solutionFeatureId).setVersion(version).setUserUuid(userUUID).setLicenseSecret(licenseSecret).setCheckDurationMinutes(checkDurationMinutes).setApiKey(apiKey);
  }

  /**
   * Names the checkout to give back by its numeric checkout id rather than a secret.
   */
  public ReturnLicenseRequest createReturnLicenseRequest(String solutionFeatureId, String version, String userUUID, long checkoutId, String apiKey) throws URISyntaxException {
    return new ReturnLicenseRequest(getRequestContext()).setSolutionFeatureId(solutionFeatureId).setVersion(version).setUserUuid(userUUID).setCheckoutId(checkoutId).setApiKey(apiKey);
  }

  /**
   * Takes neither a user UUID nor an API key, only a secret next to the feature id and version.
   */
  public StartTrialRequest createStartTrialRequest(String solutionFeatureId, String version, String secret) throws URISyntaxException {
    return new StartTrialRequest(getRequestContext()).setSolutionFeatureId(solutionFeatureId).setVersion(version).setSecret(secret);
  }

}
