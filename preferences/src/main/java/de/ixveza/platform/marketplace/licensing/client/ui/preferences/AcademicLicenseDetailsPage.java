/*
 * Preference page that shows the academic license form by wiring an anonymous
 * AcademicLicenseDetailsPart to a fixed solution id and the live checkout environment. When the
 * page contents are created it starts a license fetch whose completion callback asks the part to
 * update, then lets the part build its widgets into the page's own parent.
 */
package de.ixveza.platform.marketplace.licensing.client.ui.preferences;

import com.yattasolutions.platform.marketplace.client.CheckoutEnvironment;
import com.yattasolutions.platform.marketplace.client.model.license.LicenseInformationState;

import de.ixveza.platform.marketplace.licensing.client.LicenseResponse;
import de.ixveza.platform.marketplace.licensing.client.ui.Activator;

import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class AcademicLicenseDetailsPage extends PreferencePage implements IWorkbenchPreferencePage {

	private AcademicLicenseDetailsPart licenseDetailsPart;
	
	public AcademicLicenseDetailsPage() {
		setPreferenceStore(Activator.getDefault().getPreferenceStore());
		// The page has no stored settings to restore or apply, so both buttons are removed.
		noDefaultAndApplyButton();
	}
	
	@Override
	public void init(IWorkbench workbench) {
		// On this page the activation and refresh hooks throw UnsupportedOperationException, and
		// the key field always starts empty.
		licenseDetailsPart = new AcademicLicenseDetailsPart(this) {
			
			@Override
			protected void licenseActivationTriggered(String licenseKey) {
				throw new UnsupportedOperationException("Currently only available for UML Lab");
			}
			
			@Override
			protected String getSolutionId() {
				return "de.ixveza.umllab";
			}
			
			@Override
			protected CheckoutEnvironment getEnvironment() {
				return CheckoutEnvironment.LIVE;
			}
			
			@Override
			protected LicenseResponse getLicenseResponse() {
				return getCurrentLicenseResponse();
			}
			
			@Override
			protected String getEnteredLicenseKey() {
				return "";
			}
			
			@Override
			protected void refreshLicenseInformation() {
				throw new UnsupportedOperationException("Currently only available for UML Lab");
			}
		};
	}

	/**
	 * Hook for subclasses; returning null means the part loads without a license response, so no
	 * cached information is found by feature id.
	 */
	protected LicenseResponse getCurrentLicenseResponse() {
		return null;
	}

	@Override
	protected Control createContents(Composite parent) {
		// init must run before this because it creates licenseDetailsPart; the returned state can
		// still be changed later by the background fetch.
		LicenseInformationState licenseInformationState = new LicenseDetailsHolder().
			fetchLicensingInfo(() -> licenseDetailsPart.updateContents(), licenseDetailsPart.getSolutionId(), licenseDetailsPart.getEnvironment(), licenseDetailsPart.getEnteredLicenseKey());
		licenseDetailsPart.createContents(parent, licenseInformationState);
		return parent;
	}
}
