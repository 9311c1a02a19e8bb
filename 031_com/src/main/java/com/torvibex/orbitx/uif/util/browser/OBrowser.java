package com.torvibex.orbitx.uif.util.browser;

import com.torvibex.tool.dialog.MessageDialog;
import com.torvibex.tool.layout.HorizontalLayout;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;

import java.awt.BorderLayout;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.WindowConstants;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

/**
 * A login window for a web sign-in that returns an access token in the address it redirects to
 * ("...#access_token=..."). The page is shown in the window (simple HTML pages) and can be opened
 * in the system browser; the address reached at the end can also be pasted in the window.
 */
public class OBrowser implements ActionListener, HyperlinkListener {

	/**
	 * Told of the access token of the sign-in.
	 */
	public interface IBrowserListener {

		/**
		 * @param accessToken the access token
		 */
		void setAccessToken(String accessToken);
	}

	private final int projectId;
	private final CopyOnWriteArrayList<IBrowserListener> listeners = new CopyOnWriteArrayList<IBrowserListener>();
	private final JDialog dialog;
	private final JEditorPane pagePane;
	private final JTextField addressField;
	private final JButton systemBrowserButton;
	private final JButton acceptButton;
	private String url = null;

	/**
	 * Create the window (not shown).
	 *
	 * @param projectId the id of the project signing in
	 */
	public OBrowser(int projectId) {
		this.projectId = projectId;
		pagePane = new JEditorPane();
		pagePane.setEditable(false);
		pagePane.addHyperlinkListener(this);
		addressField = OrbitComponents.createTextField();
		addressField.setToolTipText(Settings.getLanguage("uif.browser.address.tooltip",
				"The address reached after signing in (it holds the access token)"));
		systemBrowserButton = OrbitComponents.createButton(Settings.getLanguage("uif.browser.button.system", "Open in Browser"));
		systemBrowserButton.addActionListener(this);
		acceptButton = OrbitComponents.createButton(Settings.getLanguage("tool.dialog.ok", "OK"));
		acceptButton.addActionListener(this);

		JPanel addressPanel = OrbitComponents.createPanel(new HorizontalLayout());
		addressPanel.add(addressField, HorizontalLayout.place(0, true, true));
		addressPanel.add(acceptButton, HorizontalLayout.place(2));
		addressPanel.add(systemBrowserButton, HorizontalLayout.place(2));
		JPanel panel = OrbitComponents.createPanel(new BorderLayout());
		panel.add(OrbitComponents.createScrollPane(pagePane), BorderLayout.CENTER);
		panel.add(addressPanel, BorderLayout.SOUTH);
		panel.setPreferredSize(new Dimension(800, 600));

		dialog = MessageDialog.createDialog(null, Settings.getLanguage("uif.browser.title", "Sign In"), false, panel);
		dialog.setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
	}

	/**
	 * @param listener told of the access token
	 */
	public void addBrowserListener(IBrowserListener listener) {
		if (listener != null) {
			listeners.addIfAbsent(listener);
		}
	}

	/**
	 * @param visible true to show the window
	 */
	public void setVisible(boolean visible) {
		dialog.setVisible(visible);
	}

	/**
	 * Show a page.
	 *
	 * @param url the address of the page
	 */
	public void loadURL(String url) {
		this.url = url;
		addressField.setText(url);
		try {
			pagePane.setPage(url.replace(" ", "%20"));
		} catch (Exception e) {
			Message.printError("OBrowser", e, "Error while loading '" + url + "' (project " + projectId + ")");
			pagePane.setContentType("text/html");
			pagePane.setText("<html><body>"
					+ Settings.getLanguage("uif.browser.page.external", "Open the page in the browser, sign in, then paste the address reached below.")
					+ "</body></html>");
		}
	}

	@Override
	public void hyperlinkUpdate(HyperlinkEvent event) {
		if (event.getEventType() != HyperlinkEvent.EventType.ACTIVATED || event.getURL() == null) {
			return;
		}
		String address = event.getURL().toString();
		if (!checkToken(address)) {
			loadURL(address);
		}
	}

	@Override
	public void actionPerformed(ActionEvent event) {
		if (event.getSource() == systemBrowserButton) {
			try {
				if (url != null && Desktop.isDesktopSupported()) {
					Desktop.getDesktop().browse(new URI(url.replace(" ", "%20")));
				}
			} catch (Exception e) {
				Message.printError("OBrowser", e, "Error while opening the system browser");
			}
		} else if (event.getSource() == acceptButton) {
			if (!checkToken(addressField.getText())) {
				MessageDialog.showInfoDialog(dialog,
						Settings.getLanguage("uif.browser.no_token", "This address holds no access token."));
			}
		}
	}

	/**
	 * Find the access token in an address and tell the listeners.
	 *
	 * @return true if the address held a token
	 */
	private boolean checkToken(String address) {
		if (address == null) {
			return false;
		}
		int index = address.indexOf("access_token=");
		if (index < 0) {
			return false;
		}
		String token = address.substring(index + "access_token=".length());
		int end = token.indexOf('&');
		if (end >= 0) {
			token = token.substring(0, end);
		}
		token = URLDecoder.decode(token.trim(), StandardCharsets.UTF_8);
		if (token.length() == 0) {
			return false;
		}
		for (IBrowserListener listener : listeners) {
			listener.setAccessToken(token);
		}
		return true;
	}
}
