/*
 * Abstract preference page that hosts a LicenseDetailsPart and supplies it with the product id and
 * checkout environment from overridable methods. When the page contents are created it starts a
 * license fetch, passing the current response's license secret, and the fetch callback asks the
 * part to update itself.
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

public abstract class LicenseDetailsPage extends PreferencePage implements IWorkbenchPreferencePage {

	private LicenseDetailsPart licenseDetailsPart;
	
	public LicenseDetailsPage() {
		setPreferenceStore(Activator.getDefault().getPreferenceStore());
	}

	public void init(IWorkbench workbench) {
		// The part calls back into this page for the id, the environment and removing the default
		// and apply buttons, so overriding the page's methods changes the part too.
		licenseDetailsPart = new LicenseDetailsPart() {
			
			@Override
			protected String getProductId() {
				return LicenseDetailsPage.this.getProductId();
			}
			
			@Override
			protected CheckoutEnvironment getEnvironment() {
				return LicenseDetailsPage.this.getEnvironment();
			}
			
			@Override
			protected void noDefaultAndApplyButton() {
				LicenseDetailsPage.this.noDefaultAndApplyButton();
			}
		};
	}
	
	protected String getProductId() {
		return "de.ixveza.umllab";
	}
	
	protected CheckoutEnvironment getEnvironment() {
		return CheckoutEnvironment.LIVE;
	}

	/**
	 * Hook for subclasses; null means the fetch runs without a license secret.
	 */
	protected LicenseResponse getCurrentLicenseResponse() {
		return null;
	}

	@Override
	protected Control createContents(Composite parent) {
		LicenseInformationState licenseInformationState = new LicenseDetailsHolder().
			fetchLicensingInfo(() -> licenseDetailsPart.updateContents(), getProductId(), getEnvironment(), getLicenseSecret());
		licenseDetailsPart.createContents(parent, licenseInformationState);
		return parent;
	}
	
	/**
	 * Returns null when there is no response or it carries no request.
	 */
	private String getLicenseSecret() {
		LicenseResponse currentLicenseResponse = getCurrentLicenseResponse();
		if (currentLicenseResponse != null && currentLicenseResponse.getLicenseRequest() != null) {
			return currentLicenseResponse.getLicenseRequest().getLicenseSecret();
		}
		
		return null;
	}
}
