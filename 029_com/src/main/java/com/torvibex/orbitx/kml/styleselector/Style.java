/*
 * Models a KML Style element that holds up to six optional sub-styles: balloon, icon, label, line,
 * list and polygon. Instances are built fluently: start from create and chain the setters, each of
 * which returns the same object. serialize lets the superclass produce the Style element and then
 * appends one child for each sub-style that is not null. deserialize lets the superclass read the
 * shared data and then fills each sub-style from its matching child element. Both methods visit
 * the sub-styles in the same fixed order.
 */
package com.torvibex.orbitx.kml.styleselector;

import com.torvibex.orbitx.kml.ReadUtilities;
import com.torvibex.orbitx.kml.style.BalloonStyle;
import com.torvibex.orbitx.kml.style.IconStyle;
import com.torvibex.orbitx.kml.style.LabelStyle;
import com.torvibex.orbitx.kml.style.LineStyle;
import com.torvibex.orbitx.kml.style.ListStyle;
import com.torvibex.orbitx.kml.style.PolyStyle;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class Style extends StyleSelector{
   
    
    //Styles
    private BalloonStyle balloonStyle;
    private IconStyle iconStyle;
    private LabelStyle labelStyle;
    private LineStyle lineStyle;
    private ListStyle listStyle;
    private PolyStyle polyStyle;
    
    /**
     * The id is set through the inherited id method so that other elements can refer to this
     * style, as StyleMap does with "#" plus this id.
     */
    public static Style create(String id){
        Style s = new Style();
        s.id(id);
        return s;
    }
    
    public BalloonStyle getBalloonStyle() {
        return balloonStyle;
    }

    public Style balloonStyle(BalloonStyle balloonStyle) {
        this.balloonStyle = balloonStyle;
        return this;
    }

    public IconStyle getIconStyle() {
        return iconStyle;
    }

    public Style iconStyle(IconStyle iconStyle) {
        this.iconStyle = iconStyle;
        return this;
    }

    public LabelStyle getLabelStyle() {
        return labelStyle;
    }

    public Style labelStyle(LabelStyle labelStyle) {
        this.labelStyle = labelStyle;
        return this;
    }

    public LineStyle getLineStyle() {
        return lineStyle;
    }

    public Style lineStyle(LineStyle lineStyle) {
        this.lineStyle = lineStyle;
        return this;
    }

    public ListStyle getListStyle() {
        return listStyle;
    }

    public Style listStyle(ListStyle listStyle) {
        this.listStyle = listStyle;
        return this;
    }

    public PolyStyle getPolyStyle() {
        return polyStyle;
    }

    public Style polyStyle(PolyStyle polyStyle) {
        this.polyStyle = polyStyle;
        return this;
    }

    @Override
    public String getElementName() {
        return "Style";
    }

    @Override
    public Node serialize(Node parent) {
        // The superclass call creates the Style element under parent, and the cast to Element lets
        // the sub-styles append to it. Children are written in the order balloon, icon, line,
        // poly, label, list, which is not the order of the fields.
        Element node = (Element)super.serialize(parent);
        if(balloonStyle != null)
            balloonStyle.serialize(node);
        if(iconStyle != null)
            iconStyle.serialize(node);
        if(lineStyle != null)
            lineStyle.serialize(node);
        if(polyStyle != null)
            polyStyle.serialize(node);
        if(labelStyle != null)
            labelStyle.serialize(node);
        if(listStyle != null)
            listStyle.serialize(node);
        return node;
    }

    @Override
    public void deserialize(Node node) throws Exception {
        super.deserialize(node);
        // Every sub-style field is reassigned here, so sub-styles set before deserializing are
        // replaced by whatever readChild returns for that element name.
        balloonStyle = (BalloonStyle) ReadUtilities.readChild(node, BalloonStyle.class.getCanonicalName(),"BalloonStyle");
        iconStyle = (IconStyle) ReadUtilities.readChild(node,IconStyle.class.getCanonicalName(),"IconStyle");
        lineStyle = (LineStyle) ReadUtilities.readChild(node,LineStyle.class.getCanonicalName(),"LineStyle");
        polyStyle = (PolyStyle) ReadUtilities.readChild(node,PolyStyle.class.getCanonicalName(),"PolyStyle");
        labelStyle = (LabelStyle) ReadUtilities.readChild(node,LabelStyle.class.getCanonicalName(),"LabelStyle");
        listStyle = (ListStyle) ReadUtilities.readChild(node,ListStyle.class.getCanonicalName(),"ListStyle");        
    }

    
    
}
