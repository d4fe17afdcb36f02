/*
 * Holds the drawing style of one geometry: marker shape and size, line width and pattern, colours,
 * label look and visibility, plus an optional marker image. Most setters return this so calls can
 * be chained. A two-argument setter called with global true on a display that has an owning
 * SimpleGeometry applies the value to that geometry's three displays (selected, standard and off)
 * through their one-argument setters; otherwise only this object changes. getStoke turns linewidth
 * and linetype into a Stroke.
 */
package at.grid.gui;

import java.awt.Color;
import java.awt.Image;

public class GeometryDisplay
{
    /**
     * Optional image for point markers; it stays null unless set through setPointmarker.
     */
    Image pointmarker=null;

    public int size=10;
    public float fontsize=12f;
    public int linewidth=5;
    public Color color=Color.RED;
    public Color labelcolor=new Color(51,105,255);
    public Color labeltextcolor=Color.WHITE;
    public Color fillcolor=Color.RED;
    /**
     * Marker shape, one of NONE to CIRCLE; it starts as CIRCLE (4), but every constructor
     * overwrites it.
     */
    public int type=4;
    /**
     * Line pattern, one of LINE_SOLID, LINE_DASH or LINE_DOT; read by getStoke.
     */
    public int linetype=LINE_SOLID;
    public boolean visible=true;
    public boolean labelwithbackground=true;
    /**
     * Line patterns use the values 5 to 7 and marker shapes 0 to 4; they are stored in linetype
     * and type respectively.
     */
    public static final int LINE_DOT=7;
    public static final int LINE_DASH=6;
    public static final int LINE_SOLID=5;
    public static final int CIRCLE=4;
    public static final int RECT=3;
    public static final int PLUS=2;
    public static final int X=1;
    public static final int NONE=0;

    /**
     * Owning geometry; it is null after the one-argument constructor, which makes every global
     * flag act as local.
     */
    private SimpleGeometry geom=null;

    public GeometryDisplay(int type)
    {
        this.type=type;
    }

    /**
     * Use this constructor for displays owned by a geometry, so that the global setters can reach
     * its sibling displays.
     */
    public GeometryDisplay(int type, SimpleGeometry parent)
    {
        this.type=type;
        this.geom=parent;
    }

    /**
     * The factories set type twice, through the constructor and through setDisplay, leave the
     * other fields at their defaults and give the result no owner.
     */
    static public GeometryDisplay createCircle(int size, Color color)
    {
        GeometryDisplay ret = new GeometryDisplay(CIRCLE);
        ret.setDisplay(CIRCLE,size,color);
        return ret;
    }

    static public GeometryDisplay createPlus(int size, Color color)
    {
        GeometryDisplay ret = new GeometryDisplay(PLUS);
        ret.setDisplay(PLUS,size,color);
        return ret;
    }

    static public GeometryDisplay createX(int size, Color color)
    {
        GeometryDisplay ret = new GeometryDisplay(X);
        ret.setDisplay(X,size,color);
        return ret;
    }

    public boolean getLabelWithBackground()
    {
        return labelwithbackground;
    }

    /**
     * Dotted draws 3 units on and 6 off; dashed draws 15 on and 10 off. Both use square caps and
     * mitre joins with limit 10, and start at phase 0. Any other linetype value falls back to a
     * plain solid stroke of the same width.
     */
    public java.awt.Stroke getStoke()
    {
        if (linetype==LINE_DOT)
        {
            return new java.awt.BasicStroke(linewidth,
                    java.awt.BasicStroke.CAP_SQUARE,
                    java.awt.BasicStroke.JOIN_MITER,
                    10f,new float[]{3,6},0f);
        }
        if (linetype==LINE_DASH)
        {
            return new java.awt.BasicStroke(linewidth,
                    java.awt.BasicStroke.CAP_SQUARE,
                    java.awt.BasicStroke.JOIN_MITER,
                    10f,new float[]{15,10},0f);
        }
        return new java.awt.BasicStroke(linewidth);
    }

    public GeometryDisplay setColor(Color newcolor)
    {
        return setColor(newcolor,false);
    }

    /**
     * With global set, this object's own color changes only if it is one of the owner's three
     * displays, because the forwarded calls are local.
     */
    public GeometryDisplay setColor(Color newcolor, boolean global)
    {
        if (global && geom!=null)
        {
            geom.getDisplaySel().setColor(newcolor);
            geom.getDisplayStandard().setColor(newcolor);
            geom.getDisplayOff().setColor(newcolor);
        }
        else
            color=newcolor;
        return this;
    }

    /**
     * Width and pattern are set on this display only; the convenience line setters never forward
     * to the owner.
     */
    public void setDashedLine(int width)
    {
        setLinewidth(width);
        setLinetype(LINE_DASH);
    }

