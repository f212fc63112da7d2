/*
 * Static helpers that build parts of an SWT preference page: a footer row of links, zero-margin
 * grid layouts, a fixed-height spacer, button layout data and a composite for placing links beside
 * text. The footer and the link-and-text composite get their layouts from newGridLayout, so its
 * zero margins apply to them. Each helper that creates widgets attaches GridData to them, so the
 * parent it is given needs a GridLayout.
 */
package de.ixveza.platform.marketplace.licensing.client.ui.preferences;

import com.yattasolutions.platform.marketplace.client.ExternalBrowser;
import com.yattasolutions.platform.marketplace.client.model.license.LicenseInformation;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;

class Utils {
    private static final String IXVEZA_TERMS_OF_SERVICE_URL = "https://vendor.example/terms";
    private static final String IXVEZA_PRIVACY_POLICY_URL = "https://vendor.example/privacy";
    private static final String IXVEZA_IMPRINT_URL = "https://vendor.example/legal-notice";

    /**
     * Builds a two-column footer: the left cell holds three links in one row and the right cell
     * holds one link. Clicking a link's anchor hands a fixed URL to ExternalBrowser.open.
     */
    static void createFooter(Composite parent, LicenseInformation licenseInformation) {
        Composite footerParent = new Composite(parent, SWT.NONE);
        footerParent.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
        footerParent.setLayout(Utils.newGridLayout(2));

        Composite left = new Composite(footerParent, SWT.NONE);
        // The left cell grabs the extra width, which pushes the right cell to the far right of the
        // footer.
        left.setLayoutData(new GridData(SWT.LEFT, SWT.FILL, true, false));
        left.setLayout(Utils.newGridLayout(3));

        Link terms = new Link(left, SWT.NONE);
        // Only the text inside the anchor tags is clickable, and clicking it fires this link's
        // selection listener.
        terms.setText("<a>Terms</a>");
        CSSUtils.addClass(terms, "footer");
        terms.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                ExternalBrowser.open(IXVEZA_TERMS_OF_SERVICE_URL);
            }
        });

        final Link privacy = new Link(left, SWT.NONE);
        privacy.setText("<a>Privacy</a>");
        CSSUtils.addClass(privacy, "footer");
        privacy.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                ExternalBrowser.open(IXVEZA_PRIVACY_POLICY_URL);
            }
        });

        final Link legalNotice = new Link(left, SWT.NONE);
        legalNotice.setText("<a>Legal notice</a>");
        CSSUtils.addClass(legalNotice, "footer");
        legalNotice.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                ExternalBrowser.open(IXVEZA_IMPRINT_URL);
            }
        });

        Composite right = new Composite(footerParent, SWT.NONE);
        right.setLayoutData(new GridData(SWT.RIGHT, SWT.FILL, false, false));
        right.setLayout(Utils.newGridLayout(1));

        final Link poweredBy = new Link(right, SWT.NONE);
        // The text before the anchor is shown but is not part of the clickable anchor.
        poweredBy.setText("Powered by <a>Example Vendor Company</a>");
        CSSUtils.addClass(poweredBy, "footer");
        poweredBy.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent event) {
                ExternalBrowser.open("https://vendor.example");
            }
        });
    }

    /**
     * Columns may have unequal widths, and the margins are zeroed so that nested composites line
     * up with their parent's edges. The default spacing between cells is kept.
     */
    static GridLayout newGridLayout(int numColumns) {
        GridLayout layout = new GridLayout(numColumns, false);
        layout.marginHeight = 0;
        layout.marginWidth = 0;
        return layout;
    }

    /**
     * Despite its name, horizontalSize sets the label's minimum and hinted height. The empty label
     * therefore adds vertical space of that size in one grid cell.
     */
    static void addNewHorizontalSpacer(Composite composite, int horizontalSize) {
        Label l = new Label(composite, SWT.NONE);
        GridData data = new GridData();
        data.minimumWidth = 1;
        data.minimumHeight = horizontalSize;
        data.heightHint = horizontalSize;
        data.horizontalAlignment = SWT.FILL;
        data.verticalAlignment = SWT.BEGINNING;
        data.grabExcessHorizontalSpace = false;
        l.setLayoutData(data);
    }

    /**
     * A new GridData is built on each call, so each button gets its own instance. It fills the
     * cell's width, is centred vertically, and asks for at least 133 wide and 25 high.
     */
    static GridData newButtonLayout() {
        GridData gridData = new GridData(GridData.FILL, SWT.CENTER, true, false);
        gridData.minimumWidth = 133;
        int height = 25;
        gridData.minimumHeight = height;
        gridData.heightHint = height;
        return gridData;
    }

    static Composite newLinkAndTextComposite(Composite parent, int columns) {
        Composite linkAndText = new Composite(parent, SWT.NONE);
        linkAndText.setLayoutData(new GridData(SWT.LEFT, SWT.FILL, false, false));
        GridLayout layout = Utils.newGridLayout(columns);
        // With zero spacing between columns, a link and the text next to it sit with no gap.
        layout.horizontalSpacing = 0;
        linkAndText.setLayout(layout);
        return linkAndText;
    }
}
