/*
 * Plain stand-in for the maker's marketplace client, its sign-in and its billing service, which are
 * not rebuilt: nobody is signed in, every license information answers unpaid and nothing can be bought.
 * Only a test's own call sets a signed-in account or another answer.
 */
package com.yattasolutions.platform.marketplace.client;

import com.yattasolutions.platform.marketplace.client.model.license.LicenseInformation;
import com.yattasolutions.platform.marketplace.client.model.license.LicenseKind;

import java.nio.charset.StandardCharsets;
import java.util.Optional;
import java.util.UUID;
import java.util.logging.Logger;

import org.eclipse.swt.widgets.Display;

/**
 * The user's marketplace account and the licenses it holds.
 */
public final class MarketplaceClient {

	private static final Logger LOGGER = Logger.getLogger(MarketplaceClient.class.getName());

	private static final MarketplaceClient INSTANCE = new MarketplaceClient();

	private volatile String accountEmail;

	private volatile LicenseInformation licenseInformation;

	private MarketplaceClient() {
	}

	public static MarketplaceClient get() {
		return INSTANCE;
	}

	/**
	 * For tests only: signs the given account in, or signs out with <code>null</code>.
	 */
	public void setAccountEmail(String accountEmail) {
		this.accountEmail = accountEmail;
	}

	/**
	 * For tests only: the license information to answer instead of the unpaid one, <code>null</code> for unpaid.
	 */
	public void setLicenseInformation(LicenseInformation licenseInformation) {
		this.licenseInformation = licenseInformation;
	}

	public boolean isAccountVerified() {
		return accountEmail != null;
	}

	public Optional<String> getAccountEmail() {
		return Optional.ofNullable(accountEmail);
	}

	/**
	 * @throws IllegalStateException when nobody is signed in
	 */
	public UUID getAccountUuid() {
		String email = accountEmail;
		if (email == null) {
			throw new IllegalStateException("Nobody is signed in to the marketplace.");
		}
		return UUID.nameUUIDFromBytes(email.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * @return the license the account holds for the solution: unpaid, unless a test set another answer
	 */
	public LicenseInformation getLicenseInformation(String solutionId, CheckoutEnvironment environment,
			String licenseSecret) {
		LicenseInformation answer = licenseInformation;
		if (answer != null) {
			return answer;
		}
		return new LicenseInformation(solutionId, LicenseKind.INVALID, null, null, null, true);
	}

	public void showSignUpPage(Display display, String productId, CheckoutEnvironment environment) {
		LOGGER.info(String.format("Would show the sign-up page for %s (%s)", productId, environment));
	}

	public void openCheckout(Display display, String productId, CheckoutEnvironment environment) {
		LOGGER.info(String.format("Would open the checkout for %s (%s); nothing is bought here", productId, environment));
	}

	public void showCancelDialog(Display display, String productId, CheckoutEnvironment environment) {
		LOGGER.info(String.format("Would show the cancel dialog for %s (%s)", productId, environment));
	}
}