    public GeometryDisplay setDisplay(int type, int size, Color color)
    {
        return setDisplay(type, size, color,false);
    }

    public GeometryDisplay setDisplay(int type, int size, Color color, boolean global)
    {
        if (global && geom!=null)
        {
            geom.getDisplaySel().setDisplay(type, size,color);
            geom.getDisplayStandard().setDisplay(type, size,color);
            geom.getDisplayOff().setDisplay(type, size,color);
        }
        else
    	{
            // The local branch changes shape, size and color together and leaves the other fields
            // alone.
            this.size=size;
            this.type=type;
            this.color=color;
    	}
        return this;
    }

    public void setDottedLine(int width)
    {
        setLinewidth(width);
        setLinetype(LINE_DOT);
    }

    public void setFontSize(float newfontsize)
    {
        setFontSize(newfontsize,false);
    }

    /**
     * Returns nothing, unlike most setters, so it cannot be chained.
     */
    public void setFontSize(float newfontsize, boolean global)
    {
        if (global && geom!=null)
        {
            geom.getDisplaySel().setFontSize(newfontsize);
            geom.getDisplayStandard().setFontSize(newfontsize);
            geom.getDisplayOff().setFontSize(newfontsize);
        }
        else
            fontsize=newfontsize;
    }

    public GeometryDisplay setLabelColor(Color color)
    {
        return setLabelColor(color,false);
    }

    public GeometryDisplay setLabelColor(Color newcolor, boolean global)
    {
        if (global && geom!=null)
        {
            geom.getDisplaySel().setLabelColor(newcolor);
            geom.getDisplayStandard().setLabelColor(newcolor);
            geom.getDisplayOff().setLabelColor(newcolor);
        }
        else
            labelcolor=newcolor;
        return this;
    }

    public GeometryDisplay setLabelTextColor(Color color)
    {
        return setLabelTextColor(color,false);
    }

    public GeometryDisplay setLabelTextColor(Color newcolor, boolean global)
    {
        if (global && geom!=null)
        {
            geom.getDisplaySel().setLabelTextColor(newcolor);
            geom.getDisplayStandard().setLabelTextColor(newcolor);
            geom.getDisplayOff().setLabelTextColor(newcolor);
        }
        else
            labeltextcolor=newcolor;
        return this;
    }

    public GeometryDisplay setLabelWithBackground(boolean b)
    {
        return setLabelWithBackground(b,false);
    }

    public GeometryDisplay setLabelWithBackground(boolean b, boolean global)
    {
        if (global && geom!=null)
        {
            geom.getDisplaySel().setLabelWithBackground(b);
            geom.getDisplayStandard().setLabelWithBackground(b);
            geom.getDisplayOff().setLabelWithBackground(b);
        }
        else
        labelwithbackground=b;
        return this;
    }

    public void setLinetype(int newtype)
    {
        setLinetype(newtype, false);
    }

    /**
     * Also returns nothing, so it ends a chain.
     */
    public void setLinetype(int newtype, boolean global)
    {
        if (global && geom!=null)
        {
            geom.getDisplaySel().setLinetype(newtype);
            geom.getDisplayStandard().setLinetype(newtype);
            geom.getDisplayOff().setLinetype(newtype);
        }
        else
            linetype=newtype;
    }

    public GeometryDisplay setLinewidth(int width)
    {
        return setLinewidth(width, false);
    }

    public GeometryDisplay setLinewidth(int newwidth, boolean global)
    {
        if (global && geom!=null)
        {
            geom.getDisplaySel().setLinewidth(newwidth);
            geom.getDisplayStandard().setLinewidth(newwidth);
            geom.getDisplayOff().setLinewidth(newwidth);
        }
        else
            linewidth=newwidth;
        return this;
    }

    public GeometryDisplay setPointmarker(Image pm)
    {
        return setPointmarker(pm, false);
    }

    public GeometryDisplay setPointmarker(Image pm, boolean global)
    {
        if (global && geom!=null)
        {
            geom.getDisplaySel().setPointmarker(pm);
            geom.getDisplayStandard().setPointmarker(pm);
            geom.getDisplayOff().setPointmarker(pm);
        }
        else
            pointmarker=pm;
        return this;
    }

    public void setSolidLine(int width)
    {
        setLinewidth(width);
        setLinetype(LINE_SOLID);
    }

    /**
     * setType and setVisible have no global variant and only ever affect this display.
     */
    public GeometryDisplay setType(int type)
    {
        this.type=type;
        return this;
    }

    public GeometryDisplay setVisible(boolean visible)
    {
        this.visible=visible;
        return this;
    }
}
