/*
 * Builds and rebuilds an SWT panel that shows a product's license details, driven by a license
 * information state whose fetch state picks between a waiting message, an unreachable-server
 * message or the full license view. createContents creates the outer container once and stores the
 * state; updateContents then throws away the previous inner composite and rebuilds it from the
 * stored state, so it can be called again to reload. The full view shows a status tag, a license
 * description, kind-specific text and a right-hand column of action buttons. Every action closes
 * the enclosing shell first and then opens checkout, sign-up, a cancel dialog or an external
 * browser page, using the product id and checkout environment supplied by the subclass.
 */
package de.ixveza.platform.marketplace.licensing.client.ui.preferences;

import com.yattasolutions.platform.marketplace.client.CheckoutEnvironment;
import com.yattasolutions.platform.marketplace.client.ExternalBrowser;
import com.yattasolutions.platform.marketplace.client.MarketplaceClient;
import com.yattasolutions.platform.marketplace.client.MarketplaceClientErrorHandler;
import com.yattasolutions.platform.marketplace.client.MarketplaceClientPlugin;
import com.yattasolutions.platform.marketplace.client.account.AccountManager;
import com.yattasolutions.platform.marketplace.client.model.license.LicenseInformation;
import com.yattasolutions.platform.marketplace.client.model.license.LicenseInformationState;
import com.yattasolutions.platform.marketplace.client.model.license.LicenseKind;
import com.yattasolutions.platform.marketplace.client.model.license.LicensePattern;

import de.ixveza.eclipse.launcher.utils.date.DateUtils;
import de.ixveza.eclipse.launcher.utils.date.DateWidth;

import java.time.Instant;
import java.util.Date;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;

/**
 * Subclasses supply the product id, the checkout environment and the hook run at construction;
 * everything else is built here.
 */
public abstract class LicenseDetailsPart {

	  /**
	   * Outer container created by createContents; it stays in place across reloads and is the
	   * parent of each rebuilt details composite.
	   */
	  private Composite parentComposite = null;
	  /**
	   * Current inner content; it is disposed and replaced on every rebuild, so it is null only
	   * before the first rebuild.
	   */
	  private Composite detailsComposite = null;
	  /**
	   * Read again on every rebuild, so updateContents shows whatever this state reports at the
	   * time of the call.
	   */
	  private LicenseInformationState licenseInformationState;

	  /**
	   * The abstract hook runs while the superclass is still being constructed, so subclass field
	   * initializers have not run yet when it executes.
	   */
	  protected LicenseDetailsPart() {
	    noDefaultAndApplyButton();
	  }

	  /**
	   * Called exactly once, from the constructor; implementations must not rely on their own
	   * fields being initialised.
	   */
	  protected abstract void noDefaultAndApplyButton();

	  /**
	   * Any exception during setup, including one thrown while building the license view, is
	   * logged and an empty composite is returned instead, so the caller always receives a
	   * control.
	   */
	  public Control createContents(Composite parent, LicenseInformationState licenseInformationState) {
	    try {
	      this.licenseInformationState = licenseInformationState;
	      // Both parent and outer container use a one-column grid, so every block below stacks
	      // vertically and the outer container can fill the parent.
	      parent.setLayout(Utils.newGridLayout(1));
	      parentComposite = new Composite(parent, SWT.NONE);
	      parentComposite.setLayout(Utils.newGridLayout(1));
	      parentComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
	      // Builds the first content immediately; later reloads go through the same method.
	      updateContents();
	      parent.addFocusListener(new FocusAdapter() {
	        @Override
	        public void focusGained(FocusEvent e) {
	          super.focusGained(e);
	        }
	      });
	      return parentComposite;
	    }
	    catch (Exception e) {
	      MarketplaceClientErrorHandler.logError("Error while creating license details.", e);
	      // The fallback is a fresh, empty child of parent; the partly built outer container may
	      // still exist next to it.
	      return new Composite(parent, SWT.NONE);
	    }
	  }

