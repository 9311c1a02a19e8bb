package com.torvibex.app.torvibex.theme;

import com.jgoodies.looks.plastic.PlasticXPLookAndFeel;
import com.jgoodies.looks.plastic.theme.LightGray;
import com.torvibex.tool.ui.OrbitColor;

import javax.swing.plaf.ColorUIResource;

/**
 * The look and feel of the program (the one Start installs): the JGoodies Plastic XP look in
 * light grey, with the focus and selection colours of the program's own components
 * ({@link com.torvibex.orbitx.uif.util.OrbitLookAndFeel}) and the greys of {@link OrbitColor}.
 */
public final class OrbitLookAndFeel extends PlasticXPLookAndFeel {

    private static final long serialVersionUID = 1L;

    /**
     * Create the look and feel with the program's theme.
     */
    public OrbitLookAndFeel() {
        setPlasticTheme(new OrbitTheme());
    }

    @Override
    public String getID() {
        return "Orbit";
    }

    @Override
    public String getName() {
        return "Orbit";
    }

    @Override
    public String getDescription() {
        return "The look and feel of the program, based on JGoodies Plastic XP";
    }

    /**
     * The colours of the program on the light grey Plastic theme.
     */
    public static final class OrbitTheme extends LightGray {

        @Override
        public String getName() {
            return "Orbit";
        }

        /** The focus colour of the program's components. */
        @Override
        public ColorUIResource getFocusColor() {
            return new ColorUIResource(com.torvibex.orbitx.uif.util.OrbitLookAndFeel.getFocusColor());
        }

        /** The light grey of the program's panels. */
        @Override
        protected ColorUIResource getSecondary3() {
            return new ColorUIResource(OrbitColor.GRAY_6);
        }

        /** The mid grey of the program's borders. */
        @Override
        protected ColorUIResource getSecondary2() {
            return new ColorUIResource(OrbitColor.GRAY_4);
        }
    }
}
