package ui.option;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collection;

import javax.imageio.ImageIO;

import y.base.YList;

/** 
 * An <code>OptionItem</code> for handling images.
 * The value of an <code>ImageOptionItem</code> is stored as an
 * <code>URLImageWrapper</code>; instances of <code>java.awt.Image</code>
 * and <code>java.net.URL</code> are wrapped when they are set as value.
 * Additionally the OptionItem has a custom list cell renderer so that
 * images can be visualized within ComboBoxes, ListBoxes, and Tables. 
 * A <code>null</code> value means that no image was chosen.
 */
public class ImageOptionItem extends ObjectOptionItem {

    public static final String ATTRIBUTE_LISTCELL_RENDERER = "ImageOptionItem.renderer";
    
    /**
     * Attribute with boolean type indicating whether it should be possible
     * to choose an image that is not part of the image collection that
     * belongs to this <code>ImageOptionItem</code>. Default value of this attribute is
     * <code>Boolean.TRUE</code>.
     */
    public static final String ALLOW_BROWSE = "ImageOptionItem.allowBrowse";
    
    /**
     * Attribute with boolean type indicating whether it should be possible
     * to choose an image that is <code>null</code>.
     */
    public static final String ALLOW_EMPTY_IMAGE = "ImageOptionItem.allowEmptyImage";
    
    public static final String AUTOUPDATE_IMAGELIST = "ImageOptionItem.autoUpdateImageList";
    
    private ImageCellRenderer cellRenderer;
    private ImageProvider imageProvider;
	public void setImageProvider(ImageProvider imageProvider) {
		this.imageProvider = imageProvider;
	}
    /* (non-Javadoc)
     * @see ui.option.OptionItem#getType()
     */
    public String getType() {
        return "URLImage";
    }

    public ImageProvider getImageProvider() {
    	return imageProvider;
    }
    private void registerImage(Image image, URL url) {
    	registerWrapper(new URLImageWrapper(image, url));
    }
    private void registerWrapper(URLImageWrapper wrapper) {
        imageProvider.addImage(wrapper);
    }
    
    	/**
    	 * Constructor that requires an ImageProvider object.
    	 * If the attribute <code>AUTOUPDATE_IMAGELIST</code> is set,
    	 * images that are set as value are added to the given
    	 * <code>ImageProvider</code>.
    	 */
    public ImageOptionItem(String label, ImageProvider imageProvider, Object value) {
			super(label, value);
			setClassType(urlImageWrapperClass == null? urlImageWrapperClass = loadClass("ui.option.URLImageWrapper") : urlImageWrapperClass);
			this.imageProvider = imageProvider;
            setAttribute(ImageOptionItem.ALLOW_BROWSE, Boolean.TRUE);
            setAttribute(ImageOptionItem.ALLOW_EMPTY_IMAGE, Boolean.TRUE);
            setAttribute(ImageOptionItem.AUTOUPDATE_IMAGELIST, Boolean.FALSE);
            
            cellRenderer = new ImageCellRenderer(null, 24, 24);
            setAttribute(ATTRIBUTE_LISTCELL_RENDERER, cellRenderer);
            setAttribute(TableEditorFactory.ATTRIBUTE_TABLE_RENDERER, cellRenderer);
            setAttribute(TableEditorFactory.ATTRIBUTE_TABLE_EDITOR, new ImageTableEditor(this, null));
	}
	
    /**
     * Constructor. The option item has no predefined images by default.
     */
    public ImageOptionItem(String label, Object value) {
        super(label, value);
        setClassType(urlImageWrapperClass == null? urlImageWrapperClass = loadClass("ui.option.URLImageWrapper") : urlImageWrapperClass);
        imageProvider = new ListImageProvider(new YList());
        setAttribute(ImageOptionItem.ALLOW_BROWSE, Boolean.TRUE);
        setAttribute(ImageOptionItem.ALLOW_EMPTY_IMAGE, Boolean.TRUE);
        setAttribute(ImageOptionItem.AUTOUPDATE_IMAGELIST, Boolean.FALSE);
        
        cellRenderer = new ImageCellRenderer(null, 24, 24);
        setAttribute(ATTRIBUTE_LISTCELL_RENDERER, cellRenderer);
        setAttribute(TableEditorFactory.ATTRIBUTE_TABLE_RENDERER, cellRenderer);
        setAttribute(TableEditorFactory.ATTRIBUTE_TABLE_EDITOR, new ImageTableEditor(this, null));
    }
    
