/*
 * Wraps another LicensingClient and turns its asynchronous operations into blocking calls.
 * queryLicense listens for a state change, queries, and on WAIT waits up to 10 seconds before
 * querying again. startTrial joins the job made by the wrapped client and reads its
 * StatusWithResult. returnLicenses waits up to 5 seconds for a return callback for each feature. A
 * timeout raises no error, and an interrupt is logged and the thread's interrupt flag restored.
 */
package de.ixveza.platform.marketplace.internal.licensing.client;

import de.ixveza.eclipse.launcher.utils.LogManager;
import de.ixveza.platform.marketplace.licensing.client.LicenseRequest;
import de.ixveza.platform.marketplace.licensing.client.LicenseResponse;
import de.ixveza.platform.marketplace.licensing.client.LicenseStateListener;
import de.ixveza.platform.marketplace.licensing.client.LicensingClient;
import de.ixveza.platform.marketplace.licensing.client.ReturnLicenseListener;
import de.ixveza.platform.marketplace.licensing.client.TrialActivation;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.jobs.Job;

public class SynchronousLicensingClient extends LicensingClient {

  /**
   * Does all the actual work; this class only delegates to it and waits.
   */
  private LicensingClient licensingClient;

  public SynchronousLicensingClient(LicensingClient licensingClient) {
    this.licensingClient = licensingClient;
  }

  @Override
  public LicenseResponse queryLicense(final LicenseRequest licenseRequest) {
    final CountDownLatch latch = new CountDownLatch(1);
    LicenseStateListener stateListener = new LicenseStateListener() {
      @Override
      public void stateChanged(LicenseResponse licenseResponse) {
        // The listener removes itself on its first call, so the latch with count 1 is released
        // once.
        licensingClient.unregisterLicenseStateListener(licenseRequest.getSolutionFeatureId(), this);
        latch.countDown();
      }
    };
    // registered before the query, so that a change made by the update it starts is not missed
    licensingClient.registerLicenseStateListener(licenseRequest.getSolutionFeatureId(), stateListener);
    final LicenseResponse licenseResponse = licensingClient.queryLicense(licenseRequest);
    // Any validity other than WAIT is returned at once without waiting.
    if (licenseResponse.getValidity() == LicenseResponse.Validity.WAIT) {
      try {
        // Whether the await timed out is ignored; the second query runs either way and may still
        // answer WAIT.
        latch.await(10, TimeUnit.SECONDS);
      } catch (InterruptedException e) {
        LogManager.get().log(Level.WARNING, String.format("Interrupted while querying the license for %s", licenseRequest.getSolutionFeatureId()), e);
        Thread.currentThread().interrupt();
      }
      // Removes the listener in case no state change arrived during the wait.
      licensingClient.unregisterLicenseStateListener(licenseRequest.getSolutionFeatureId(), stateListener);
      // A fresh query reads the state left by the update that ended the wait.
      return licensingClient.queryLicense(licenseRequest);
    }
    licensingClient.unregisterLicenseStateListener(licenseRequest.getSolutionFeatureId(), stateListener);
    return licenseResponse;
  }

  @Override
  public TrialActivation startTrial(String solutionFeatureId, String version, String secret,
                                    String apiKey) {
    Job startTrialJob = licensingClient.createStartTrialJob(solutionFeatureId, version, secret, apiKey);
    // No job means no trial was started, so FAILURE is returned without waiting.
    if (startTrialJob == null) {
      return TrialActivation.FAILURE;
    }
    try {
      startTrialJob.join();
    } catch (InterruptedException e) {
      LogManager.get().log(Level.WARNING, String.format("Interrupted while starting the trial for %s", solutionFeatureId), e);
      Thread.currentThread().interrupt();
    }
    // If the join was interrupted the job may still be running, its result then null, which leads
    // to FAILURE below.
    IStatus status = startTrialJob.getResult();
    if (status instanceof StatusWithResult) {
      // Can be null if the job's result is not a TrialActivation.
      return ((StatusWithResult) status).getResult(TrialActivation.class);
    }
    return TrialActivation.FAILURE;
  }

  @Override
  public void returnLicenses(final String apiKey, final Set<LicenseResponse> licensesToReturn) {
    // Feature ids still waiting for a return callback; duplicate ids count once.
    final Set<String> waitForFeatures = new HashSet<String>();
    // Released once, when every pending feature has been returned
    final CountDownLatch latch = new CountDownLatch(licensesToReturn.isEmpty() ? 0 : 1);

    ReturnLicenseListener licenseReturnListener = new ReturnLicenseListener() {
      @Override
      public void licenseReturned(LicenseResponse licenseResponse, boolean successful) {
        waitForFeatures.remove(licenseResponse.getFeatureId());
        if (waitForFeatures.isEmpty()) {
          latch.countDown();
        }
      }
    };

    // Each feature is added to the set and its listener registered before the return starts, so no
    // callback arrives for a feature not yet awaited.
    for (LicenseResponse licenseResponse : licensesToReturn) {
      String featureId = licenseResponse.getFeatureId();
      waitForFeatures.add(featureId);
      licensingClient.registerReturnLicenseListener(featureId, licenseReturnListener);
    }

    licensingClient.returnLicenses(apiKey, licensesToReturn);

    try {
      // With an empty set the latch starts at 0 and this returns at once; otherwise the method
      // returns after 5 seconds whether or not every feature reported back.
      latch.await(5, TimeUnit.SECONDS);
    } catch (InterruptedException e) {
      LogManager.get().log(Level.WARNING, "Interrupted while return licenses", e);
      Thread.currentThread().interrupt();
    }

  }
}
