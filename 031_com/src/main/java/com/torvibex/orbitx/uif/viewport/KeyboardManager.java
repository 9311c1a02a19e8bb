package com.torvibex.orbitx.uif.viewport;

import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.orbitx.uif.viewer.action.NavigationActions;
import com.torvibex.tool.Components;
import com.torvibex.tool.action.ToolAction;
import com.torvibex.tool.message.Message;

import java.awt.AWTEvent;
import java.awt.AWTKeyStroke;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.TextComponent;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.AWTEventListener;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.text.JTextComponent;

/**
 * The keyboard manager dispatches key presses to the registered tool actions.
 *
 */
public final class KeyboardManager implements AWTEventListener {

	/**
	 * Marker for an active viewport function that must not receive key events
	 * through the <strong>KeyboardManager</strong>.
	 *
	 */
    public static interface NoKeyEvents {
    }
	
	private UIFDesktop desktop;
	private ViewportFunctionManager functionManager;
	private ArrayList<ToolAction> actions;
    /**
     * actionArray is a snapshot rebuilt under the actions lock after every change. Readers copy
     * the reference and iterate without locking, so a concurrent add or remove never disturbs an
     * iteration already in progress.
     */
    private ToolAction[] actionArray;
	private Window viewportWindow;
	private List<Window> validWindows;
	private boolean ctrlDown;
	private boolean shiftDown;
	private boolean altDown;

	public KeyboardManager(UIFDesktop desktop) {
		this.desktop = desktop;
		this.actions = new ArrayList<ToolAction>();
		// Starts as an empty array, so readers never see null before the first add.
		this.actionArray = this.actions.toArray(new ToolAction[0]);
	}

	/**
	 * With this constructor desktop stays null. resolveFunctionManager then falls back to
	 * functionManager, and the Tab branch below focuses nothing.
	 */
	public KeyboardManager(ViewportFunctionManager functionManager) {
		this.functionManager = functionManager;
		this.actions = new ArrayList<ToolAction>();
		this.actionArray = this.actions.toArray(new ToolAction[0]);
	}

	public final void addValidWindow(final Window targetWantedWindow) {
		if (this.validWindows==null) {
			validWindows = new ArrayList<Window>();
		}
		validWindows.add(targetWantedWindow);
	}

  //<editor-fold defaultstate="collapsed" desc="Listener">
  //-------------------------------------------------
  
  /**
   * Return the ViewportFunctionManager that will be used to start/stop listening
   * 
   * @return
   */
  private ViewportFunctionManager resolveFunctionManager()
  {
  	// The desktop is asked on every call when present, so its current function manager is always
  	// used.
  	if (desktop!=null) {
  		return desktop.getViewportFunctionManager();
  	} else {
  		return functionManager;
  	}
  }

	public final void startListening() {
		// The listener is added on the Toolkit, so it sees key events from every window of the
		// application. That is why eventDispatched filters by component type, window, modality and
		// active function.
		resolveFunctionManager().getViewportComponent().getComponent().getToolkit().addAWTEventListener(this, AWTEvent.KEY_EVENT_MASK);
	}

	public final void stopListening() {
		resolveFunctionManager().getViewportComponent().getComponent().getToolkit().removeAWTEventListener(this);
	}

  //-------------------------------------------------
  //</editor-fold>

	/**
	 * Add action in front.
	 * <p>
	 * If the action is already there nothing happen.
	 * 
	 * @param action  action to add
	 */
	public final void addInFront(ToolAction action) {
		synchronized (actions) {
			if (!actions.contains(action)) {
				// Index 0 gives this action precedence, because matching actions are tried in
				// array order.
				actions.add(0, action);
				actionArray = actions.toArray(new ToolAction[0]);
			}
		}
	}

	/**
	 * Add action.
	 * <p>
	 * If the action is already there nothing happen.
	 * 
	 * @param action  action to add
	 */
	public final void add(ToolAction action) {
		synchronized (actions) {
			if (!actions.contains(action)) {
				actions.add(action);
				actionArray = actions.toArray(new ToolAction[0]);
			}
		}
	}

	/**
	 * Remove an action.
	 * <p>
	 * If the action is not there nothing happen.
	 * 
	 * @param action  action to remove
	 */
	public final void remove(ToolAction action) {
		synchronized (actions) {
			actions.remove(action);
			actionArray = actions.toArray(new ToolAction[0]);
		}
	}
	
	public final void printKeystrokes() {
		final ToolAction[] actions = this.actionArray;
		Message.print("KeyboardManager", " * Number of keystrokes : "+actions.length);
		for (int i=0; i<actions.length; i++) {
			ToolAction action = actions[i];
			final String mnemonic = action.getMnemonic();
			if (mnemonic!=null) {
				Message.print("KeyboardManager", "  - Checking action '"+action.getLabel()+"' mnemonic '"+mnemonic+"'");
				
			}
		}
	}