	  /**
	   * Rebuilds the details from the stored state and re-lays the whole tree; safe to call
	   * repeatedly.
	   */
	  public void updateContents() {
	    // Does nothing before createContents has run, when the stored state is null, or after the
	    // outer container has been disposed, so late callers cannot touch dead widgets.
	    if (parentComposite != null && licenseInformationState != null && !parentComposite.isDisposed()) {
	      createContentsInternal();
	      // Both flags force a layout of every descendant, which is needed because all child
	      // widgets were just replaced.
	      parentComposite.layout(true, true);
	    }
	  }

	  /**
	   * Rebuild order matters: the old details are disposed first, the new body is chosen by fetch
	   * state, and the separator, footer and CSS come last so they sit below the body and styling
	   * covers every new widget.
	   */
	  private void createContentsInternal() {
	    // dispose old content first (to support reload)
	    if (detailsComposite != null) {
	      // Without this dispose, each reload would append a second copy of the content below the
	      // first.
	      detailsComposite.dispose();
	    }
	    // main details composite
	    detailsComposite = new Composite(parentComposite, SWT.NONE);
	    detailsComposite.setLayout(Utils.newGridLayout(1));
	    GridDataFactory.fillDefaults().grab(true, true).applyTo(detailsComposite);

	    // Only cached or server-fetched states carry license information worth showing; any other
	    // fetch state is treated as still loading.
	    switch (licenseInformationState.getFetchState()) {
	      case UNAVAILABLE:
	        licenseUnavailable(detailsComposite);
	        break;
	      case FROM_CACHE:
	      case FROM_SERVER:
	        licenseAvailable(detailsComposite, licenseInformationState.getLicenseInformation());
	        break;
	      default:
	        licenseWaitingFor(detailsComposite);
	        break;
	    }

	    // add separator and footer
	    Label separator = new Label(detailsComposite, SWT.SEPARATOR | SWT.HORIZONTAL);
	    GridDataFactory.fillDefaults().grab(true, false).applyTo(separator);
	    // The footer is added in every fetch state, so Utils.createFooter receives the license
	    // information even when it is unavailable or still loading.
	    Utils.createFooter(detailsComposite, licenseInformationState.getLicenseInformation());
	    // init CSS
	    CSSUtils.init(parentComposite, LicenseDetailsPart.class.getResourceAsStream("licenseDetails.css"));
	  }

	  /**
	   * Queried at click time by every checkout, sign-up and cancel action, not when the widgets
	   * are built.
	   */
	  protected abstract CheckoutEnvironment getEnvironment();

	  /**
	   * Returns the composite that holds the license view; the leading spacer sits directly in
	   * parent above it.
	   */
	  private Composite licenseAvailable(Composite parent, LicenseInformation licenseInformation) {
	    // use spacer to center contents below vertically
	    Label spacer = new Label(parent, SWT.NONE);
	    GridDataFactory.fillDefaults().applyTo(spacer);
	    // composite for label providers
	    Composite composite = new Composite(parent, SWT.NONE);
	    composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
	    composite.setLayout(Utils.newGridLayout(1));
	    createLicenseInformation(composite, licenseInformation);
	    // return parent
	    return composite;
	  }

