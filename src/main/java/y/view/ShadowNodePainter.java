package y.view;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.RenderingHints;
import java.awt.Transparency;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.ConvolveOp;
import java.awt.image.Kernel;

/**
 * Generic node painter that paints a blurred shadow below the node drawn by a delegate painter.
 */
public class ShadowNodePainter implements GenericNodeRealizer.Painter {

    private static final Color TRANSPARENT_WHITE = new Color(255, 255, 255, 0);

    private static final int KERNEL_SIZE = 9;
    private static final double BLUR_SIGMA = 2.0;

    private final GenericNodeRealizer.Painter delegate;
    private final int SHADOW_PADDING = 10;
    private int shadowDistanceX = 2;
    private int shadowDistanceY = 2;
    private final ConvolveOp verticalBlurOp;
    private final ConvolveOp horizontalBlurOp;
    private final AlphaComposite shadowComposite = AlphaComposite.getInstance(AlphaComposite.SRC_IN, 1f);
    private Color shadowColor = new Color(0, 0, 0, 77);

    /**
     * Creates a new shadow painter instance.
     *
     * @param delegate the delegate to paint the node to be drawn
     */
    public ShadowNodePainter(final GenericNodeRealizer.Painter delegate) {
        this.delegate = delegate;

        // Initialize the convolve operations.
        final Kernel verticalBlurKernel =
                new Kernel( 1, KERNEL_SIZE, createGaussianWeights( BLUR_SIGMA, KERNEL_SIZE ) );
        verticalBlurOp = new ConvolveOp( verticalBlurKernel, ConvolveOp.EDGE_NO_OP, null );
        final Kernel horizontalBlurKernel =
                new Kernel( KERNEL_SIZE, 1, createGaussianWeights( BLUR_SIGMA, KERNEL_SIZE ) );
        horizontalBlurOp = new ConvolveOp( horizontalBlurKernel, ConvolveOp.EDGE_NO_OP, null );
    }

    /**
     * Returns the shadow color.
     */
    public Color getShadowColor() {
        return shadowColor;
    }

    /**
     * Specifies the shadow color.
     * Default is (0,0,0,77).
     */
    public void setShadowColor(final Color shadowColor) {
        this.shadowColor = shadowColor;
    }

    /**
     * Returns the x distance of the shadow to the realizer.
     */
    public int getShadowDistanceX() {
        return shadowDistanceX;
    }

    /**
     * Sets the x distance of the shadow to the realizer.
     */
    public void setShadowDistanceX(final int shadowDistanceX) {
        this.shadowDistanceX = shadowDistanceX;
    }

    /**
     * Gets the y distance of the shadow to the realizer.
     */
    public int getShadowDistanceY() {
        return shadowDistanceY;
    }

    /**
     * Sets the y distance of the shadow to the realizer.
     */
    public void setShadowDistanceY(final int shadowDistanceY) {
        this.shadowDistanceY = shadowDistanceY;
    }

    /**
     * Sets the x,y distance of the shadow to the realizer
     */
    public void setShadowDistance(final int x, final int y) {
        setShadowDistanceX(x);
        setShadowDistanceY(y);
    }

    /**
     * @see GenericNodeRealizer.Painter#paint(y.view.NodeRealizer, java.awt.Graphics2D)
     */
    public void paint(final NodeRealizer realizer, final Graphics2D gfx) {
        // a negative width marks the rectangle empty, so the union is the realizer's own box
        final Rectangle2D boundingBox = new Rectangle2D.Double(0, 0, -1, -1);
        realizer.calcUnionRect(boundingBox);

        //bounds of node or the union rect if available
        final int width;
        final int height;
        final double boundsX;
        final double boundsY;
        if(Double.isInfinite(boundingBox.getWidth() ) || Double.isInfinite(boundingBox.getHeight()))
        {
            boundsX = 0;
            boundsY = 0;
            width = (int)realizer.getWidth();
            height = (int)realizer.getHeight();
        }else
        {
            boundsX = boundingBox.getX()-realizer.getX();
            boundsY = boundingBox.getY()-realizer.getY();
            width = (int)(boundingBox.getWidth()+1);
            height = (int)(boundingBox.getHeight()+1);
        }

        //we limit the image to a max size of 256x256
        final double displayScale;
        final int extWidth;
        final int extHeight;
        final double extBoundsX;
        final double extBoundsY;
        if(width > 256 || height > 256)
        {
            displayScale = 256d/Math.max(width, height);
            extBoundsX = boundsX*displayScale;
            extBoundsY = boundsY*displayScale;
            extWidth = (int)(width*displayScale);
            extHeight = (int)(height*displayScale);
        }else
        {
            displayScale = 1.0d;
            extBoundsX = boundsX;
            extBoundsY = boundsY;
            extWidth = width;
            extHeight = height;
        }

        final double zoom = displayScale;

        // Origin of the image relative to the realizer, leaving room for the blur.
        final double imageX = extBoundsX - SHADOW_PADDING;
        final double imageY = extBoundsY - SHADOW_PADDING;

        // Calculate the size of the images we will be working with.
        final int imageWidth = extWidth + ( 2 * SHADOW_PADDING );
        final int imageHeight = extHeight + ( 2 * SHADOW_PADDING );

        if ( imageWidth < 1 || imageHeight < 1 ) {
            return;
        }

        // Create compatible images.
        final BufferedImage sourceImage =
                createCompatibleImage( gfx, imageWidth, imageHeight );
        final BufferedImage targetImage =
                createCompatibleImage( gfx, imageWidth, imageHeight );

        //The source image will be filled transparent first
        final Graphics2D imageGraphics = sourceImage.createGraphics();
        imageGraphics.setBackground( TRANSPARENT_WHITE );
        imageGraphics.clearRect( 0, 0, imageWidth, imageHeight );


        final AffineTransform oldTransform = imageGraphics.getTransform();

        if(zoom != 1)
        {
            imageGraphics.translate(-imageX, -imageY);
            imageGraphics.scale(zoom, zoom);
            imageGraphics.translate(-realizer.getX(), -realizer.getY());
        }
        else
            imageGraphics.translate( -realizer.getX() - imageX, -realizer.getY() - imageY );

        try {
            //Anti Aliasing for nicer lines
            imageGraphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                    RenderingHints.VALUE_ANTIALIAS_ON);

            imageGraphics.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL,
                      RenderingHints.VALUE_STROKE_PURE);
                