	/**
	 * Return the {@code CTRL} key down condition.
	 * 
	 * @return  <code>true</code> if Ctrl key is down, <code>false</code> otherwise
	 */
	public final boolean getCtrlStatus() {
		// Reflects the last event dispatched, not the live keyboard. Every event other than
		// KEY_PRESSED resets all three flags to false.
		return  (ctrlDown);
	}

	/**
	 * Return the {@code SHIFT} key down condition.
	 * 
	 * @return  <code>true</code> if Shift key is down, <code>false</code> otherwise
	 */
	public final boolean getShiftStatus() {
		return  (shiftDown);
	}

	/**
	 * Return the {@code ALT} key down condition.
	 * 
	 * @return  <code>true</code> if Alt key is down, <code>false</code> otherwise
	 */
	public final boolean getAltStatus() {
		return  (altDown);
	}

	/**
	 * Handles key presses. The {@code KeyboardManager} records the state of the keys
	 * {@code CTRL}, {@code SHIFT} and {@code ALT} from the event and discards events from
	 * text-like components, from windows other than the viewport window, its dialogs and the
	 * valid windows, from modal dialogs and while the active function implements
	 * {@link NoKeyEvents}.
	 * <p>
	 * <table border='1'><tr><td>
	 * <strong>NOTE 1:</strong> if more than one enabled <strong>ToolAction</strong> accepts the
	 * keystroke a warning is printed and the actions are tried in order until one consumes it.
	 * <p>
	 * <strong>NOTE 2:</strong> if a <strong>menu-bar</strong> item has the keystroke as its
	 * accelerator nothing is done because it will be handled by the
	 * {@link JMenuBar} (Swing)
	 * </td></tr></table>
	 * </p>
	 */
	@Override
	public final void eventDispatched(final AWTEvent e) {
		//------------------------------------------
		//-- Initial states
		//--
		ctrlDown  = false;
		shiftDown = false;
		altDown   = false;
		//------------------------------------------
		//-- Test key events
		//--
		if (!(e instanceof KeyEvent)) {
			return;
		}
		final KeyEvent ke = (KeyEvent)e;
		final int id = ke.getID();
		// Only KEY_PRESSED goes on. Typed, released and other events return with all three
		// modifier flags left false.
		switch (id) {
			case KeyEvent.KEY_PRESSED: /*Go on with ctrl and shift condition*/   break;
			case KeyEvent.KEY_TYPED: /*do nothing*/  return;
			case KeyEvent.KEY_RELEASED: /*do nothing*/ return;
			default: return;
		}
		//------------------------------------------
		//-- Test noninheritable types
		//--
		ctrlDown  = ke.isControlDown();
		shiftDown = ke.isShiftDown();
		altDown   = ke.isAltDown();
		boolean discardType = false;
		Component component = ke.getComponent();
		// Keys pressed in text fields, combo boxes, spinners, tables and trees stay with those
		// components instead of triggering viewport actions.
		if (component instanceof TextComponent) {
			discardType=true;
		} else if (component instanceof JComboBox) {
			discardType=true;
		} else if (component instanceof JSpinner) {
			discardType=true;
		} else if (component instanceof JTable) {
			discardType=true;
		} else if (component instanceof JTree) {
			discardType=true;
		} else if (component instanceof JTextComponent) {
			discardType=true;
		}
		if (discardType) {
			Message.printWarning("KeyboardManager", "Certain component types are discarded : "+component);
			return;
		}
		//------------------------------------------
		//-- Test the source window
		//--
		if (viewportWindow==null) {
			// Resolved lazily on the first key event and then cached. While the viewport has no
			// parent window, events are dropped and the lookup is retried on the next one.
			viewportWindow = Components.getParentWindow(resolveFunctionManager().getViewportComponent().getComponent());
			if (viewportWindow==null) {
				return;
			}
		}
		Window sourceWindow = Components.getParentWindow(ke.getComponent());
		if (sourceWindow==null) {
			return;
		}
		Window ownerWindow = sourceWindow;
		if (sourceWindow instanceof Dialog) {
			ownerWindow = sourceWindow.getOwner();
		}
		boolean acceptedWindow = sourceWindow==viewportWindow || ownerWindow==viewportWindow;
		if (!acceptedWindow && validWindows!=null) {
			acceptedWindow = validWindows.contains(sourceWindow);
		}
		if (!acceptedWindow) {
			return;
		}
		// Keys pressed in a modal dialog never reach the actions.
		if (sourceWindow instanceof Dialog) {
			Dialog dialog = (Dialog)sourceWindow;
			if (dialog.isModal()) {
				return;
			}
		}
		//------------------------------------------
		//-- Test if is consumed sources
		//--
		if (resolveFunctionManager().getActiveFunction() instanceof NoKeyEvents) {
			return;
		}
		//------------------------------------------
		//-- From this point we have a KeyboardEvent ok.
		//------------------------------------------
		final AWTKeyStroke ks = AWTKeyStroke.getAWTKeyStrokeForEvent(ke);
		if (ks==null) {
			return;
		}
		//------------------------------------------
		//-- Dont apply it to the Action map if the keystroke is present in one of the Menubar menus.
		//-- The menus will do the work.
		//--
		boolean consumeMenuMemo = false;
		Window source = sourceWindow;
		AWTKeyStroke memo = ks;
		// Only a JFrame's menu bar is searched, and only the direct items of each top-level menu.
		// Accelerators inside nested submenus are not found here.
		if (source instanceof JFrame) {
			JFrame frame = (JFrame)source;
			JMenuBar menuBar = frame.getJMenuBar();
			if (menuBar!=null) {
				menuloop: {
					for (int i=0; i<menuBar.getMenuCount(); i++) {
						JMenu menu = menuBar.getMenu(i);
						if (menu!=null) {
							for (int j=0; j<menu.getItemCount(); j++) {
								JMenuItem jmi = menu.getItem(j);
								if (jmi!=null) {
									KeyStroke ksm = jmi.getAccelerator();
									if (ksm!=null) {
										// KeyStroke extends AWTKeyStroke, so equals compares key
										// code, modifiers and the on-release flag against the
										// pressed-key stroke.
										if (ksm.equals(memo)) {
											consumeMenuMemo=true;
											break menuloop;
										}
									}
								}
							}
						}
					}
				}
			}
		}
		if (consumeMenuMemo) {
			Message.print("KeyboardManager", "The menubar will handle keystroke '"+ks+"'");
			return;
		}
		
		//------------------------------------------
		//-- Test if the any of the keystrokes in the list accept this keystroke
		//-- and is enabled.
		//-- Iterates the locals keystroke array
		//--
		if (ke.getKeyChar() == KeyEvent.VK_ESCAPE) {
			Message.print("KeyboardManager", "Activate pan function when click 'Escape' key");
			NavigationActions.activatePanFunction(this.desktop);
			return;
		} else if (ke.getKeyChar() == KeyEvent.VK_TAB) {
			Message.print("KeyboardManager", "Set focus on Map when click 'Tab' key");
			if(desktop != null) {
				if (!this.desktop.isView3D()) {
					this.desktop.getViewportComponent2D().getComponent().requestFocus();
				} else if (!this.desktop.isViewGL()) {
					this.desktop.getViewerComponent3D().getComponent().requestFocus();
				} else {
					this.desktop.getViewerComponentGL().getComponent().requestFocus();
				}
			}
			return;
		}
		// Collects enabled actions that accept the stroke, keeping array order, so actions added
		// with addInFront are tried first.
		final ToolAction[] actions = this.actionArray;
		final ArrayList<ToolAction> validActions = new ArrayList<ToolAction>();
        for(int i=0; i<actions.length; i++) {
			ToolAction action = actions[i];
			final boolean isEnabledAction = action.isEnabled();
			final boolean isAcceptedKeystroke = action.accepts(ks);
			if (isEnabledAction && isAcceptedKeystroke) {
				validActions.add(action);
			}
		}
		if (validActions.size()>1) {
			Message.printWarning("KeyboardManager", "Multiple actions ("+validActions.size()+") intercept keystroke "+KeyEvent.getKeyText(ke.getKeyCode()));
			for (ToolAction action : validActions) {
				Message.print("KeyboardManager", "Action '"+action.getCommand()+"', '"+action.getLabel()+"', "+action.getClass().getName());
			}
		}
		//------------------------------------------
		//-- Now all the actions found are tried in order.
		//-- The first action that consumes the keystroke stops the propagation.
		//--
		for (ToolAction action : validActions) {
			Message.print("KeyboardManager", "Applying keystroke '"+ks+"' to action '"+action.getCommand()+"', '"+action.getLabel()+"', "+action.isEnabled()+", "+action.getClass().getName());
			// A true result stops the chain. The KeyEvent itself is never consumed here, so normal
			// dispatch to the focused component continues.
			final boolean consumed = action.doAction2();
			if (consumed) {
				Message.print("KeyboardManager", "Action consumed");
				break;
			} else {
				Message.print("KeyboardManager", "Action not consumed");
			}
		}
	}
}
