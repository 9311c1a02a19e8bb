package com.torvibex.toolx.jdsa.editor;

import com.torvibex.tool.connection.DataSourceDriver;
import com.torvibex.tool.layout.TableLayout;
import com.torvibex.tool.ui.OrbitComponents;

import java.awt.Component;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Class that generates a URL <br>
 * from the driver's URL template by replacing the placeholders
 * <code>&lt;hostname&gt;</code>, <code>&lt;port&gt;</code> and <code>&lt;database&gt;</code>
 * 
 */
public class DataSourceURLGenerator {

	private JPanel panel;

	private JTextField hostnameField;

	private JTextField portField;

	private JTextField databaseField;

	private DataSourceDriver driver;

	private JLabel hostnameLabel;

	private JLabel portLabel;

	private JLabel databaseLabel;

	public DataSourceURLGenerator() {
		
		hostnameLabel = new JLabel("Hostname");
		hostnameField = OrbitComponents.createTextField(20);
		portLabel = new JLabel("Port");
		portField = OrbitComponents.createTextField(20);
		databaseLabel = new JLabel("Database");
		databaseField = OrbitComponents.createTextField(20);
		panel = OrbitComponents.createPanel(new TableLayout(2, new Insets(0, 0,
				0, 0), 5, 2));
		panel.add(hostnameLabel);
		panel.add(hostnameField);
		panel.add(portLabel);
		panel.add(portField);
		panel.add(databaseLabel);
		panel.add(databaseField);
	}

	/**
	 * Set the driver.
	 * 
	 * @param driver
	 */
	public void setDriver(DataSourceDriver driver) {
		// Switching drivers always clears the entered values, even when the new template uses the
		// same placeholders.
		this.driver = driver;

		// Clear the fields
		hostnameField.setText("");
		portField.setText("");
		databaseField.setText("");

		// Enable the editors based on the template string

		hostnameLabel.setEnabled(templateHas("<hostname>"));
		portLabel.setEnabled(templateHas("<port>"));
		databaseLabel.setEnabled(templateHas("<database>"));
		hostnameField.setEnabled(templateHas("<hostname>"));
		portField.setEnabled(templateHas("<port>"));
		databaseField.setEnabled(templateHas("<database>"));

	}

	/**
	 * Compute the URL
	 * 
	 * @return The URL string
	 */
	public String getURL() {
		// setDriver must have been called with a non-null driver first. A null template yields an
		// empty string.
		String template = driver.getURLTemplate();
		if (template == null) {
			return "";
		}

		String url = template;

		// Replace the hostname
		url = replacePlaceholder(url, "<hostname>", hostnameField.getText());

		// Replace the port
		url = replacePlaceholder(url, "<port>", portField.getText());

		// Replace the database
		url = replacePlaceholder(url, "<database>", databaseField.getText());

		return url;
	}

	/**
	 * Replace a place holder.
	 * 
	 * @param url
	 *            The URL
	 * @param placeholder
	 *            The placeholder ex: <tt>&lt;hostname&gt;</tt>
	 * @param value
	 *            The value that will replace the place holder
	 * @return The modified url
	 */
	private static String replacePlaceholder(String url, String placeholder,
			String value) {
		if (value.trim().length() == 0) {
			return url;
		}
		// Non-blank values are inserted untrimmed, and every occurrence of the placeholder is
		// replaced.
		return url.replace(placeholder, value);
	}

	/**
	 * Check whether the template has the given place holder
	 * 
	 * @param str
	 *            The place holder
	 * @return TRUE when the template has the place holder otherwise FALSE
	 */
	private boolean templateHas(String str) {
		if (driver == null) {
			return false;
		}
		if (driver.getURLTemplate() == null) {
			return false;
		}
		return (driver.getURLTemplate().indexOf(str) != -1);
	}

	/**
	 * Returns the component.
	 * 
	 * @return The component
	 */
	public Component getComponent() {
		return panel;
	}
}