            imageGraphics.setRenderingHint( YRenderingHints.KEY_SELECTION_PAINTING, YRenderingHints.VALUE_SELECTION_PAINTING_OFF );

            // Paint the original image.
            delegate.paint( realizer, imageGraphics );


            // Now set everything to shadow color and shadow composite.
            // This effectively clears all of the source image
            // but with every pixel part of the image set to the shadow color.
            //AntiAliasing off, we want to fill a rectangle without AA
            imageGraphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                    RenderingHints.VALUE_ANTIALIAS_DEFAULT);

            imageGraphics.setComposite( shadowComposite );
            imageGraphics.setColor( shadowColor );
            imageGraphics.setTransform(oldTransform);
            imageGraphics.fillRect( 0, 0, imageWidth, imageHeight );

            // Apply the blurring.
            horizontalBlurOp.filter( sourceImage, targetImage );
            verticalBlurOp.filter( targetImage, sourceImage );
        }
        finally {
            imageGraphics.dispose();
        }

        Object oldInterpolation = gfx.getRenderingHint(RenderingHints.KEY_INTERPOLATION);

        //bilinear interpolation for the shadow
        gfx.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        final AffineTransform shadowTransform = AffineTransform.getTranslateInstance(shadowDistanceX+realizer.getX()+imageX/zoom,
                shadowDistanceY+realizer.getY()+imageY/zoom);

        if(zoom != 1)
        {
            shadowTransform.scale(1/zoom, 1/zoom);
            gfx.drawImage(sourceImage, shadowTransform, null);
        }else
        gfx.drawImage( sourceImage, shadowTransform, null);

        if(null == oldInterpolation)
        {
            //unset intepolation
            final RenderingHints hints = gfx.getRenderingHints();
            hints.remove(RenderingHints.KEY_INTERPOLATION);
            gfx.setRenderingHints(hints);
        }else
        {
            gfx.setRenderingHint(RenderingHints.KEY_INTERPOLATION, oldInterpolation);
        }

        delegate.paint( realizer, gfx );
    }


    /**
     * Creates an array of floats representing a normalized Gaussian curve with
     * the specified standard deviation and width.
     *
     * @param sigma  the standard deviation
     * @param width  the width of the Gaussian curve
     */
    private static float[] createGaussianWeights( final double sigma, final int width ) {
        final float[] weights = new float[ width ];
        float sum = 0;

        for ( int i = 0; i < width; ++i ) {
            final float currentValue = (float) gaussianValue( sigma, i - ( width - 1 ) * 0.5 );
            weights[ i ] = currentValue;
            sum += currentValue;
        }

        // Normalize the Gaussian curve so that its volume is 1.
        for ( int i = 0; i < weights.length; ++i ) {
            weights[ i ] /= sum;
        }

        return weights;
    }


    /**
     * Calculates the normal distribution value for the given parameters.
     *
     * @param sigma  the standard deviance
     * @param m      the mean
     * @return a normal distribution value
     */
    private static double gaussianValue( final double sigma, final double m ) {
        double sum = 0;

        final double dx = 0.1d;
        final double my = 0.5d;
        final double x = m;

        final double part = 1.0d / ( Math.sqrt( 2 * Math.PI ) * sigma );
        for ( double i = x - my; i < x + 0.6d; i += dx ) {
            sum += part * Math.pow( Math.E, -( i * i ) / ( 2. * sigma * sigma ) );
        }

        return sum / 11d;
    }

    /**
     * Just delegates to the delegate's <code>paintSloppy</code> painting code.
     */
    public void paintSloppy(final NodeRealizer realizer, final Graphics2D gfx) {
        delegate.paintSloppy(realizer, gfx);
    }


    private BufferedImage createCompatibleImage( final Graphics2D gfx,
                                                 final int width,
                                                 final int height ) {

        final GraphicsConfiguration graphicsConfig = gfx.getDeviceConfiguration();

        if ( graphicsConfig != null ) {
            return graphicsConfig.createCompatibleImage( width, height, Transparency.TRANSLUCENT );
        }
        else {
            return new BufferedImage( width, height, BufferedImage.TYPE_INT_ARGB );
        }
    }
}
