/*
 * Builds the academic license form: a text field for a license key, an activate button, a feedback
 * area and an information block, followed by a separator and a footer, all styled from a CSS
 * sheet. Subclasses supply the solution id, environment, license response and entered key, and
 * decide what activation and license refresh do. Each build goes through createContentsInternal,
 * which first loads license data through a LicenseDetailsHolder and then adds widgets to the
 * stored parent composite. createContents must run before updateContents, because updateContents
 * needs that stored parent.
 */
package de.ixveza.platform.marketplace.licensing.client.ui.preferences;

import com.yattasolutions.platform.marketplace.client.CheckoutEnvironment;
import com.yattasolutions.platform.marketplace.client.ExternalBrowser;
import com.yattasolutions.platform.marketplace.client.MarketplaceClientErrorHandler;
import com.yattasolutions.platform.marketplace.client.model.license.LicenseInformation;
import com.yattasolutions.platform.marketplace.client.model.license.LicenseInformationState;
import com.yattasolutions.platform.marketplace.client.model.license.LicenseKind;
import com.yattasolutions.platform.marketplace.client.model.license.LicensePattern;

import de.ixveza.platform.marketplace.licensing.client.LicenseResponse;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.preference.IPreferenceNode;
import org.eclipse.jface.preference.PreferenceManager;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;

public abstract class AcademicLicenseDetailsPart {
	
	/**
	 * Empty container returned by getlicenseValidationFeedbackComponent so callers can place
	 * activation feedback in it; replaced on each build.
	 */
	private Composite licenseValidationFeedbackComponent;
	
	@SuppressWarnings("unused")
	private LicenseKind licenseKind;
	
	/**
	 * Set by createContents; while null, updateContents does nothing.
	 */
	private Composite parentComposite = null;
	@SuppressWarnings("unused")
	private LicenseInformationState licenseInformationState;
	/**
	 * Holds the cached license data for this part and is reused across rebuilds.
	 */
	private LicenseDetailsHolder licenseDetailsHolder = new LicenseDetailsHolder();
	
	/**
	 * The page argument is not kept.
	 */
	public AcademicLicenseDetailsPart(PreferencePage page) {
		
	}
	
	public void init(IWorkbench workbench) {
		
	}
	
	/**
	 * The implementation of this method needs to make sure, the "enter license" part
	 * of the license dialog is shown.
	 */
	protected abstract void licenseActivationTriggered(String licenseKey);
	protected abstract String getEnteredLicenseKey();
	protected abstract LicenseResponse getLicenseResponse();
	protected abstract void refreshLicenseInformation();
	protected abstract String getSolutionId();
	protected abstract CheckoutEnvironment getEnvironment();
	
	/**
	 * Any exception while building is logged and an empty composite is returned instead, so the
	 * hosting page still opens. The state argument is not stored.
	 */
	public Control createContents(Composite parent, LicenseInformationState licenseInformationState) {
		try {
			this.parentComposite = parent;
			return createContentsInternal();
		} catch (Exception e) {
			MarketplaceClientErrorHandler.logError("Error while creating academic license details.", e);
			return new Composite(parent, SWT.NONE);
		}
	}
	
	/**
	 * Starts its own fetch whose callback rebuilds this part once the server reply has been
	 * handled, then builds with the returned state.
	 */
	public Control createContents(Composite parent) {
		LicenseInformationState licenseInformationState = licenseDetailsHolder.
				fetchLicensingInfo(() -> updateContents(), getSolutionId(), getEnvironment());
		return createContents(parent, licenseInformationState);
	}
	
	/**
	 * The page argument is ignored; behaves like createContents(parent).
	 */
	public Control createContents(Composite parent, PreferencePage preferencePageParent) {
		return createContents(parent);
	}

	/**
	 * The rebuild is skipped before the first build, without a state, or once the parent is
	 * disposed, since adding widgets to a disposed composite throws.
	 */
	public void updateContents() {
		if (parentComposite == null || licenseInformationState == null ||
				parentComposite.isDisposed()) {
			// nothing to update yet
			return;
		}
		
		createContentsInternal();
		
		// Lays out the whole subtree again, changed widgets and all descendants, so newly added
		// widgets get their sizes.
		parentComposite.layout(true, true);
	}
	
