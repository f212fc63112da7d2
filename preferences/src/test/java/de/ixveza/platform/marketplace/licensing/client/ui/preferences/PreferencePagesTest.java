/*
 * Builds the license and academic preference pages into a fresh shell. It checks the texts shown
 * for an unpaid answer, an active subscription, a signed-in account and an unreachable server. It
 * also checks what the academic Activate button does and how CSSUtils.addClass builds the class
 * data. Because the license page fills in after the marketplace answer arrives, tests wait until a
 * given text appears. Each test resets the marketplace answer and the account email afterwards.
 */
package de.ixveza.platform.marketplace.licensing.client.ui.preferences;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.yattasolutions.platform.marketplace.client.CheckoutEnvironment;
import com.yattasolutions.platform.marketplace.client.MarketplaceClient;
import com.yattasolutions.platform.marketplace.client.model.license.FetchState;
import com.yattasolutions.platform.marketplace.client.model.license.LicenseInformation;
import com.yattasolutions.platform.marketplace.client.model.license.LicenseInformationState;
import com.yattasolutions.platform.marketplace.client.model.license.LicenseKind;
import com.yattasolutions.platform.marketplace.client.model.license.LicensePattern;

import de.ixveza.eclipse.launcher.utils.date.DateUtils;
import de.ixveza.eclipse.launcher.utils.date.DateWidth;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Date;
import java.util.List;

import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class PreferencePagesTest {

	/**
	 * A new shell for each test, disposed after it together with every page built into it.
	 */
	private Shell shell;

	@BeforeAll
	static void startHost() throws Exception {
		UiHost.start();
	}

	@BeforeEach
	void openShell() {
		shell = new Shell(Display.getDefault());
	}

	@AfterEach
	void closeShell() {
		shell.dispose();
		MarketplaceClient.get().setLicenseInformation(null);
		MarketplaceClient.get().setAccountEmail(null);
	}

	private void showLicensePage(String productId) {
		// Overriding getProductId gives each test a product id of its own.
		LicenseDetailsPage page = new LicenseDetailsPage() {
			@Override
			protected String getProductId() {
				return productId;
			}
		};
		// The page is initialised with no workbench and then builds its controls into the test's
		// shell.
		page.init(null);
		page.createControl(shell);
	}

	private List<String> await(String text) {
		// Polls until the text appears among the shell's texts, then reads them once more to
		// return them all.
		UiHost.waitFor(() -> UiHost.texts(shell).contains(text));
		return UiHost.texts(shell);
	}

	@Test
	void theUnpaidAnswerShowsWaitingThenUnlicensedWithSignIn() {
		// With jobs suspended, the page can only show its waiting text, which is checked before
		// the answer can arrive.
		Job.getJobManager().suspend();
		try {
			showLicensePage("unpaid");
			assertTrue(UiHost.texts(shell).contains("Waiting for license information..."));
		} finally {
			Job.getJobManager().resume();
		}
		List<String> texts = await("Sign in");
		// The unlicensed badge text carries two spaces on each side.
		assertTrue(texts.contains("  unlicensed  "));
		assertFalse(texts.contains("Waiting for license information..."));
	}

	@Test
	void aSubscriptionShowsItsRenewalAndHowToManageIt() {
		// An end date thirty days ahead is not expired, and the renewal line shows it formatted
		// with DateUtils at LONG width.
		String end = Instant.now().plus(30, ChronoUnit.DAYS).toString();
		MarketplaceClient.get().setLicenseInformation(new LicenseInformation("Product", LicenseKind.SUBSCRIPTION,
				LicensePattern.PERSONAL_USE, "monthly", end, false));
		showLicensePage("subscribed");
		List<String> texts = await("My subscription");
		assertTrue(texts.contains("  subscribed  "));
		assertTrue(texts.contains("Single-user license - monthly"));
		assertTrue(texts.contains("Subscription will be renewed on "
				+ DateUtils.format(Date.from(Instant.parse(end)), DateWidth.LONG) + "."));
		// The cancel action is shown as link text.
		assertTrue(texts.contains("<a>Cancel subscription</a>"));
	}

	@Test
	void aSignedInAccountIsOfferedToSubscribeInsteadOfToSignIn() {
		// With an account email set, the page offers Subscribe and no sign-in.
		MarketplaceClient.get().setAccountEmail("someone@example.org");
		showLicensePage("signedIn");
		List<String> texts = await("Subscribe");
		assertFalse(texts.contains("Sign in"));
	}

	@Test
	void anUnavailableAnswerSaysTheServerIsNotReachable() {
		// Overrides noDefaultAndApplyButton with an empty body, fixes the environment and product
		// id, and builds the contents straight from an UNAVAILABLE state with no information,
		// without any fetch.
		new LicenseDetailsPart() {
			@Override
			protected void noDefaultAndApplyButton() {
			}

			@Override
			protected CheckoutEnvironment getEnvironment() {
				return CheckoutEnvironment.LIVE;
			}

			@Override
			protected String getProductId() {
				return "unavailable";
			}
		}.createContents(shell, new LicenseInformationState(null, FetchState.UNAVAILABLE));
		// The message is checked exactly as the page spells it.
		assertTrue(UiHost.texts(shell).contains("Licensing Server is not reacheable, please check your network."));
	}

	@Test
	void theAcademicPageShowsItsHeadlineAndItsActivateButtonAsksForTheActivation() {
		AcademicLicenseDetailsPage page = new AcademicLicenseDetailsPage();
		page.init(null);
		page.createControl(shell);
		assertTrue(UiHost.texts(shell).contains("Activate your Academic License"));

		// The button is found by its label among all controls in the shell.
		Button activate = (Button) UiHost.controls(shell).stream()
				.filter(control -> control instanceof Button && "Activate license".equals(((Button) control).getText()))
				.findFirst().get();
		// notifyListeners runs the selection listener on this thread, so its exception reaches
		// assertThrows.
		UnsupportedOperationException triggered = assertThrows(UnsupportedOperationException.class,
				() -> activate.notifyListeners(SWT.Selection, new Event()));
		assertEquals("Currently only available for UML Lab", triggered.getMessage());
	}

	@Test
	void addClassAppendsAndOverwritesWhenAsked() {
		Label label = new Label(shell, SWT.NONE);
		// Each call appends the class after a space, so "first" then "second" gives "first
		// second"; with true as the third argument, the value is replaced.
		CSSUtils.addClass(label, "first");
		CSSUtils.addClass(label, "second");
		assertEquals("first second", label.getData(CSSUtils.CLASS));
		CSSUtils.addClass(label, "third", true);
		assertEquals("third", label.getData(CSSUtils.CLASS));
	}
}
