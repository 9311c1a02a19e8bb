/*
 * Shows a dialog of symbol buttons, one per ImageSymbol, laid out eight to a row inside a scroll
 * pane, and passes the chosen symbol back through the Listener interface. The constructor builds,
 * sizes, places and shows the dialog. Each button reports to actionPerformed, which forwards that
 * button's symbol to the listener and closes the dialog.
 */
package com.torvibex.orbitx.uif.viewer.measure2.graphics;

import com.torvibex.orbit.core.render.symbol.image.ImageSymbol;
import com.torvibex.orbitx.uif.symbolpicker.SymbolButton;
import com.torvibex.tool.Components;
import com.torvibex.tool.dialog.MessageDialog;
import com.torvibex.tool.layout.TableLayout;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.tool.ui.OrbitNaming;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * Dialog used to display the icons.
 */
public class GraphicsSymbolPicker implements ActionListener
{
  private JDialog dialog;
  private Listener listener;


  /**
   * When a component is given, it is used only to place the dialog and must be showing on screen,
   * because getLocationOnScreen fails otherwise. With null, the dialog is centred on the default
   * frame.
   */
  public GraphicsSymbolPicker(ImageSymbol[] list, Listener listener, JButton component)
  {
    this.listener = listener;
    JPanel panel = OrbitComponents.createPanel(new TableLayout(8));
    for(int i = 0; i < list.length; i++)
    {
      ImageSymbol symbol = list[i];
      Dimension size = new Dimension(30, 30);
      SymbolButton button = new SymbolButton(symbol, size, true);
      button.addActionListener(this);
      panel.add(button);
    }
    JScrollPane scroll = OrbitComponents.createScrollPane(panel);
    scroll.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
    // Horizontal scrolling is off, so only rows beyond the visible height scroll.
    scroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
    scroll.setAutoscrolls(true);
    JPanel container = OrbitComponents.createPanel(new BorderLayout());
    container.add(scroll, BorderLayout.CENTER);
    Frame owner = MessageDialog.getDefaultFrame();
    dialog = OrbitComponents.createDialog(owner, OrbitNaming.getTextChooseSymbol(), true);
    // Closing the dialog disposes it and reports no symbol to the listener.
    dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
    dialog.getContentPane().add(container);
    // Packing first gives the dialog its real width, which the placement below needs.
    dialog.pack();
    if(component != null)
    {
      Point point = component.getLocationOnScreen();
      // Aligns the dialog's right edge with the component's and sets it just below. A button at
      // (500, 200) sized 80x24 with a 300-pixel-wide dialog gives (280, 224).
      int x = point.x-dialog.getWidth()+component.getWidth();
      int y = point.y+component.getHeight();
      dialog.setLocation(x, y);
    }
    else
    {
      Components.centerOn(owner, dialog);
    }
    dialog.setVisible(true);
  }

  /**
   * Action performed. Catchs the actions.
   * @param event action event
   */
  @Override
  public void actionPerformed(ActionEvent event)
  {
    // Both casts hold because this listener is added only to the SymbolButtons built from the
    // ImageSymbol list.
    SymbolButton button = (SymbolButton)event.getSource();
    ImageSymbol symbol = (ImageSymbol)button.getSymbol();
    listener.symbolSelected(symbol);
    // The listener is told first, then the dialog is disposed.
    dialog.dispose();
  }


  /**
   * Interface to catch the selected icon.
   */
  public interface Listener
  {
    public void symbolSelected(ImageSymbol symbol);
  }
}
