package com.torvibex.app.ext.imagecalculator.syntax;

import java.awt.Color;

import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

/**
 * The expression editor of the image calculator: a text pane that colours the expression as it is
 * typed or set, after the tokens of its {@link FormulaScanner}. Functions are blue, logical
 * functions purple, numbers dark green, image references bold brown, unknown words red.
 */
public final class SyntaxHighlighter extends JTextPane {

    private static final long serialVersionUID = 1L;

    private final FormulaScanner scanner;

    /** True while a highlighting is queued, so a burst of edits is coloured once. */
    private boolean pending;

    /**
     * Create the editor.
     *
     * @param scanner the scanner that splits the text into tokens
     */
    public SyntaxHighlighter(FormulaScanner scanner) {
        this.scanner = scanner;
        getStyledDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                queueHighlight();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                queueHighlight();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                /* Attribute changes are the highlighting itself. */
            }
        });
    }

    /* The document can't be changed while it notifies: the colours are set afterwards. */
    private void queueHighlight() {
        if (!pending) {
            pending = true;
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    pending = false;
                    highlight();
                }
            });
        }
    }

    /**
     * Colour the whole text after its tokens.
     */
    public void highlight() {
        StyledDocument document = getStyledDocument();
        String text = getText();
        document.setCharacterAttributes(0, text.length(), style(FormulaScanner.OPERATOR), true);
        for (FormulaScanner.Token token : scanner.scan(text)) {
            document.setCharacterAttributes(token.getStart(), token.getLength(), style(token.getType()), true);
        }
    }

    /**
     * The style of a kind of token.
     *
     * @param type a token kind of {@link FormulaScanner}
     * @return its attributes
     */
    static SimpleAttributeSet style(int type) {
        SimpleAttributeSet attributes = new SimpleAttributeSet();
        switch (type) {
            case FormulaScanner.FUNCTION:
                StyleConstants.setForeground(attributes, Color.BLUE);
                break;
            case FormulaScanner.LOGIC:
                StyleConstants.setForeground(attributes, new Color(128, 0, 128));
                break;
            case FormulaScanner.NUMBER:
                StyleConstants.setForeground(attributes, new Color(0, 128, 0));
                break;
            case FormulaScanner.IMAGE:
                StyleConstants.setForeground(attributes, new Color(128, 64, 0));
                StyleConstants.setBold(attributes, true);
                break;
            case FormulaScanner.UNKNOWN:
                StyleConstants.setForeground(attributes, Color.RED);
                break;
            default:
                StyleConstants.setForeground(attributes, Color.BLACK);
                break;
        }
        return attributes;
    }
}