	private Control createContentsInternal() {
		parentComposite.setLayout(Utils.newGridLayout(1));

		// load must come before the cached read below, because it stores the response whose
		// solution feature id keys that read.
		licenseDetailsHolder.load(getSolutionId(), getEnvironment(), getLicenseResponse());
		LicenseInformation licenseInformation = licenseDetailsHolder.getLicenseInformationFromCachedLicenseResponse();
		
		// The refresh hook runs only for a free license kind combined with a concurrent-use
		// pattern.
		if (LicenseKind.FREE.equals(licenseKind) && LicensePattern.CONCURRENT_USE.equals(licenseInformation.getLicensePattern())) {
			refreshLicenseInformation();
		}

		Composite academicLicenseContent = createAcademicContents(parentComposite);

		// Filler that grabs space in both directions, pushing the separator and footer to the
		// bottom.
		Composite composite = new Composite(parentComposite, SWT.NONE);
	    composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
	    composite.setLayout(newGridLayout(1));
	    
	    Label separator = new Label(parentComposite,
				SWT.HORIZONTAL | SWT.SEPARATOR);
		GridDataFactory.fillDefaults().grab(true, false)
				.applyTo(separator);
		
		Utils.createFooter(parentComposite, licenseInformation);

		// Styles are applied only after all widgets exist and carry their CSS classes, because the
		// engine styles the parent's current subtree recursively.
		CSSUtils.init(parentComposite, AcademicLicenseDetailsPart.class.getResourceAsStream("licenseDetails.css"));

		parentComposite.addDisposeListener(new DisposeListener() {
			@Override
			public void widgetDisposed(DisposeEvent e) {
			}
		});
		
		// The academic block is returned, not the parent.
		return academicLicenseContent;
	}
	
