package y.view;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.util.HashMap;

/**
 * Printing functionality for the {@link y.view.Graph2DView 2D view}.
 * The main function of this class is realized in its print method that
 * draws the diagram on a certain {@link java.awt.print.PageFormat page}.
 * This class administrates the advanced printing parameters that can be set up
 * here and paints additional header and footer data on each page.
 */
public class Graph2DPrinter
implements Printable {
    private Graph2DView view;
    private int posterRows = 1;
    private int posterColumns = 1;
    private byte clipType = CLIP_GRAPH;
    private boolean posterCoords = false;
    private double scalingFactor = 1;
    private byte scalingType = SCALING_AUTO;
    private RenderingHints renderingHints;
    private boolean centerContentsOnPage = true;

    TitleDrawable titleDrawable;
    FooterDrawable footerDrawable;
    Rectangle2D customClip;
    
    /**
     * Creates a new printing delegate for the given view.
     */
    public Graph2DPrinter(Graph2DView view) {
        this.view = view;
        titleDrawable = new DefaultTitleDrawable();
        renderingHints = new RenderingHints(new HashMap());
        renderingHints.put(RenderingHints.KEY_FRACTIONALMETRICS,
                           RenderingHints.VALUE_FRACTIONALMETRICS_ON);
    }
    
    /**
     * Sets whether to draw the poster ([column, row]-pairs currently
     * printed to top-left corner of the page).
     */
    public void setPrintPosterCoords(boolean posterCoords) {
    	this.posterCoords = posterCoords;
    }

	/**
	 * Returns whether to draw the poster ([column, row]-pairs
	 * currently printed to top-left corner of page).
	 */
    public boolean getPrintPosterCoords() {
    	return this.posterCoords;
    }
    /**
     * Returns whether the contents of the view should be centered on the page
     * horizontally and vertically. By default, printing centers the contents.
     * @see #setCenterContentsOnPageEnabled
     */
    public boolean isCenterContentsOnPageEnabled(){
    	return centerContentsOnPage;
    }

    /**
     * Specified whether the contents of the view should be centered on the page
     * horizontally and vertically. By default, printing centers the contents.
     * @see #isCenterContentsOnPageEnabled
     */
    public void setCenterContentsOnPageEnabled(boolean enabled){
    	centerContentsOnPage = enabled;
    }
    /**
     * Sets the number of rows to print for a poster size.
     * 
     */
    public void setPosterRows(int rows) {
        posterRows = rows;
    }

    /**
     * Sets the number of columns to print for poster size.
     */
    public void setPosterColumns(int columns) {
        posterColumns = columns;
    }

    /**
     * Gets the number of rows to print for poster size.
     */
    public int getPosterRows() {
        return posterRows;
    }

    /**
     * Gets the number of colums to print for poster size.
     */
    public int getPosterColumns() {
        return posterColumns;
    }

    /**
     * Sets the type of clip (visible part of the diagram) to print for poster
     * size.
     * @param clipType one of {@link #CLIP_CUSTOM}, {@link #CLIP_GRAPH}, or
     * {@link #CLIP_VIEW}.
     * @see #setCustomClip
     */
    public void setClipType(byte clipType) {
        this.clipType = clipType;
    }

    /**
     * Gets the type of clip (visible part of the diagram) to print for poster
     * size.
     * @see #setClipType
     */
    public byte getClipType() {
        return clipType;
    }

    /**
     * Sets the printing scale factor. Used for fixed scaling if
     * {@link #setScalingType} method has been invoked with
     * {@link #SCALING_FIX} as argument.
     * If 0.5 is given, the diagram is printed on half size.
     */
    public void setScalingFactor(double factor) {
        this.scalingFactor = factor;
    }

    /**
     * Gets the printing scale factor. Used for fixed scaling if
     * {@link #setScalingType} method has been invoked with
     * {@link #SCALING_FIX} as argument.
     * @see #setScalingFactor
     */
    public double getScalingFactor() {
        return scalingFactor;
    }

    /**
     * Sets the scaling type: automatic or fix.
     * @param scalingType one of {@link #SCALING_AUTO} or
     * {@link #SCALING_FIX}.
     * @see #getScalingType
     */
    public void setScalingType(byte scalingType) {
        this.scalingType = scalingType;
    }

    /**
     * Gets the scaling type: automatic or fix.
     * @see #setScalingType
     */
    public byte getScalingType() {
        return scalingType;
    }
    
    /**
     * Specifies the part of the graph that is paginated when {@link #CLIP_CUSTOM} is specified
     * to be the {@link #setClipType printing style}.
     * @param customClip the custom clip region.
     */
    public void setCustomClip(final Rectangle2D customClip)
    {
      this.customClip = customClip;
    }
    
    /**
     * Returns the clip region that has been specified using {@link #setCustomClip}.
     */
    public Rectangle2D getCustomClip(){
      return customClip;
    }
    
    /**
     * Implements the {@link java.awt.print.Printable#print(java.awt.Graphics,
     * java.awt.print.PageFormat, int)} method.
     */
    public int print(Graphics graphics, PageFormat pageFormat, int pageIndex)
    throws PrinterException {
	Graphics2D g = (Graphics2D) graphics.create();
        g.addRenderingHints(renderingHints);
        try {
            AffineTransform oldTransform = g.getTransform();
            Shape oldClip = g.getClip();
            
            if (oldClip == null) {
		throw new IllegalArgumentException
		    ("Graphics.getClip() must be non-null!");
            }
            
            double pageOffsetX = pageFormat.getImageableX();
            double pageOffsetY = pageFormat.getImageableY();
            double pageWidth = pageFormat.getImageableWidth();
            double pageHeight = pageFormat.getImageableHeight();
            
            Rectangle clipRegion = getClipRegion();
            double clipWidth = clipRegion.getWidth();
            double clipHeight = clipRegion.getHeight();
            double xOffset = clipRegion.getX();
            double yOffset = clipRegion.getY();
            
            // the pages of the poster: under fixed scaling, as many as the scaled clip needs
            Dimension poster = scalingType == SCALING_FIX
                ? getFixedScalingPosterDimension(clipWidth, clipHeight, pageWidth, pageHeight)
                : new Dimension(posterColumns, posterRows);

            double topOffset = 0;
            double bottomOffset = 0;

            if (titleDrawable != null) {
                PrintContext context = new PrintContext();
                context.graphics2D = g;
                context.currentPageNumber = pageIndex;
                context.pageFormat = pageFormat;
                context.posterColumns = poster.width;
                context.posterRows = poster.height;
		context.currentColumn = pageIndex%poster.width;
		context.currentRow = pageIndex/poster.width;
                titleDrawable.setContext(context);
                topOffset += titleDrawable.getBounds().getHeight();
            }

            if (footerDrawable != null) {
                PrintContext context = new PrintContext();
                context.graphics2D = g;
                context.currentPageNumber = pageIndex;
                context.pageFormat = pageFormat;
                context.posterColumns = poster.width;
                context.posterRows = poster.height;
		context.currentColumn = pageIndex%poster.width;
		context.currentRow = pageIndex/poster.width;
                footerDrawable.setContext(context);
                bottomOffset += footerDrawable.getBounds().getHeight();
            }

            double scale;
            
            int columns;
            int rows;
            double totalPageWidth;
            double totalPageHeight;
            
            switch (scalingType) {
            case SCALING_AUTO:
                columns = posterColumns;
                rows = posterRows;
                totalPageWidth = pageWidth * columns;
                totalPageHeight = pageHeight * rows - topOffset - bottomOffset;
                double totalPageRatio = totalPageWidth / totalPageHeight;
                double clipRatio = clipWidth / clipHeight;
                if (totalPageRatio > clipRatio) {
                    // boost height of total page
                    scale = totalPageHeight / clipHeight;
                } else {
                    // boost width of total page
                    scale = totalPageWidth / clipWidth;
                }
                break;
            case SCALING_FIX:
                columns = poster.width;
                rows = poster.height;
                scale = scalingFactor;
                totalPageWidth = pageWidth * columns;
                totalPageHeight = pageHeight * rows - topOffset - bottomOffset
                ;
                break;
            default:
                throw new RuntimeException("Undefined ScalingType: " +
                                           scalingType);
            }
            
            if (pageIndex >= (rows * columns)) {
                return Printable.NO_SUCH_PAGE;
            }
            
            int i = pageIndex % columns;
            int j = pageIndex / columns;
            double extraMarginX = 0.0;
            double extraMarginY = 0.0;
            if(centerContentsOnPage){
            	extraMarginX = Math.max(0, (totalPageWidth - clipWidth*scale)/2.0);
            	extraMarginY = Math.max(0, (totalPageHeight - clipHeight*scale)/2.0);
            }
            // Moves the left top corner of the clip area
            // to the left top corner of the imagable area of the page,
            // translates the origin of the page used left-top coordinats
            // to the default graphics coordinates
            // and applies the vertical shift of the header section                      
            g.translate((pageOffsetX + extraMarginX) - xOffset * scale - pageWidth * i,
                        (pageOffsetY + extraMarginY) - yOffset * scale - pageHeight * j
                        + topOffset
            );

            g.scale(scale, scale);
            
            Rectangle clip = new Rectangle(clipRegion);
            Rectangle clipRect = g.getClipBounds().intersection(clip);
            g.clip(clipRect);
            view.getBackgroundRenderer().paint(g, clipRect.x, clipRect.y, clipRect.width, clipRect.height);
            
            // Reset transform to the pageFormats graphic frame
            g.setTransform(oldTransform);
            
            // Reset clip to the pageFormats graphic frame
            g.setClip(oldClip);
            
            // Paint the page overlay near the bottom-left corner of the imageable area
            Graph2DCanvas.paintPageOverlay(null, g, pageOffsetX + 10, pageOffsetY + pageHeight - 14);
            
            // Moves the left top corner of the clip area
            // to the left top corner of the imagable area of the page,
            // translates the origin of the page used left-top coordinats
            // to the default graphics coordinates
            // and applies the vertical shift of the header section
            g.translate(pageOffsetX + extraMarginX - xOffset*scale - pageWidth*i,
                        pageOffsetY + extraMarginY - yOffset*scale - pageHeight*j
                        + topOffset
            );
            g.scale(scale, scale);
            
            g.clip(clipRect);
            
            this.view.paintBeforeGraph(g);
            this.view.getGraph2DRenderer().paint(g, this.view.getGraph2D());
            this.view.paintAfterGraph(g);
            
            // Reset transform to the pageFormats graphic frame
            g.setTransform(oldTransform);

            // Reset clip to the pageFormats graphic frame
            g.setClip(oldClip);
            
            g.setColor(Color.black);
            
            if (this.getPrintPosterCoords()) {
            	drawPosterLabel(g,"[" + (i+1) + "," + (j+1) + "]",
            			(int)(pageOffsetX+15),(int)(pageOffsetY+15));
            }
            
            if (titleDrawable != null) {
                titleDrawable.paint(g);
            }
            if (footerDrawable != null) {
                footerDrawable.paint(g);
            }

            return Printable.PAGE_EXISTS;
        } finally {
            g.dispose();
        }
    }

    /**
     * Queries the dimension for a grid of page-posters (rows and
     * columns) if the printing is done using a fix scaling factor.
     */
    public Dimension getFixedScalingPosterDimension(PageFormat pageFormat) {
        Rectangle clipRegion = getClipRegion();
        Dimension poster = getFixedScalingPosterDimension(clipRegion.getWidth(), clipRegion.getHeight(),
            pageFormat.getImageableWidth(), pageFormat.getImageableHeight());
	this.posterColumns = poster.width;
        this.posterRows = poster.height;
        return poster;
    }

    private Dimension getFixedScalingPosterDimension(double clipWidth, double clipHeight,
                                                     double pageWidth, double pageHeight) {
        return new Dimension((int) Math.ceil(clipWidth * scalingFactor / pageWidth - 0.01),
                             (int) Math.ceil(clipHeight * scalingFactor / pageHeight - 0.01));
    }

    Rectangle getClipRegion(){
        Rectangle clipRegion;
        switch (getClipType()) {
            case CLIP_GRAPH:
                clipRegion = view.getGraph2D().getBoundingBox();
                clipRegion.setFrame(
                        clipRegion.x - 2,
                        clipRegion.y - 2,
                        clipRegion.width + 4,
                        clipRegion.height + 4);
                break;
            case CLIP_VIEW:
                clipRegion = view.getVisibleRect();
                break;
            case CLIP_CUSTOM:
              if(customClip == null)
                throw new IllegalArgumentException("custom clip not set");
              clipRegion = customClip.getBounds();
              break;
            default:
                // Fall back to the default CLIP_GRAPH
                clipRegion = view.getGraph2D().getBoundingBox();
                clipRegion.setFrame(
                        clipRegion.x - 2,
                        clipRegion.y - 2,
                        clipRegion.width + 4,
                        clipRegion.height + 4);
        }
        
        return clipRegion;
    }
    
    /**
     * Draw the string <code>s</code> at the coordinates
     * <code>(x,y)</code> on a white background.
     */
    private void drawPosterLabel(Graphics2D g, String s, int x, int y)
    {
    	final TextLayout layout = new TextLayout(s, 
    		g.getFont(), g.getFontRenderContext());
    	
    	g.setColor(Color.white);
        Rectangle2D bounds = layout.getBounds();
        bounds.setRect(bounds.getX() + x - 2.0, bounds.getY() + y - 2.0, bounds.getWidth() + 4.0, bounds.getHeight() + 4.0);

        g.fill(bounds);
        g.setColor(Color.black);
        layout.draw(g,x,y);
    }
    
    /**
     * Sets the {@link Drawable} for the page header.
     * Specify <code>null</code> to not draw a header title.
     */
    public void setTitleDrawable(final TitleDrawable titleDrawable) {
        this.titleDrawable = titleDrawable;
    }

    /**
     * Returns the {@link Drawable} for the page header, or
     * <code>null</code> if no header title is to be drawn.
     */
    public TitleDrawable getTitleDrawable() {
        return titleDrawable;
    }

    /**
     * Sets the {@link Drawable} for the page footer.
     * Specify <code>null</code> to not draw a footer.
     */
    public void setFooterDrawable(final FooterDrawable footerDrawable) {
        this.footerDrawable = footerDrawable;
    }

    /**
     * Returns the {@link Drawable} for the page footer, or
     * <code>null</code> if no footer is to be drawn.
     */
    public FooterDrawable getFooterDrawable() {
        return footerDrawable;
    }

    /**
     * Use the specified hints while painting the component.
     */
    public void setRenderingHints(RenderingHints hints) {
        if (hints == null) {
            throw new IllegalArgumentException("RenderingHints cannot be null");
        }
        this.renderingHints = hints;
    }

    /**
     * Return the rendering hints for this component.
     */
    public RenderingHints getRenderingHints() {
        return renderingHints;
    }

    /**
     * No automatic poster scaling is performed. The printed graph is scaled
     * in such a way that it fits the given rows and columns.
     */
    public final static byte SCALING_AUTO = 0;
    
    /**
     * The scaling factor given with {@link #setScalingFactor(double)} is
     * respected.
     */
    public final static byte SCALING_FIX = 1;

    /**
     * Only the visible part of the view is printed.
     */
    public final static byte CLIP_VIEW = 0;
    
    /**
     * Only the part of the view with diagram content is taken for printing.
     */
    public final static byte CLIP_GRAPH = 1;

    /**
     * Only the region specified with {@link #setCustomClip} is taken for printing.
     */
    public final static byte CLIP_CUSTOM = 2;

    /**
     * Default implementation of a footer drawable.
     */
    public static class DefaultFooterDrawable implements
	    FooterDrawable {
	String text;
	Font font;
	Color textColor;
	Color footerColor;
	PrintContext printContext;
	TextLayout textLayout;
	Rectangle2D.Double frame = new Rectangle2D.Double();
	
	/**
	 *  Instantiates a default footer. 
	 *  Initializes the font, textColor and the footerColor.
	 */
	public DefaultFooterDrawable() {
	    this.text = "";
	    this.font = new Font("Dialog",Font.PLAIN,24);
	    this.textColor = Color.black;
	    this.footerColor = Color.lightGray;
	}
	/**
	 * @see y.view.Graph2DPrinter.FooterDrawable#setContext(y.view.Graph2DPrinter.PrintContext)
	 */
	public void setContext(PrintContext context) {
	    this.printContext = context;
	}

	/**
	 * @see y.view.Drawable#paint(java.awt.Graphics2D)
	 */
	public void paint(Graphics2D g) {
	    layoutFooter();
	    if (this.footerColor != null) {
		g.setColor(this.footerColor);
		g.fill(this.frame);
	    }
	    if (this.textColor != null && textLayout != null) {
		g.setColor(this.textColor);
		Rectangle2D bounds = this.textLayout.getBounds();
		this.textLayout.draw(g,
				   (float) (frame.x + (frame.width - bounds.getWidth()) / 2),
				   (float) (frame.y - bounds.getY() + (frame.height - bounds.getHeight()) / 2));
	    }
	}

	/**
	 * @see y.view.Drawable#getBounds()
	 */
	public Rectangle getBounds() {
	    layoutFooter();
	    return this.frame.getBounds();
	}

	void layoutFooter() {
	    frame.setFrame(0, 0, 0, 0);
	    if (this.text == null || "".equals(this.text)) {
		return;
	    }
	    textLayout = new TextLayout(this.text, this.font, printContext.graphics2D
		.getFontRenderContext());
	    double height = textLayout.getBounds().getHeight() + 20;

	    Paper paper = this.printContext.pageFormat.getPaper();
	    double lascex, lascey;
	    if (this.printContext.pageFormat.getOrientation() == PageFormat.PORTRAIT) {
		frame = new Rectangle2D.Double(
						paper.getImageableX(),
						paper.getImageableY() + paper.getImageableHeight() - height,
						paper.getImageableWidth(), height);
		frame.y += ((printContext.posterRows - printContext.currentRow-1) * paper.getImageableHeight());
	    } else if (this.printContext.pageFormat.getOrientation() == PageFormat.LANDSCAPE) {
		lascex = paper.getHeight() - paper.getImageableY() - paper.getImageableHeight();
		lascey = paper.getImageableX() + paper.getImageableWidth() - height;
		frame = new Rectangle2D.Double(lascex,lascey,paper.getImageableHeight(),height);
		frame.y += ((printContext.posterRows - printContext.currentRow-1) * paper.getImageableWidth());
	    } else if (this.printContext.pageFormat.getOrientation() == PageFormat.REVERSE_LANDSCAPE) {
		lascey = paper.getImageableY();
		lascex = paper.getWidth() - paper.getImageableX() - height;
		frame = new Rectangle2D.Double(lascey, lascex,paper.getImageableHeight(),height);
		frame.y += ((printContext.posterRows - printContext.currentRow-1) * paper.getImageableWidth());
	    }
	    frame.x -= printContext.currentColumn * frame.width;
	    frame.width = frame.width * printContext.posterColumns;
	}
	
	/**
	 * Returns the font used to draw the footer text.
	 */
	public Font getFont() {
	    return this.font;
	}
	
	/**
	 * Sets the font for the footer text.
	 */
	public void setFont(Font font) {
	    this.font = font;
	}
	
	public PrintContext getPrintContext() {
	    return this.printContext;
	}
	
	public void setPrintContext(PrintContext context) {
	    this.printContext = context;
	}
	
	/**
	 * Returns the footer text
	 */
	public String getText() {
	    return this.text;
	}
	
	/**
	 * Sets the footer text.
	 */
	public void setText(String text) {
	    this.text = text;
	}
	
	/**
	 * Returns the color of the footer text.
	 */
	public Color getTextColor() {
	    return this.textColor;
	}
	
	/**
	 * Sets the color of the footer text.
	 * @param color color of the footer text.
	 */
	public void setTextColor(Color color) {
	    this.textColor = color;
	}
	
	/**
	 * Returns the color of the footer.
	 */
	public Color getFooterColor() {
	    return this.footerColor;
	}

	/**
	 * Sets the color of the footer.
	 */
	public void setFooterColor(Color footerColor) {
	    this.footerColor = footerColor;
	}
    }
	
	/**
     * A simple header.
     */
    public static class DefaultTitleDrawable implements TitleDrawable {
	       String text;
	       Font font;
	       Color textColor;
	       Color titleBarColor;
	       PrintContext printContext;
	       TextLayout textLayout;
	       Rectangle2D.Double frame = new Rectangle2D.Double();
	
	       /**
	        * Instantiates a default title. 
	        * Initializes the font, textColor and the titleBarColor.
	        */
	    public DefaultTitleDrawable() {
	        this.text = "";
	        this.font = new Font("Dialog",Font.PLAIN,24);
	        this.textColor = Color.black;
	        this.titleBarColor = Color.lightGray;
	    }
	    
	    public void setContext(PrintContext context) {
	        this.printContext = context;
	    }
	    
	    public void paint(Graphics2D g) {
	        layoutTitle();
	        if (this.titleBarColor != null) {
	            g.setColor(this.titleBarColor);
	            g.fill(this.frame);
	        }
	        if (this.textColor != null && textLayout != null) {
	            g.setColor(this.textColor);
	            Rectangle2D bounds = this.textLayout.getBounds();
	            this.textLayout.draw(g,
	                    (float) (frame.x + (frame.width - bounds.getWidth()) / 2),
	                    (float) (frame.y - bounds.getY() + (frame.height - bounds.getHeight()) / 2));
	        }
	    }
	    
	    public Rectangle getBounds() {
	        layoutTitle();
	        return this.frame.getBounds();
	    }
	    
	    void layoutTitle() {
	        frame.setFrame(0, 0, 0, 0);
	        if (this.text == null || "".equals(this.text)) {
	            return;
	        }
	        textLayout = new TextLayout(this.text, this.font, printContext.graphics2D
	                .getFontRenderContext());
	        double height = textLayout.getBounds().getHeight() + 20;
	        
	        Paper paper = this.printContext.pageFormat.getPaper();
	        double lascex, lascey;
	        if (this.printContext.pageFormat.getOrientation() == PageFormat.PORTRAIT) {
	        	frame = new Rectangle2D.Double(paper.getImageableX(), paper
	                   .getImageableY(), paper.getImageableWidth(), height);
	         } else if (this.printContext.pageFormat.getOrientation() == PageFormat.LANDSCAPE) {
	        	 lascex = paper.getHeight() - paper.getImageableY()
	                   - paper.getImageableHeight();
	        	 lascey = paper.getImageableX();
	        	 frame = new Rectangle2D.Double(lascex, lascey, paper.getImageableHeight(),height);
	        } else if (this.printContext.pageFormat.getOrientation() == PageFormat.REVERSE_LANDSCAPE) {
	        	lascex = paper.getImageableY();
	        	lascey = paper.getWidth() - paper.getImageableX()
	                   - paper.getImageableWidth();
	        	frame = new Rectangle2D.Double(lascex, lascey,paper.getImageableHeight(), height);
	        }
	        frame.x -= printContext.currentColumn * frame.width;
	        frame.y -= printContext.currentRow * paper.getImageableHeight();
	        frame.width = frame.width * printContext.posterColumns;    
	    }
	    
	    /**
	     * Returns the font used to draw the title text.
	     */
	    public Font getFont() {
	        return this.font;
	    }

	    /**
	     * Sets the font for the header text.
	     */
	    public void setFont(Font font) {
	        this.font = font;
	    }
	    
	    public PrintContext getPrintContext() {
	        return this.printContext;
	    }
	    
	    public void setPrintContext(PrintContext context) {
	        this.printContext = context;
	    }
	    
	    /**
	     * Returns the title text
	     */
	    public String getText() {
	        return this.text;
	    }
	    
	    /**
	     * Sets the header title.
	     */
	    public void setText(String text) {
	        this.text = text;
	    }

	    
	    /**
	     * Returns the color of the title text.
	     */	    
	    public Color getTextColor() {
	        return this.textColor;
	    }

	    /**
	     * Sets the color of the title text.
	     */
	    public void setTextColor(Color color) {
	        this.textColor = color;
	    }

	    /**
	     * Returns the color of the title.
	     */
	    public Color getTitleBarColor() {
	        return this.titleBarColor;
	    }

	    /**
	     * Sets the color of the title.
	     */
	    public void setTitleBarColor(Color titleBarColor) {
	        this.titleBarColor = titleBarColor;
	    }
	}

    /**
     * Drawable that is painted as header on the printed pages.
     */
    public interface TitleDrawable extends Drawable {
	/**
	 * Sets the state prior to calling paint or getBounds.
	 */
	public void setContext(PrintContext context);

    }

    /**
     * Drawable that is painted as footer on the printed pages.
     */
    public interface FooterDrawable extends Drawable {
	/**
	 * Sets the state prior to calling paint or getBounds.
	 */
	public void setContext(PrintContext context);
    }
    
    public static class PrintContext {
	PageFormat pageFormat;
	Graphics2D graphics2D;
	int currentPageNumber;
	int currentColumn;
	int currentRow;
	int posterRows;
	int posterColumns;

	/**
	 * Return the poster column of the current page to print.
	 */
	public int getCurrentColumn() {
	    return currentColumn;
	}
	
	/**
	 * Return the page number of the current page to print.
	 */
	public int getCurrentPageNumber() {
	    return currentPageNumber;
	}
	
	/**
	 * Return the poster row of the current page to print.
	 */
	public int getCurrentRow() {
	    return currentRow;
	}
	
	/**
	 * Returns the graphics context to print to.
	 * 
	 * @return the graphics context to print to.
	 */
	public Graphics2D getGraphics2D() {
	    return graphics2D;
	}
	
	/**
	 * Return the current page format for printing.
	 */
	public PageFormat getPageFormat() {
	    return pageFormat;
	}
	
	public int getPosterColumns() {
	    return posterColumns;
	}
	
	public int getPosterRows() {
	    return posterRows;
	}
    }
}
