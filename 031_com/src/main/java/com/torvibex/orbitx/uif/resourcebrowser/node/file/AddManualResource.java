/*
 * Shows a small dialog with one text field where the user types, pastes or drops a resource path,
 * and turns the confirmed text into a Resource on the LOCAL location. The OK button and the Enter
 * key both confirm, but only when the field holds non-blank text; Cancel clears the confirmation.
 * Every path that closes the dialog hides it, after which the caller reads cancelled() and then
 * getResource(). The confirmed flag is the only state the listeners share with those two readers.
 */
package com.torvibex.orbitx.uif.resourcebrowser.node.file;

import com.torvibex.orbitx.uif.resourcebrowser.resource.Resource;
import com.torvibex.orbitx.uif.resourcebrowser.resource.ResourceLocation;
import com.torvibex.tool.Components;
import com.torvibex.tool.layout.TableLayout;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.DropTextField;
import com.torvibex.tool.ui.OrbitComponents;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

/**
 * AddManualResource allow to select interactively a resource path or to input it by hand.
 * Drop-by-drag-n-drop from explorer is allowed and path can be 'cut-n-paste'.
 *
 * Use setVisible(true), then after user input, retrieve resource with getResource() : path
 * will be located in LOCAL server. Don't forget to check status by cancelled() method.
 *
*/
public final class AddManualResource implements DropTextField.TargetListener, ActionListener, KeyListener
{
        private JDialog        dialog;
        private JTextField     fileTextField;
        private JButton        okButton,    cancelButton;
        private boolean        confirmed;

/**
 * Picks the constructor that matches the parent's concrete type. Any Window that is neither a
 * Frame nor a Dialog, such as a plain JWindow, throws a RuntimeException, so no dialog is built
 * without an owner.
 */
public        static AddManualResource create(Window parent, String title, String label)
{
        if (parent instanceof Frame)            return new AddManualResource((Frame  ) parent, title, label);
        if (parent instanceof Dialog)           return new AddManualResource((Dialog ) parent, title, label);
        throw new RuntimeException("AddManualResource : Parent window should be a dialog or a frame");
}

/**
 * Always builds a modal dialog. It centres the dialog on the parent only after buildDialog has
 * packed it, so centring uses the packed size.
 */
public        AddManualResource(Frame  parent, String title, String label)
{
        buildDialog(parent, title, label, true);
        Components.centerOn(parent, dialog);
}

public        AddManualResource(Dialog parent, String title, String label)
{
        buildDialog(parent, title, label, true);
        Components.centerOn(parent, dialog);
}

private void                buildDialog(Window parent, String title, String label, boolean modal)
{

        JPanel                                  corePanel, buttonPanel, contentPanel;
        JLabel 					fileLabel;
        
        fileLabel = OrbitComponents.createLabel(Settings.getLanguage("resourcebrowser.label.file","File")+" : ");
        // A caller-supplied label replaces the localized default entirely; the default label is
        // still built first and then dropped.
        if (label != null) fileLabel = OrbitComponents.createLabel(label+" : ");
        
        corePanel = OrbitComponents.createPanel(new TableLayout(2));
        corePanel.add(fileLabel);
        fileTextField = OrbitComponents.createTextField(35);
        // Registers this object as the drop listener, so dropText below decides whether a dropped
        // path may land in the field.
        new DropTextField(fileTextField, this);
        // The key listener treats Enter as confirm and cleans quoted text after Ctrl+V; see
        // keyReleased.
        fileTextField.addKeyListener(this);
        corePanel.add(fileTextField);	

        buttonPanel = OrbitComponents.createPanel(new FlowLayout());
        okButton = OrbitComponents.createButton(Settings.getLanguage("resourcebrowser.button.ok","OK"));
        okButton.addActionListener(this);
        buttonPanel.add(okButton);

        cancelButton = OrbitComponents.createButton(Settings.getLanguage("resourcebrowser.button.cancel","Cancel"));
        cancelButton.addActionListener(this);
        buttonPanel.add(cancelButton);

        contentPanel = OrbitComponents.createPanel(new BorderLayout());
        contentPanel.setBorder(new EmptyBorder(5,5,0,5));
        contentPanel.add(corePanel,   "Center");
        contentPanel.add(buttonPanel, "South");

        dialog = OrbitComponents.createDialog(parent, title, modal);
        dialog.getContentPane().add(contentPanel);
        // Packing sizes the dialog to the 35-column field plus the button row; the constructors
        // rely on this size when they centre the dialog.
        dialog.pack();
}

public  final void      setVisible(boolean v)
{
        dialog.setVisible(v);
}

public  final void      setFileField(String text)
{
        fileTextField.setText(text);
}

public  final void      actionPerformed (ActionEvent event)
{
        Object  source;
        source = event.getSource();

        if (source == okButton)
        {
                // Blank or whitespace-only text leaves the dialog open and confirmed unchanged, so
                // OK does nothing until a path is entered.
                if (fileTextField.getText().trim().length() <= 0) return;
                confirmed = true;
                setVisible(false);
        }

        else
        if (source == cancelButton)
        {
                // Only Cancel resets confirmed; closing the window by its frame control leaves the
                // previous value in place.
                confirmed = false;
                setVisible(false);
        }
}

/////////////// DropTextField.TargetListener        ///////////////////////////

public  final boolean   dropText(JTextField textField)
{
        // Accepts a drop only into this dialog's own field and only while that field is enabled;
        // every other text field is refused.
        if (fileTextField == textField)
        {
                if (!fileTextField.isEnabled())
                        return false;
                return true;
        }
        return false;
}

/////////////// KeyListener                        ///////////////////////////

public  final void      keyTyped(KeyEvent event)
{
}

public  final void      keyPressed(KeyEvent event)
{
}

public  final void      keyReleased(KeyEvent event)
{
        Object  source;
        String  text, finalString;

        source = event.getSource();

        if (fileTextField == source)
        {
                // Key code 86 is KeyEvent.VK_V. The check runs on key release, so the pasted text
                // is already in the field and the whole field content is examined, not just the
                // pasted part.
                if (event.isControlDown() && event.getKeyCode() == 86)
                {
                        // Ctrl+V for past.

                        text = fileTextField.getText();

                        if (text != null && text.length() >= 3)
                        {
                                // Strips one pair of surrounding double quotes: a path pasted as
                                // "/data/a.txt" with its quotes becomes /data/a.txt. Text shorter
                                // than three characters is left alone, so a bare pair of quotes
                                // stays as typed.
                                if (text.startsWith("\"") && text.endsWith("\""))
                                {
                                        finalString = text.substring(1, text.length()-1);

                                        Message.print("AddManualResource", "Change text when 'Ctrl+V' and \"<text>\" : "+finalString);
                                        fileTextField.setText(finalString);
                                }
                        }
                        return ;
                }
                // Key code 10 is KeyEvent.VK_ENTER. It confirms under the same non-blank rule as
                // the OK button.
                if (event.getKeyCode() == 10)
                {
                        if (fileTextField.getText().trim().length() <= 0) return;
                        confirmed = true;
                        setVisible(false);
                        return ;
                }
        }
}

////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

public  final boolean   cancelled()
{
        // Returns true both after Cancel and when the dialog was hidden without OK or Enter,
        // because confirmed starts out false.
        if (!confirmed) return true;
        return false;
}

public  final Resource  getResource()
{
        return getResource(null);
}

/**
 * The field text becomes the resource path unchanged. The second path has rootPath joined on with
 * no separator added: rootPath "/data/" with text "a.txt" gives "/data/a.txt", but "/data" would
 * give "/dataa.txt". Both type strings are the fixed literal unknow, and the location is always
 * LOCAL with the Manual label.
 */
public  final Resource  getResource(String rootPath)
{
        String          text, uicText;

        text = fileTextField.getText();

        uicText = text;
        if (rootPath != null) uicText = rootPath+text;

        return new Resource(text, "unknow", "unknow", uicText, new ResourceLocation("LOCAL", "", "Manual"));
}

}