    /**
     * Lays out, top to bottom in one column: a spacer, the headline, two lines of network notice,
     * a row with the key field and button, the feedback area, a separator, and the program
     * information with a link. Returns the column composite holding all of these.
     */
    protected Composite createAcademicContents(Composite parent) {
		Label spacer = new Label(parent, SWT.NONE);
		GridDataFactory.fillDefaults().applyTo(spacer);
	    
        Composite main = new Composite(parent, SWT.NONE);
        main.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
        main.setLayout(newGridLayout(1));
        
	    Label headline = new Label(main, SWT.NONE);
		headline.setText("Activate your Academic License");
		CSSUtils.addClass(headline, "headline");

		Label lblContingentURL = new Label(main, SWT.NONE);
		lblContingentURL.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		lblContingentURL.setText("When activating the license you need a connection to your");
		Label lblContingentURL2 = new Label(main, SWT.NONE);
		lblContingentURL2.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		lblContingentURL2.setText("organization's network (e.g. via VPN).");
		
		// Two-column row: the left column takes the extra width, the right keeps the button at its
		// own size.
		Composite input = new Composite(main, SWT.NONE);
		input.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		input.setLayout(newGridLayout(2));

		Composite inputLeft = new Composite(input, SWT.NONE);
		inputLeft.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
	    
	    GridLayout inputLeftLayout = newGridLayout(1);
	    inputLeftLayout.marginHeight = 1;
	    inputLeft.setLayout(inputLeftLayout);

		Composite inputRight = new Composite(input, SWT.NONE);
		inputRight.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, true));
		inputRight.setLayout(newGridLayout(1));

	    final Text academicContingentText = new Text(inputLeft, SWT.BORDER);
	    GridData academicContingentTextLayoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
	    // The field is at least 440 pixels wide and 17 high; the button below reuses inputHeight
	    // so both line up.
	    academicContingentTextLayoutData.minimumWidth = 440;
	    int inputHeight = 17;
	    academicContingentTextLayoutData.heightHint = inputHeight;
	    academicContingentTextLayoutData.minimumHeight = inputHeight;
		academicContingentText.setLayoutData(academicContingentTextLayoutData);
	    // Input is capped at 30 characters.
	    academicContingentText.setTextLimit(30);
	    // A null entered key shows as an empty field.
	    academicContingentText.setText(getEnteredLicenseKey() == null ? "" : getEnteredLicenseKey());

		Button activateLicenseButton = new Button(inputRight, SWT.PUSH);
		activateLicenseButton.setText("Activate license");
		GridData layoutData = new GridData(SWT.END, SWT.FILL, false, true);
		layoutData.minimumWidth = 102;
		layoutData.heightHint = inputHeight;
		layoutData.minimumHeight = inputHeight;
		activateLicenseButton.setLayoutData(layoutData);
		activateLicenseButton.addSelectionListener(new SelectionAdapter() {
			
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Passes the field's text as it is at click time, untrimmed.
				licenseActivationTriggered(academicContingentText.getText());
				
				// changing the preference page 'License' affects all open pages
				// which means, they have to be reopened in order to display the correct information
				PreferenceManager preferenceManager = PlatformUI.getWorkbench().getPreferenceManager();
				// Disposing the license preference node's resources makes the workbench recreate
				// that page the next time it is shown; an absent node is skipped.
				IPreferenceNode licensePreferenceNode = preferenceManager.find("com.yattasolutions.umllab.PreferencePage");
				if (licensePreferenceNode != null) {
					licensePreferenceNode.disposeResources();
				}
				// Relayout and redraw of the active shell so the changed pages show up.
				Shell activeShell = PlatformUI.getWorkbench().getDisplay().getActiveShell();
				activeShell.requestLayout();
				activeShell.redraw();
			}
		});

		Utils.addNewHorizontalSpacer(main, 1);

		// Kept in a field so outside code can add feedback widgets later; it fills the row
		// horizontally and takes extra vertical space.
		this.licenseValidationFeedbackComponent = new Composite(main, SWT.NONE);
		
		GridLayoutFactory.fillDefaults().applyTo(licenseValidationFeedbackComponent);
		licenseValidationFeedbackComponent.setLayoutData(new GridData(SWT.FILL, SWT.CENTER | SWT.PUSH, true, true));

		Utils.addNewHorizontalSpacer(main, 1);
		
		Label separator = new Label(main,
				SWT.HORIZONTAL | SWT.SEPARATOR);
		GridDataFactory.fillDefaults().grab(true, false)
				.applyTo(separator);
		
		Utils.addNewHorizontalSpacer(main, 1);
		
		Label about = new Label(main, SWT.NONE);
		about.setText("About the Examplesoft Academic Program");
		CSSUtils.addClass(about, "headline");
		
		
		Label academicEpl1 = new Label(main, SWT.NONE);
		academicEpl1.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		academicEpl1.setText("UML Lab is available as part of the Examplesoft Academic Program.");
		
		// Three columns put the label, link and closing label on one line.
		Composite linkAndText = Utils.newLinkAndTextComposite(main, 3);
		
		Label academicEpl2 = new Label(linkAndText, SWT.NONE);
		academicEpl2.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		academicEpl2.setText("Visit the program's ");
		Link academicEpl3 = new Link(linkAndText, SWT.NONE);
		academicEpl3.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		// Link renders only the text inside the anchor tag as clickable; its selection handler
		// opens the program page in the external browser.
		academicEpl3.setText("<a>website</a>");
		academicEpl3.addSelectionListener(new SelectionAdapter() {
			
			@Override
			public void widgetSelected(SelectionEvent e) {
				ExternalBrowser.open("https://www.product.example/academic-program");
			}
		});
		Label academicEpl4 = new Label(linkAndText, SWT.NONE);
		academicEpl4.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		academicEpl4.setText(" to get more information about how to apply.");
			
		return main;
	}

	public Composite getlicenseValidationFeedbackComponent() {
		return licenseValidationFeedbackComponent;
	}
	
	/**
	 * Static wrapper over Utils.newGridLayout used by this class.
	 */
	static GridLayout newGridLayout(int numColumns) {
		return Utils.newGridLayout(numColumns);
	}
}
