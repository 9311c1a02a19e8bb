/*
 * Builds a wizard panel from the given wizard, with an overview pane and a navigation bar, and
 * registers or unregisters the bar's next, previous, finish and cancel actions with a keyboard
 * manager. The constructor creates both containers and wraps them into the panel that
 * getWizardComponent returns. addKeystrokes and removeKeystrokes apply the same mnemonic check to
 * the actions of that navigation component. A removal therefore undoes an earlier registration, as
 * long as the actions' mnemonics have not changed in between.
 */
package com.torvibex.orbitx.uif.viewport;

import com.torvibex.tool.action.ToolAction;
import com.torvibex.tool.wizard2.I_Wizard;
import com.torvibex.tool.wizard2.WizardStyle;
import com.torvibex.tool.wizard2.container.NavigationComponent;
import com.torvibex.tool.wizard2.container.OverviewComponent;

import javax.swing.JComponent;

/**
 * Add keystroke manager to the navigation wizard component
 */
public class NavigationKeystrokeWizard {
        
        /**
         * Kept so the no-argument addKeystrokes and removeKeystrokes act on the same manager that
         * was given to the constructor.
         */
        private KeyboardManager keyboardManager;
        
        private OverviewComponent overviewComponent;
        private NavigationComponent navigationComponent;
        
        private JComponent wizardComponent;
        
        public NavigationKeystrokeWizard(KeyboardManager keyboardManager, I_Wizard wizard) {
                this.keyboardManager = keyboardManager;
                overviewComponent = new OverviewComponent(wizard);
                // Kept in a field because the keystroke methods read its actions after
                // construction; the panel built on the next line embeds this same instance.
                navigationComponent = new NavigationComponent(2,wizard);
                wizardComponent = WizardStyle.wizardPanel(wizard, overviewComponent, navigationComponent);
        }
        
        public JComponent getWizardComponent() {
                return wizardComponent;
        }
        
        /**
         * An action counts only when it exists and has a mnemonic. A missing button or a null
         * mnemonic is skipped, so no null action is handed to the keyboard manager.
         */
        private static boolean hasMnemonic(ToolAction action) {
                if (action==null) return false;
                if (action.getMnemonic()==null) return false;
                return true;
        }
        
        public void addKeystrokes() {
                addKeystrokes(keyboardManager, navigationComponent);
        }
        public void removeKeystrokes() {
                removeKeystrokes(keyboardManager, navigationComponent);
        }
        /**
         * Static so a caller holding its own navigation component and manager can register it
         * without this wrapper; actions are added in the order next, previous, finish, cancel.
         */
        public static void addKeystrokes(KeyboardManager keyboardManager, NavigationComponent navigationComponent) {
                ToolAction nextAction = navigationComponent.getNextButton();
                if (hasMnemonic(nextAction)) keyboardManager.add(nextAction);
                ToolAction previousAction = navigationComponent.getPreviousButton();
                if (hasMnemonic(previousAction)) keyboardManager.add(previousAction);
                ToolAction finishAction = navigationComponent.getFinishAction();
                if (hasMnemonic(finishAction)) keyboardManager.add(finishAction);
                ToolAction cancelAction = navigationComponent.getCancelAction();
                if (hasMnemonic(cancelAction)) keyboardManager.add(cancelAction);
        }
        /**
         * Mirrors addKeystrokes with the same checks, so only actions that would have been added
         * are removed.
         */
        public static void removeKeystrokes(KeyboardManager keyboardManager, NavigationComponent navigationComponent) {
                ToolAction nextAction = navigationComponent.getNextButton();
                if (hasMnemonic(nextAction)) keyboardManager.remove(nextAction);
                ToolAction previousAction = navigationComponent.getPreviousButton();
                if (hasMnemonic(previousAction)) keyboardManager.remove(previousAction);
                ToolAction finishAction = navigationComponent.getFinishAction();
                if (hasMnemonic(finishAction)) keyboardManager.remove(finishAction);
                ToolAction cancelAction = navigationComponent.getCancelAction();
                if (hasMnemonic(cancelAction)) keyboardManager.remove(cancelAction);
        }
        
}