	  /**
	   * Builds a two-column header, with name, tag and description on the left and buttons on the
	   * right. Below it come a separator, a kind-specific status text and, for unsigned trial
	   * users, a sign-in sentence. Kinds not handled in the second switch make it throw, which
	   * aborts the rest of the view.
	   */
	  private void createLicenseInformation(final Composite parent, LicenseInformation licenseInformation) {
	    // layout parent
	    Composite top = new Composite(parent, SWT.NONE);
	    top.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
	    top.setLayout(Utils.newGridLayout(2));
	    // layout first column
	    Composite left = new Composite(top, SWT.NONE);
	    left.setLayoutData(new GridData(SWT.LEFT, SWT.FILL, false, false));
	    left.setLayout(Utils.newGridLayout(1));
	    // layout second column
	    Composite right = new Composite(top, SWT.NONE);
	    right.setLayoutData(new GridData(SWT.RIGHT, SWT.FILL, true, false));
	    right.setLayout(Utils.newGridLayout(1));
	    // product name and status
	    Composite productAndStatus = new Composite(left, SWT.NONE);
	    productAndStatus.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 0, 0));
	    productAndStatus.setLayout(Utils.newGridLayout(2));
	    // product name
	    Label labelProductName = new Label(productAndStatus, SWT.NONE);
	    labelProductName.setText(licenseInformation.getSolutionName());
	    CSSUtils.addClass(labelProductName, "productName");
	    // Span 0,0 and no indent keep the name tightly packed next to the status tag in the same
	    // two-column row.
	    GridDataFactory.swtDefaults().span(0, 0).indent(0, 0).align(SWT.BEGINNING, SWT.END).grab(false, false).applyTo(labelProductName);
	    // product status
	    Label statusTag = new Label(productAndStatus, SWT.TRANSPARENT);
	    CSSUtils.addClass(statusTag, "statusTag");
	    GridDataFactory.swtDefaults().span(0, 0).align(SWT.BEGINNING, SWT.END).grab(false, false).applyTo(statusTag);
	    // A missing kind is displayed as INVALID here only; createButtonsForLicenseManagement
	    // reads the raw kind, so a null kind gets a purchase button there only when the license is
	    // expired.
	    LicenseKind licenseKind = licenseInformation.getLicenseKind();
	    if (licenseKind == null) {
	      licenseKind = LicenseKind.INVALID;
	    }

	    // use different color for status tag
	    if (licenseInformation.isUnlicensed()) {
	      // Tag precedence is unlicensed, then expired, then canceled, then the kind; for example
	      // an expired subscription shows "expired", never "subscribed".
	      statusTag.setText(statusTagText("unlicensed"));
	      CSSUtils.addClass(statusTag, "statusTagUnlicensed");
	    }
	    else if (licenseInformation.isExpired()) {
	      statusTag.setText(statusTagText("expired"));
	      CSSUtils.addClass(statusTag, "statusTagExpired");
	    }
	    else if (licenseInformation.isCanceled()) {
	      CSSUtils.addClass(statusTag, "statusTagCanceled");
	      statusTag.setText(statusTagText("canceled"));
	    }
	    else {
	      // Reached only for licenses that are licensed, not expired and not canceled; every kind
	      // not listed, including SUBSCRIPTION, falls to the "subscribed" tag.
	      switch (licenseKind) {
	        case TRIAL:
	        case ANONYMOUS_TRIAL:
	        case INVALID:
	          CSSUtils.addClass(statusTag, "statusTagTrial");
	          statusTag.setText(statusTagText("trial"));
	          break;
	        case FREE:
	          // A FREE license is shown as academic only after its request has been confirmed;
	          // until then the tag reads "unconfirmed" with its own style class.
	          if (licenseInformation.isLicenseRequestConfirmed()) {
	            CSSUtils.addClass(statusTag, "statusTagActive");
	            statusTag.setText(statusTagText("academic"));
	          }
	          else {
	            CSSUtils.addClass(statusTag, "statusTagUnconfirmed");
	            statusTag.setText(statusTagText("unconfirmed"));
	          }
	          break;
	        case ONE_TIME_PURCHASE:
	          CSSUtils.addClass(statusTag, "statusTagActive");
	          statusTag.setText(statusTagText("purchased"));
	          break;
	        default:
	          CSSUtils.addClass(statusTag, "statusTagActive");
	          statusTag.setText(statusTagText("subscribed"));
	          break;
	      }
	    }

	    // license pattern
	    Label licensePattern = new Label(left, SWT.NONE);

	    // Text is built from pattern and kind independently: a personal subscription gives
	    // "Single-user license - " plus the duration text, and a subscription with neither known
	    // pattern gives text starting with " - ".
	    StringBuilder licenseText = new StringBuilder();
	    if (LicensePattern.PERSONAL_USE.equals(licenseInformation.getLicensePattern())) {
	      licenseText.append("Single-user license");
	    }
	    else if (LicensePattern.CONCURRENT_USE.equals(licenseInformation.getLicensePattern())) {
	      licenseText.append("Multi-user license");
	    }
	    if (LicenseKind.SUBSCRIPTION.equals(licenseInformation.getLicenseKind())) {
	      licenseText.append(" - ").append(licenseInformation.getLicsenseDurationText());
	    }

	    licensePattern.setText(licenseText.toString());
	    CSSUtils.addClass(licensePattern, "licensePattern");
	    // vendor name
	    Label vendorName = new Label(left, SWT.NONE);
	    vendorName.setText("by " + licenseInformation.getVendorName());
	    CSSUtils.addClass(vendorName, "vendorName");
	    // Only one identity line is shown; the issuer wins over the account mail, and neither
	    // appears when both are null.
	    if (licenseInformation.getIssuedBy() != null) {
	      Label issuedBy = new Label(left, SWT.NONE);
	      issuedBy.setText("Issued by " + licenseInformation.getIssuedBy());
	      CSSUtils.addClass(issuedBy, "issuedBy");
	    }
	    else if (licenseInformation.getAccountMail() != null) {
	      Label accountName = new Label(left, SWT.NONE);
	      accountName.setText(licenseInformation.getAccountMail());
	      CSSUtils.addClass(accountName, "accountName");
	    }

	    Utils.addNewHorizontalSpacer(parent, 1);

	    Label separator = new Label(parent, SWT.SEPARATOR | SWT.HORIZONTAL);
	    GridDataFactory.fillDefaults().grab(true, false).applyTo(separator);

	    Utils.addNewHorizontalSpacer(parent, 1);

	    // Stays empty when there is no end date, so the messages below then read for example "Free
	    // trial will end on ." with nothing between.
	    String formattedEndDate = "";

	    if (licenseInformation.getEndDate() != null) {
	      // Instant.parse expects ISO-8601 instant text in UTC with a trailing Z; any other format
	      // throws DateTimeParseException, which aborts building the view.
	      Date date = Date.from(Instant.parse(licenseInformation.getEndDate()));
	      formattedEndDate = DateUtils.format(date, DateWidth.LONG);
	    }

	    // Uses the kind after the null-to-INVALID substitution, so a missing kind follows the
	    // anonymous-trial branch.
	    switch (licenseKind) {
	      case SUBSCRIPTION:
	        Label subscriptionEnd = new Label(parent, SWT.NONE);
	        if (licenseInformation.isExpired()) {
	          subscriptionEnd.setText("Subscription expired on " + formattedEndDate + ".");
	        }
	        else if (licenseInformation.isCanceled()) {
	          subscriptionEnd.setText("Subscription will end on " + formattedEndDate + ".");
	        }
	        else {
	          subscriptionEnd.setText("Subscription will be renewed on " + formattedEndDate + ".");
	        }
	        break;

	      case TRIAL:
	        Label trialLabel = new Label(parent, SWT.NONE);
	        if (licenseInformation.isExpired()) {
	          trialLabel.setText("Your free trial has expired.");
	        }
	        else {
	          trialLabel.setText("Free trial will end on " + formattedEndDate + ".");
	        }
	        break;

	      case ANONYMOUS_TRIAL:
	      case INVALID:
	        // Unlicensed anonymous or invalid licenses get no trial text and no sign-in sentence;
	        // only their status tag shows.
	        if (!licenseInformation.isUnlicensed()) {
	          Label freeTrialLabel = new Label(parent, SWT.NONE);
	          if (licenseInformation.isExpired()) {
	            freeTrialLabel.setText("Your free trial has expired.");
	          }
	          else {
	            freeTrialLabel.setText("Your free trial will end on " + formattedEndDate + ".");
	          }

	          // User is not signed in
	          if (!AccountManager.get().isSignedIn()) {
	            // RowLayout lays the links and labels out in creation order, so the six widgets
	            // below read as one sentence: sign-in link, text, academic link, ", or ",
	            // subscribe link, then " to " plus the solution name.
	            Composite signInlinkAndText = new Composite(parent, SWT.NONE);
	            signInlinkAndText.setLayoutData(new GridData(SWT.LEFT, SWT.FILL, true, false));
	            RowLayout layout = new RowLayout();
	            signInlinkAndText.setLayout(layout);
	            Link registerToExtendTrialLink = new Link(signInlinkAndText, SWT.NONE);
	            registerToExtendTrialLink.setText("<a>Sign in</a>");

	            Label registerToExtendTrialLinkText = new Label(signInlinkAndText, SWT.NONE);
	            String solutionName = licenseInformation.getSolutionName();
	            registerToExtendTrialLinkText.setText(" to access the full 30-day trial, register for our free ");
	            registerToExtendTrialLink.addSelectionListener(new SelectionAdapter() {
	              @Override
	              public void widgetSelected(SelectionEvent event) {
	                try {
	                  // The preference shell is closed before the sign-up page opens; a failure in
	                  // either step is logged and the click has no further effect.
	                  closePreferencePage(parent);
	                  MarketplaceClient.get().showSignUpPage(MarketplaceClientPlugin.getDisplay(), getProductId(), getEnvironment());
	                }
	                catch (Exception e) {
	                  MarketplaceClientErrorHandler.logError("Unable to close preferences or show sign in page.", e);
	                }
	              }
	            });

	            Link academicLink = new Link(signInlinkAndText, SWT.NONE);
	            academicLink.setText("<a>Academic Program</a>");

	            Label academicLinkText = new Label(signInlinkAndText, SWT.NONE);
	            academicLinkText.setText(", or ");
	            academicLink.addSelectionListener(new SelectionAdapter() {
	              @Override
	              public void widgetSelected(SelectionEvent event) {
	                ExternalBrowser.open("https://www.vendor.example/academic-program");
	              }
	            });

	            Link subscribeLink = new Link(signInlinkAndText, SWT.NONE);
	            subscribeLink.setText("<a>subscribe</a>");

	            Label subscribeLinkText = new Label(signInlinkAndText, SWT.NONE);
	            subscribeLinkText.setText(" to " + solutionName + ".");
	            subscribeLink.addSelectionListener(new SelectionAdapter() {
	              @Override
	              public void widgetSelected(SelectionEvent e) {
	                try {
	                  closePreferencePage(parent);
	                  MarketplaceClient.get().openCheckout(MarketplaceClientPlugin.getDisplay(), getProductId(), getEnvironment());
	                }
	                catch (Exception ex) {
	                  MarketplaceClientErrorHandler.logError(ex);
	                }
	              }
	            });
	          }
	        }
	        break;
	      case FREE:
	        createDescriptionOfLicenseStatusForAcademic(licenseInformation, parent, formattedEndDate);
	        break;
	      case ONE_TIME_PURCHASE:
	        break;
	      default:
	        // Reached for any kind not handled above; when building via createContents this
	        // exception ends in its catch block and an empty composite is shown.
	        throw new RuntimeException("No license kind available.");
	    }
	    // management buttons
	    createButtonsForLicenseManagement(licenseInformation, parent, right);
	  }

	  /**
	   * Buttons are added to the right column in a fixed order: purchase or sign-in first, then
	   * subscription management, then the order button. Which ones appear depends on expiry, kind,
	   * confirmation and sign-in state.
	   */
	  private void createButtonsForLicenseManagement(LicenseInformation licenseInformation, Composite parent, Composite right) {
	    final LicenseKind licenseKind = licenseInformation.getLicenseKind();

	    // The purchase button appears for every expired license and for trial, anonymous-trial,
	    // invalid or unconfirmed-free kinds, whatever their expiry.
	    if (// expired, trial or invalid
	    licenseInformation.isExpired() || LicenseKind.TRIAL.equals(licenseKind) || LicenseKind.ANONYMOUS_TRIAL.equals(licenseKind) || LicenseKind.INVALID.equals(licenseKind)
	        ||
	        // unconfirmed license request
	        (LicenseKind.FREE.equals(licenseKind) && !licenseInformation.isLicenseRequestConfirmed())) {
	      // Purchase and Subscribe button(s)
	      Button subscribe = new Button(right, SWT.PUSH);

	      // Captured once at build time; a later sign-in does not change the label or the action
	      // until the view is rebuilt.
	      final boolean signedIn = AccountManager.get().isSignedIn();
	      if (!signedIn) {
	        subscribe.setText("Sign in");
	      }
	      else {
	        // Reachable only for an expired one-time purchase, since that kind meets the condition
	        // above only through expiry; every other kind, null included, shows "Subscribe".
	        if (licenseKind == LicenseKind.ONE_TIME_PURCHASE) {
	          subscribe.setText("Buy now");
	        }
	        else {
	          subscribe.setText("Subscribe");
	        }
	      }

	      subscribe.setLayoutData(Utils.newButtonLayout());
	      subscribe.addSelectionListener(new SelectionAdapter() {
	        @Override
	        public void widgetSelected(SelectionEvent e) {
	          try {
	            closePreferencePage(parent);
	            // The action follows the captured sign-in flag, matching the label: checkout when
	            // signed in, sign-up page otherwise.
	            if (signedIn) {
	              MarketplaceClient.get().openCheckout(MarketplaceClientPlugin.getDisplay(), getProductId(), getEnvironment());
	            }
	            else {
	              MarketplaceClient.get().showSignUpPage(MarketplaceClientPlugin.getDisplay(), getProductId(), getEnvironment());
	            }
	          }
	          catch (Exception ex) {
	            MarketplaceClientErrorHandler.logError(ex);
	          }
	        }
	      });
	    }

	    // is a subscription license
	    final boolean isSubscription = LicenseKind.SUBSCRIPTION.equals(licenseInformation.getLicenseKind());
	    // are able to cancel the subscription
	    if (isSubscription && !licenseInformation.isExpired()) {
	      // Only a running subscription gets a management button; an expired one relies on the
	      // purchase button above instead.
	      Button manageSubscription = new Button(right, SWT.PUSH);
	      manageSubscription.setLayoutData(Utils.newButtonLayout());
	      // A canceled but unexpired subscription offers resubscribing through checkout and shows
	      // no cancel link, since there is nothing left to cancel.
	      if (licenseInformation.isCanceled()) {
	        manageSubscription.setText("Resubscribe");
	        manageSubscription.addSelectionListener(new SelectionAdapter() {
	          @Override
	          public void widgetSelected(SelectionEvent e) {
	            closePreferencePage(parent);
	            MarketplaceClient.get().openCheckout(MarketplaceClientPlugin.getDisplay(), getProductId(), getEnvironment());
	          }
	        });
	      }
	      else {
	        // An active subscription gets both the external configuration page and a separate
	        // cancel link placed below the button.
	        manageSubscription.setText("My subscription");
	        manageSubscription.addSelectionListener(new SelectionAdapter() {
	          @Override
	          public void widgetSelected(SelectionEvent e) {
	            closePreferencePage(parent);
	            ExternalBrowser.open(licenseInformation.getUrlToConfigureSubscriptionDetails());
	          }
	        });
	        // cancel subscription option
	        Link cancelLink = new Link(right, SWT.NONE);
	        // Centered and horizontally grabbing, so the link sits in the middle of the right
	        // column under the button.
	        GridData gridData = new GridData(SWT.CENTER, SWT.CENTER, true, false);
	        cancelLink.setLayoutData(gridData);
	        cancelLink.setText("<a>Cancel subscription</a>");
	        CSSUtils.addClass(cancelLink, "cancelLink");
	        // add hyperlink listener to forward to selected information
	        cancelLink.addSelectionListener(new SelectionAdapter() {
	          @Override
	          public void widgetSelected(SelectionEvent event) {
	            closePreferencePage(parent);
	            MarketplaceClient.get().showCancelDialog(MarketplaceClientPlugin.getDisplay(), getProductId(), getEnvironment());
	          }
	        });
	      }
	    }

	    // is a purchase
	    final boolean isOneTimePurchase = LicenseKind.ONE_TIME_PURCHASE.equals(licenseInformation.getLicenseKind());
	    // Unexpired one-time purchases open the same configuration URL that subscriptions use,
	    // labelled as the order page.
	    if (!licenseInformation.isExpired() && isOneTimePurchase) {
	      Button ordersButton = new Button(right, SWT.PUSH);
	      ordersButton.setLayoutData(Utils.newButtonLayout());

	      ordersButton.setText("My order");

	      ordersButton.addSelectionListener(new SelectionAdapter() {
	        @Override
	        public void widgetSelected(SelectionEvent e) {
	          closePreferencePage(parent);
	          ExternalBrowser.open(licenseInformation.getUrlToConfigureSubscriptionDetails());
	        }
	      });
	    }
	  }

	  /**
	   * FREE licenses are described by pattern: personal use shows an expired, unconfirmed or
	   * valid state, while concurrent use always shows a license-key link, preceded by an expiry
	   * line when expired. Licenses with neither pattern get no text here.
	   */
	  private void createDescriptionOfLicenseStatusForAcademic(LicenseInformation licenseInformation, final Composite parent, String formattedEndDate) {
	    // The three personal-use states are checked in order: expiry before confirmation, so an
	    // expired unconfirmed request still reads as expired.
	    if (LicensePattern.PERSONAL_USE.equals(licenseInformation.getLicensePattern())) {
	      Label academicLicenseStatus = new Label(parent, SWT.NONE);
	      if (licenseInformation.isExpired()) {
	        academicLicenseStatus.setText("Academic status expired in " + formattedEndDate + ".");

	        Link academicLicenseStatusRegister = new Link(parent, SWT.NONE);
	        academicLicenseStatusRegister.setText("<a>Please renew your registration</a>.");

	        // add hyperlink listener to forward to selected information
	        academicLicenseStatusRegister.addSelectionListener(new SelectionAdapter() {
	          @Override
	          public void widgetSelected(SelectionEvent event) {
	            try {
	              closePreferencePage(parent);
	            }
	            catch (Exception e) {
	              MarketplaceClientErrorHandler.logError("Unable to close preferences page.", e);
	            }
	          }
	        });
	      }
	      else if (!licenseInformation.isLicenseRequestConfirmed()) {
	        academicLicenseStatus.setText("Academic status not yet confirmed.");
	      }
	      else {
	        academicLicenseStatus.setText("Academic status valid until " + formattedEndDate + ".");

	      }
	    }
	    else if (LicensePattern.CONCURRENT_USE.equals(licenseInformation.getLicensePattern())) {
	      if (licenseInformation.isExpired()) {
	        Label academicLicenseStatus = new Label(parent, SWT.NONE);
	        academicLicenseStatus.setText("Academic license pool expired in " + formattedEndDate + ".");
	      }
	      // The label is created before the link in the helper's composite, so the row reads
	      // "Manage your license key here." in that order.
	      Composite linkAndText = Utils.newLinkAndTextComposite(parent, 2);
	      Label academicLicenseStatusRegisterLabel = new Label(linkAndText, SWT.NONE);
	      academicLicenseStatusRegisterLabel.setText("Manage your license key ");
	      Link academicLicenseStatusRegister = new Link(linkAndText, SWT.NONE);
	      academicLicenseStatusRegister.setText("<a>here</a>.");

	      // add hyperlink listener to forward to selected information
	      academicLicenseStatusRegister.addSelectionListener(new SelectionAdapter() {
	        @Override
	        public void widgetSelected(SelectionEvent event) {
	          try {
	            ExternalBrowser.open("https://www.vendor.example/academic-program");
	          }
	          catch (Exception e) {
	            MarketplaceClientErrorHandler.logError("Unable to close preferences or show checkout page.", e);
	          }
	        }
	      });
	    }
	  }

	  /**
	   * syncExec blocks until the close has run on the UI thread; the listeners already run there,
	   * so the shell is closed before the following call opens any page or dialog.
	   */
	  private void closePreferencePage(final Composite parent) {
	    // Closes the whole shell that holds parent, not just this panel, so any preference dialog
	    // hosting it goes away.
	    MarketplaceClientPlugin.getDisplay().syncExec(() -> parent.getShell().close());
	  }

	  /**
	   * Like getEnvironment, read at click time by each checkout, sign-up and cancel action.
	   */
	  protected abstract String getProductId();

	  /**
	   * Pads every tag with two spaces on each side, for example "trial" becomes "  trial  ",
	   * giving the styled tag visible room around the word.
	   */
	  private String statusTagText(String text) {
	    return textWithMarginLeftRight(text, 2);
	  }

	  /**
	   * Adds spaces around given text defined by the given length of spacer (margin).
	   */
	  private String textWithMarginLeftRight(String text, int spacerLength) {
	    // The capacity only presizes the builder; zero or negative counts make the loop skip, so
	    // the text is returned without padding only for zero.
	    StringBuilder buffer = new StringBuilder(spacerLength);
	    while (spacerLength-- > 0) {
	      buffer.append(" ");
	    }
	    // The same padding builder is appended on both sides, so left and right margins are always
	    // equal.
	    return buffer + text + buffer;
	  }

	  /**
	   * Shown for any fetch state that is not cached, fetched or unavailable; it reuses the
	   * vendorName style class for the message.
	   */
	  private Composite licenseWaitingFor(Composite parent) {
	    // use spacer to center contents below vertically
	    Label spacer = new Label(parent, SWT.NONE);
	    GridDataFactory.fillDefaults().applyTo(spacer);
	    // composite for label providers
	    Composite composite = new Composite(parent, SWT.NONE);
	    composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
	    composite.setLayout(Utils.newGridLayout(1));
	    Label vendorName = new Label(composite, SWT.NONE);
	    vendorName.setText("Waiting for license information...");
	    CSSUtils.addClass(vendorName, "vendorName");
	    // return parent
	    return composite;
	  }

	  /**
	   * Shown when the fetch state is UNAVAILABLE; like the waiting view, it puts a spacer above a
	   * single styled message and no buttons.
	   */
	  private Composite licenseUnavailable(Composite parent) {
	    // use spacer to center contents below vertically
	    Label spacer = new Label(parent, SWT.NONE);
	    GridDataFactory.fillDefaults().applyTo(spacer);
	    // composite for label providers
	    Composite composite = new Composite(parent, SWT.NONE);
	    composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
	    composite.setLayout(Utils.newGridLayout(1));
	    Label vendorName = new Label(composite, SWT.NONE);
	    vendorName.setText("Licensing Server is not reacheable, please check your network.");
	    CSSUtils.addClass(vendorName, "vendorName");
	    // return parent
	    return composite;
	  }
}
