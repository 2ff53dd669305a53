/*
 * Builds a fixed palette of 30 colors once at class load, taken from JFreeChart's default paint
 * sequence. It drops the first seven paints and skips light gray and light yellow. Each instance
 * keeps its own counter and hands out palette entries in order. An entry can be returned opaque,
 * at alpha 127, or as a gradient from a brighter to a darker shade. The static helpers build the
 * same gradient or transparent form for any given color.
 */
package com.mivazo.showcase.applet.utils;

import java.awt.Color;
import java.awt.GradientPaint;
import java.util.Vector;

import org.jfree.chart.ChartColor;
import org.jfree.chart.plot.DefaultDrawingSupplier;
import org.jfree.chart.plot.DrawingSupplier;

public class ColorFactory {
    private int colorInt = 0;
    
    private static class RGB {
        private int r = 0;
        private int g = 0;
        private int b = 0;
        
        public RGB(int r, int g, int b) {
            this.r = r;
            this.g = g;
            this.b = b;
        }
        
        public String toString() {
            return new StringBuffer("RGB: ").append(r).append(", ").append(g).append(", ").append(b).toString();
        }

    }
    
    private static Vector<RGB> rgbs = new Vector<RGB>();
    
    
    static {
        
        DrawingSupplier ds = new DefaultDrawingSupplier();
        
        // Advances past the supplier's first seven paints, so the palette starts at the eighth.
        for (int i=0;i<7;i++) {
            ds.getNextPaint();
        }
        
        // i is stepped back for each rejected light color, so only accepted colors count toward
        // the 30 entries.
        for (int i=0;i<30;i++) {
            Color c = (Color)ds.getNextPaint();
            
            
            // Skip too light colors
            if (c == Color.lightGray || c == ChartColor.LIGHT_YELLOW) {
                //no good
                i--;
            }
            else {
                rgbs.add(new RGB(c.getRed(), c.getGreen(), c.getBlue()));
            }
        }

    }
    
    
	/**
	 * return a consistently ordered color
	 */
    public Color colorFactory() {
       
        // The counter is pre-incremented, so the first call returns entry 1; calls 1 to 30 return
        // entries 1 through 29, then 0.
        RGB rgb = rgbs.get(++colorInt%30);
        
        return new Color(rgb.r, rgb.g, rgb.b);
    
    }
    
    public Color transparentColorFactory() {
        // Shares the counter with colorFactory, so mixed calls advance through one sequence.
        RGB rgb = rgbs.get(++colorInt%30);
        
        return new Color(rgb.r, rgb.g, rgb.b, 127);
    }
    
    public GradientPaint gradientPaintFactory() {
        Color c = transparentColorFactory();
        
        return makeGradientPaint(c);
    }
    
    public static GradientPaint makeGradientPaint(Color c) {
        Color b = c.brighter();
        Color d = c.darker();
        
        // Both points are (0,0), with the brighter shade at the start and the darker at the end.
        return new GradientPaint(0, 0, b, 0, 0, d);
    }
    
   /**
    * Alpha 127 of 255 is roughly half opaque, the same value transparentColorFactory uses.
    */
   public static Color makeTransparent(Color c) {
       return new Color(c.getRed(), c.getGreen(), c.getBlue(), 127);
   }
    
}