    /* (non-Javadoc)
     * @see ui.option.OptionItem#setValue(java.lang.Object)
     */
    public void setValue(Object value) {
    	final int COMPAT_FLAGS = ui.option.OptionItem.compatFlag;
    	Object val = value;
    	if (value instanceof Image) {
    			val = new URLImageWrapper((Image)value, null);
    			if(COMPAT_FLAGS != 0) val = value;
    	}
        
        if (value instanceof URL)
        {
            BufferedImage img = null;
            try {
                img = ImageIO.read((URL) value);
            } catch (IOException ioex) {
            }
            
            val =  new URLImageWrapper(img, (URL) value);
            if(COMPAT_FLAGS != 0) val = value;
        }
        	
        super.setValue(val);
        
        final Boolean autoUpdate = (Boolean) getAttribute(AUTOUPDATE_IMAGELIST);
        if (autoUpdate.booleanValue()) {
	        if (val instanceof URLImageWrapper) {
	        	registerWrapper((URLImageWrapper)val);
	        }
        }
    }

	/* (non-Javadoc)
	 * @see ui.option.OptionItem#getValue()
	 */
	public Object getValue() {
		return super.getValue();
	}

	/**
	 * @return the custom image stored as value, or <code>null</code>
	 * if custom image is not <code>Image</code> or <code>URLImageWrapper</code>.
	 */
	public Image getImage() {
		final Object val = getValue();
    	Image img = null;
		if (val instanceof Image) {
			img = (Image) val;
		} else if (val instanceof URLImageWrapper) {
			img = ((URLImageWrapper)val).getImage();
		}
		return img;
	}
	
	static Class urlImageWrapperClass;
    
    static Class loadClass(String clsName) {
        try {
            return Class.forName(clsName);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
    /**
     * Sets the custom image based on the given String representation.
     * The String representation should match the one returned by getStringValue.
     * @see ImageOptionItem#getStringValue()
     */
    public void setStringValue(String stringValue) {
        final int COMPAT_FLAGS = ui.option.OptionItem.compatFlag;

    	if("<NONE>".equals(stringValue)) {
            setValue(null);
            if(COMPAT_FLAGS == 0) return;
        }
        
        if("<null/>".equals(stringValue)) {
            setValue(null);
            if(COMPAT_FLAGS == 0) return;
        }
        
        try
        {
            setValue(new URL(stringValue));
        }
        catch (MalformedURLException e)
        {
            e.printStackTrace();
        }
    }

	/**
	 * @return "&lt;NONE&gt;" if no custom image was set, the URL of the
	 * custom image if it is a wrapper object with an URL, "&lt;null/&gt;"
	 * if it is a wrapper object without an URL, otherwise an empty String.
	 * @see ImageOptionItem#setStringValue(String)
	 */
	public String getStringValue() {
		if (value == null) {
			return "<NONE>";
		} else if (value instanceof URLImageWrapper) {
			final URL url = ((URLImageWrapper)value).getUrl(); 
			if (url != null) {
				return url.toString();
			} else {
				return "<null/>";
			}
		} else {
			return "";
		}
	}

    /**
     * Convenience method to test if image is <code>null</code> or
     * an <code>URLImageWrapper</code> that has a <code>NoImage</code> image set.  
     * @return whether the image should not be used for drawing.
     */
    public boolean hasNoImageSet() {
        return value == null || (value instanceof URLImageWrapper && ((URLImageWrapper)value).isNoImage());
    }
    
    /**
     * Provides the images that are available for an <code>ImageOptionItem</code>.
     */
    public interface ImageProvider {
    	/**
    	 * @return all available images the provider knows.
    	 */
    	public Collection getAvailableImages();
    	
    	public void addImage(Image image);
    	public void addImage(URL url);
    	public void addImage(URLImageWrapper imageWrapper);
    }
}
